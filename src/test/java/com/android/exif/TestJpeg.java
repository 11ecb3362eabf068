package com.android.exif;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Small JPEGs made for the tests. The EXIF one holds, in the given byte order: the make
 * "TestCamera" in IFD0 (11 bytes, past its entry), GPS 33°51'31.5" S 151°12'54" W, 120.5 m below
 * sea level (reference 1), image direction 271.5, speed 12, and an IFD1 with a compressed
 * thumbnail.
 */
public final class TestJpeg {
  /**
   * Starts with SOI and ends with EOI. The bytes between only need to come back unchanged.
   */
  public static final byte[] THUMBNAIL = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

  public static byte[] plain(int width, int height) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
    return out.toByteArray();
  }

  public static byte[] withExif(int width, int height, ByteOrder order) throws IOException {
    byte[] tiff = tiff(order);
    byte[] jpeg = plain(width, height);
    // The APP1 segment goes after SOI and the JFIF APP0 segment.
    int at = 4 + ((jpeg[4] & 0xFF) << 8 | (jpeg[5] & 0xFF));
    // 10 = APP1 marker 2 + length 2 + "Exif\0\0" 6.
    ByteBuffer out = ByteBuffer.allocate(jpeg.length + 10 + tiff.length);
    // The length counts itself (2) and the Exif header (6) as well as the TIFF data.
    out.put(jpeg, 0, at).putShort((short) 0xFFE1).putShort((short) (8 + tiff.length));
    out.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put(tiff).put(jpeg, at, jpeg.length - at);
    return out.array();
  }

  private static byte[] tiff(ByteOrder order) {
    // 300 bytes is more than needed. The result is cut at the end of the thumbnail.
    ByteBuffer t = ByteBuffer.allocate(300).order(order);
    t.putShort(order == ByteOrder.BIG_ENDIAN ? (short) 0x4D4D : 0x4949).putShort((short) 42).putInt(8);
    // IFD0 ends at 38, the GPS IFD at 140 and IFD1 at 170, so the data at 176 lies past all of
    // them.
    int[] data = {176}; // where values longer than 4 bytes go
    t.putShort((short) 2); // IFD0 at 8
    entry(t, data, 0x010F, 2, 11, "TestCamera\0".getBytes(StandardCharsets.US_ASCII));
    entry(t, data, 0x8825, 4, 1, numbers(order, 38));
    // IFD0's next-IFD link points to IFD1 at 140.
    t.putInt(140);
    t.putShort((short) 8); // GPS IFD at 38
    entry(t, data, 0x0001, 2, 2, new byte[] {'S', 0});
    entry(t, data, 0x0002, 5, 3, numbers(order, 33, 1, 51, 1, 315, 10));
    entry(t, data, 0x0003, 2, 2, new byte[] {'W', 0});
    entry(t, data, 0x0004, 5, 3, numbers(order, 151, 1, 12, 1, 54, 1));
    entry(t, data, 0x0005, 1, 1, new byte[] {1});
    // 241/2 = 120.5.
    entry(t, data, 0x0006, 5, 1, numbers(order, 241, 2));
    entry(t, data, 0x000D, 5, 1, numbers(order, 12, 1));
    entry(t, data, 0x0011, 5, 1, numbers(order, 2715, 10));
    t.putInt(0);
    t.putShort((short) 2); // IFD1 at 140
    // data[0] is read after every GPS value is placed, so the thumbnail goes at the next free
    // offset, 259.
    entry(t, data, 0x0201, 4, 1, numbers(order, data[0]));
    entry(t, data, 0x0202, 4, 1, numbers(order, THUMBNAIL.length));
    t.putInt(0);
    // The thumbnail ends at 266, which becomes the length of the result.
    t.position(data[0]).put(THUMBNAIL);
    byte[] out = new byte[t.position()];
    t.get(0, out);
    return out;
  }

  private static void entry(ByteBuffer t, int[] data, int tag, int type, int count, byte[] value) {
    t.putShort((short) tag).putShort((short) type).putInt(count);
    if (value.length <= 4) {
      // Values of up to 4 bytes are padded with zeros on the right, since the parser reads them
      // from the start of the field.
      t.put(ByteBuffer.allocate(4).put(value).array());
    } else {
      t.putInt(data[0]);
      // The absolute put leaves the buffer's position at the next entry.
      t.put(data[0], value);
      data[0] += value.length;
    }
  }

  /**
   * Each value is written as 4 bytes. Rationals are given as pairs, numerator first.
   */
  private static byte[] numbers(ByteOrder order, int... values) {
    ByteBuffer out = ByteBuffer.allocate(values.length * 4).order(order);
    for (int value : values) {
      out.putInt(value);
    }
    return out.array();
  }
}
