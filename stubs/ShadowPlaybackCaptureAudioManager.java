/*
 * A stand-in for the device's audio policy service, which Robolectric lacks. Playback capture
 * registers an audio policy for its media projection; this registers it when the projection may
 * capture audio, so the framework's own AudioRecord.Builder goes on to build the recorder.
 */
package com.fentebex.subtitleflow.stubs;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowPlaybackCaptureAudioManager extends ShadowAudioManager {
  @Implementation
  protected static int registerAudioPolicyStatic(AudioPolicy policy) {
    try {
      if (policy.getMediaProjection() == null
        || !policy.getMediaProjection().getProjection().canProjectAudio()) return AudioManager.ERROR;
    } catch (Exception error) {
      return AudioManager.ERROR;
    }
    policy.setRegistration("playback-capture-" + System.identityHashCode(policy));
    return AudioManager.SUCCESS;
  }
}
