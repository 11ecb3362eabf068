package com.mibetor.googlephotos;

/**
 * System wide constants and configuration options for the google photos
 * integration.
 */
class GooglePhotosConfig {

  /**
   * The app package name of the google photos app.
   */
  final static String GOOGLE_PHOTOS_PACKAGE_NAME =
      "com.google.android.apps.photos";

  /**
   * The request id used for the google photos activity.
   */
  final static int REQUEST_PHOTO_FROM_GOOGLE_PHOTOS = 100;

}
