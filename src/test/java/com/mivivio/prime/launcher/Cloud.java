package com.mivivio.prime.launcher;

import static com.mivivio.comm.LocalHttpsServer.await;

import com.c2.comm.model.TankList;
import com.mivivio.comm.MyAiRequests.LoginRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.CloudStandIn;

/** What the cloud tests share: a fresh start and a login as the app makes it. */
final class Cloud {
    private Cloud() {
    }

    /** The cloud stand-in with one account, an empty device list and the cloud at its usual host. */
    static CloudStandIn start() throws Exception {
        Screens.forgetSingletons();
        TankList.list(RuntimeEnvironment.getApplication()).clear(RuntimeEnvironment.getApplication());
        Prime.CLOUD_LOCATION = "my.mivivio.com";
        CloudStandIn cloud = new CloudStandIn();
        cloud.account("ann@example.com", "secret1");
        return cloud;
    }

    /** Logs in through the app's own request, so the session cookie lands in its cookie store. */
    static void logIn() throws InterruptedException {
        AtomicReference<PrimeRequest.ResponseCode> code = new AtomicReference<>();
        LoginRequest login = new LoginRequest(Prime.CLOUD_LOCATION, "ann@example.com", "secret1");
        login.setOnResponseListener((response, responseCode) -> code.set(responseCode));
        Prime.Send(login);
        await(() -> code.get() != null);
    }
}
