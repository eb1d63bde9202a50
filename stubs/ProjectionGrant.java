/*
 * A stand-in for the system's media projection service, which a device runs and Robolectric lacks.
 * It makes the result data that the screen-capture consent dialog hands back: an intent carrying
 * a projection token, which the framework's own MediaProjectionManager turns into a
 * MediaProjection. The token says that it may capture audio, and revoke() ends the projection as
 * the user does from the system's UI, calling each registered callback's onStop.
 */
package com.fentebex.subtitleflow.stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProjectionGrant {
  private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
  private final Binder token = new Binder();
  private boolean stopped;

  public ProjectionGrant() {
    IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
      IMediaProjection.class.getClassLoader(),
      new Class<?>[] {IMediaProjection.class},
      (proxy, method, args) -> {
        switch (method.getName()) {
          case "start":
          case "registerCallback":
            callbacks.add((IMediaProjectionCallback) args[0]);
            return null;
          case "unregisterCallback":
            callbacks.remove(args[0]);
            return null;
          case "stop":
            revoke();
            return null;
          case "asBinder":
            return token;
          case "canProjectAudio":
          case "isValid":
            return !stopped;
          default:
            Class<?> type = method.getReturnType();
            return type == boolean.class ? false : type == int.class ? 0 : null;
        }
      });
    token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
  }

  /** The result data of an accepted consent dialog, as the projectionData extra. */
  public Intent data() {
    Bundle extras = new Bundle();
    extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    return new Intent().putExtras(extras);
  }

  public synchronized void revoke() {
    if (stopped) return;
    stopped = true;
    for (IMediaProjectionCallback callback : callbacks) {
      try {
        callback.onStop();
      } catch (Exception ignored) {
      }
    }
  }
}
