/*
 * Stand-in, not product code: the host's part of broadcasts. Android drops a broadcast that is
 * still queued for a receiver once that receiver is unregistered; Robolectric delivers it all the
 * same. Registered as a shadow by the tests of screens that unregister a receiver from inside its
 * onReceive, it drops such deliveries as Android does.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

@Implements(BroadcastReceiver.class)
public class ShadowUnregisteredReceiver extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver real;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.broadcastReceiver == real) {
                super.onReceive(context, intent, abort);
                return;
            }
        }
    }
}
