/*
 * Lets the user name and create a new tank on the selected device. Clicking the button picks a
 * name, locks the screen against leaving, and sends an AddTankRequest. On success the returned
 * tank id is added to the shared TankList and the launcher is brought back with an ADD_TANK extra.
 * On an error reply, leaving is allowed again and an error is shown. mAllowBack and mTankName are
 * kept in the saved state, so a recreation during the request keeps the screen locked.
 */
package com.mivivio.prime.directorMain;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mivivio.comm.DirectorRequests.AddTankRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.model.DeviceList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTankActivity extends BaseActivity {

    private DeviceList mDeviceList;
    private TankList mTankList;
    private Button mButton;
    private String mTankName;

    /**
     * While this is false, back, finish and the home button are all swallowed. It turns false when
     * a request is sent and true again only on an error reply.
     */
    private boolean mAllowBack = true;

    private EditText mEditText;
    private TextView mTextView;

    /** The screen now shown. A reply to a request sent before a recreation is handled by it. */
    private static AddTankActivity sShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tank_name);
        sShown = this;
        mDeviceList = DeviceList.get(this);
        // The tank list is restored from the saved state when there is one, so the unique-name
        // check and addTank see the same tanks after a recreation.
        mTankList = TankList.getInstance(savedInstanceState);
        if (savedInstanceState != null) {
            mAllowBack = savedInstanceState.getBoolean("ALLOW_BACK", true);
            mTankName = savedInstanceState.getString("TANK_NAME", "");
        }

        mButton = findViewById(android.R.id.button1);
        mButton.setVisibility(View.VISIBLE);
        mTextView = findViewById(R.id.adding_tank);
        mEditText = findViewById(R.id.tank_name);

        // After a recreation during a pending request, the "adding" text has to be shown again.
        if(!mAllowBack) {
            mTextView.setVisibility(View.VISIBLE);
        }

        mButton.setOnClickListener(v -> {
            // The assignment stores the typed text first. An empty field falls back to a name
            // built from the my_tank string plus a space, which TankList makes unique.
            if (TextUtils.isEmpty(mTankName = mEditText.getText().toString())) {
                mTankName = mTankList.getUniqueTankName(getString(R.string.my_tank) + " ");
            }
            // Input is disabled and leaving is blocked before sending, so a second request can't
            // be started and the screen can't close before the reply.
            mAllowBack = false;
            mTextView.setVisibility(View.VISIBLE);
            mEditText.setEnabled(false);
            mButton.setEnabled(false);

            AddTankRequest addTankRequest = new AddTankRequest(mDeviceList.getSelectedDeviceHostName(), mTankName);
            addTankRequest.setOnResponseListener((response, responseCode) -> {
                // The static is read when the reply arrives, so the reply is handled by the screen
                // now shown rather than one destroyed by a recreation.
                AddTankActivity screen = sShown;
                if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                    try {
                        JSONObject object = response.getJSONObject("response");
                        // If parsing fails the tank is not added locally, but the finally block
                        // still returns to the launcher.
                        int tankId = object.getInt("tank_id");
                        mTankList.addTank(tankId, mTankName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        Intent intent = new Intent(screen, LauncherActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("ADD_TANK", true);
                        screen.startActivity(intent);
                    }
                } else if (screen.getSupportFragmentManager() != null) {
                    screen.mAllowBack = true;
                    screen.mTextView.setVisibility(View.GONE);
                    new ErrorMessage(screen, responseCode, true);
                }
            });

            Prime.Send(addTankRequest);
        });
    }

    @Override
    public void onBackPressed() {
        if (mAllowBack) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        if (mAllowBack) {
            super.finish();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("ALLOW_BACK", mAllowBack);
        savedInstanceState.putString("TANK_NAME", mTankName);
        mTankList.saveTankList(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home && !mAllowBack) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
