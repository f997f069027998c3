/*
 * Event that adds the device and the session's running totals to the base event: model, Android
 * release, SDK version, the time the session spent in portrait, landscape, foreground and
 * background, and, when given, the battery level and charging state from a battery-changed intent
 * and the media volume from an AudioManager. Values that could not be read are -1.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.navigation.core.BuildConfig;

import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;

import java.util.HashMap;

public class NBGlobalEvent extends NBBaseEvent {

  private final String device = Build.MODEL;
  private final String operatingSystem = "Android " + Build.VERSION.RELEASE;
  private final String sdkVersion = BuildConfig.NBMAP_NAVIGATION_VERSION_NAME;
  private final int portraitTime;
  private final int landscapeTime;
  private final int foregroundTime;
  private final int backgroundTime;
  private int batteryLevel = -1;
  private boolean pluggedIn;
  private int volumeLevel = -1;

  public NBGlobalEvent(NBEventType eventType, String sessionIdentifier, InstrumentationRouteSession navigationSession) {
    this(eventType, sessionIdentifier, navigationSession, null, null);
  }

  public NBGlobalEvent(NBEventType eventType, String sessionIdentifier, InstrumentationRouteSession navigationSession,
                       Intent batteryIntent, AudioManager audioManager) {
    super(eventType, sessionIdentifier);
    portraitTime = navigationSession.portraitTime;
    landscapeTime = navigationSession.landscapeTime;
    foregroundTime = navigationSession.foregroundTime;
    backgroundTime = navigationSession.backgroundTime;
    if (batteryIntent != null) {
      int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // Level and scale give a percentage, e.g. 45 of 50 is 90.
      if (level >= 0 && scale > 0) {
        batteryLevel = Math.round(level * 100f / scale);
      }
      pluggedIn = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
    if (audioManager != null) {
      int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      if (max > 0) {
        volumeLevel = Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max);
      }
    }
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = super.toHashMap();
    map.put("device", device);
    map.put("operatingSystem", operatingSystem);
    map.put("sdkVersion", sdkVersion);
    map.put("portraitTime", portraitTime);
    map.put("landscapeTime", landscapeTime);
    map.put("foregroundTime", foregroundTime);
    map.put("backgroundTime", backgroundTime);
    map.put("batteryLevel", batteryLevel);
    map.put("pluggedIn", pluggedIn);
    map.put("volumeLevel", volumeLevel);
    return map;
  }
}
