/*
 * Lets a React Native caller pick one or more media items, preferring the Google Photos picker
 * when that package offers one, and sends details of each item back to JavaScript. The static open
 * makes an instance for each call that holds the promise and options, registers an activity-result
 * listener on the React context, and then launches the pick intent. When a pick comes back, the
 * listener resolves the promise with true at once. A background thread then reads each item's
 * MediaStore columns, can copy the item to the cache directory and can read EXIF data and image
 * bounds, emitting process_init, a process_end for each item that has a row, and a final
 * process_complete. The promise field is shared by open and the listener, and every path that
 * settles it sets it to null, which is what lets the listener unregister itself.
 */
package com.mibetor.googlephotos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.exif.ExifInterface;
import com.android.exif.Rational;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Holds the state of one pick request; a fresh instance is made for each open call, so each
 * listener checks its own promise and options.
 */
public class GooglePhotosActivity {
    private ReactApplicationContext applicationContext;
    private Activity activity;
    /**
     * Set to null once the call is answered; both open and the listener test and clear it, and a
     * null value is what makes the listener remove itself.
     */
    private Promise promise;
    /**
     * Metadata reading is on and local copying is off by default; the constructor changes each
     * only when its key is present in options.
     */
    private Boolean getMetadata = true;
    private Boolean getLocalPath = false;

    /**
     * The caller keeps no reference to the instance; it stays reachable through the listener
     * registered in open, which reads its fields.
     */
    public static void open(ReactApplicationContext applicationContext, Activity activity, Promise promise, ReadableMap options) {
        new GooglePhotosActivity(applicationContext, activity, promise, options).open();
    }

    private GooglePhotosActivity(ReactApplicationContext applicationContext, Activity activity, Promise promise, ReadableMap options) {
        this.applicationContext = applicationContext;
        this.activity = activity;
        this.promise = promise;
        // A missing key keeps the default, so an empty options map gives metadata true and
        // localPath false.
        if(options.hasKey("metadata"))
        {
          this.getMetadata = options.getBoolean("metadata");
        }
        if(options.hasKey("localPath"))
        {
          this.getLocalPath = options.getBoolean("localPath");
        }
    }

    /**
     * The listener is added before startActivityForResult, so it is already in place when the
     * result comes back.
     */
    private void open() {
        final Intent intent = new Intent();
        // Asks the picker to allow several items; the listener reads them from ClipData, or from
        // the intent data when only one comes back.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_PICK);
        // Any MIME type is accepted, so non-image items may come back; the node's type field
        // carries whatever the provider reports.
        intent.setType("*/*");

        // -----
        // Intercept the activity result

        BaseActivityEventListener activityEventListener = new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

                // A null promise means this call was already answered, so a later result only
                // leads to the listener removing itself below.
                if (promise != null) {
                    // Only CANCELED and OK are handled; any other result code leaves the promise
                    // pending and the listener registered.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        promise.reject("USER_CANCELLED", "User cancelled activity");
                        promise = null;
                    } else if (resultCode == Activity.RESULT_OK) {

                        WritableMap eventMap;

                        switch (requestCode) {
                            // Any request code other than the one open() starts the picker with
                            // is rejected.
                            case GooglePhotosConfig.REQUEST_PHOTO_FROM_GOOGLE_PHOTOS:

                                // Captured here so the background thread below can run its queries
                                // and open streams.
                                final ContentResolver contentResolver = applicationContext.getContentResolver();
                                // A pick that returns a single item as the intent data alone,
                                // rather than as ClipData, is read as a ClipData of that one item.
                                final ClipData clipData = data.getClipData() == null && data.getData() != null
                                        ? ClipData.newRawUri(null, data.getData()) : data.getClipData();

                                // A RESULT_OK with neither ClipData nor a data Uri ends in the
                                // NOTHING_SELECTED rejection below.
                                if (clipData != null) {

                                    // send back the initial promise

                                    promise.resolve(true);
                                    // The promise only reports that a pick happened, and the items
                                    // arrive later through events. Clearing the field here also
                                    // makes the listener unregister at the end of this call, while
                                    // the thread below runs on.
                                    promise = null;

                                    // then send initial event
                                    // with picked files count

                                    eventMap = Arguments.createMap();
                                    // For example, picking three items sends count 3, then
                                    // process_end for indexes 0, 1 and 2, then process_complete
                                    // with up to three edges.
                                    eventMap.putInt("count", clipData.getItemCount());
                                    sendEvent("RNGooglePhotos.process_init", eventMap);

                                    // Queries, file copies and EXIF reads run off the thread that
                                    // delivered the activity result, and events are emitted from
                                    // this thread as each item finishes.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // run async loop
                                            File cacheDir = applicationContext.getCacheDir();
                                            ClipData.Item item;
                                            WritableMap node, image, location;
                                            // Collects one {node: ...} map for each item that had
                                            // a row; it is sent only once, in process_complete.
                                            WritableArray images = Arguments.createArray();
                                            for (int i = 0; i < clipData.getItemCount(); i++) {

                                                // get Uri
                                                item = clipData.getItemAt(i);
                                                Uri uri = item.getUri();

                                                // Get a cursor on the data
                                                Cursor cursor = contentResolver.query(uri, null, null, null, null);

                                                // And get all available data ...
                                                if (cursor != null && cursor.moveToFirst()) {
                                                    // A non-null DATA column is taken to mean the item
                                                    // has a path on the device, so it can be reported
                                                    // directly without copying. A provider's cursor may
                                                    // hold only the OpenableColumns; the other columns
                                                    // read below are then left out.
                                                    boolean isStored = cursor.getColumnIndex(MediaStore.Images.Media.DATA) > -1
                                                            && (cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)) != null);
                                                    // Fresh maps are made for each item; image and
                                                    // location are nested into node only after every
                                                    // field is gathered.
                                                    node = Arguments.createMap();
                                                    image = Arguments.createMap();
                                                    location = Arguments.createMap();


                                                    if (cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE) > -1) {
                                                        node.putString("type", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
                                                    }
                                                    if (cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN) > -1) {
                                                        // DATE_TAKEN is passed on in the cursor's string
                                                        // form, not as a number.
                                                        node.putString("timestamp", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));
                                                    }
                                                    // SIZE and DISPLAY_NAME share their column names
                                                    // with OpenableColumns, so unlike the other columns
                                                    // they are read without an index check; the byte
                                                    // count is widened to a double for the JavaScript
                                                    // side.
                                                    node.putDouble("size", cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)));


                                                    if (cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION) > -1) {
                                                        image.putInt("orientation", cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
                                                    }


                                                    // The content Uri is reported whether or not a path
                                                    // is found, so JavaScript can still refer to the
                                                    // item when path is absent.
                                                    image.putString("uri", uri.toString());
                                                    image.putString("filename", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
                                                    image.putBoolean("isStored", isStored);

                                                    // When metadata is read, EXIF coordinates may
                                                    // replace these values below, because a later put
                                                    // with the same key overwrites the earlier one.
                                                    if (cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE) > -1) {
                                                        location.putDouble("latitude", cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE)));
                                                    }
                                                    if (cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE) > -1) {
                                                        location.putDouble("longitude", cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE)));
                                                    }

                                                    //------------------

                                                    // If the file is stored in the Pictures Library
                                                    // then, just get the path

                                                    if (isStored) {
                                                        image.putString("path", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                                                    }
                                                    // If it's an "external" source,
                                                    // then, create a temp file on the device
                                                    else if (getLocalPath) {
                                                        // With localPath off and no DATA path, the item gets
                                                        // no path, only its uri.
                                                        try {
                                                            String filename = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                                                            // The suffix keeps the extension, dot included, so
                                                            // "IMG_1.jpg" gives a temp file ending in ".jpg"; a
                                                            // name with no dot gets the default ".tmp".
                                                            int dot = filename.lastIndexOf(".");
                                                            String suffix = dot < 0 ? null : filename.substring(dot);

                                                            InputStream is = contentResolver.openInputStream(uri);
                                                            // createTempFile adds a unique part between the
                                                            // prefix and the suffix, so two items with the same
                                                            // display name do not overwrite each other in the
                                                            // cache directory.
                                                            File file = File.createTempFile("GooglePhoto", suffix, cacheDir);
                                                            // Both streams are closed when the block ends, even
                                                            // if a read or write throws; the exception then
                                                            // reaches the catch below.
                                                            try (is; OutputStream output = new FileOutputStream(file)) {
                                                                // A 10,000-byte item, for instance, is copied in
                                                                // reads of 4096, 4096 and 1808 bytes before read
                                                                // returns -1.
                                                                byte[] buffer = new byte[4 * 1024]; // or other buffer size
                                                                int read;
                                                                while ((read = is.read(buffer)) != -1) {
                                                                    output.write(buffer, 0, read);
                                                                }
                                                                output.flush();
                                                            }
                                                            image.putString("path", "file://" + file.getAbsolutePath());
                                                        } catch (IOException e) {
                                                            // The promise is settled already, so the error goes
                                                            // on the node, as the metadata errors below do.
                                                            node.putString("IOException", ExceptionToString(e));
                                                        }
                                                    }

                                                    // Every column read is finished by this point; the
                                                    // metadata step below reads the item through its own
                                                    // streams instead.
                                                    cursor.close();

                                                    //------------------

                                                    if(getMetadata)
                                                    {
                                                        InputStream inputStream = null;
                                                        try {
                                                            // This is a second stream, separate from the one
                                                            // used for the copy above, so it starts at the
                                                            // beginning of the item.
                                                            inputStream = contentResolver.openInputStream(uri);
                                                            // A stream that supports mark is rewound to here
                                                            // for the size below.
                                                            inputStream.mark(Integer.MAX_VALUE);

                                                            ExifInterface exif = new ExifInterface();
                                                            // readExif reads from the stream and moves its
                                                            // position, which is why the stream is rewound or
                                                            // reopened before the bounds are decoded.
                                                            exif.readExif(inputStream);

                                                                // When present, EXIF coordinates replace the
                                                                // MediaStore latitude and longitude put above.
                                                                double[] latLong = exif.getLatLongAsDoubles();
                                                                if (latLong!= null)
                                                                {
                                                                    location.putDouble("latitude", latLong[0]);
                                                                    location.putDouble("longitude", latLong[1]);
                                                                }
                                                                Rational altitude = exif.getTagRationalValue(ExifInterface.TAG_GPS_ALTITUDE);
                                                                String altitudeRef = exif.getTagStringValue(ExifInterface.TAG_GPS_ALTITUDE_REF);
                                                                // altitudeRef is reported only together with an
                                                                // altitude value, and the rational is converted to a
                                                                // double.
                                                                if (altitude != null) {
                                                                    location.putDouble("altitude", altitude.toDouble());
                                                                    if (altitudeRef != null){
                                                                        location.putString("altitudeRef", altitudeRef);
                                                                    }
                                                                }
                                                                // A value that is not an Integer makes this cast
                                                                // throw; the generic Exception catch below then
                                                                // records it on the node, and width and height are
                                                                // skipped.
                                                                Integer heading = (Integer) exif.getTagValue(ExifInterface.TAG_GPS_IMG_DIRECTION);
                                                                if (heading != null) {
                                                                    location.putInt("heading", heading);
                                                                }
                                                                Integer speed = (Integer)exif.getTagValue(ExifInterface.TAG_GPS_SPEED);
                                                                if (speed != null) {
                                                                    location.putInt("speed", speed);
                                                                }

                                                            // Calculate image width and height
                                                            if(inputStream.markSupported())
                                                            {
                                                                inputStream.reset();
                                                            }
                                                            else
                                                            {
                                                                try {
                                                                    inputStream.close();
                                                                }
                                                                catch (IOException e) {}
                                                                // Without mark support the stream cannot rewind, so
                                                                // the old stream is closed and a fresh one is opened
                                                                // from the start.
                                                                inputStream = contentResolver.openInputStream(uri);
                                                            }
                                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                                            // Only the header is decoded to fill outWidth and
                                                            // outHeight; no bitmap is allocated.
                                                            options.inJustDecodeBounds = true;
                                                            BitmapFactory.decodeStream(inputStream, null, options);
                                                            // BitmapFactory leaves these at -1 when the stream
                                                            // cannot be decoded, so width and height are then
                                                            // left out.
                                                            if (options.outWidth > -1 && options.outHeight > -1) {
                                                                image.putInt("width", options.outWidth);
                                                                image.putInt("height", options.outHeight);
                                                            }
                                                        }
                                                        catch (FileNotFoundException e) {
                                                            // Each failure is stored under its exception's class
                                                            // name, and FileNotFoundException is caught before
                                                            // its IOException parent. An IOException here
                                                            // overwrites one recorded by the copy above, because
                                                            // they share a key.
                                                            node.putString("FileNotFoundException", ExceptionToString(e));
                                                        }
                                                        catch (IOException e) {
                                                            node.putString("IOException", ExceptionToString(e));
                                                        }
                                                        catch (Exception e) {
                                                            node.putString("Exception", ExceptionToString(e));
                                                        }
                                                        finally {
                                                            // By now this may be the reopened stream, and that
                                                            // stream is the one closed here.
                                                            if (inputStream != null) {
                                                                try {
                                                                    inputStream.close();
                                                                }
                                                                catch (IOException e) {}
                                                            }
                                                        }
                                                    }

                                                    if (image.toHashMap().size() > 0){
                                                        node.putMap("image", image);
                                                    }

                                                    // location holds only the fields actually found, so
                                                    // it is left out when neither the cursor nor EXIF
                                                    // supplied any.
                                                    if (location.toHashMap().size() > 0){
                                                        node.putMap("location", location);
                                                    }

                                                    //------------------


                                                    WritableMap photo = Arguments.createMap();
                                                    // Each edge wraps its node as {node: {...}}.
                                                    photo.putMap("node", node);
                                                    images.pushMap(photo);

                                                    final WritableMap processEnd = Arguments.createMap();
                                                    // index is the item's position in the ClipData, not
                                                    // in edges: if item 1 of 3 has no row, the events
                                                    // carry 0 and 2 while edges holds two entries.
                                                    processEnd.putInt("index", i);
                                                    sendEvent("RNGooglePhotos.process_end", processEnd);
                                                } else if (cursor != null) {
                                                    // An item whose query returns no row is skipped
                                                    // entirely and sends no "process_end" event.
                                                    cursor.close();
                                                }

                                            }

                                            WritableMap edges = Arguments.createMap();
                                            edges.putArray("edges", images);
                                            // Sent once, after every item has been handled; it is
                                            // the only event that carries the item data.
                                            sendEvent("RNGooglePhotos.process_complete", edges);

                                        }
                                    }).start();

                                } else {
                                    promise.reject("NOTHING_SELECTED", "User did not select anything");
                                    promise = null;
                                }
                                break;

                            default:
                                // Rejected with its own code so JavaScript can tell it apart from
                                // a cancel or an empty pick.
                                promise.reject("WRONG_REQUESTCODE", "Wrong request code");
                                promise = null;
                                break;
                        }
                    }
                }
                // Once its call is answered, the listener takes itself off the context.
                if (promise == null) {
                    // This runs after the switch, so the thread started above keeps working after
                    // the listener is gone.
                    applicationContext.removeActivityEventListener(this);
                }
            }
        };
        applicationContext.addActivityEventListener(activityEventListener);


        // -----
        // Search for Google Photos activity


        final PackageManager pm = activity.getPackageManager();
        // Lists every activity that can handle the pick intent; the loop below takes the first one
        // from the Google Photos package.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

        ResolveInfo resolveInfo;

        for (int i = 0; i < activities.size(); i++) {
            resolveInfo = activities.get(i);

            if (resolveInfo != null) {
                final String pkgName = resolveInfo.activityInfo.packageName;

                if (GooglePhotosConfig.GOOGLE_PHOTOS_PACKAGE_NAME.equals(pkgName)) {

                    // Naming the component sends the intent straight to that activity with no
                    // chooser.
                    intent.setComponent(new ComponentName(pkgName, resolveInfo.activityInfo.name));
                    activity.startActivityForResult(intent, GooglePhotosConfig.REQUEST_PHOTO_FROM_GOOGLE_PHOTOS);

                    // Returning here means the fallback launch below is used only when no match is
                    // found.
                    return;
                }
            }
        }



        // -----
        // launch Google Photos activity if it's installed else open the dialog

        try {
          // With no Google Photos match, the intent without a component goes to whatever picker
          // the system resolves.
          activity.startActivityForResult(intent, GooglePhotosConfig.REQUEST_PHOTO_FROM_GOOGLE_PHOTOS);
        } catch (ActivityNotFoundException ex) {
          // The listener added above is not removed here; on the next activity result it finds the
          // promise null, does nothing and removes itself.
          promise.reject("ACTIVITY_NOT_FOUND", "Activity not found");
          promise = null;
        }
    }

    // ---
    // Send event

    private void sendEvent(String eventName, WritableMap params) {
        // Emits through the device event emitter, so JavaScript subscribes by name, such as
        // RNGooglePhotos.process_end.
        this.applicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    // ---
    private String ExceptionToString(Exception e) {
        // Only the top stack frame is used, giving text such as the exception's toString followed
        // by "in file: X.java, on line: 42"; that frame may lie in library code rather than this
        // class.
        return e.toString()+" in file: "+e.getStackTrace()[0].getFileName()+", on line: "+e.getStackTrace()[0].getLineNumber();
    }
}
