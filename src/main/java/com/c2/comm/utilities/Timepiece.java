package com.c2.comm.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's clock of its own foreground and background times. The application tells it when it
 * enters the foreground and the background; it keeps the time of each change (in
 * SharedPreferences "Timepiece", so it survives the process) and how long the app was last away.
 */
public class Timepiece {
    private static final String PREFS = "Timepiece";
    private static final String KEY_FOREGROUND = "foreground";
    private static final String KEY_BACKGROUND = "background";
    private static final String KEY_AWAY = "away";

    private final SharedPreferences preferences;

    public Timepiece(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void applicationWillEnterForeground(Context context) {
        long now = System.currentTimeMillis();
        long background = preferences.getLong(KEY_BACKGROUND, 0L);
        preferences.edit()
                .putLong(KEY_FOREGROUND, now)
                .putLong(KEY_AWAY, background > 0 && now >= background ? now - background : 0L)
                .apply();
    }

    public void applicationDidEnterBackground(Context context) {
        preferences.edit().putLong(KEY_BACKGROUND, System.currentTimeMillis()).apply();
    }
}
