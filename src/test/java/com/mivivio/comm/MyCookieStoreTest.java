/*
 * Checks that MyCookieStore, placed under a CookieManager the way the app does at start, keeps
 * cookies across a new manager and tells cloud cookies from device-local ones. start installs a
 * fresh manager over a newly built MyCookieStore each time, so the second start in each test reads
 * the cookies back through a new store. setCookie hands a Set-Cookie header straight to the
 * installed handler, with no network involved. The login test instead goes through a real HTTPS
 * request to a LocalHttpsServer set as the cloud location. restore puts the cloud location and the
 * default handler back so that no test leaks them into another.
 */
package com.mivivio.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivivio.comm.MyAiRequests.LoginRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyCookieStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The original value is kept here so restore can undo the tests' change to this shared static.
     */
    private final String cloudLocation = Prime.CLOUD_LOCATION;

    @After
    public void restore() {
        Prime.CLOUD_LOCATION = cloudLocation;
        // A handler left installed would let later tests' connections read and write these
        // cookies.
        CookieHandler.setDefault(null);
    }

    /** What MyApplication does at every start: a cookie handler over the stored cookies. */
    private CookieStore start() {
        CookieManager manager = new CookieManager(new MyCookieStore(context), CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);
        return manager.getCookieStore();
    }

    /** A response's Set-Cookie header handed to the installed handler, as HttpURLConnection does. */
    private static void setCookie(String url, String header) throws Exception {
        Map<String, List<String>> headers = Collections.singletonMap("Set-Cookie", Collections.singletonList(header));
        CookieHandler.getDefault().put(URI.create(url), headers);
    }

    @Test
    public void cloudLoginKeepsItsCookieForTheNextStart() throws Exception {
        try (LocalHttpsServer cloud = new LocalHttpsServer()) {
            cloud.answer("/api/login", 200, "Set-Cookie", "auth=abc123; Max-Age=3600; Path=/",
                    "{\"response_code\":0}".getBytes());
            // Pointing the shared cloud location at the local server sends the login request
            // there.
            Prime.CLOUD_LOCATION = cloud.host();
            start();

            AtomicReference<PrimeRequest.ResponseCode> answer = new AtomicReference<>();
            LoginRequest request = new LoginRequest(Prime.CLOUD_LOCATION, "user@example.com", "secret");
            request.setOnResponseListener((response, code) -> answer.set(code));
            Prime.Send(request);
            LocalHttpsServer.await(() -> answer.get() != null);
            assertEquals(PrimeRequest.ResponseCode.NO_ERROR, answer.get());
        }

        // The server is closed by this point, and the cookie is read back through a new manager
        // and store.
        List<HttpCookie> cookies = start().getCookies();
        assertTrue(MyCookieStore.loggedIn());
        assertFalse(MyCookieStore.hasLocalCookies());
        assertEquals(1, cookies.size());
        assertEquals("abc123", cookies.get(0).getValue());
        // The device list counts a cloud cookie as a login only with this comment.
        assertEquals(Prime.USER_AGENT, cookies.get(0).getComment());
    }

    @Test
    public void cookieWhoseTimeRanOutIsNotRestored() throws Exception {
        start();
        // Max-Age 1 gives this cookie one second, while the next cookie gets an hour.
        setCookie("https://my.mivivio.com/api/login", "auth=short; Max-Age=1; Path=/");
        setCookie("https://my.mivivio.com/api/login", "keep=long; Max-Age=3600; Path=/");
        assertTrue(MyCookieStore.loggedIn());

        // The 1.1 s sleep outlasts auth's 1 s but not keep's 3600 s. If keep's first expiry is
        // kept, at most about 3598.9 s remain, hence the check of 3599 or less.
        Thread.sleep(1100);
        List<HttpCookie> cookies = start().getCookies();
        assertEquals(1, cookies.size());
        assertEquals("keep", cookies.get(0).getName());

        // A restored cookie keeps its first expiry instead of counting its max-age again.
        assertTrue(cookies.get(0).getMaxAge() <= 3599);
    }

    @Test
    public void deviceLoginIsLocalAndLogoutDropsOnlyTheCloudCookie() throws Exception {
        CookieStore store = start();
        // A cookie from a host other than the cloud counts as local, not as a login.
        setCookie("https://aifi-device.lan/api/login", "session=dev; Path=/");
        assertTrue(MyCookieStore.hasLocalCookies());
        assertFalse(MyCookieStore.loggedIn());

        setCookie("https://my.mivivio.com/api/login", "auth=abc; Max-Age=3600; Path=/");
        assertTrue(MyCookieStore.loggedIn());
        // Adding the cloud cookie leaves the device's session in place: one cookie still matches
        // the device's URI.
        assertEquals(1, store.get(URI.create("https://aifi-device.lan/api/colors")).size());

        // Logout goes through the cookies and removes the cloud's, as DeviceListFragment does.
        for (HttpCookie cookie : store.getCookies()) {
            // Matching on a domain that contains the cloud location picks out the cloud cookie and
            // leaves the device cookie alone.
            if (cookie.getDomain().contains(Prime.CLOUD_LOCATION))
                store.remove(URI.create("https://" + Prime.CLOUD_LOCATION + "/api/login"), cookie);
        }

        // A fresh start reads the store again, showing that the removal was kept.
        start();
        assertFalse(MyCookieStore.loggedIn());
        assertTrue(MyCookieStore.hasLocalCookies());
    }
}
