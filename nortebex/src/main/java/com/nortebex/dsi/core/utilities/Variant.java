/*
 * Holds a value as text; a null value is refused with UtilsException, whose message names the type
 * code, and toString returns the text unchanged.
 */
package com.nortebex.dsi.core.utilities;

import com.nortebex.dsi.exceptions.UtilsException;

/**
 * A value with its type code, held as text.
 */
public final class Variant {

    private final String m_value;

    public Variant(int type, String value) throws UtilsException {
        if (null == value) {
            throw new UtilsException("A variant of type " + type + " needs a value.");
        }
        m_value = value;
    }

    @Override
    public String toString() {
        return m_value;
    }
}
