package com.android.exif;

/**
 * Thrown when the input is not a JPEG or its EXIF data is malformed.
 */
public class ExifInvalidFormatException extends Exception {
    /**
     * ExifInterface.readExif passes this on as an IOException that carries this message.
     */
    public ExifInvalidFormatException(String message) {
        super(message);
    }
}
