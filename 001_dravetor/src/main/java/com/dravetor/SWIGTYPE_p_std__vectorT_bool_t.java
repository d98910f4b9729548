package com.dravetor;

/**
 * Holds only a raw address; nothing here frees it.
 */
public class SWIGTYPE_p_std__vectorT_bool_t {
	// Pointer to the C++ object
	private transient long swigCPtr;

	// The caller should pass in an initialized pointer value
	public SWIGTYPE_p_std__vectorT_bool_t(long cPtr, boolean futureUse) {
		swigCPtr = cPtr;
	}

	// Represents an empty C++ pointer
	public SWIGTYPE_p_std__vectorT_bool_t() {
		swigCPtr = 0;
	}

	public static long getCPtr(SWIGTYPE_p_std__vectorT_bool_t obj) {
		// A null wrapper passes address 0 to native code.
		return (obj == null) ? 0 : obj.swigCPtr;
	}
}
