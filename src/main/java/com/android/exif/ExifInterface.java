package com.android.exif;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * Reads the EXIF data of a JPEG and answers for its tags. A tag constant holds its IFD in the
 * upper 16 bits and its id in the lower ones.
 */
public class ExifInterface {
    public static final int TAG_GPS_LATITUDE_REF = defineTag(IfdId.TYPE_IFD_GPS, 0x0001);
    public static final int TAG_GPS_LATITUDE = defineTag(IfdId.TYPE_IFD_GPS, 0x0002);
    public static final int TAG_GPS_LONGITUDE_REF = defineTag(IfdId.TYPE_IFD_GPS, 0x0003);
    public static final int TAG_GPS_LONGITUDE = defineTag(IfdId.TYPE_IFD_GPS, 0x0004);
    public static final int TAG_GPS_ALTITUDE_REF = defineTag(IfdId.TYPE_IFD_GPS, 0x0005);
    public static final int TAG_GPS_ALTITUDE = defineTag(IfdId.TYPE_IFD_GPS, 0x0006);
    public static final int TAG_GPS_SPEED = defineTag(IfdId.TYPE_IFD_GPS, 0x000D);
    public static final int TAG_GPS_IMG_DIRECTION = defineTag(IfdId.TYPE_IFD_GPS, 0x0011);

    /**
     * Starts empty, so every lookup before readExif returns null rather than failing.
     */
    private ExifData mData = new ExifData(ByteOrder.BIG_ENDIAN);

    private static int defineTag(int ifdId, int tagId) {
        // tagId must fit in 16 bits. getRawValue splits the constant again with & 0xFFFF and >>>
        // 16.
        return (ifdId << 16) | tagId;
    }

    /**
     * Reads the EXIF data of a JPEG, in place of any read before.
     *
     * @throws IOException when the stream fails or is not a JPEG with readable EXIF data
     */
    public void readExif(InputStream inStream) throws IOException {
        try {
            // mData is assigned only when the read succeeds, so a failed read leaves the earlier
            // data in place.
            mData = new ExifReader(this).read(inStream);
        } catch (ExifInvalidFormatException e) {
            throw new IOException("Invalid EXIF format: " + e.getMessage(), e);
        }
    }

    private Object getRawValue(int tag) {
        ExifTag exifTag = mData.getTag(tag & 0xFFFF, tag >>> 16);
        return exifTag == null ? null : exifTag.getValue();
    }

    /**
     * The tag's value: a single number as an Integer (a rational as its nearest whole number),
     * ASCII as a String, several values as their array; null when the tag is missing.
     */
    public Object getTagValue(int tag) {
        Object value = getRawValue(tag);
        if (value instanceof long[] && ((long[]) value).length == 1) {
            // Only a one-element integer array becomes an Integer. Longer arrays come back as
            // long[].
            return (int) ((long[]) value)[0];
        }
        if (value instanceof Rational[] && ((Rational[]) value).length == 1) {
            // Math.round rounds half up: 2715/10 = 271.5 gives 272.
            return (int) Math.round(((Rational[]) value)[0].toDouble());
        }
        return value;
    }

    /**
     * The first rational of the tag, or null when it is missing or not a rational.
     */
    public Rational getTagRationalValue(int tag) {
        Object value = getRawValue(tag);
        // Only the first of several rationals is returned, e.g. just the degrees of a latitude.
        return value instanceof Rational[] && ((Rational[]) value).length > 0 ? ((Rational[]) value)[0] : null;
    }

    /**
     * ASCII text, or a single whole number as its decimal text; null otherwise.
     */
    public String getTagStringValue(int tag) {
        Object value = getRawValue(tag);
        if (value instanceof long[] && ((long[]) value).length == 1) {
            // e.g. an unsigned byte 1 gives "1".
            return Long.toString(((long[]) value)[0]);
        }
        return value instanceof String ? (String) value : null;
    }

    /**
     * Latitude and longitude in degrees, negative south and west; null when either is missing.
     */
    public double[] getLatLongAsDoubles() {
        Object latitude = getRawValue(TAG_GPS_LATITUDE);
        Object longitude = getRawValue(TAG_GPS_LONGITUDE);
        if (!(latitude instanceof Rational[]) || ((Rational[]) latitude).length < 3
                || !(longitude instanceof Rational[]) || ((Rational[]) longitude).length < 3) {
            return null;
        }
        return new double[] {
            toDegrees((Rational[]) latitude, getTagStringValue(TAG_GPS_LATITUDE_REF), "S"),
            toDegrees((Rational[]) longitude, getTagStringValue(TAG_GPS_LONGITUDE_REF), "W")
        };
    }

    private static double toDegrees(Rational[] dms, String ref, String negativeRef) {
        // Example: 33/1, 51/1, 315/10 give 33 + 0.85 + 0.00875 = 33.85875.
        double degrees = dms[0].toDouble() + dms[1].toDouble() / 60 + dms[2].toDouble() / 3600;
        // Any other reference, including a missing one, leaves the value positive.
        return negativeRef.equals(ref) ? -degrees : degrees;
    }
}
