package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for FirebaseRemoteConfig of Firebase Remote Config (firebase-config, its older API).
 * No Remote Config server is here, so fetch fails and the values are the defaults, read from the
 * xml resource given to setDefaults (a defaultsMap of entry/key/value elements).
 */
public class FirebaseRemoteConfig {
  private static FirebaseRemoteConfig instance;

  private final Context context;
  private final Map<String, String> values = new HashMap<>();
  private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

  private FirebaseRemoteConfig(Context context) {
    this.context = context;
  }

  /** Firebase gets the application when the app starts; the stand-in asks the process for it. */
  public static synchronized FirebaseRemoteConfig getInstance() {
    if (instance == null) {
      instance = new FirebaseRemoteConfig(ActivityThread.currentApplication());
    }
    return instance;
  }

  public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    this.settings = settings;
  }

  public FirebaseRemoteConfigInfo getInfo() {
    return new FirebaseRemoteConfigInfo(settings);
  }

  public void setDefaults(int resourceId) {
    final XmlResourceParser parser = context.getResources().getXml(resourceId);
    try {
      String tag = null;
      String key = null;
      String value = null;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
          event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          tag = parser.getName();
        } else if (event == XmlPullParser.TEXT) {
          if ("key".equals(tag)) {
            key = parser.getText().trim();
          } else if ("value".equals(tag)) {
            value = parser.getText().trim();
          }
        } else if (event == XmlPullParser.END_TAG) {
          if ("entry".equals(parser.getName()) && key != null) {
            values.put(key, value);
            key = null;
            value = null;
          }
          tag = null;
        }
      }
    } catch (XmlPullParserException | IOException e) {
      e.printStackTrace();
    } finally {
      parser.close();
    }
  }

  public Task<Void> fetch(long cacheExpirationSeconds) {
    return Tasks.forException(new IOException("No Remote Config server is reachable"));
  }

  /** Nothing was fetched, so nothing is activated. */
  public boolean activateFetched() {
    return false;
  }

  public boolean getBoolean(String key) {
    return Boolean.parseBoolean(values.get(key));
  }
}
