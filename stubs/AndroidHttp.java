/*
 * Android's HttpURLConnection is OkHttp's, and it sends PATCH; the JVM's, which Robolectric
 * leaves in place, refuses that method. This hands http and https URLs to OkHttp's
 * URLConnection, as the device does.
 */
package com.fentebex.subtitleflow.stubs;

import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public final class AndroidHttp {
  private AndroidHttp() {
  }

  public static synchronized void install() {
    try {
      URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
    } catch (Error alreadySet) {
      // Each Robolectric sandbox asks once; the first factory serves the whole JVM.
    }
  }
}
