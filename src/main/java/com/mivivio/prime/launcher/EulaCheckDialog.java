package com.mivivio.prime.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.mivivio.prime.R;

/**
 * Displays the Acceptance statement and Privacy Policy.
 * User is required to accept it before being able to use the main application.
 */
class EulaCheckDialog {
    private final int EULA_VERSION = 2;
    private final String EULA_KEY = "EULA_KEY";
    private Activity mContext;

    /**
     * Creates the dialog for the given activity.
     */
    EulaCheckDialog(Activity context) {
        mContext = context;
    }

    public void show() {
        // The key joins name and version, giving "EULA_KEY2". Raising EULA_VERSION makes a fresh
        // key, so users who accepted an earlier version see the dialog again.
        final String eulaKey = EULA_KEY + EULA_VERSION;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing key reads as false, so a first run shows the dialog.
        boolean hasBeenShown = preferences.getBoolean(eulaKey, false);
        // Only display EULA once
        if (!hasBeenShown) {

            String title = mContext.getString(R.string.app_name);

            // Instantiate view object
            View dialogView = mContext
                    .getLayoutInflater()
                    .inflate(R.layout.fragment_eula_check_dialog, null);

            // Initialise Webview in dialog
            WebView webView = (WebView) dialogView.findViewById(R.id.webview);
            webView.loadUrl("file:///android_asset/privacy.html");

            // Initialise the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setView(dialogView)
                    .setCancelable(false)
                    // Add default buttons for agree, decline
                    .setPositiveButton(R.string.accept, (dialog, which) -> {
                        // Acceptance is stored only here. Declining stores nothing, so the dialog
                        // returns on the next call.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(eulaKey, true);
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();
                        dialog.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        // Close the activity as they have declined the EULA
                        mContext.finish();
                    });

            builder.create().show();
        }
    }
}
