/*
 * Records 16 kHz mono 16-bit audio in a foreground service, either from other apps' playback
 * through a media projection or from the microphone, and uploads it as WAV chunks of up to four
 * seconds to a captioning server session. A capture thread fills a bounded queue of PCM byte
 * arrays, and an upload thread drains it: it posts each chunk with its running start offset, then
 * fetches the session's transcript and translation and pushes them to a draggable overlay and to a
 * broadcast inside the app's own package. An empty array in the queue marks the end of the stream,
 * after which the upload thread marks the session completed or failed and stops the service. A
 * stopping flag, set once per run, coordinates shutdown from the notification action, the overlay
 * button, the projection callback and onDestroy.
 */
package com.fentebex.subtitleflow;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioCaptureService extends Service {
  static final String ACTION_START = "com.fentebex.subtitleflow.START";
  static final String ACTION_STOP = "com.fentebex.subtitleflow.STOP";
  static final String ACTION_UPDATE = "com.fentebex.subtitleflow.UPDATE";
  static final String ACTION_SHOW_OVERLAY = "com.fentebex.subtitleflow.SHOW_OVERLAY";
  private static final String CHANNEL = "subtitle_flow_capture";
  private static final int NOTIFICATION_ID = 2401;
  private static final int RATE = 16_000;
  /**
   * 64,000 samples, which is four seconds at 16 kHz, or 128,000 bytes once converted to 16-bit
   * PCM.
   */
  private static final int CHUNK_SAMPLES = RATE * 4;
  /**
   * The captioning server. The subtitleflow.origin system property points runs and tests at
   * another one, such as a stand-in on this machine.
   */
  private static final String ORIGIN =
    System.getProperty("subtitleflow.origin", "https://captions.example");
  /**
   * Static and volatile so isActive can read it from any thread. It is set on START and cleared on
   * a failed start, at the end of the upload loop, when stopCapture runs with no capture thread,
   * and in onDestroy.
   */
  private static volatile boolean active;

  /**
   * Reset to false on each START, then flipped to true once by stopCapture or failToStart. Both
   * the outer and inner read loops in captureLoop poll it.
   */
  private final AtomicBoolean stopping = new AtomicBoolean(false);
  /**
   * Holds at most 12 chunks, about 48 seconds of audio. When it is full, put blocks the capture
   * thread, so no recorder reads happen until the upload thread takes a chunk.
   */
  private final BlockingQueue<byte[]> chunks = new ArrayBlockingQueue<>(12);
  private AudioRecord recorder;
  private Thread captureThread;
  private Thread uploadThread;
  private MediaProjection projection;
  private Intent projectionData;
  private int projectionResultCode;
  private String sessionId;
  private String csrf;
  private String cookie;
  /**
   * Start time in milliseconds of the next chunk to upload. Only the upload thread advances it,
   * and only after a successful post.
   */
  private long offsetMs;
  private boolean systemAudio;
  private boolean meetingFallback;
  /**
   * Becomes true once switchToMicrophone has replaced system-audio capture, which enables the
   * microphone-silence notice.
   */
  private boolean microphoneFallback;
  private int recordBufferSize;
  /**
   * 0 shows both lines, 1 shows only the original, 2 shows only the translation. The mode button
   * cycles through these values.
   */
  private int captionMode;
  private boolean overlayCollapsed;
  /**
   * These hold the last shown text, already trimmed by tail, so an overlay that is rebuilt later
   * can repaint it right away.
   */
  private String latestOriginal = "";
  private String latestTranslation = "";
  private WindowManager windowManager;
  private WindowManager.LayoutParams overlayParams;
  private LinearLayout overlay;
  private LinearLayout captionBody;
  private TextView caption;
  private TextView translatedCaption;
  private TextView modeButton;
  private TextView collapseButton;

  static boolean isActive() {
    return active;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only reopens the overlay, and only while a session is active. Capture state is left
    // untouched.
    if (intent != null && ACTION_SHOW_OVERLAY.equals(intent.getAction())) {
      if (active) showOverlay();
      return START_STICKY;
    }
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopCapture();
      return START_NOT_STICKY;
    }
    // A null intent, which the system passes when it restarts a sticky service, falls through here
    // without starting capture.
    if (intent == null || !ACTION_START.equals(intent.getAction())) return START_NOT_STICKY;
    // A second START while capture is running, or while the last chunks of a stopped session are
    // still uploading, keeps the current session and ignores the new extras.
    if (captureThread != null && captureThread.isAlive()
      || uploadThread != null && uploadThread.isAlive()) return START_STICKY;

    sessionId = intent.getStringExtra("sessionId");
    csrf = intent.getStringExtra("csrf");
    cookie = intent.getStringExtra("cookie");
    systemAudio = intent.getBooleanExtra("systemAudio", false);
    meetingFallback = intent.getBooleanExtra("meetingFallback", false);
    microphoneFallback = false;
    projectionResultCode = intent.getIntExtra("projectionResultCode", 0);
    projectionData = intent.getParcelableExtra("projectionData");
    stopping.set(false);
    active = true;
    offsetMs = 0;
    // Drops chunks left over from an earlier run, including its empty end marker, which would
    // otherwise end the new upload loop at once.
    chunks.clear();

    createNotificationChannel();
    Notification notification = buildNotification();
    // On Q and later the foreground type must match the capture source. With meetingFallback on R
    // and later, the microphone type is added as well, so switchToMicrophone can open the
    // microphone mid-session.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      int foregroundType = systemAudio
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      if (meetingFallback && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        foregroundType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      }
      startForeground(NOTIFICATION_ID, notification, foregroundType);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    // The overlay is shown before recording begins, so failToStart can tear it down through
    // removeOverlay.
    showOverlay();
    beginRecording();
    return START_STICKY;
  }

  @SuppressLint("MissingPermission")
  private void beginRecording() {
    try {
      int minimum = AudioRecord.getMinBufferSize(
        RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      );
      // The buffer is at least 16000 × 2 × 4 = 128,000 bytes, four seconds of audio.
      // switchToMicrophone reuses the same size.
      recordBufferSize = Math.max(minimum, RATE * 2 * 4);

      if (systemAudio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaProjectionManager manager =
          (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The result code and data come from the START extras. A null projection becomes a
        // SecurityException, which the catch below sends to failToStart.
        projection = manager.getMediaProjection(projectionResultCode, projectionData);
        if (projection == null) {
          throw new SecurityException("系统音频共享授权无效，请重新授权");
        }
        // Only playback tagged with media, game or unknown usage is captured. Other usages, such
        // as voice communication, are not matched.
        AudioPlaybackCaptureConfiguration configuration =
          new AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build();
        AudioFormat format = new AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(RATE)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build();

        recorder = new AudioRecord.Builder()
          .setAudioFormat(format)
          .setBufferSizeInBytes(recordBufferSize)
          .setAudioPlaybackCaptureConfig(configuration)
          .build();
        // If the projection ends from outside, capture shuts down through the same path as the
        // stop action. The callback runs on the main looper.
        projection.registerCallback(new MediaProjection.Callback() {
          @Override
          public void onStop() {
            stopCapture();
          }
        }, new Handler(getMainLooper()));
      } else {
        recorder = new AudioRecord(
          MediaRecorder.AudioSource.VOICE_RECOGNITION,
          RATE,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          recordBufferSize
        );
      }

      // A recorder can be built without throwing and still be uninitialised, so its state is
      // checked before startRecording.
      if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
        throw new IllegalStateException(
          systemAudio ? "系统音频轨道不可用；来源应用可能禁止音频共享" : "麦克风初始化失败，请检查系统录音权限"
        );
      }
      recorder.startRecording();

      // The two threads form the producer and consumer pair around the chunks queue.
      captureThread = new Thread(this::captureLoop, "subtitle-audio-capture");
      uploadThread = new Thread(this::uploadLoop, "subtitle-audio-upload");
      uploadThread.start();
      captureThread.start();
    } catch (Exception error) {
      // The exception message becomes the user-facing error text, with a generic message when the
      // message is null.
      failToStart(error.getMessage() == null ? "音频采集服务无法启动" : error.getMessage());
    }
  }

  /**
   * Releases the recorder and projection on the calling thread, then runs the network and teardown
   * steps on a separate thread. Each step swallows its own failure, so the failed PATCH, the error
   * broadcast with finished true, the overlay removal and the service stop are all still
   * attempted.
   */
  private void failToStart(String message) {
    stopping.set(true);
    if (recorder != null) {
      try {
        recorder.release();
      } catch (Exception ignored) {
      }
      recorder = null;
    }
    if (projection != null) {
      try {
        projection.stop();
      } catch (Exception ignored) {
      }
      projection = null;
    }
    active = false;
    new Thread(() -> {
      try {
        request("PATCH", "/api/sessions/" + sessionId, "{\"status\":\"failed\"}", true);
      } catch (Exception ignored) {
      }
      try {
        String payload = new JSONObject()
          .put("sessionId", sessionId)
          .put("error", message)
          .put("finished", true)
          .toString();
        broadcast(payload);
      } catch (Exception ignored) {
      }
      new Handler(getMainLooper()).post(this::removeOverlay);
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    }, "subtitle-start-failed").start();
  }

  /**
   * Fills the buffer to a full 64,000 samples per chunk with blocking reads, unless a stop arrives
   * first. When stopCapture releases the recorder from another thread, the read either throws
   * IllegalStateException, returns a negative value or finds no recorder. Either way the current
   * chunk is cut short, and any samples already read are still queued.
   */
  private void captureLoop() {
    short[] buffer = new short[CHUNK_SAMPLES];
    try {
      int silentChunks = 0;
      int silentMicrophoneChunks = 0;
      while (!stopping.get()) {
        int offset = 0;
        while (offset < buffer.length && !stopping.get()) {
          int read;
          // stopCapture may null the field between the stopping check and the read.
          AudioRecord source = recorder;
          try {
            read = source == null
              ? -1
              : source.read(buffer, offset, buffer.length - offset, AudioRecord.READ_BLOCKING);
          } catch (IllegalStateException ignored) {
            read = -1;
          }
          if (read < 0) break;
          offset += read;
        }
        // A read that produced nothing is never queued, because an empty array is the
        // end-of-stream marker.
        if (offset > 0) {
          // The peak absolute sample is compared with 80 out of 32767. Any chunk whose loudest
          // sample is below that counts as silent.
          int peak = 0;
          for (int index = 0; index < offset; index++) {
            peak = Math.max(peak, Math.abs(buffer[index]));
          }
          if (peak < 80) {
            // Repeated silence from system audio during a meeting means capture is blocked.
            if (systemAudio && meetingFallback && ++silentChunks >= 2) {
              // This fires after two silent system-audio chunks in a row, about eight seconds. If
              // the switch fails, silentChunks stays at two or more, so each later silent chunk
              // retries the switch and repeats the notice.
              if (switchToMicrophone()) {
                broadcastNotice("腾讯会议限制了系统音频捕获，已自动切换到麦克风。请打开手机扬声器，并避免佩戴耳机。");
                silentChunks = 0;
                // The silent chunk from the old source is discarded and not uploaded, so offsetMs
                // does not advance for it.
                continue;
              }
              broadcastNotice(
                "腾讯会议禁止系统音频捕获，麦克风也被会议占用。请改用电脑端共享整个屏幕音频，或使用另一台设备收音。"
              );
            } else if (microphoneFallback && ++silentMicrophoneChunks == 3) {
              // The count has to equal exactly three, so the notice appears once per run of
              // silence, after about twelve seconds of quiet microphone input.
              broadcastNotice(
                "麦克风仍未收到腾讯会议声音。请开启扬声器并调高音量；若仍无文字，请使用电脑端共享屏幕音频。"
              );
            }
          } else {
            // Any chunk at or above the threshold resets both silence counters.
            silentChunks = 0;
            silentMicrophoneChunks = 0;
          }
          // Each 16-bit sample becomes two bytes, least significant first, which is the sample
          // layout the WAV data chunk expects.
          byte[] pcm = new byte[offset * 2];
          ByteBuffer
            .wrap(pcm)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
            .put(buffer, 0, offset);
          chunks.put(pcm);
        }
      }
    } catch (InterruptedException ignored) {
      // Restores the interrupt flag that InterruptedException cleared.
      Thread.currentThread().interrupt();
    } finally {
      try {
        // The finally block always enqueues the end marker, whether the loop ended by stopping, by
        // interruption or by a runtime exception, so the upload thread can finish and stop the
        // service.
        chunks.put(new byte[0]);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @SuppressLint("MissingPermission")
  private boolean switchToMicrophone() {
    try {
      AudioRecord microphone = new AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        recordBufferSize
      );
      // A busy microphone leaves the system-audio recorder running, so the capture loop keeps
      // reading and retries the switch on the next silent chunk.
      if (microphone.getState() != AudioRecord.STATE_INITIALIZED) {
        microphone.release();
        return false;
      }
      if (recorder != null) {
        try {
          if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
          }
        } catch (Exception ignored) {
        }
        recorder.release();
      }

      recorder = microphone;
      recorder.startRecording();
      // Both flags change as soon as recording starts, even if the state check below then returns
      // false.
      systemAudio = false;
      microphoneFallback = true;
      return recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * The notice payload has no finished field, unlike the error and completion payloads.
   */
  private void broadcastNotice(String message) {
    try {
      broadcast(new JSONObject().put("sessionId", sessionId).put("notice", message).toString());
    } catch (Exception ignored) {
    }
  }

  /**
   * Takes chunks in order until the empty marker arrives. Any exception from a post or a refresh
   * leaves the loop and ends the session as failed.
   */
  private void uploadLoop() {
    try {
      while (true) {
        byte[] pcm = chunks.take();
        if (pcm.length == 0) break;
        // Duration is bytes × 1000 / 32,000. A full 128,000-byte chunk gives 4000 ms, and a
        // 32,000-byte partial chunk gives 1000 ms.
        long durationMs = pcm.length * 1000L / (RATE * 2L);
        postWav(pcm, offsetMs, durationMs);
        offsetMs += durationMs;
        // After every chunk, the whole session is re-read, so the overlay and broadcast always
        // show the server's full current text.
        refreshSession();
      }

      // Reached only after the end marker, meaning the capture thread has finished.
      request("PATCH", "/api/sessions/" + sessionId, "{\"status\":\"completed\"}", true);
      broadcast("{\"sessionId\":\"" + sessionId + "\",\"finished\":true}");
    } catch (Exception error) {
      // Stops capture and empties the queue, so a capture thread blocked on a full queue can put
      // its end marker and finish.
      stopCapture();
      chunks.clear();
      // JSONObject.quote escapes and wraps the message in quotes, so the hand-built error JSON
      // below stays valid.
      String message = JSONObject.quote(
        error.getMessage() == null ? "后台上传失败" : error.getMessage()
      );
      try {
        request("PATCH", "/api/sessions/" + sessionId, "{\"status\":\"failed\"}", true);
      } catch (Exception ignored) {
      }
      broadcast(
        "{\"sessionId\":\"" +
          sessionId +
          "\",\"error\":" +
          message +
          ",\"finished\":true}"
      );
    } finally {
      // Runs on success and on failure alike, always removing the overlay and stopping the
      // service. The overlay's views belong to the main thread, so the removal is posted there.
      new Handler(getMainLooper()).post(this::removeOverlay);
      active = false;
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    }
  }

  /**
   * Sends a multipart form with the startMs and durationMs text fields, then the audio part as a
   * WAV file. The boundary is derived from System.nanoTime.
   */
  private void postWav(byte[] pcm, long startMs, long durationMs) throws Exception {
    String boundary = "sf-" + System.nanoTime();
    HttpURLConnection connection = open(
      "POST",
      "/api/sessions/" + sessionId + "/chunk",
      true
    );
    connection.setDoOutput(true);
    connection.setRequestProperty(
      "Content-Type",
      "multipart/form-data; boundary=" + boundary
    );
    try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) {
      field(output, boundary, "startMs", Long.toString(startMs));
      field(output, boundary, "durationMs", Long.toString(durationMs));
      output.writeBytes(
        "--" +
          boundary +
          "\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"capture.wav\"\r\nContent-Type: audio/wav\r\n\r\n"
      );
      output.write(wav(pcm));
      output.writeBytes("\r\n--" + boundary + "--\r\n");
    }
    // Reading the response completes the request and throws on any status outside the 2xx range.
    readResponse(connection);
  }

  /**
   * A plain GET with the cookie but without the CSRF header. A missing segments array is replaced
   * by an empty one before broadcasting.
   */
  private void refreshSession() throws Exception {
    JSONObject session = new JSONObject(
      request("GET", "/api/sessions/" + sessionId, null, false)
    );
    JSONArray segments = session.optJSONArray("segments");
    String transcript = session.optString("transcript", "");
    String translation = session.optString("translation", "");
    String payload = new JSONObject()
      .put("sessionId", sessionId)
      .put("transcript", transcript)
      .put("translation", translation)
      .put("segments", segments == null ? new JSONArray() : segments)
      .toString();
    updateOverlay(transcript, translation);
    broadcast(payload);
  }

  /**
   * A null body sends no request body, as with the GET in refreshSession. Otherwise the body is
   * written as UTF-8 JSON.
   */
  private String request(
    String method,
    String path,
    String body,
    boolean authenticated
  ) throws Exception {
    HttpURLConnection connection = open(method, path, authenticated);
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    return readResponse(connection);
  }

  private HttpURLConnection open(
    String method,
    String path,
    boolean authenticated
  ) throws Exception {
    // Every request carries the session cookie from the START intent. Connecting times out after
    // 15 seconds and reading after 120 seconds.
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path)
      .openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(120_000);
    connection.setRequestProperty("Cookie", cookie);
    if (authenticated) connection.setRequestProperty("X-CSRF-Token", csrf);
    return connection;
  }

  /**
   * For status 400 and above the error stream is read, and it may be null, which gives an empty
   * body. Every non-2xx status, including redirects, throws with the status and body in the
   * message.
   */
  private static String readResponse(HttpURLConnection connection) throws Exception {
    int status = connection.getResponseCode();
    InputStream stream = status < 400
      ? connection.getInputStream()
      : connection.getErrorStream();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    if (stream != null) {
      try {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) >= 0) output.write(buffer, 0, read);
      } finally {
        stream.close();
      }
    }
    String body = output.toString("UTF-8");
    if (status < 200 || status >= 300) {
      throw new IllegalStateException("服务响应 " + status + ": " + body);
    }
    return body;
  }

  private static void field(
    DataOutputStream output,
    String boundary,
    String name,
    String value
  ) throws Exception {
    output.writeBytes(
      "--" +
        boundary +
        "\r\nContent-Disposition: form-data; name=\"" +
        name +
        "\"\r\n\r\n" +
        value +
        "\r\n"
    );
  }

  /**
   * Builds a 44-byte canonical WAV header before the data: PCM format 1, one channel, 16,000 Hz,
   * 32,000 bytes per second, a two-byte block and 16 bits per sample. For a 128,000-byte chunk the
   * RIFF size is 128,036 and the whole file is 128,044 bytes.
   */
  private static byte[] wav(byte[] pcm) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(44 + pcm.length);
    DataOutputStream output = new DataOutputStream(bytes);
    output.writeBytes("RIFF");
    little(output, 36 + pcm.length);
    output.writeBytes("WAVEfmt ");
    little(output, 16);
    littleShort(output, 1);
    littleShort(output, 1);
    little(output, RATE);
    little(output, RATE * 2);
    littleShort(output, 2);
    littleShort(output, 16);
    output.writeBytes("data");
    little(output, pcm.length);
    output.write(pcm);
    return bytes.toByteArray();
  }

  /**
   * writeByte keeps only the low eight bits of its argument, so shifting writes the int least
   * significant byte first.
   */
  private static void little(DataOutputStream output, int value) throws Exception {
    output.writeByte(value);
    output.writeByte(value >>> 8);
    output.writeByte(value >>> 16);
    output.writeByte(value >>> 24);
  }

  private static void littleShort(DataOutputStream output, int value) throws Exception {
    output.writeByte(value);
    output.writeByte(value >>> 8);
  }

  /**
   * compareAndSet lets only the first caller per run proceed. Releasing the recorder unblocks the
   * capture thread's read, and that thread then enqueues the end marker, so the upload thread
   * marks the session completed and stops the service. stopCapture does the teardown itself only
   * when no capture thread was ever created.
   */
  private void stopCapture() {
    if (!stopping.compareAndSet(false, true)) return;
    try {
      if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
        recorder.stop();
    } catch (Exception ignored) {
    }
    if (recorder != null) {
      recorder.release();
      recorder = null;
    }
    if (projection != null) {
      projection.stop();
      projection = null;
    }
    if (captureThread == null) {
      active = false;
      removeOverlay();
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    }
  }

  /**
   * The action sends ACTION_STOP back to this service through onStartCommand. The PendingIntent is
   * immutable and uses request code 1.
   */
  private Notification buildNotification() {
    Intent stopIntent = new Intent(this, AudioCaptureService.class).setAction(
      ACTION_STOP
    );
    PendingIntent stopPendingIntent = PendingIntent.getService(
      this,
      1,
      stopIntent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    return new Notification.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("Subtitle Flow 正在后台录音")
      .setContentText("录音片段会实时转写并翻译")
      .setOngoing(true)
      .addAction(android.R.drawable.ic_media_pause, "停止", stopPendingIntent)
      .build();
  }

  /**
   * Low importance keeps the ongoing notification silent. Creating a channel with an id that
   * already exists does not create a second one.
   */
  private void createNotificationChannel() {
    NotificationChannel channel = new NotificationChannel(
      CHANNEL,
      "后台录音",
      NotificationManager.IMPORTANCE_LOW
    );
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }


  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported, so the service is driven only through start intents.
    return null;
  }

  /**
   * Does nothing if an overlay already exists or overlay permission is missing, and a later
   * SHOW_OVERLAY can retry. The children are added in a fixed order: header at index 0, caption
   * body at 1 and stop button at 2. setOverlayCollapsed relies on these indexes.
   */
  private void showOverlay() {
    if (overlay != null) return;
    if (!Settings.canDrawOverlays(this)) return;
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    overlay = new LinearLayout(this);
    overlay.setOrientation(LinearLayout.VERTICAL);
    overlay.setPadding(dp(14), dp(10), dp(14), dp(10));
    overlay.setBackgroundColor(0xee182422);

    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView dragHandle = new TextView(this);
    dragHandle.setText("Subtitle Flow");
    dragHandle.setTextColor(Color.WHITE);
    dragHandle.setTextSize(13);
    header.addView(dragHandle, new LinearLayout.LayoutParams(0, dp(40), 1));
    modeButton = controlText("双语");
    header.addView(modeButton);
    modeButton.setOnClickListener(view -> {
      // Cycles the mode from 0 to 1 to 2 and back to 0.
      captionMode = (captionMode + 1) % 3;
      applyCaptionMode();
    });
    collapseButton = controlText("收起");
    header.addView(collapseButton);
    collapseButton.setOnClickListener(view -> setOverlayCollapsed(!overlayCollapsed));
    // Only the title acts as a drag handle, so the header buttons still receive their clicks.
    dragHandle.setOnTouchListener(new DragListener());
    overlay.addView(
      header,
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40))
    );

    captionBody = new LinearLayout(this);
    captionBody.setOrientation(LinearLayout.VERTICAL);
    caption = new TextView(this);
    caption.setTextColor(Color.WHITE);
    caption.setTextSize(15);
    caption.setMaxLines(3);
    caption.setEllipsize(TextUtils.TruncateAt.END);
    caption.setText("等待识别…");
    translatedCaption = new TextView(this);
    translatedCaption.setTextColor(0xffbce9d2);
    translatedCaption.setTextSize(14);
    translatedCaption.setMaxLines(3);
    translatedCaption.setEllipsize(TextUtils.TruncateAt.END);
    translatedCaption.setText("等待翻译…");
    captionBody.addView(caption);
    captionBody.addView(translatedCaption);
    LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    );
    bodyParams.topMargin = dp(6);
    overlay.addView(captionBody, bodyParams);

    TextView stop = controlText("结束录音");
    stop.setOnClickListener(view -> stopCapture());
    stop.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams stopParams =
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(38));
    stopParams.topMargin = dp(4);
    overlay.addView(stop, stopParams);

    overlayParams = new WindowManager.LayoutParams(
      overlayWidth(),
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.TRANSLUCENT
    );
    overlayParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    overlayParams.y = dp(80);
    try {
      windowManager.addView(overlay, overlayParams);
      // Repaints the cached captions, so an overlay reopened mid-session shows the latest text
      // instead of the placeholders.
      updateOverlay(latestOriginal, latestTranslation);
      applyCaptionMode();
    } catch (Exception ignored) {
      // If the window cannot be added, every view field is cleared, so a later call can try again
      // from scratch.
      removeOverlay();
    }
  }

  /**
   * Called from the upload thread. The trimmed text is cached even when no overlay exists, and the
   * view changes are posted to the overlay's UI thread.
   */
  private void updateOverlay(String original, String translation) {
    latestOriginal = tail(original, 240);
    latestTranslation = tail(translation, 240);
    if (overlay == null) return;
    overlay.post(() -> {
      // removeOverlay may have cleared these fields before the posted task runs.
      if (caption == null || translatedCaption == null) return;
      caption.setText(latestOriginal.isEmpty() ? "正在识别…" : latestOriginal);
      translatedCaption.setText(
        latestTranslation.isEmpty() ? "等待翻译" : latestTranslation
      );
      applyCaptionMode();
    });
  }

  private TextView controlText(String label) {
    TextView button = new TextView(this);
    button.setText(label);
    button.setTextColor(Color.WHITE);
    button.setTextSize(12);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dp(10), 0, dp(10), 0);
    button.setBackgroundColor(0x443f3f3f);
    return button;
  }

  /**
   * Mode 1 hides the translation, mode 2 hides the original, and mode 0 shows both. The button
   * label names the current mode.
   */
  private void applyCaptionMode() {
    if (caption == null || translatedCaption == null || modeButton == null) return;
    caption.setVisibility(captionMode == 2 ? View.GONE : View.VISIBLE);
    translatedCaption.setVisibility(captionMode == 1 ? View.GONE : View.VISIBLE);
    modeButton.setText(captionMode == 0 ? "双语" : captionMode == 1 ? "原文" : "译文");
  }

  private void setOverlayCollapsed(boolean collapsed) {
    if (overlay == null || overlayParams == null) return;
    overlayCollapsed = collapsed;
    captionBody.setVisibility(collapsed ? View.GONE : View.VISIBLE);
    modeButton.setVisibility(collapsed ? View.GONE : View.VISIBLE);
    // Index 2 is the stop button added last in showOverlay.
    overlay.getChildAt(2).setVisibility(collapsed ? View.GONE : View.VISIBLE);
    collapseButton.setText(collapsed ? "展开" : "收起");
    LinearLayout header = (LinearLayout) overlay.getChildAt(0);
    TextView title = (TextView) header.getChildAt(0);
    title.setText(collapsed ? "字幕已收起" : "Subtitle Flow");
    overlay.setPadding(collapsed ? dp(8) : dp(14), collapsed ? dp(4) : dp(10),
      collapsed ? dp(8) : dp(14), collapsed ? dp(4) : dp(10));
    // The collapsed window is a fixed 170 dp wide. Expanding recomputes the width from the current
    // screen.
    overlayParams.width = collapsed ? dp(170) : overlayWidth();
    try {
      windowManager.updateViewLayout(overlay, overlayParams);
    } catch (Exception ignored) {
    }
  }

  /**
   * Screen width minus 32 dp, clamped between 200 and 380 dp. On a 1080-pixel screen at density 3:
   * 1080 − 96 = 984, which lies between 600 and 1140, so the width is 984 pixels.
   */
  private int overlayWidth() {
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    return Math.min(dp(380), Math.max(dp(200), metrics.widthPixels - dp(32)));
  }

  private int dp(float value) {
    // Adding 0.5 before truncating rounds to the nearest pixel. For example, 14 dp at density 2.75
    // gives 38.5 + 0.5, which is 39 pixels.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Null becomes an empty string. Longer text keeps only its last limit characters after an
   * ellipsis, so a 300-character transcript becomes an ellipsis plus its final 240 characters.
   */
  private static String tail(String value, int limit) {
    if (value == null || value.length() <= limit) return value == null ? "" : value;
    return "…" + value.substring(value.length() - limit);
  }

  /**
   * Clears every view reference so showOverlay rebuilds the window, and resets the collapsed state
   * so the next overlay opens expanded. windowManager is kept.
   */
  private void removeOverlay() {
    if (windowManager != null && overlay != null) {
      try {
        windowManager.removeView(overlay);
      } catch (Exception ignored) {
      }
    }
    overlay = null;
    captionBody = null;
    caption = null;
    translatedCaption = null;
    modeButton = null;
    collapseButton = null;
    overlayParams = null;
    overlayCollapsed = false;
  }

  /**
   * On touch down it records the window position and the raw touch point. Each move then places
   * the window at that start position plus the finger's displacement. Down, move and up return
   * true to consume the gesture.
   */
  private final class DragListener implements View.OnTouchListener {
    private int initialX;
    private int initialY;
    private float downX;
    private float downY;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        initialX = overlayParams.x;
        initialY = overlayParams.y;
        downX = event.getRawX();
        downY = event.getRawY();
        return true;
      }
      if (event.getAction() == MotionEvent.ACTION_MOVE) {
        overlayParams.x = initialX + (int) (event.getRawX() - downX);
        overlayParams.y = initialY + (int) (event.getRawY() - downY);
        try {
          windowManager.updateViewLayout(overlay, overlayParams);
        } catch (Exception ignored) {
        }
        return true;
      }
      return event.getAction() == MotionEvent.ACTION_UP;
    }
  }

  /**
   * setPackage limits delivery to receivers inside this app's own package.
   */
  private void broadcast(String payload) {
    sendBroadcast(new Intent(ACTION_UPDATE).setPackage(getPackageName()).putExtra("payload", payload));
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * stopCapture does nothing here if a stop has already run, but the overlay is removed either
   * way.
   */
  @Override
  public void onDestroy() {
    active = false;
    stopCapture();
    removeOverlay();
    super.onDestroy();
  }
}
