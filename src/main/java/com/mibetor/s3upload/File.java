/*
 * Wraps one upload source, addressed by a URI string, for chunked reading. retrieve opens the URI
 * through the app's content resolver, readNextChunk fills a fresh buffer from that stream, and
 * md5CurrentDataChunk and the two getters work on the last chunk read. The descriptor, stream and
 * current chunk are shared state, so calls go retrieve, then readNextChunk, then hashing or
 * reading the chunk, while cleanup drops all of it. getMetadata queries the content provider on
 * its own and needs no retrieve.
 */
package com.mibetor.s3upload;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class File {

  private AssetFileDescriptor fd;
  private InputStream inputStream;
  /**
   * Buffer from the latest readNextChunk; only the first curChunkLength bytes hold data.
   */
  private byte[] curDataChunk;
  /**
   * Count returned by the last InputStream.read, which is -1 at end of stream, and 0 after
   * cleanup.
   */
  private int curChunkLength;
  private ReactApplicationContext context;
  private String uri;

  public File(String uri, ReactApplicationContext context) {
    this.uri = uri;
    this.context = context;
  }

  public void retrieve() throws FileNotFoundException, IOException {
    // A file retrieved again first closes what it had open.
    cleanup();
    fd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(uri), "r");
    inputStream = fd.createInputStream();
  }

  /**
   * Allocates a new buffer of the requested size on each call and returns what one read filled,
   * which can be fewer bytes than asked for; bytes arrives from JavaScript as a double and is
   * truncated, so 1048576.9 gives a 1048576-byte buffer.
   */
  public int readNextChunk(double bytes) throws IOException {
    curDataChunk = new byte[(int) bytes];
    curChunkLength = inputStream.read(curDataChunk);
    return curChunkLength;
  }

  /**
   * Hashes only the filled part of the current chunk and returns the 16-byte digest in Base64, the
   * form a Content-MD5 header carries.
   */
  public String md5CurrentDataChunk() throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(curDataChunk, 0, curChunkLength);
    return Base64.encodeToString(md.digest(), Base64.DEFAULT);
  }

  public boolean isContentUri() {
    return (uri.substring(0, 10).equals("content://"));
  }

  public void cleanup() throws IOException {
    // fd is null before the first retrieve, so cleanup can run on a file that was never opened.
    if (fd != null) {
      fd.close();
    }
    inputStream = null;
    fd = null;
    curDataChunk = null;
    curChunkLength = 0;
  }

  /**
   * Priority is the byte size, so it also needs an open descriptor.
   */
  public double prio() throws IOException {
    return size();
  }

  public WritableMap getMetadata() {
    WritableMap ret = Arguments.createMap();
    if (isContentUri()) {
      Cursor cursor = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
      // A null cursor or an empty result leaves ret with neither filename nor exif.
      if ((cursor != null) && (cursor.moveToFirst())) {
        WritableMap exif = Arguments.createMap();
        if (cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) > -1) {
          ret.putString("filename",
              cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
        // created is in seconds: DATE_TAKEN holds milliseconds, so 1234567 becomes
        // Math.round(1234.567) = 1235; a zero or absent DATE_TAKEN falls back to last_modified,
        // and if both fail no created key is written.
        if(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN) > -1 &&
        cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)) > 0){
            exif.putInt("created", (int)Math.round(cursor.getDouble(
            cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)) / 1000));
        } else if(cursor.getColumnIndex("last_modified") > -1 &&
        cursor.getDouble(cursor.getColumnIndex("last_modified")) > 0){
            exif.putInt("created", (int)Math.round(cursor.getDouble(
            cursor.getColumnIndex("last_modified")) / 1000));
        }
        if (cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE) > -1) {
          double latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
          // A zero coordinate is treated as absent and left out.
          if(latitude != 0){
            exif.putDouble("gpsLatitude", latitude);
          }
        }
        if (cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE) > -1) {
          double longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
          if(longitude != 0){
            exif.putDouble("gpsLongitude", longitude);
          }
        }
        ret.putMap("exif", exif);
      }
      // Closed whether or not a row was found.
      if (cursor != null) {
        cursor.close();
      }
    }
    return ret;
  }

  public double size() {
    // Reads the length of the descriptor opened by retrieve, so it throws before retrieve or after
    // cleanup.
    return fd.getLength();
  }

  public byte[] getCurDataChunk() {
    return curDataChunk;
  }

  public int getCurChunkLength() {
    return curChunkLength;
  }
}
