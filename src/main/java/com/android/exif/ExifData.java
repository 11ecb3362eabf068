/*
 * Holds what one EXIF read yields: a tag table per IFD in an array slot indexed by IFD id, the
 * compressed thumbnail bytes, and the uncompressed strips by index. The reader fills it through
 * the setters, and getTag looks a tag up first by IFD, then by tag id.
 */
package com.android.exif;

import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * What ExifReader read from one image: its IFDs, the compressed thumbnail and the strips of an
 * uncompressed one.
 */
class ExifData {
    private final ByteOrder mByteOrder;
    /**
     * The slot is the IFD id, so any id must be below TYPE_IFD_COUNT or the array access throws.
     */
    private final IfdData[] mIfdDatas = new IfdData[IfdId.TYPE_IFD_COUNT];
    private final ArrayList<byte[]> mStripBytes = new ArrayList<>();
    private byte[] mThumbnail;

    ExifData(ByteOrder order) {
        mByteOrder = order;
    }

    void addIfdData(IfdData data) {
        mIfdDatas[data.getId()] = data;
    }

    IfdData getIfdData(int ifdId) {
        return mIfdDatas[ifdId];
    }

    ExifTag getTag(int tagId, int ifdId) {
        IfdData ifdData = mIfdDatas[ifdId];
        // An IFD that was never added gives null instead of throwing.
        return ifdData == null ? null : ifdData.getTag(tagId);
    }

    void setCompressedThumbnail(byte[] thumbnail) {
        mThumbnail = thumbnail;
    }

    byte[] getCompressedThumbnail() {
        return mThumbnail;
    }

    void setStripBytes(int index, byte[] strip) {
        // Pads with nulls so a strip can be set at any index; for example, index 2 on an empty
        // list adds three nulls and then replaces the last one.
        while (mStripBytes.size() <= index) {
            mStripBytes.add(null);
        }
        mStripBytes.set(index, strip);
    }
}
