/*
 * Stand-in, not product code: the host's part of a Wi-Fi network. Android opens a URL through a
 * Network with its own libcore resolver, which the JVM under Robolectric doesn't have; this shadow
 * opens it as the JVM does, so the app's requests to IP hosts reach the stand-ins. Tests and the
 * start register it with @Config(shadows = ShadowWifiNetwork.class).
 */
package standin;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

@Implements(Network.class)
public class ShadowWifiNetwork extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
