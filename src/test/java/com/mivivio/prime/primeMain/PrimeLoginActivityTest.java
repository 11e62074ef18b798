package com.mivivio.prime.primeMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.SavedLight;
import com.mivivio.prime.launcher.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.ShadowWifiNetwork;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class PrimeLoginActivityTest {
    @Rule
    public final SavedLight mSaved = new SavedLight();



    @Test
    public void aLightWithAPasswordAsksForItRefusesAWrongOneAndOpensWithTheRightOne() throws Exception {
        mSaved.light.password = "reef-secret";
        mSaved.tap();
        // The light refuses the dashboard's requests, and the app asks for its password.
        PrimeLoginActivity login = Screens.started(PrimeLoginActivity.class);
        // The launcher is paused while login is in front and resumed once login finishes, as the
        // system would do when the screen above it closes.
        mSaved.launcher.pause();
        EditText password = login.findViewById(R.id.password);

        password.setText("not-the-one");
        login.findViewById(R.id.login).performClick();
        // A refused password shows a fragment tagged "error" and leaves the login screen open.
        LocalHttpsServer.await(() -> login.getSupportFragmentManager().findFragmentByTag("error") != null);
        assertFalse(login.isFinishing());

        password.setText("reef-secret");
        login.findViewById(R.id.login).performClick();
        LocalHttpsServer.await(login::isFinishing);
        mSaved.launcher.resume();
        // The control tab becomes enabled only once the dashboard has loaded; the tank name shown
        // then comes from the light.
        LocalHttpsServer.await(() -> mSaved.activity.findViewById(R.id.tab_control).isEnabled());
        assertEquals("Reef Tank", ((TextView) mSaved.activity.findViewById(R.id.tank_name)).getText().toString());
    }
}
