package com.mivivio.prime.primeLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.SavedLight;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import standin.ShadowWifiNetwork;
import standin.WifiLightStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class SelectSlavesLayoutFragmentTest {
    @Rule
    public final SavedLight mSaved = new SavedLight();
    private WifiLightStandIn mLight;
    private SelectSlavesLayoutFragment mDevices;
    private ListView mList;

    @Before
    public void setUp() {
        mLight = mSaved.light;
    }

    /** Opens the devices tab and waits for the light's first answer. */
    private void openDevices() throws Exception {
        mSaved.open();
        mDevices = (SelectSlavesLayoutFragment) mSaved.tab(R.id.tab_devices);
        mList = mDevices.getListView();
        SwipeRefreshLayout swipe = mDevices.getView().findViewById(R.id.swipe_refresh);
        // The swipe indicator going off marks the light's first answer; reading rows before then
        // could find the list still empty.
        LocalHttpsServer.await(() -> !swipe.isRefreshing());
    }

    private View row(int position) {
        // Builds a new row view from the adapter each time, so the check does not depend on the
        // ListView having laid out its children.
        return mList.getAdapter().getView(position, null, mList);
    }

    @Test
    public void theParentAndItsChildLightsAreListedAndATappedOneFlashes() throws Exception {
        openDevices();
        // Three rows: the parent at position 0, marked as master and showing its serial, and its
        // two children after it.
        assertEquals(3, mList.getAdapter().getCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.master).getVisibility());
        assertEquals(WifiLightStandIn.SERIAL, ((TextView) row(0).findViewById(android.R.id.text2)).getText().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.slave).getVisibility());
        assertEquals("2 children", ((TextView) mDevices.getView().findViewById(R.id.child_count)).getText().toString());

        shadowOf(mList).performItemClick(1);
        LocalHttpsServer.await(() -> mLight.requests.contains("PUT /api/identify"));
    }

    @Test
    public void pullingTheListAsksTheLightToScanAgain() throws Exception {
        openDevices();
        SwipeRefreshLayout swipe = mDevices.getView().findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it stands for the pull gesture, which is not driven here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        LocalHttpsServer.await(() -> mLight.requests.contains("GET /api/network/rescan"));
    }

    @Test
    public void aNearbyLightIsConnectedAsAChild() throws Exception {
        WifiLightStandIn.Light nearby = mLight.children.get(1);
        // The second child is made unconfigured and unconnected but hosting, so it is listed as a
        // nearby light at row 2 and the child count drops to "1 child".
        nearby.configured = nearby.connected = false;
        nearby.hosting = true;
        openDevices();
        assertEquals("1 child", ((TextView) mDevices.getView().findViewById(R.id.child_count)).getText().toString());
        shadowOf(mList).performItemClick(2);
        // Running the main looper lets the tap's checkbox state be applied before row(2) builds
        // the row again.
        ShadowLooper.idleMainLooper();
        assertTrue(((CheckBox) row(2).findViewById(android.R.id.checkbox)).isChecked());

        shadowOf(mSaved.activity).clickMenuItem(R.id.action_connect);
        LocalHttpsServer.await(() -> shadowOf(mSaved.activity).peekNextStartedActivity() != null);
        assertTrue(nearby.connected && nearby.configured);
        Intent message = shadowOf(mSaved.activity).getNextStartedActivity();
        assertEquals(AssimilateMessageActivity.class.getName(), message.getComponent().getClassName());
        // The default of 0 makes a missing extra fail rather than pass.
        assertEquals(1, message.getIntExtra(AssimilateMessageActivity.CHILD_COUNT, 0));

        // The wait screen tells of the child being configured; its title leads back to the light.
        AssimilateMessageActivity wait = Robolectric.buildActivity(AssimilateMessageActivity.class, message).setup().get();
        // The message joins the two strings with a single space.
        assertEquals(wait.getString(R.string.configuring_children_already_connected) + " " + wait.getString(R.string.wait_a_minute),
                ((TextView) wait.findViewById(android.R.id.text2)).getText().toString());
        wait.findViewById(android.R.id.text1).performClick();
        Intent back = shadowOf(wait).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(LauncherActivity.REOPEN_DEVICE, false));
    }

    @Test
    public void aChildLightIsRemovedFromTheParent() throws Exception {
        openDevices();
        WifiLightStandIn.Light child = mLight.children.get(0);
        // The long-click listener is called directly for row 1, the first child, and its
        // confirmation dialog is then accepted with the positive button.
        mList.getOnItemLongClickListener().onItemLongClick(mList, row(1), 1, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        LocalHttpsServer.await(() -> !child.configured);
        assertFalse(child.connected);
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals("1 child", ((TextView) mDevices.getView().findViewById(R.id.child_count)).getText().toString());
    }
}
