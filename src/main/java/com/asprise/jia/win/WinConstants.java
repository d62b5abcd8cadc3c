/*
 * WIA property ids, access flags and variant type codes, shared by the Windows code and its tests.
 * vtTypeToString names a variant type from its low 12 bits, with a prefix when the vector bit is
 * set.
 */
package com.asprise.jia.win;

/**
 * WIA property ids, flags and variant types.
 */
public class WinConstants {

    // Device information properties
    public static final long WIA_DIP_DEV_ID = 2;
    public static final long WIA_DIP_DEV_DESC = 4;
    public static final long WIA_DIP_DEV_TYPE = 5;
    public static final long WIA_DIP_DEV_NAME = 7;
    public static final long WIA_DIP_DRIVER_VERSION = 15;

    // Document handling
    public static final long WIA_DPS_DOCUMENT_HANDLING_CAPABILITIES = 3086;
    /**
     * The value of this property is a bit set; FEED_READY and FLAT_READY below are its bits. For
     * example, 3 is read as "FEED_READY | FLAT_READY".
     */
    public static final long WIA_DPS_DOCUMENT_HANDLING_STATUS = 3087;
    public static final long FEED_READY = 0x1;
    public static final long FLAT_READY = 0x2;

    public static final long WIA_IPA_ITEM_FLAGS = 4101;

    // Property access and valid value flags
    public static final long WIA_PROP_READ = 0x1;
    public static final long WIA_PROP_WRITE = 0x2;
    /**
     * Equals WIA_PROP_READ | WIA_PROP_WRITE, so a flags value of 0x23 names as RW plus LIST.
     */
    public static final long WIA_PROP_RW = 0x3;
    public static final long WIA_PROP_NONE = 0x8;
    public static final long WIA_PROP_RANGE = 0x10;
    public static final long WIA_PROP_LIST = 0x20;
    public static final long WIA_PROP_FLAG = 0x40;

    // Variant types
    public static final int VT_I4 = 3;
    public static final int VT_BSTR = 8;
    public static final int VT_UI4 = 19;
    public static final int VT_CLSID = 72;
    /**
     * A bit added on top of a base type, not a type of its own, so VT_VECTOR | VT_UI4 is 0x1013.
     */
    public static final int VT_VECTOR = 0x1000;

    /** Names a variant type, e.g. "VT_I4" or "VT_VECTOR | VT_UI4". */
    public static String vtTypeToString(int type) {
        String name;
        // Masking with 0xFFF strips VT_VECTOR before the base type is matched. For example, 0x1013
        // becomes 19 (VT_UI4) and then gets the prefix. A code with no case here, such as 5,
        // becomes "VT_5".
        switch (type & 0xFFF) {
            case VT_I4: name = "VT_I4"; break;
            case VT_BSTR: name = "VT_BSTR"; break;
            case VT_UI4: name = "VT_UI4"; break;
            case VT_CLSID: name = "VT_CLSID"; break;
            default: name = "VT_" + (type & 0xFFF);
        }
        return (type & VT_VECTOR) != 0 ? "VT_VECTOR | " + name : name;
    }
}
