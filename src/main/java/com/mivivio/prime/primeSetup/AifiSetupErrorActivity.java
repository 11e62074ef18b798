package com.mivivio.prime.primeSetup;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.launcher.LauncherActivity;

/**
 * AIFI Setup Error Activity that is shown during the AIFI Setup process if there was an error.
 * This class is extended from "BaseActivity" and implements all of its functions. To learn more
 * about "BaseActivity", see the class "BaseActivity".
 * This activity is created using the layout "activity_aifi_setup_error".
 */
public class AifiSetupErrorActivity extends BaseActivity {

    /**
     * Overloaded OnCreate function for the activity and sets listeners and other initialization
     * tasks for views within the activity, this is called when the activity first created
     * @param savedInstanceState - this contains data from an instance of the activity that were
     * killed or anything else and tries to repopulate data that was lost, it could be null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Back and OK both return to the launcher the same way, so every exit from this screen
        // ends the setup flow.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aifi_setup_error);

        Button mOkButton = findViewById(R.id.ok_button);

        mOkButton.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                // CLEAR_TOP closes the activities above an existing LauncherActivity, so the
                // failed setup screens are not left in the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("CLEAR_DISPLAY", true);
                startActivity(intent);
        });
    }

    /**
     * Overloaded OnBackPressed function for the activity and sends a message back to the launch
     * activity ("LauncherActivity"), this is called when the hardware back button is pressed
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so back never pops this screen to reveal the setup
        // step that failed.
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CLEAR_DISPLAY", true);
        startActivity(intent);
    }

}
