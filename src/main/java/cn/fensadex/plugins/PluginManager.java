/*
 * Holds plugins by name in one eager instance, along with the app's preferences and a way to turn
 * page file paths into Uris. Registering a name again replaces its plugin, and getPlugin answers
 * null for an unknown name.
 */
package cn.fensadex.plugins;

import android.content.SharedPreferences;
import android.net.Uri;

import cn.fensadex.farm.AndroidApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The plugins that pages reach by name, and what they share: the app's preferences and file Uris.
 */
public class PluginManager {
    private static final PluginManager instance = new PluginManager();
    private final Map<String, Object> plugins = new HashMap<String, Object>();
    /**
     * Null until AndroidApp.onCreate sets it.
     */
    private SharedPreferences preferences;

    private PluginManager() {}

    public static PluginManager getInstance() {
        return instance;
    }

    public void registerPlugin(String name, Object handler) {
        plugins.put(name, handler);
    }

    public Object getPlugin(String name) {
        return plugins.get(name);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(SharedPreferences sp) {
        preferences = sp;
    }

    public Uri getStreamUri(String image) {
        return Uri.fromFile(AndroidApp.resolveFile(image, true));
    }
}
