/*
 * Stand-in, not product code: the host's part of the phone's Wi-Fi, set through Robolectric's
 * shadows. The phone joins a network: its SSID, the phone's address on it and the DHCP gateway
 * (a stand-in's address when the phone is on a device's access point), and the Wi-Fi network is
 * the connected, active one that the app opens IP hosts through. The networks of the phone's last
 * scan are none until a run names them.
 */
package standin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class PhoneWifi {
    private PhoneWifi() {
    }

    /** The phone is on ssid with address phone; gateway is the network's DHCP gateway. */
    public static void join(String ssid, String phone, String gateway) throws UnknownHostException {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadowWifi = Shadow.extract(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setInetAddress(InetAddress.getByName(phone));
        shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
        shadowInfo.setNetworkId(1);
        shadowWifi.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = littleEndian(phone);
        dhcp.gateway = littleEndian(gateway);
        shadowWifi.setDhcpInfo(dhcp);
        shadowWifi.setScanResults(new ArrayList<>());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowConnectivity = Shadow.extract(connectivity);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowConnectivity.clearAllNetworks();
        Network wifiNetwork = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        shadowConnectivity.addNetwork(wifiNetwork, network);
        shadowConnectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowConnectivity.setActiveNetworkInfo(network);
    }

    /** The networks the phone's last scan saw, as SSID and capabilities (e.g. "[WPA2-PSK-CCMP]") in pairs. */
    public static void sees(String... ssidsAndCapabilities) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssidsAndCapabilities.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = ssidsAndCapabilities[i];
            result.capabilities = ssidsAndCapabilities[i + 1];
            results.add(result);
        }
        ShadowWifiManager shadowWifi = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
        shadowWifi.setScanResults(results);
    }

    /** An IPv4 address as Android's int addresses hold it: the first octet in the low byte. */
    public static int littleEndian(String address) throws UnknownHostException {
        byte[] octets = InetAddress.getByName(address).getAddress();
        return (octets[0] & 0xff) | (octets[1] & 0xff) << 8 | (octets[2] & 0xff) << 16 | (octets[3] & 0xff) << 24;
    }
}
