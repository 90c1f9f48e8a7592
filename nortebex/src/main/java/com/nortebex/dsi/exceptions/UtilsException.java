/*
 * Checked exception for utility failures, such as a Variant built with a null value.
 */
package com.nortebex.dsi.exceptions;

public class UtilsException extends Exception {

    private static final long serialVersionUID = 1L;

    public UtilsException(String message) {
        super(message);
    }
}
