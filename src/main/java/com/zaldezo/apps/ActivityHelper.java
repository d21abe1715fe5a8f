package com.zaldezo.apps;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.zaldezo.selfiecamera.prefs.SharedPrefs;

import java.util.Locale;

/**
 * Applies the language chosen on the language screen to an activity.
 */
public class ActivityHelper {

    /**
     * Sets the locale stored under "language" (a tag such as "de" or "zh-CN") on the activity's
     * resources; call it before the layout is set. Nothing changes when no language is chosen.
     */
    public static void apply(Activity activity) {
        String tag = SharedPrefs.getString(activity, "language", null);
        if (tag == null || tag.length() == 0) {
            return;
        }
        // "zh-CN" or "zh_CN" gives ["zh", "CN"] and Locale("zh", "CN"), and "de" gives
        // Locale("de"). Any third part is ignored.
        String[] parts = tag.split("[-_]");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Resources resources = activity.getResources();
        // Works on a copy, so the live configuration changes only through updateConfiguration.
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
