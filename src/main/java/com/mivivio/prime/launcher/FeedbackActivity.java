/*
 * Runs a support-feedback form that sends a ticket request built from a first name, last name,
 * email address and free-text body. Name and email come back from activity-private preferences,
 * and the body is pre-filled with the known devices. Every edit calls invalidateOptionsMenu, which
 * makes onPrepareOptionsMenu re-check the fields and turn the send action on or off. Sending locks
 * the form and saves name and email. The response callback unlocks the form and either closes the
 * screen or shows an error dialog.
 */
package com.mivivio.prime.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.mivivio.comm.Prime;
import com.mivivio.comm.ZendeskTicketRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.json.JSONException;

public class FeedbackActivity extends BaseActivity {

    /**
     * Preference keys for values saved in sendRequest and restored in onCreate.
     */
    private static final String KEY_FIRST_NAME = "KEY_FEEDBACK_FIRST_NAME";
    private static final String KEY_LAST_NAME = "KEY_FEEDBACK_LAST_NAME";
    private static final String KEY_EMAIL = "KEY_FEEDBACK_EMAIL";

    EditText mFirstNameField;
    EditText mLastNameField;
    EditText mEmailField;
    EditText mContentField;
    ProgressBar mLoadingView;
    /**
     * Shared by all four fields, so any keystroke in any field triggers a fresh validation.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            validateForm();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * True from the moment sendRequest starts until the response arrives; while set,
     * onPrepareOptionsMenu keeps the send action disabled so a second tap cannot send a duplicate
     * ticket.
     */
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mFirstNameField = findViewById(R.id.first_name);
        mLastNameField = findViewById(R.id.last_name);
        mEmailField = findViewById(R.id.email);
        mContentField = findViewById(R.id.content);
        mLoadingView = findViewById(R.id.progressBar);

        // getPreferences is private to this activity, so these values are shared only with
        // sendRequest here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        mEmailField.setText(prefs.getString(KEY_EMAIL, ""));
        mFirstNameField.setText(prefs.getString(KEY_FIRST_NAME, ""));
        mLastNameField.setText(prefs.getString(KEY_LAST_NAME, ""));

        // The body starts with three blank lines, then gets one line per device in the form
        // prefix-serial (connection). With no devices it is just the three newlines, which is
        // non-empty, so the body check passes until the user deletes that text.
        String deviceList = "\n\n\n";
        for (Device device : DeviceList.get(this).getDeviceList()) {
            deviceList = deviceList.concat(
                    device.getType().getPrefix() + "-" + device.getSn() + " (" + device.getConnection().toString() + ")\n");
        }
        mContentField.setText(deviceList);

        // Watchers are attached after the fields are filled, so filling them does not trigger
        // validation.
        mFirstNameField.addTextChangedListener(mTextWatcher);
        mLastNameField.addTextChangedListener(mTextWatcher);
        mEmailField.addTextChangedListener(mTextWatcher);
        mContentField.addTextChangedListener(mTextWatcher);

        // Runs once so the send action's first state matches the restored values.
        validateForm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_send) {
            sendRequest();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.getItem(0);
        if (mFirstNameField.getText().toString().isEmpty()
                || mLastNameField.getText().toString().isEmpty()
                || mEmailField.getText().toString().isEmpty()
                || mContentField.getText().toString().isEmpty()
                || !Patterns.EMAIL_ADDRESS.matcher(mEmailField.getText().toString()).matches()
                || isSending) {
            item.setEnabled(false);
        } else {
            item.setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Validation is done by asking the framework to rebuild the menu, which calls
     * onPrepareOptionsMenu.
     */
    private void validateForm() {
        invalidateOptionsMenu();
    }

    private void sendRequest() {
        // The flag is set before invalidateOptionsMenu so the rebuilt menu already shows send
        // disabled.
        isSending = true;
        mLoadingView.setVisibility(View.VISIBLE);
        mFirstNameField.setEnabled(false);
        mLastNameField.setEnabled(false);
        mEmailField.setEnabled(false);
        mContentField.setEnabled(false);
        invalidateOptionsMenu();

        // Name and email are saved before sending, so they are kept even if the request fails.
        // apply writes them asynchronously.
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(KEY_FIRST_NAME, mFirstNameField.getText().toString());
        editor.putString(KEY_LAST_NAME, mLastNameField.getText().toString());
        editor.putString(KEY_EMAIL, mEmailField.getText().toString());
        editor.apply();

        // The sender name is first and last name joined by one space, and the body is sent as
        // typed.
        ZendeskTicketRequest request = new ZendeskTicketRequest("Android Feedback",
                mFirstNameField.getText().toString() + " " + mLastNameField.getText().toString(),
                mEmailField.getText().toString(),
                mContentField.getText().toString());
        // runOnUiThread is used so the view changes run on the main thread whatever thread
        // delivers the response. The form is unlocked first, so after an error the user's input is
        // intact for a retry.
        request.setOnResponseListener((object, responseCode) -> runOnUiThread(() -> {
            isSending = false;
            mLoadingView.setVisibility(View.INVISIBLE);
            mFirstNameField.setEnabled(true);
            mLastNameField.setEnabled(true);
            mEmailField.setEnabled(true);
            mContentField.setEnabled(true);
            invalidateOptionsMenu();

            try {
                // The only success case is a response object holding "request" with an "id"
                // inside; then the activity closes. responseCode is not consulted.
                if (object != null && object.has("request")) {
                    if (object.getJSONObject("request").has("id")) {
                        finish();
                    } else {
                        showError();
                    }
                } else {
                    showError();
                }
            } catch (JSONException e) {
                // getJSONObject throws here when "request" is present but is not an object.
                showError();
                e.printStackTrace();
            }
        }));
        Prime.Send(request);
    }

    /**
     * The flag passed to ErrorMessage is left as given.
     */
    private void showError() {
        new ErrorMessage(this, getString(R.string.feedback_error_message), false);
    }
}
