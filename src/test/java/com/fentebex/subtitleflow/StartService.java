/*
 * The start command, kept out of the default test run: it runs AudioCaptureService with
 * Robolectric as its Android host. It grants the microphone and overlay permissions, feeds the WAV
 * file named by -Dwav (16 kHz mono 16-bit) to the recorder through Robolectric's AudioRecord
 * shadow, as the microphone or, with -DsystemAudio=true, as other apps' playback through a media
 * projection, sends START, lets the main looper run, sends the notification's stop action when the
 * file is used up, and prints every UPDATE payload and the overlay's text. The captioning server
 * stand-in must be listening at the subtitleflow.origin address.
 *
 *   mvn -q test -Dtest=StartService -Dwav=sample.wav [-DsystemAudio=true]
 */
package com.fentebex.subtitleflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.fentebex.subtitleflow.stubs.AndroidHttp;
import com.fentebex.subtitleflow.stubs.ProjectionGrant;
import com.fentebex.subtitleflow.stubs.ShadowPlaybackCaptureAudioManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaybackCaptureAudioManager.class)
public class StartService {
  @Test
  public void run() throws Exception {
    short[] samples = readWav(System.getProperty("wav", "sample.wav"));
    boolean systemAudio = Boolean.getBoolean("systemAudio");
    AndroidHttp.install();
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowSettings.setCanDrawOverlays(true);

    AudioCaptureServiceTest.Audio audio = systemAudio
      ? new AudioCaptureServiceTest.Audio(new short[0], samples)
      : new AudioCaptureServiceTest.Audio(samples, new short[0]);
    AtomicBoolean finished = new AtomicBoolean();
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String payload = intent.getStringExtra("payload");
        System.out.println("UPDATE " + payload);
        if (payload.contains("\"finished\":true")) finished.set(true);
      }
    }, new IntentFilter(AudioCaptureService.ACTION_UPDATE), Context.RECEIVER_NOT_EXPORTED);

    Intent start = new Intent(app, AudioCaptureService.class)
      .setAction(AudioCaptureService.ACTION_START)
      .putExtra("sessionId", System.getProperty("session", "demo"))
      .putExtra("csrf", "demo-token")
      .putExtra("cookie", "session=demo")
      .putExtra("systemAudio", systemAudio);
    if (systemAudio) {
      start.putExtra("projectionResultCode", -1).putExtra("projectionData", new ProjectionGrant().data());
    }
    System.out.println("START " + samples.length / 16 + " ms of audio from "
      + (systemAudio ? "system audio" : "the microphone"));
    ServiceController<AudioCaptureService> controller =
      Robolectric.buildService(AudioCaptureService.class, start).create().startCommand(0, 1);
    Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));

    boolean stopped = false;
    String shown = "";
    long end = System.currentTimeMillis() + 120_000 + samples.length / 4;
    while (!finished.get() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      String text = windows.getViews().isEmpty() ? "（浮窗已关闭）" : text(windows.getViews().get(0));
      if (!text.equals(shown)) System.out.println("OVERLAY " + (shown = text));
      if (!stopped && audio.used(systemAudio ? AudioCaptureServiceTest.PLAYBACK
        : AudioCaptureServiceTest.MICROPHONE)) {
        stopped = true;
        System.out.println("STOP the file is used up");
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        controller.withIntent(stop).startCommand(0, 2);
      }
      Thread.sleep(10);
    }
    assertEquals("服务未在时限内结束", true, finished.get());
  }

  /** The visible text of the overlay's views, in order. */
  private static String text(View view) {
    if (view.getVisibility() != View.VISIBLE) return "";
    if (view instanceof TextView) return "[" + ((TextView) view).getText() + "]";
    StringBuilder text = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        text.append(text(((ViewGroup) view).getChildAt(index)));
      }
    }
    return text.toString();
  }

  /** The samples of a canonical 16 kHz mono 16-bit WAV file. */
  private static short[] readWav(String path) throws Exception {
    ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
    int at = 12;
    while (at + 8 <= wav.limit() && wav.getInt(at) != 0x61746164) {
      if (wav.getInt(at) == 0x20746d66 && (wav.getShort(at + 10) != 1 || wav.getInt(at + 12) != 16_000
        || wav.getShort(at + 22) != 16)) {
        throw new IllegalArgumentException(path + " 不是 16 kHz 单声道 16 位 WAV");
      }
      at += 8 + wav.getInt(at + 4);
    }
    int length = Math.min(wav.getInt(at + 4), wav.limit() - at - 8) / 2;
    short[] samples = new short[length];
    wav.position(at + 8);
    wav.asShortBuffer().get(samples);
    return samples;
  }
}
