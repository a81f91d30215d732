// Stand-in for Firebase Remote Config with no server: values are the xml defaults overlaid with
// values put by setFetchedValue and activated by fetchAndActivate.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import java.util.HashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    public FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return new Task<>(true);
    }

    // reads the defaultsMap/entry/key/value xml resource with the application's resources
    public Task<Void> setDefaultsAsync(int xmlResId) {
        XmlResourceParser p = ActivityThread.currentApplication().getResources().getXml(xmlResId);
        try {
            String key = null, tag = null;
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) tag = p.getName();
                else if (ev == XmlPullParser.END_TAG) tag = null;
                else if (ev == XmlPullParser.TEXT && "key".equals(tag)) key = p.getText().trim();
                else if (ev == XmlPullParser.TEXT && "value".equals(tag)) defaults.put(key, p.getText().trim());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            p.close();
        }
        return new Task<>(true);
    }

    public void setFetchedValue(String key, String value) { fetched.put(key, value); }

    public Task<Boolean> fetchAndActivate() {
        // Copies every value set so far at once, whatever the fetch interval in settings; the real
        // call fetches from the server, is throttled by that interval and completes later.
        activated.putAll(fetched);
        return new Task<>(true);
    }

    public String getString(String key) {
        String v = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        return v == null ? "" : v;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
