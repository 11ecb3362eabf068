/*
 * Maps tag ids to the tags of one IFD; setting a tag whose id is already present replaces the
 * earlier one, and a missing id gives null.
 */
package com.android.exif;

import java.util.HashMap;
import java.util.Map;

/**
 * The tags of one IFD, by tag id.
 */
class IfdData {
    private final int mIfdId;
    private final Map<Integer, ExifTag> mTags = new HashMap<>();

    IfdData(int ifdId) {
        mIfdId = ifdId;
    }

    int getId() {
        return mIfdId;
    }

    void setTag(ExifTag tag) {
        mTags.put(tag.getTagId(), tag);
    }

    ExifTag getTag(int tagId) {
        return mTags.get(tagId);
    }
}
