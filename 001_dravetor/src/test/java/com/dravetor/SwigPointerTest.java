/*
 * Checks that getCPtr returns the address a wrapper was built with, and 0L both for a wrapper
 * built with no arguments and for null.
 */
package com.dravetor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SwigPointerTest {
  @Test
  void getCPtrHandsBackTheWrappedAddressAndZeroForNone() {
    assertEquals(0x7f3a2c001000L, SWIGTYPE_p_std__vectorT_bool_t.getCPtr(new SWIGTYPE_p_std__vectorT_bool_t(0x7f3a2c001000L, false)));
    assertEquals(0L, SWIGTYPE_p_std__vectorT_bool_t.getCPtr(new SWIGTYPE_p_std__vectorT_bool_t()));
    assertEquals(0L, SWIGTYPE_p_std__vectorT_bool_t.getCPtr(null));
  }
}
