/*
 * Checks ExifInterface and ExifReader against JPEGs built by TestJpeg. It covers GPS, rational,
 * byte and ASCII values in big-endian data, the compressed thumbnail and values in little-endian
 * data, and the exception or nulls for input that is not a JPEG or carries no EXIF.
 */
package com.android.exif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import org.junit.Test;

public class ExifInterfaceTest {

  /**
   * Reads through the public API, so format errors arrive as IOException.
   */
  private static ExifInterface read(byte[] jpeg) throws IOException {
    ExifInterface exif = new ExifInterface();
    exif.readExif(new ByteArrayInputStream(jpeg));
    return exif;
  }

  @Test
  public void readsGpsValuesAndALongValue() throws Exception {
    ExifInterface exif = read(TestJpeg.withExif(8, 6, ByteOrder.BIG_ENDIAN));

    double[] latLong = exif.getLatLongAsDoubles();
    // The reference "S" makes the latitude negative, and 315/10 gives 31.5 seconds.
    assertEquals(-(33 + 51 / 60.0 + 31.5 / 3600), latLong[0], 1e-9);
    assertEquals(-(151 + 12 / 60.0 + 54 / 3600.0), latLong[1], 1e-9);
    // 241/2 is exactly 120.5, hence the tolerance of zero.
    assertEquals(120.5, exif.getTagRationalValue(ExifInterface.TAG_GPS_ALTITUDE).toDouble(), 0);
    // A single byte value comes back as its decimal text.
    assertEquals("1", exif.getTagStringValue(ExifInterface.TAG_GPS_ALTITUDE_REF));
    // 2715/10 is 271.5, which getTagValue rounds to 272.
    assertEquals(272, exif.getTagValue(ExifInterface.TAG_GPS_IMG_DIRECTION));
    assertEquals(12, exif.getTagValue(ExifInterface.TAG_GPS_SPEED));
    // IFD0's make: 11 bytes, read from past its entry, without the closing NUL.
    assertEquals("TestCamera", exif.getTagStringValue(0x010F));
  }

  @Test
  public void readsLittleEndianDataAndTheThumbnail() throws Exception {
    byte[] jpeg = TestJpeg.withExif(8, 6, ByteOrder.LITTLE_ENDIAN);
    // ExifReader is used directly because ExifInterface offers no thumbnail getter.
    ExifData data = new ExifReader(new ExifInterface()).read(new ByteArrayInputStream(jpeg));

    assertArrayEquals(TestJpeg.THUMBNAIL, data.getCompressedThumbnail());
    ExifInterface exif = read(jpeg);
    // 151 + 12/60 + 54/3600 is 151.215, negative for the reference "W".
    assertEquals(-151.215, exif.getLatLongAsDoubles()[1], 1e-9);
    assertEquals("TestCamera", exif.getTagStringValue(0x010F));
  }

  @Test
  public void refusesWhatIsNotAJpegAndFindsNoTagsInAJpegWithoutExif() throws Exception {
    assertThrows(IOException.class, () -> read("GIF89a, not a JPEG".getBytes()));
    // After SOI the stream ends inside the next marker, so readUnsignedShort throws EOFException.
    assertThrows(IOException.class, () -> read(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}));

    // The parser reaches SOS without finding an Exif APP1 segment, so no tags are read.
    ExifInterface exif = read(TestJpeg.plain(8, 6));
    assertNull(exif.getLatLongAsDoubles());
    assertNull(exif.getTagValue(ExifInterface.TAG_GPS_SPEED));
  }
}
