/*
 * Runs AudioCaptureService under Robolectric as its host, with the captioning server stand-in on
 * this machine and audio fed through Robolectric's AudioRecord shadow. One test for each job.
 */
package com.fentebex.subtitleflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentebex.subtitleflow.stubs.AndroidHttp;
import com.fentebex.subtitleflow.stubs.CaptionServer;
import com.fentebex.subtitleflow.stubs.ProjectionGrant;
import com.fentebex.subtitleflow.stubs.ShadowPlaybackCaptureAudioManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Drives AudioCaptureService end to end: each test feeds audio through Audio, starts the service
 * with an intent, polls the broadcast UPDATE payloads and checks what the shared CaptionServer
 * stored for its session id.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCaptureServiceTest {
  /**
   * MICROPHONE and PLAYBACK index the samples and positions arrays in Audio, and the test picks
   * one by the recorder's audio source.
   */
  static final int MICROPHONE = 0;
  static final int PLAYBACK = 1;
  private static CaptionServer server;
  /**
   * Holds every UPDATE payload in arrival order; a copy-on-write list lets notices() and the await
   * conditions iterate it while the receiver appends.
   */
  private final List<JSONObject> updates = new CopyOnWriteArrayList<>();
  private Application app;
  /**
   * Set by start(Intent) and reused by the stop helpers and later startCommand calls, so every
   * test must call start before them.
   */
  private ServiceController<AudioCaptureService> controller;

  @BeforeClass
  public static void startServer() throws Exception {
    // Installed before any request so the service's PATCH goes through OkHttp; the port comes from
    // subtitleflow.origin, which must be set and must match the address the service posts to.
    AndroidHttp.install();
    server = CaptionServer.start(URI.create(System.getProperty("subtitleflow.origin")).getPort());
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Granting RECORD_AUDIO and allowing overlays lets START record and open the overlay window
    // without prompting.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowSettings.setCanDrawOverlays(true);
    // Each UPDATE's payload extra is parsed as JSON; a payload that does not parse fails the test
    // through an AssertionError.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          updates.add(new JSONObject(intent.getStringExtra("payload")));
        } catch (Exception error) {
          throw new AssertionError(error);
        }
      }
    }, new IntentFilter(AudioCaptureService.ACTION_UPDATE), Context.RECEIVER_NOT_EXPORTED);
  }

  @Test
  public void startGoesForegroundWithStopActionAndDestroyCompletes() throws Exception {
    // Empty sources still install the provider, so the recorder reads nothing and waits until it
    // is stopped.
    new Audio(new short[0], new short[0]);
    AudioCaptureService service = start("destroyed", false);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertNotNull(notification);
    assertEquals("停止", notification.actions[0].title.toString());
    // The stop action must target this service with ACTION_STOP; stopFromNotification replays this
    // saved intent.
    Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
    assertEquals(AudioCaptureService.ACTION_STOP, stop.getAction());
    assertEquals("com.fentebex.subtitleflow/.AudioCaptureService", stop.getComponent().flattenToShortString());

    // Destroying the service without a stop command must still PATCH the session to completed.
    controller.destroy();
    awaitFinished();
    assertEquals("completed", server.session("destroyed").status);
  }

  @Test
  public void microphoneChunksAreUploadedAndCaptioned() throws Exception {
    // Four seconds with one second of tone, then two more seconds of tone.
    short[] voice = new short[6 * 16_000];
    // At 16 kHz, samples 0 to 16,000 are the first second at amplitude 4000 and 64,000 to 96,000
    // are seconds 4 to 6 at amplitude 2000, so the test expects chunks of 4000 ms and 2000 ms.
    fill(voice, 0, 16_000, 4000);
    fill(voice, 64_000, 96_000, 2000);
    Audio audio = new Audio(voice, new short[0]);
    AudioCaptureService service = start("microphone", false);
    // The rest of the audio waits in the recorder until the stop, so the first caption holds.
    await(() -> updates.size() == 1 && audio.used(MICROPHONE));
    idle();
    assertEquals(updates.get(0).getString("transcript"), caption(0).getText().toString());
    assertEquals(updates.get(0).getString("translation"), caption(1).getText().toString());
    stopFromNotification(service);
    awaitFinished();

    CaptionServer.Session session = server.session("microphone");
    assertEquals("completed", session.status);
    assertEquals(2, session.segments.size());
    assertEquals(0, session.segments.get(0).startMs);
    assertEquals(4000, session.segments.get(0).durationMs);
    assertEquals(4000, session.segments.get(1).startMs);
    assertEquals(2000, session.segments.get(1).durationMs);
    assertTrue(session.segments.get(0).text.contains("有声 1.0 秒"));
    // The last update is the finished marker, so the one before it carries the final transcript.
    JSONObject last = updates.get(updates.size() - 2);
    assertEquals(session.segments.get(0).text + " " + session.segments.get(1).text,
      last.getString("transcript"));
    // Amplitude 2000 gives an RMS near 1414: 100 frames count, 2.0 s, at 20·log10(1414/32768) ≈
    // −27 dB.
    assertTrue(last.getString("translation").contains("sound for 2.0 s"));
    assertEquals(2, last.getJSONArray("segments").length());
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(overlays().isEmpty());
  }

  @Test
  public void isActiveFollowsTheSession() throws Exception {
    new Audio(new short[0], new short[0]);
    assertFalse(AudioCaptureService.isActive());
    start("active", false);
    assertTrue(AudioCaptureService.isActive());
    stopWithOverlayButton();
    assertFalse(AudioCaptureService.isActive());
    assertEquals("completed", server.session("active").status);
  }

  @Test
  @Config(shadows = ShadowPlaybackCaptureAudioManager.class)
  public void systemAudioIsCapturedUntilTheProjectionStops() throws Exception {
    short[] playback = new short[5 * 16_000];
    // Five seconds at amplitude 1000 (RMS near 707) should become a 4000 ms chunk and, after the
    // revoke, a 1000 ms chunk holding 1.0 s of sound.
    fill(playback, 0, playback.length, 1000);
    Audio audio = new Audio(new short[0], playback);
    ProjectionGrant grant = new ProjectionGrant();
    start(startIntent("system", true, grant));
    await(() -> audio.used(PLAYBACK));
    grant.revoke();
    awaitFinished();

    CaptionServer.Session session = server.session("system");
    assertEquals("completed", session.status);
    assertEquals(2, session.segments.size());
    assertEquals(1000, session.segments.get(1).durationMs);
    assertTrue(session.segments.get(1).text.contains("有声 1.0 秒"));
  }

  @Test
  @Config(shadows = ShadowPlaybackCaptureAudioManager.class)
  public void meetingFallbackSwitchesToMicrophoneAndWarnsOnce() throws Exception {
    // Both sources are silent: 4 × 64,000 microphone samples make four 4 s chunks and 2 × 64,000
    // playback samples make two, so the fallback has silence to react to.
    Audio audio = new Audio(new short[4 * 64_000], new short[2 * 64_000]);
    Intent intent = startIntent("meeting", true, new ProjectionGrant()).putExtra("meetingFallback", true);
    start(intent);
    await(() -> audio.used(MICROPHONE) && notices().size() == 2);
    idle();
    List<String> notices = notices();
    assertTrue(notices.get(0).contains("已自动切换到麦克风"));
    assertTrue(notices.get(1).contains("麦克风仍未收到"));
    stopWithOverlayButton();
    // No third notice after the stop shows the microphone warning is given once.
    assertEquals(2, notices().size());
    // The first system chunk and all four microphone chunks are uploaded; the second is dropped.
    assertEquals(5, server.session("meeting").segments.size());
  }

  @Test
  @Config(shadows = {ShadowPlaybackCaptureAudioManager.class, BusyMicrophone.class})
  public void meetingFallbackKeepsSystemAudioWhileTheMicrophoneIsBusy() throws Exception {
    // BusyMicrophone reads this static feed, so it must be set before START builds a recorder.
    BusyMicrophone.audio = new Audio(new short[0], new short[3 * 64_000]);
    start(startIntent("busy", true, new ProjectionGrant()).putExtra("meetingFallback", true));
    // The second and third silent chunks each try the microphone and warn.
    await(() -> notices().size() == 2);
    assertTrue(notices().get(1).contains("麦克风也被会议占用"));
    stopWithOverlayButton();
    assertEquals(3, server.session("busy").segments.size());
  }

  @Test
  public void startWhileTheLastChunksUploadKeepsTheStoppedSession() throws Exception {
    short[] voice = new short[2 * 64_000];
    fill(voice, 0, voice.length, 1000);
    Audio audio = new Audio(voice, new short[0]);
    CaptionServer.Session first = server.session("first");
    // Holding the session keeps the stand-in from storing the first chunk until the new START.
    synchronized (first) {
      AudioCaptureService service = start("first", false);
      await(() -> audio.used(MICROPHONE));
      stopFromNotification(service);
      // The capture thread must have ended so that the second START arrives while uploads, not
      // recording, are still under way.
      await(() -> Thread.getAllStackTraces().keySet().stream()
        .noneMatch(thread -> thread.getName().equals("subtitle-audio-capture")));
      controller.withIntent(startIntent("second", false, null)).startCommand(0, 4);
    }
    awaitFinished();
    assertEquals("completed", first.status);
    // 2 × 64,000 samples are two 4 s chunks, so both must land in the stopped session rather than
    // the new one.
    assertEquals(2, first.segments.size());
  }

  @Test
  public void startWithoutProjectionFails() throws Exception {
    new Audio(new short[0], new short[0]);
    // systemAudio without projection extras must fail the session with an error update and stop
    // the service.
    AudioCaptureService service = start(startIntent("no-projection", true, null));
    JSONObject end = awaitFinished();
    assertEquals("系统音频共享授权无效，请重新授权", end.getString("error"));
    assertEquals("failed", server.session("no-projection").status);
    assertFalse(AudioCaptureService.isActive());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void rejectedUploadFailsTheSession() throws Exception {
    new Audio(new short[4 * 16_000], new short[0]);
    // The stand-in refuses chunks for a session that has already ended.
    server.session("rejected").status = "completed";
    start("rejected", false);
    JSONObject end = awaitFinished();
    assertTrue(end.getString("error").startsWith("服务响应 409"));
    assertEquals("failed", server.session("rejected").status);
    assertTrue(server.session("rejected").segments.isEmpty());
    assertFalse(AudioCaptureService.isActive());
  }

  @Test
  public void overlayModeCollapseAndDrag() throws Exception {
    new Audio(new short[0], new short[0]);
    start("controls", false);
    // The overlay's root holds the header (title, mode, collapse), the caption box (transcript,
    // translation) and the stop button, the order that the child indexes below rely on.
    LinearLayout header = (LinearLayout) overlay().getChildAt(0);
    TextView mode = (TextView) header.getChildAt(1);
    // Each click cycles the mode through three labels and shows or hides the two captions to
    // match.
    mode.performClick();
    assertEquals("原文", mode.getText().toString());
    assertEquals(View.GONE, caption(1).getVisibility());
    mode.performClick();
    assertEquals("译文", mode.getText().toString());
    assertEquals(View.GONE, caption(0).getVisibility());
    assertEquals(View.VISIBLE, caption(1).getVisibility());
    mode.performClick();
    assertEquals("双语", mode.getText().toString());

    // Collapsing hides the caption box, changes the title and narrows the window to 170 dp; a
    // second click restores the title.
    header.getChildAt(2).performClick();
    TextView title = (TextView) header.getChildAt(0);
    assertEquals("字幕已收起", title.getText().toString());
    assertEquals(View.GONE, overlay().getChildAt(1).getVisibility());
    assertEquals(dp(170), params().width);
    header.getChildAt(2).performClick();
    assertEquals("Subtitle Flow", title.getText().toString());

    int x = params().x;
    int y = params().y;
    // Pressing at (20, 20) and moving to (50, 60) must shift the window by (30, 40).
    title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
    title.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 60, 0));
    assertEquals(x + 30, params().x);
    assertEquals(y + 40, params().y);
    stopWithOverlayButton();
  }

  @Test
  public void showOverlayReopensWithTheLatestText() throws Exception {
    // Without overlay permission at START, no window opens while captions still arrive by
    // broadcast.
    ShadowSettings.setCanDrawOverlays(false);
    short[] voice = new short[4 * 16_000];
    fill(voice, 0, 16_000, 3000);
    new Audio(voice, new short[0]);
    start("reopen", false);
    await(() -> updates.size() == 1);
    assertTrue(overlays().isEmpty());

    ShadowSettings.setCanDrawOverlays(true);
    // ACTION_SHOW_OVERLAY after the grant must build the overlay and fill it with the latest
    // transcript.
    controller.withIntent(new Intent(AudioCaptureService.ACTION_SHOW_OVERLAY)).startCommand(0, 2);
    assertEquals(updates.get(0).getString("transcript"), caption(0).getText().toString());
    stopWithOverlayButton();
  }

  /**
   * The microphone while a meeting holds it: its recorder fails to initialise. Other recorders read
   * the test's audio feed, as through Robolectric's own AudioRecord shadow.
   */
  @Implements(AudioRecord.class)
  public static class BusyMicrophone {
    static Audio audio;
    @RealObject private AudioRecord record;

    @Implementation
    protected int native_setup(Object self, Object attributes, int[] rate, int channelMask,
      int indexMask, int format, int size, int[] session, Parcel source, long nativeRecord,
      int history, int flags) {
      // Only recorders built with the VOICE_RECOGNITION capture preset fail to set up, so the
      // playback recorder still works.
      return ((AudioAttributes) attributes).getCapturePreset()
        == MediaRecorder.AudioSource.VOICE_RECOGNITION ? AudioRecord.ERROR : AudioRecord.SUCCESS;
    }

    @Implementation
    protected static int native_get_min_buff_size(int rate, int channels, int format) {
      // At 16,000 Hz this reports 3200 as the minimum buffer size.
      return rate / 5;
    }

    @Implementation
    protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
      // Reads go through the same Audio source as the stock shadow, keyed by the real AudioRecord.
      return audio.get(record).readInShortArray(data, offset, size, blocking);
    }
  }

  /**
   * Microphone and playback audio for the recorders that the service builds: each source gives
   * its samples once, then nothing until its recorder stops, as a quiet live input does.
   */
  static final class Audio implements ShadowAudioRecord.AudioRecordSourceProvider {
    /**
     * Row and position are indexed by MICROPHONE or PLAYBACK; positions only grow and are guarded
     * by this object's monitor.
     */
    private final short[][] samples;
    private final int[] positions = new int[2];

    Audio(short[] microphone, short[] playback) {
      samples = new short[][] {microphone, playback};
      // The shadow keeps one provider, so the Audio built last serves every recorder the service
      // creates afterwards.
      ShadowAudioRecord.setSourceProvider(this);
    }

    synchronized boolean used(int kind) {
      return positions[kind] == samples[kind].length;
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
      // Any source other than VOICE_RECOGNITION reads the playback row.
      int kind = record.getAudioSource() == MediaRecorder.AudioSource.VOICE_RECOGNITION
        ? MICROPHONE : PLAYBACK;
      return new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
          int count;
          synchronized (Audio.this) {
            // Each read copies at most size samples from the current position, so a long array is
            // handed out over several reads.
            count = Math.min(size, samples[kind].length - positions[kind]);
            System.arraycopy(samples[kind], positions[kind], data, offset, count);
            positions[kind] += count;
          }
          // Once its row is used up, a read blocks while the recorder records and returns 0 only
          // after it stops, which keeps the service from receiving endless empty reads.
          while (count == 0 && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            pause();
          }
          return count;
        }
      };
    }
  }

  private AudioCaptureService start(String sessionId, boolean systemAudio) {
    return start(startIntent(sessionId, systemAudio, null));
  }

  private Intent startIntent(String sessionId, boolean systemAudio, ProjectionGrant grant) {
    // The csrf and cookie extras are derived from the session id and are non-blank, as
    // CaptionServer requires for POST and PATCH.
    Intent intent = new Intent(app, AudioCaptureService.class)
      .setAction(AudioCaptureService.ACTION_START)
      .putExtra("sessionId", sessionId)
      .putExtra("csrf", "token-" + sessionId)
      .putExtra("cookie", "session=" + sessionId)
      .putExtra("systemAudio", systemAudio);
    if (grant != null) {
      // −1 is Activity.RESULT_OK, the result code of a granted projection.
      intent.putExtra("projectionResultCode", -1).putExtra("projectionData", grant.data());
    }
    return intent;
  }

  private AudioCaptureService start(Intent intent) {
    // Start id 1 is the first command; later commands in a test use ids 2 to 4.
    controller = Robolectric.buildService(AudioCaptureService.class, intent).create().startCommand(0, 1);
    return controller.get();
  }

  private void stopFromNotification(AudioCaptureService service) {
    Notification notification = shadowOf(service).getLastForegroundNotification();
    Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
    controller.withIntent(stop).startCommand(0, 3);
  }

  private void stopWithOverlayButton() {
    // The third child of the overlay root is its stop button.
    overlay().getChildAt(2).performClick();
    awaitFinished();
  }

  private JSONObject awaitFinished() {
    // Completes only when the newest update carries finished true, then idles once more so posted
    // work such as removing the overlay runs.
    await(() -> !updates.isEmpty() && updates.get(updates.size() - 1).optBoolean("finished"));
    idle();
    return updates.get(updates.size() - 1);
  }

  private List<String> notices() {
    List<String> notices = new ArrayList<>();
    for (JSONObject update : updates) {
      if (update.has("notice")) notices.add(update.optString("notice"));
    }
    return notices;
  }

  private static void await(BooleanSupplier done) {
    // Each round idles the main looper so broadcasts and posted UI work are delivered; after 30 s
    // the assertion fails the test.
    long end = System.currentTimeMillis() + 30_000;
    while (!done.getAsBoolean()) {
      assertTrue("等待超时", System.currentTimeMillis() < end);
      idle();
      pause();
    }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void pause() {
    try {
      Thread.sleep(5);
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
    }
  }

  private static void fill(short[] samples, int from, int to, int amplitude) {
    for (int index = from; index < to; index++) {
      // A 440 Hz sine sampled at 16 kHz has an RMS of amplitude/√2, which sets whether a 20 ms
      // frame counts as sound on the server.
      samples[index] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * index / 16_000.0));
    }
  }

  private List<View> overlays() {
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
    return windows.getViews();
  }

  private LinearLayout overlay() {
    List<View> views = overlays();
    // Exactly one overlay window must be open whenever a test reads the overlay.
    assertEquals(1, views.size());
    return (LinearLayout) views.get(0);
  }

  private TextView caption(int index) {
    return (TextView) ((LinearLayout) overlay().getChildAt(1)).getChildAt(index);
  }

  private WindowManager.LayoutParams params() {
    return (WindowManager.LayoutParams) overlay().getLayoutParams();
  }

  private int dp(int value) {
    // Adding 0.5 before the cast rounds to the nearest pixel: 170 dp at density 1.5 gives 255.5,
    // which becomes 255.
    return (int) (value * app.getResources().getDisplayMetrics().density + 0.5f);
  }
}
