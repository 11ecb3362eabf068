/*
 * Constant integer IDs 0 through 4 name five IFD kinds; TYPE_IFD_COUNT, 5, is one past the highest
 * ID.
 */
package com.android.exif;

/**
 * IFD ID Definitions.
 */
public interface IfdId {
    public static final int TYPE_IFD_0 = 0;
    public static final int TYPE_IFD_1 = 1;
    public static final int TYPE_IFD_EXIF = 2;
    public static final int TYPE_IFD_INTEROPERABILITY = 3;
    public static final int TYPE_IFD_GPS = 4;
    public static final int TYPE_IFD_COUNT = 5;
}
