/*
 * Checks that the bi-directional variants print as "1" and "0". Also checks that
 * AddressFamilyPreference.fromString matches names in any letter case, and that null, empty or
 * unknown text gives None rather than throwing.
 */
package com.nortebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortebex.core.VConnectionPropertyValue.AddressFamilyPreference;
import org.junit.jupiter.api.Test;

class VConnectionPropertyValueTest {

    @Test
    void defaultsLoadAndAddressFamilyIgnoresCase() {
        assertEquals("1", VConnectionPropertyValue.BI_DIRECT_TRUE_VARIANT.toString());
        assertEquals("0", VConnectionPropertyValue.BI_DIRECT_FALSE_VARIANT.toString());
        assertEquals(AddressFamilyPreference.IPv4, AddressFamilyPreference.fromString("ipv4"));
        assertEquals(AddressFamilyPreference.IPv6, AddressFamilyPreference.fromString("IPV6"));
        assertEquals(AddressFamilyPreference.None, AddressFamilyPreference.fromString(null));
        assertEquals(AddressFamilyPreference.None, AddressFamilyPreference.fromString(""));
        assertEquals(AddressFamilyPreference.None, AddressFamilyPreference.fromString("ipv5"));
    }
}
