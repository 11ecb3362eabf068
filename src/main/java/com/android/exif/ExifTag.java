package com.android.exif;

/**
 * One EXIF tag: the IFD it stands in, its id, data type, component count and values. Integer
 * types hold a long[], rational types a Rational[], ASCII a String without its closing NUL and
 * undefined data a byte[].
 */
public class ExifTag {
    public static final int TYPE_UNSIGNED_BYTE = 1;
    public static final int TYPE_ASCII = 2;
    public static final int TYPE_UNSIGNED_SHORT = 3;
    public static final int TYPE_UNSIGNED_LONG = 4;
    public static final int TYPE_UNSIGNED_RATIONAL = 5;
    /**
     * Ids follow the TIFF field types. Any other id gets element size 0, and the parser skips the
     * tag.
     */
    public static final int TYPE_UNDEFINED = 7;
    public static final int TYPE_LONG = 9;
    public static final int TYPE_RATIONAL = 10;

    private final int mTagId;
    private final int mIfd;
    private final int mDataType;
    private final int mComponentCount;
    /**
     * The raw 32-bit field of the entry. ExifParser reads it as unsigned.
     */
    private int mOffset;
    /**
     * Null until read. Values inside the entry are set during parsing, the others only once
     * registered or read in full.
     */
    private Object mValue;

    ExifTag(int tagId, int ifd, int dataType, int componentCount) {
        mTagId = tagId;
        mIfd = ifd;
        mDataType = dataType;
        mComponentCount = componentCount;
    }

    /**
     * The size in bytes of one component of the type, or 0 for a type this reader does not know.
     */
    static int getElementSize(int dataType) {
        // e.g. 3 rationals need 3 * 8 = 24 bytes.
        switch (dataType) {
            case TYPE_UNSIGNED_BYTE:
            case TYPE_ASCII:
            case TYPE_UNDEFINED:
                return 1;
            case TYPE_UNSIGNED_SHORT:
                return 2;
            case TYPE_UNSIGNED_LONG:
            case TYPE_LONG:
                return 4;
            case TYPE_UNSIGNED_RATIONAL:
            case TYPE_RATIONAL:
                return 8;
            default:
                return 0;
        }
    }

    public int getTagId() {
        return mTagId;
    }

    public int getIfd() {
        return mIfd;
    }

    public int getDataType() {
        return mDataType;
    }

    public int getComponentCount() {
        return mComponentCount;
    }

    public boolean hasValue() {
        // False for a tag whose value lies past its entry and has not been read yet.
        return mValue != null;
    }

    public Object getValue() {
        return mValue;
    }

    void setValue(Object value) {
        mValue = value;
    }

    /**
     * Where the value lies in the TIFF data when it does not fit in its entry.
     */
    int getOffset() {
        return mOffset;
    }

    void setOffset(int offset) {
        mOffset = offset;
    }
}
