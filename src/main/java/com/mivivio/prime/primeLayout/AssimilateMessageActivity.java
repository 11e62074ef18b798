/*
 * Shows a waiting message and a looping frame animation while a prime applies a configuration,
 * with the wording chosen from three intent extras. The child count and the two flags select one
 * message, and a time estimate is appended when children are involved. Every way out (tapping the
 * first text, Back, or the home item) goes through exit, which stops the animation and returns to
 * the launcher; onDestroy stops it as well so the handler loop ends.
 */
package com.mivivio.prime.primeLayout;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.launcher.LauncherActivity;

public class AssimilateMessageActivity extends BaseActivity {
    public static final String CHILD_COUNT = "CHILDREN";
    public static final String CONFIGURING_NETWORK = "CONFIGURING_NETWORK";
    public static final String ALREADY_CONNECTED = "ALREADY_CONNECTED";

    private AnimationsContainer.FramesSequenceAnimation mAnimation;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assimilate_message);

        // Get the prime's information
        Intent intent = getIntent();
        // Read as a float so the estimate below divides without integer truncation; a missing
        // extra counts as zero children.
        float children = (float) intent.getIntExtra(CHILD_COUNT, 0);
        boolean bAlreadyConnected = intent.getBooleanExtra(ALREADY_CONNECTED, false);
        boolean bNetworkConfig = intent.getBooleanExtra(CONFIGURING_NETWORK, false);

        // Set gif text
        String text = getString(R.string.configuring_general);
        boolean moreText = false;
        // Branches are checked in order, so network configuration wins over the already-connected
        // case; network alone adds no estimate because moreText stays false.
        if (children > 0 && bNetworkConfig) {
            text = getString(R.string.configuring_network_and_children);
            moreText = true;
        } else if (bNetworkConfig) {
            text = getString(R.string.configuring_network);
        } else if (children > 0 && bAlreadyConnected) {
            text = getString(R.string.configuring_children_already_connected);
            moreText = true;
        } else if (children > 0) {
            text = getString(R.string.configuring_children);
            moreText = true;
        }
        if (moreText) {
            text += " ";
            if (children < 3) {
                // One or two children to update
                text += getString(R.string.wait_a_minute);
            } else {
                // More updates
                String estimate = getString(R.string.wait_several_minute);
                // Two children per minute, rounded up: 5 children gives 2.5, ceil gives 3.0, so
                // the "#" in the string becomes 3.
                long minutes = Math.round(Math.ceil(children / 2f));
                text += estimate.replace("#", String.valueOf(minutes));
            }
        }
        TextView textView = (TextView) findViewById(android.R.id.text2);
        textView.setText(text);

        // Exit on tap
        textView = (TextView) findViewById(android.R.id.text1);
        textView.setOnClickListener((View v) -> {
            exit();
        });

        // Prime animating gif
        ImageView imageView = (ImageView) findViewById(android.R.id.icon);
        AnimationsContainer animationsContainer = AnimationsContainer.getInstance();
        mAnimation = animationsContainer.createConfigAnim(imageView);
        mAnimation.start();
    }

    /**
     * Quit assimilating.  Stop the animation, and exit to the launcher.
     */
    private void exit() {
        if (mAnimation != null) mAnimation.stop();
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        // Clears activities above an existing launcher instance in the task; this activity itself
        // isn't finished here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("REOPEN_DEVICE", true);
        startActivity(intent);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        if (mAnimation != null) mAnimation.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            exit();
        }
        // Consumes every menu item, not only home.
        return true;
    }
}
