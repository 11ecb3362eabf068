/*
 * Turns a JPEG's EXIF segment into a queue of events that callers pull one at a time with next().
 * parse skips JPEG segments until the APP1 Exif one, wraps its TIFF data and queues IFD0. Pulling
 * a START_OF_IFD event reads that IFD only then: it queues a NEW_TAG event per entry, then the
 * IFDs the entries point to, then IFD1 when the IFD is IFD0, then IFD1's thumbnail or strips. The
 * buffer position is shared state: reading an IFD or a value moves it, and an image event leaves
 * it at the image for read(), so read() must come before the next call to next().
 */
package com.android.exif;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the TIFF data of a JPEG's APP1 "Exif" segment and hands it on as a sequence of events,
 * numbered as ExifReader's case labels: the start of each IFD, each tag, the value of a tag that
 * was registered for it, the compressed thumbnail or the strips of an uncompressed one, and the
 * end.
 */
class ExifParser {
    /**
     * The values next() returns; EVENT_END is also returned from every call once the queue is
     * empty.
     */
    static final int EVENT_START_OF_IFD = 0;
    static final int EVENT_NEW_TAG = 1;
    static final int EVENT_VALUE_OF_REGISTERED_TAG = 2;
    static final int EVENT_COMPRESSED_IMAGE = 3;
    static final int EVENT_UNCOMPRESSED_STRIP = 4;
    static final int EVENT_END = 5;

    /**
     * SOI must open the file, and reaching SOS or EOI ends the search, since no metadata segment
     * follows them.
     */
    private static final int MARKER_SOI = 0xFFD8;
    private static final int MARKER_APP1 = 0xFFE1;
    private static final int MARKER_SOS = 0xFFDA;
    private static final int MARKER_EOI = 0xFFD9;
    /**
     * Prefix of an APP1 payload that marks EXIF data; the TIFF data begins right after its six
     * bytes.
     */
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

    /**
     * IFD pointer tags, followed to queue the Exif, GPS and interoperability IFDs, and IFD1's tags
     * that locate the strips and the compressed thumbnail.
     */
    private static final int TAG_EXIF_IFD = 0x8769;
    private static final int TAG_GPS_IFD = 0x8825;
    private static final int TAG_INTEROPERABILITY_IFD = 0xA005;
    private static final int TAG_STRIP_OFFSETS = 0x0111;
    private static final int TAG_STRIP_BYTE_COUNTS = 0x0117;
    private static final int TAG_JPEG_INTERCHANGE_FORMAT = 0x0201;
    private static final int TAG_JPEG_INTERCHANGE_FORMAT_LENGTH = 0x0202;

    /** One event still to come. */
    private static class Item {
        /**
         * offset is an IFD or image position in the TIFF data; size and index apply only to image
         * events, and tag applies only to tag events.
         */
        final int event;
        final int ifd;
        final long offset;
        final int size;
        final int index;
        final ExifTag tag;

        Item(int event, int ifd, long offset, int size, int index, ExifTag tag) {
            this.event = event;
            this.ifd = ifd;
            this.offset = offset;
            this.size = size;
            this.index = index;
            this.tag = tag;
        }
    }

    /**
     * The TIFF data as a slice, so index 0 is the TIFF header, which is what EXIF offsets count
     * from; its byte order comes from that header.
     */
    private final ByteBuffer mData;
    private final ArrayDeque<Item> mItems = new ArrayDeque<>();
    private int mCurrentIfd;
    private ExifTag mTag;
    /**
     * mImageSize and mStripIndex hold the values of the last image event; both size getters return
     * mImageSize.
     */
    private int mImageSize;
    private int mStripIndex;

    private ExifParser(ByteBuffer tiffData) {
        mData = tiffData;
    }

    /**
     * Reads the JPEG up to its EXIF segment. A JPEG without one gives a parser whose first event
     * is the end.
     */
    static ExifParser parse(InputStream inputStream, ExifInterface iRef)
            throws IOException, ExifInvalidFormatException {
        DataInputStream in = new DataInputStream(inputStream);
        // readUnsignedShort throws EOFException, an IOException, when the stream ends early.
        if (in.readUnsignedShort() != MARKER_SOI) {
            throw new ExifInvalidFormatException("Not a JPEG");
        }
        while (true) {
            int marker = in.readUnsignedShort();
            // Every marker's high byte must be 0xFF.
            if ((marker & 0xFF00) != 0xFF00) {
                throw new ExifInvalidFormatException("Invalid JPEG marker");
            }
            if (marker == MARKER_SOS || marker == MARKER_EOI) {
                // The empty buffer leaves the queue empty, so the first next() returns EVENT_END.
                return new ExifParser(ByteBuffer.allocate(0));
            }
            // The length field counts its own two bytes; a field of 0x0010, for example, gives 14
            // payload bytes, and a field below 2 is rejected.
            int length = in.readUnsignedShort() - 2;
            if (length < 0) {
                throw new ExifInvalidFormatException("Invalid JPEG segment length");
            }
            byte[] segment = new byte[length];
            // Every segment before the Exif one is read in full and dropped.
            in.readFully(segment);
            if (marker == MARKER_APP1 && length >= EXIF_HEADER.length
                    && ByteBuffer.wrap(segment, 0, EXIF_HEADER.length).equals(ByteBuffer.wrap(EXIF_HEADER))) {
                // A buffer made this way starts as big-endian until fromTiff reads the byte-order
                // mark.
                return fromTiff(ByteBuffer.wrap(segment, EXIF_HEADER.length, length - EXIF_HEADER.length).slice());
            }
        }
    }

    private static ExifParser fromTiff(ByteBuffer tiff) throws ExifInvalidFormatException {
        // Eight bytes hold the byte-order mark, the value 42 and the IFD0 offset.
        if (tiff.limit() < 8) {
            throw new ExifInvalidFormatException("TIFF header too short");
        }
        // "II" and "MM" read the same in either byte order, so the mark can be checked before the
        // order is set; little-endian is then set before the magic number and offset are read.
        short byteOrder = tiff.getShort(0);
        if (byteOrder == 0x4949) {
            tiff.order(ByteOrder.LITTLE_ENDIAN);
        } else if (byteOrder != 0x4D4D) {
            throw new ExifInvalidFormatException("Invalid TIFF byte order");
        }
        if (tiff.getShort(2) != 0x002A) {
            throw new ExifInvalidFormatException("Invalid TIFF header");
        }
        ExifParser parser = new ExifParser(tiff);
        // The offset is read as unsigned 32 bits; for example, 8 means IFD0 follows the header
        // directly.
        parser.queueIfd(IfdId.TYPE_IFD_0, tiff.getInt(4) & 0xFFFFFFFFL);
        return parser;
    }

    ByteOrder getByteOrder() {
        return mData.order();
    }

    /**
     * Does each item's work only when it is pulled, so an IFD's entries are read when its
     * START_OF_IFD event comes up, not when it is queued.
     */
    int next() throws ExifInvalidFormatException {
        Item item = mItems.poll();
        if (item == null) {
            return EVENT_END;
        }
        // Replaced on every call, so it is null after events that carry no tag.
        mTag = item.tag;
        switch (item.event) {
            case EVENT_START_OF_IFD:
                mCurrentIfd = item.ifd;
                readIfd(item.ifd, item.offset);
                break;
            case EVENT_VALUE_OF_REGISTERED_TAG:
                // Undefined data is read only when ExifReader asks for it.
                if (mTag.getDataType() != ExifTag.TYPE_UNDEFINED) {
                    readFullTagValue(mTag);
                }
                break;
            case EVENT_COMPRESSED_IMAGE:
            case EVENT_UNCOMPRESSED_STRIP:
                // Data past the end is left for read() to report as missing.
                mData.position((int) Math.min(item.offset, mData.limit()));
                mImageSize = item.size;
                mStripIndex = item.index;
                break;
        }
        return item.event;
    }

    int getCurrentIfd() {
        return mCurrentIfd;
    }

    ExifTag getTag() {
        return mTag;
    }

    /**
     * Asks for the value of a tag whose value lies past its entry, as a later event.
     */
    void registerForTagValue(ExifTag tag) {
        // Queued at the tail, so the value comes after every event already queued, including IFDs
        // not yet read.
        mItems.add(new Item(EVENT_VALUE_OF_REGISTERED_TAG, tag.getIfd(), 0, 0, 0, tag));
    }

    void readFullTagValue(ExifTag tag) throws ExifInvalidFormatException {
        // The offset is taken as unsigned, and a value running past the data throws
        // ExifInvalidFormatException.
        readValue(tag, tag.getOffset() & 0xFFFFFFFFL);
    }

    int getCompressedImageSize() {
        return mImageSize;
    }

    int getStripSize() {
        return mImageSize;
    }

    int getStripIndex() {
        return mStripIndex;
    }

    /**
     * Reads the thumbnail or strip of the current event; -1 once none is left.
     */
    int read(byte[] buffer) {
        // Copies from the current position toward the end of the TIFF data; a caller buffer of
        // length 0 also gives -1.
        int count = Math.min(buffer.length, mData.remaining());
        if (count <= 0) {
            return -1;
        }
        mData.get(buffer, 0, count);
        return count;
    }

    private void queueIfd(int ifd, long offset) {
        mItems.add(new Item(EVENT_START_OF_IFD, ifd, offset, 0, 0, null));
    }

    private ByteBuffer at(long offset, long size) throws ExifInvalidFormatException {
        // Checks the whole range before any read; for example, offset 296 with size 8 against a
        // limit of 300 throws.
        if (offset < 0 || size < 0 || offset + size > mData.limit()) {
            throw new ExifInvalidFormatException("EXIF data ends before offset " + offset);
        }
        // Relative reads on the returned buffer then start at offset.
        return mData.position((int) offset);
    }

    /**
     * Queues the IFD's tags, then the IFDs that it points to and, for IFD1, its thumbnail.
     */
    private void readIfd(int ifd, long offset) throws ExifInvalidFormatException {
        // The entry count is unsigned 16 bits.
        int count = at(offset, 2).getShort() & 0xFFFF;
        // Checks that the whole table of 12-byte entries fits before any entry is read; the
        // returned buffer is not used.
        at(offset + 2, count * 12L);
        List<Item> pointed = new ArrayList<>();
        long thumbnailOffset = -1;
        long thumbnailLength = 0;
        ExifTag stripOffsets = null;
        ExifTag stripByteCounts = null;
        for (int i = 0; i < count; i++) {
            long entry = offset + 2 + i * 12L;
            ByteBuffer data = at(entry, 12);
            // Each entry holds a tag id, a type, a count, and a 4-byte field that carries either
            // the value or its offset.
            int tagId = data.getShort() & 0xFFFF;
            int type = data.getShort() & 0xFFFF;
            long components = data.getInt() & 0xFFFFFFFFL;
            // For example, three rationals make 24 bytes, too many for the entry, so the field
            // holds an offset.
            long size = components * ExifTag.getElementSize(type);
            // A type getElementSize does not know gives size 0, so the entry is skipped along with
            // any zero count; a count above Integer.MAX_VALUE is skipped because ExifTag holds an
            // int count.
            if (size == 0 || components > Integer.MAX_VALUE) {
                continue;
            }
            ExifTag tag = new ExifTag(tagId, ifd, type, (int) components);
            if (size <= 4) {
                // Values of up to four bytes sit in the entry's last field and are read now.
                readValue(tag, entry + 8);
            } else {
                // After the three fields the buffer is at that last field, which holds the offset;
                // the value itself waits for registerForTagValue or readFullTagValue.
                tag.setOffset(data.getInt());
            }
            mItems.add(new Item(EVENT_NEW_TAG, ifd, 0, 0, 0, tag));

            // Pointer targets are collected and queued after the loop, so they follow all of this
            // IFD's tags.
            if (ifd == IfdId.TYPE_IFD_0 && tagId == TAG_EXIF_IFD) {
                pointed.add(new Item(EVENT_START_OF_IFD, IfdId.TYPE_IFD_EXIF, number(tag), 0, 0, null));
            } else if (ifd == IfdId.TYPE_IFD_0 && tagId == TAG_GPS_IFD) {
                pointed.add(new Item(EVENT_START_OF_IFD, IfdId.TYPE_IFD_GPS, number(tag), 0, 0, null));
            } else if (ifd == IfdId.TYPE_IFD_EXIF && tagId == TAG_INTEROPERABILITY_IFD) {
                pointed.add(new Item(EVENT_START_OF_IFD, IfdId.TYPE_IFD_INTEROPERABILITY, number(tag), 0, 0, null));
            } else if (ifd == IfdId.TYPE_IFD_1 && tagId == TAG_JPEG_INTERCHANGE_FORMAT) {
                // The thumbnail offset and length are kept until after the loop, because either
                // may come first.
                thumbnailOffset = number(tag);
            } else if (ifd == IfdId.TYPE_IFD_1 && tagId == TAG_JPEG_INTERCHANGE_FORMAT_LENGTH) {
                thumbnailLength = number(tag);
            } else if (ifd == IfdId.TYPE_IFD_1 && tagId == TAG_STRIP_OFFSETS) {
                stripOffsets = tag;
            } else if (ifd == IfdId.TYPE_IFD_1 && tagId == TAG_STRIP_BYTE_COUNTS) {
                stripByteCounts = tag;
            }
        }
        for (Item item : pointed) {
            // Drops a pointer of 0, and one of -1 that number gives for a value that is not an
            // integer.
            if (item.offset > 0) {
                mItems.add(item);
            }
        }
        // The link to the next IFD follows the table; it is followed only from IFD0, and only when
        // its four bytes lie inside the data.
        if (ifd == IfdId.TYPE_IFD_0 && offset + 2 + count * 12L + 4 <= mData.limit()) {
            long next = mData.getInt((int) (offset + 2 + count * 12L)) & 0xFFFFFFFFL;
            if (next > 0) {
                queueIfd(IfdId.TYPE_IFD_1, next);
            }
        }
        // A compressed thumbnail is preferred when both its offset and length are positive;
        // otherwise the strips are used if both strip tags are present.
        if (thumbnailOffset > 0 && thumbnailLength > 0) {
            mItems.add(new Item(EVENT_COMPRESSED_IMAGE, ifd, thumbnailOffset, (int) thumbnailLength, 0, null));
        } else if (stripOffsets != null && stripByteCounts != null) {
            // The strips are needed now, wherever their values lie.
            for (ExifTag tag : new ExifTag[] {stripOffsets, stripByteCounts}) {
                if (!tag.hasValue()) {
                    // Throws if the values lie outside the data.
                    readFullTagValue(tag);
                }
            }
            long[] offsets = numbers(stripOffsets);
            long[] sizes = numbers(stripByteCounts);
            // Pairs offsets with counts up to the shorter list; for example, three offsets and two
            // counts give strips 0 and 1.
            for (int i = 0; i < Math.min(offsets.length, sizes.length); i++) {
                mItems.add(new Item(EVENT_UNCOMPRESSED_STRIP, ifd, offsets[i], (int) sizes[i], i, null));
            }
        }
    }

    private static long[] numbers(ExifTag tag) {
        // A value that is not a long[], such as a rational, gives an empty array.
        return tag.getValue() instanceof long[] ? (long[]) tag.getValue() : new long[0];
    }

    private static long number(ExifTag tag) {
        long[] values = numbers(tag);
        // -1 stands for no value, and callers filter it out with their greater-than-zero checks.
        return values.length > 0 ? values[0] : -1;
    }

    private void readValue(ExifTag tag, long offset) throws ExifInvalidFormatException {
        int count = tag.getComponentCount();
        // The returned buffer sits at offset, with all components checked to lie inside the data.
        ByteBuffer data = at(offset, (long) count * ExifTag.getElementSize(tag.getDataType()));
        switch (tag.getDataType()) {
            case ExifTag.TYPE_ASCII:
            case ExifTag.TYPE_UNDEFINED: {
                byte[] bytes = new byte[count];
                data.get(bytes);
                if (tag.getDataType() == ExifTag.TYPE_UNDEFINED) {
                    tag.setValue(bytes);
                } else {
                    // ASCII text stops at the first NUL; for example, the 11 bytes "TestCamera\0"
                    // give 10 characters, and text without a NUL keeps all its bytes.
                    int end = 0;
                    while (end < count && bytes[end] != 0) {
                        end++;
                    }
                    tag.setValue(new String(bytes, 0, end, StandardCharsets.US_ASCII));
                }
                break;
            }
            case ExifTag.TYPE_UNSIGNED_RATIONAL:
            case ExifTag.TYPE_RATIONAL: {
                boolean signed = tag.getDataType() == ExifTag.TYPE_RATIONAL;
                Rational[] rationals = new Rational[count];
                for (int i = 0; i < count; i++) {
                    // Signed rationals keep the sign-extended int, while unsigned ones are masked
                    // to 0 through 2^32-1; the numerator comes before the denominator.
                    long numerator = signed ? data.getInt() : data.getInt() & 0xFFFFFFFFL;
                    long denominator = signed ? data.getInt() : data.getInt() & 0xFFFFFFFFL;
                    rationals[i] = new Rational(numerator, denominator);
                }
                tag.setValue(rationals);
                break;
            }
            default: {
                long[] values = new long[count];
                for (int i = 0; i < count; i++) {
                    switch (tag.getDataType()) {
                        case ExifTag.TYPE_UNSIGNED_BYTE:
                            values[i] = data.get() & 0xFF;
                            break;
                        case ExifTag.TYPE_UNSIGNED_SHORT:
                            values[i] = data.getShort() & 0xFFFF;
                            break;
                        case ExifTag.TYPE_UNSIGNED_LONG:
                            values[i] = data.getInt() & 0xFFFFFFFFL;
                            break;
                        // Of the types readIfd keeps, only TYPE_LONG reaches here, and it is read
                        // as signed.
                        default:
                            values[i] = data.getInt();
                    }
                }
                tag.setValue(values);
            }
        }
    }
}
