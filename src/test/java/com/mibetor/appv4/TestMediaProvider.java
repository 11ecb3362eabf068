/*
 * A content provider that tests fill with named files, each with one row of columns, handing back
 * a content URI per file. query answers with that row and openFile with the file, both looked up
 * by the URI's last path segment. The two maps share that name as key, so add must come before any
 * query or open of the name.
 */
package com.mibetor.appv4;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** Serves files with their MediaStore columns, as a gallery app's content provider does. */
public class TestMediaProvider extends ContentProvider {
  private final Map<String, File> files = new HashMap<>();
  private final Map<String, Object[]> columns = new HashMap<>();

  public static TestMediaProvider install() {
    // The authority must equal the one add builds its URIs with, or resolvers would not reach this
    // provider.
    return Robolectric.setupContentProvider(TestMediaProvider.class, "com.mibetor.appv4.test.media");
  }

  /** A file with the given bytes, and one row of columns given as name, value, name, value… */
  public Uri add(String name, byte[] bytes, Object... namesAndValues) throws IOException {
    File file = new File(getContext().getFilesDir(), name);
    Files.write(file.toPath(), bytes);
    files.put(name, file);
    // The varargs array is split into names and values only when queried; a later add with the
    // same name replaces both the file and its row.
    columns.put(name, namesAndValues);
    return Uri.parse("content://com.mibetor.appv4.test.media/" + name);
  }

  public File file(Uri uri) {
    // Only the last segment is used, so an unknown name gives null.
    return files.get(uri.getLastPathSegment());
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Projection, selection and sort order are ignored: every query gets all columns of the one
    // row.
    Object[] namesAndValues = columns.get(uri.getLastPathSegment());
    // Even indexes are names and odd ones values: six arguments give three columns, and with five
    // the integer division drops the last one.
    String[] names = new String[namesAndValues.length / 2];
    Object[] row = new Object[names.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = (String) namesAndValues[2 * i];
      row[i] = namesAndValues[2 * i + 1];
    }
    MatrixCursor cursor = new MatrixCursor(names);
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Always opened read-only whatever mode is asked; a file deleted since add makes this throw
    // FileNotFoundException.
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
