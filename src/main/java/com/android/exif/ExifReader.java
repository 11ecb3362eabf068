package com.android.exif;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The class reads EXIF data from a JPEG file and returns an {@link ExifData}.
 */
class ExifReader {
    private static final String TAG = "MMS";
    private static final int READ_CHUNK_SIZE = 8192;

    private final ExifInterface mInterface;

    ExifReader(ExifInterface iRef) {
        mInterface = iRef;
    }

    /**
     * Reads the JPEG input stream and returns an {@link ExifData} object which
     * contains all the elements in the EXIF header.
     *
     * @param inputStream The input stream of a JPEG image.
     * @throws ExifInvalidFormatException
     * @throws IOException
     */
    protected ExifData read(InputStream inputStream)
            throws ExifInvalidFormatException, IOException {
        // The IFD entry is created when its start event arrives, because the tag events below
        // store into it by looking it up through tag.getIfd().
        ExifParser parser = ExifParser.parse(inputStream, mInterface);
        ExifData exifData = new ExifData(parser.getByteOrder());
        int event = parser.next();
        while (event != ExifParser.EVENT_END) {
            switch (event) {
                case ExifParser.EVENT_START_OF_IFD:
                    exifData.addIfdData(new IfdData(parser.getCurrentIfd()));
                    break;
                case ExifParser.EVENT_NEW_TAG:
                    ExifTag tag = parser.getTag();
                    if (!tag.hasValue()) {
                        // The value lies elsewhere in the stream, so it is registered and stored
                        // later when the parser delivers it as EVENT_VALUE_OF_REGISTERED_TAG.
                        parser.registerForTagValue(tag);
                    } else {
                        exifData.getIfdData(tag.getIfd()).setTag(tag);
                    }
                    break;
                case ExifParser.EVENT_VALUE_OF_REGISTERED_TAG:
                    tag = parser.getTag();
                    if (tag.getDataType() == ExifTag.TYPE_UNDEFINED) {
                        parser.readFullTagValue(tag);
                    }
                    exifData.getIfdData(tag.getIfd()).setTag(tag);
                    break;
                case ExifParser.EVENT_COMPRESSED_IMAGE:
                    byte[] buffer = readBytes(parser, parser.getCompressedImageSize());
                    if (buffer != null) {
                        exifData.setCompressedThumbnail(buffer);
                    } else {
                        Log.w(TAG, "Failed to read the compressed thumbnail");
                    }
                    break;
                case ExifParser.EVENT_UNCOMPRESSED_STRIP:
                    buffer = readBytes(parser, parser.getStripSize());
                    if (buffer != null) {
                        exifData.setStripBytes(parser.getStripIndex(), buffer);
                    } else {
                        Log.w(TAG, "Failed to read the strip bytes");
                    }
                    break;
            }
            event = parser.next();
        }
        return exifData;
    }

    /**
     * Reads {@code count} bytes from the parser, growing the result only as
     * data arrives. Returns null if the size is negative or the data ends early.
     */
    private static byte[] readBytes(ExifParser parser, int count) throws IOException {
        // A negative size makes the caller log a warning and skip the data instead of failing the
        // whole read.
        if (count < 0) {
            return null;
        }
        // Capacity and chunk start at most 8192, so a claimed size of 1,000,000 allocates only as
        // bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(count, READ_CHUNK_SIZE));
        byte[] chunk = new byte[Math.min(count, READ_CHUNK_SIZE)];
        int remaining = count;
        while (remaining > 0) {
            // The last chunk shrinks to what is left, so no bytes past count are consumed: 10,000
            // reads 8192, then 1808.
            if (remaining < chunk.length) {
                chunk = new byte[remaining];
            }
            int read = parser.read(chunk);
            // A read of zero or less means the data ended before count bytes; the partial bytes
            // are dropped.
            if (read <= 0) {
                return null;
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }
}
