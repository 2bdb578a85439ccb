/*
 * Exercises the NTLS engine against a local gateway. It covers connecting with consent through
 * NtlsVpnActivity, direct connections, per-connection routes and the broken-connection callback.
 * Each test restarts the engine with NTLS, because the base init is plain, and logs in a fresh
 * mail user; after each test the gateway is stopped and the engine exited.
 */
package com.velrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.velrolor.Olym_Ntls_SecurityEngine.NtlsVpnActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@Config(shadows = ShadowVpnBuilder.class)
public class NtlsTest extends EngineTestBase {
    private final Olym_Ntls_SecurityEngine ntls = Olym_Ntls_SecurityEngine.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private NtlsGatewayStandIn gateway;

    @Before
    public void start() throws Exception {
        device.exitInstance();
        device.initSecurityEngineWithNtls(app);
        mailUser("pw");
        // The gateway gets a tunnel address and three policy lines, and tunnel checks which of
        // their networks show up in the local routes.
        gateway = new NtlsGatewayStandIn("10.8.0.2/24", "1 0.0.0.0 0.0.0.0 0 65535 any 1",
                "2 192.168.10.0 255.255.255.0 0 65535 tcp 2", "3 127.0.0.1 255.255.255.255 0 65535 tcp 1");
    }

    @After
    public void stop() throws Exception {
        gateway.stop();
        device.exitInstance();
    }

    /** Runs the connect on another thread, answers the consent activity, returns the outcome. */
    private CompletableFuture<Void> throughConsent(int resultCode, Call connect) throws Exception {
        // A non-null prepare result means consent is still needed, so the engine must start its
        // consent activity.
        Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        ShadowVpnService.setPrepareResult(consent);
        // Connect blocks until consent is answered, so it runs on another thread. Checked
        // exceptions are wrapped so they can leave the lambda.
        CompletableFuture<Void> done = CompletableFuture.runAsync(() -> {
            try {
                connect.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Intent started = null;
        // Polls up to 100 times at 50 ms, about 5 seconds in all, for the started activity.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(NtlsVpnActivity.class.getName(), started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(NtlsVpnActivity.class).create().get();
        // Delivering the result to a new NtlsVpnActivity answers the consent request and lets the
        // connect thread finish.
        shadowOf(activity).receiveResult(consent, resultCode, null);
        return done;
    }

    @Test
    public void tunnel() throws Exception {
        // With no connection yet, there are no routes.
        assertEquals("", ntls.getLocalRouter());
        // Waits up to 30 seconds, and get rethrows any failure of the connect.
        throughConsent(Activity.RESULT_OK, () -> ntls.connectNTLSServerWithUnionSign(app, "127.0.0.1", gateway.getPort()))
                .get(30, TimeUnit.SECONDS);
        String routes = ntls.getLocalRouter();
        // Each route is a network followed by ';'. The checks include that ';' so that only a
        // whole network matches.
        assertTrue(routes.contains("192.168.10.0;") && routes.contains("10.0.0.0;"));
        assertTrue(!routes.contains("192.0.0.0;") && !routes.contains("127.0.0.1;"));
        assertEquals(1, ntls.getNTLSConnectedCount());
        // With a null prepare result, consent counts as granted, so later connects start no
        // activity.
        ShadowVpnService.setPrepareResult(null);
        ntls.addAppToNtls(app, new ArrayList<>(Arrays.asList("com.example.app")));
        ntls.connectNTLSServerWithUnionSign(app, "127.0.0.1", gateway.getPort(), "", "gw", 1, false, 1);
        device.logoutDevice();
        // The SRP5 connect uses an account and a password, so it works after logout, and the count
        // stays at 1.
        ntls.connectNTLSServerWithSRP5Ex(app, "account", "pw", "127.0.0.1", gateway.getPort(), 1, false);
        assertEquals(1, ntls.getNTLSConnectedCount());
        ntls.disConnectNtlsServer();
        assertEquals(0, ntls.getNTLSConnectedCount());
    }

    @Test
    public void consentRefused() throws Exception {
        CompletableFuture<Void> done = throughConsent(Activity.RESULT_CANCELED,
                () -> ntls.connectNTLSServerWithUnionSign(app, "127.0.0.1", gateway.getPort()));
        try {
            done.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // The first cause is the RuntimeException thrown by the connect lambda, and the second
            // is the engine's exception with -3001.
            assertEquals(-3001, ((SecurityEngineException) e.getCause().getCause()).getStatus());
        }
        // This also catches the case where get returned without throwing.
        assertTrue(done.isCompletedExceptionally());
    }

    @Test
    public void directConnect() throws Exception {
        int closed = closedPort();
        // A direct connect returns a positive connection handle, while a port with nothing
        // listening fails with -13.
        assertTrue(ntls.connect2ServerSRP5Ex("127.0.0.1", gateway.getPort(), "account", "pw", 1, false, 1) > 0);
        fails(-13, () -> ntls.connect2ServerSRP5Ex("127.0.0.1", closed, "account", "pw", 1, false, 1));
        ntls.connectNTLSServerWithSRP5("account", "pw", "127.0.0.1", gateway.getPort(), 1, false, 1);
        // Two connections are open here, and disConnectNtlsServer ends them before the next
        // connect.
        assertEquals(2, ntls.getNTLSConnectedCount());
        ntls.disConnectNtlsServer();
        ntls.ConnectNTLSServerEx("127.0.0.1", gateway.getPort(), "gw", 1, false, "", 1);
        fails(-13, () -> ntls.ConnectNTLSServerEx("127.0.0.1", closed, "gw", 1, false, "", 1));
        device.logoutDevice();
        // After logout, the same ConnectNTLSServerEx call fails with -4.
        fails(-4, () -> ntls.ConnectNTLSServerEx("127.0.0.1", gateway.getPort(), "gw", 1, false, "", 1));
    }

    @Test
    public void onAConnection() throws Exception {
        ntls.connectNTLSServerWithSRP5("account", "pw", "127.0.0.1", gateway.getPort(), 1, false, 1);
        // "device-1" is 8 characters long: the matching length gives 0, and a length of 3 fails
        // with -1.
        assertEquals(0, ntls.reportDeviceId("device-1", 8));
        fails(-1, () -> ntls.reportDeviceId("device-1", 3));
        // addRoutePolicy returns how many routes are held and delRoutePolicy how many remain.
        // Deleting an absent route, including one removed by clearRoute, fails with -1.
        assertEquals(1, ntls.addRoutePolicy("10.1.0.0/16"));
        assertEquals(2, ntls.addRoutePolicy("10.2.0.0/16"));
        assertEquals(1, ntls.delRoutePolicy("10.1.0.0/16"));
        fails(-1, () -> ntls.delRoutePolicy("10.1.0.0/16"));
        ntls.clearRoute();
        fails(-1, () -> ntls.delRoutePolicy("10.2.0.0/16"));
        assertEquals(1, ntls.getNTLSConnectedCount());
        ntls.disConnectNtlsServer();
        // With no connection left, adding a route fails with -14.
        fails(-14, () -> ntls.addRoutePolicy("10.1.0.0/16"));
    }

    @Test
    public void brokenConnection() throws Exception {
        CompletableFuture<long[]> broken = new CompletableFuture<>();
        // The callback completes a future, so the test can wait for an event that arrives on
        // another thread.
        ntls.setNtlsBrokenCallBack((proxy, connection) -> broken.complete(new long[]{proxy, connection}));
        long connection = ntls.connect2ServerSRP5Ex("127.0.0.1", gateway.getPort(), "account", "pw", 1, false, 1);
        gateway.stop();
        long[] handles = broken.get(10, TimeUnit.SECONDS);
        // The proxy handle equals engine attribute 16 and the connection handle equals the value
        // connect returned, and the dropped connection is no longer counted.
        assertEquals(device.getEngineIntegerAttribute(16), handles[0]);
        assertEquals(connection, handles[1]);
        assertEquals(0, ntls.getNTLSConnectedCount());
        // Cleared so that no later test reaches this callback.
        ntls.setNtlsBrokenCallBack(null);
    }
}
