package com.facebook.react;

import com.mibetor.googlephotos.GooglePhotosPackage;
import com.mibetor.s3upload.ReactNativeS3UploadPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The packages of the libraries linked into this app, as React Native's autolinking lists them.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
    // None of the linked packages needs anything from the host.
  }

  public ArrayList<ReactPackage> getPackages() {
    // Copied into an ArrayList because Arrays.asList is fixed-size. The copy can be added to.
    // Every call builds new package instances.
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new ReactNativeS3UploadPackage(),
      new GooglePhotosPackage()
    ));
  }
}
