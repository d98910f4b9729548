package com.dravetor;

/** Wraps two native addresses and prints what getCPtr hands back, also for the empty wrapper and null. */
public class DravetorExample {
  public static void main(String[] args) {
    SWIGTYPE_p_std__vectorT_bool_t first = new SWIGTYPE_p_std__vectorT_bool_t(0x7f3a2c001000L, false);
    SWIGTYPE_p_std__vectorT_bool_t second = new SWIGTYPE_p_std__vectorT_bool_t(0x7f3a2c0020a0L, true);
    System.out.println("first:  0x" + Long.toHexString(SWIGTYPE_p_std__vectorT_bool_t.getCPtr(first)));
    System.out.println("second: 0x" + Long.toHexString(SWIGTYPE_p_std__vectorT_bool_t.getCPtr(second)));
    System.out.println("empty:  " + SWIGTYPE_p_std__vectorT_bool_t.getCPtr(new SWIGTYPE_p_std__vectorT_bool_t()));
    System.out.println("null:   " + SWIGTYPE_p_std__vectorT_bool_t.getCPtr(null));
  }
}
