/*
 * Exercises the union-sign facade end to end: setup and verify codes, key download and login for
 * each key type, auth against local HTTP servers, signing, and moving a key between two device
 * serials. Every key comes from download(), which runs a fresh mobile id with password "pw"
 * through a code and a download. The statuses given to fails() match SecurityEngine's constants:
 * -93 wrong password, -2002 no matching key, -10 wrong code, -7 bad signature, -5 unsupported
 * algorithm and -16 nothing waiting.
 */
package com.velrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velrolor.Olym_UnionSign_SecurityEngine.UnionAuthCallBack;
import com.velrolor.Olym_UnionSign_SecurityEngine.UnionKeyType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class UnionSignTest extends EngineTestBase {
    private final Olym_UnionSign_SecurityEngine union = Olym_UnionSign_SecurityEngine.getInstance();

    /**
     * A code is requested just before each download because the download needs the code sent for
     * that id. The id is returned so that callers can log in or sign as it.
     */
    private String download(UnionKeyType type) throws Exception {
        String id = mobile();
        union.getVerifyCode(id, "pw");
        union.downloadUnionPrvKey(type, id, "pw", code(id), "");
        return id;
    }

    /**
     * The first getVerifyCode for a new id fixes its password as "pw", which is why the later call
     * with "wrong" fails with -93. The code read back for the id is six digits long.
     */
    @Test
    public void setUp() throws Exception {
        union.initSecurityEngine(RuntimeEnvironment.getApplication());
        union.initUnionSignData("ibc.example.org", "verify.example.org", "serial-1", "phone");
        assertEquals("serial-1", device.getEngineStringAttribute(23));
        String id = mobile();
        union.getVerifyCode(id, "pw");
        assertEquals(6, code(id).length());
        fails(-93, () -> union.getVerifyCode(id, "wrong"));
        assertTrue(union.enumUsers().length >= 1);
    }

    @Test
    public void keysByType() throws Exception {
        union.initUnionSignData("ibc.example.org", "verify.example.org", "serial-1", null);
        for (UnionKeyType type : Arrays.asList(UnionKeyType.SM9_LITE_KEY, UnionKeyType.SM9_PCS_KEY, UnionKeyType.SM2_PCS_KEY)) {
            String id = download(type);
            assertEquals(type, union.getPrvKeyType(id));
            assertEquals(id, union.getCurrentLoginUserId());
            assertEquals("verify.example.org", union.getPrivateStringAttribute(id));
            union.logoutLocalDevice(id);
            assertEquals("", union.getCurrentLoginUserId());
            // The login type chosen always differs from the downloaded type, so every pass hits
            // the type mismatch (-2002) before the password check below.
            fails(-2002, () -> union.loginLocalDevice(type == UnionKeyType.SM2_PCS_KEY ? UnionKeyType.SM9_LITE_KEY : UnionKeyType.SM2_PCS_KEY, id, "pw"));
            fails(-93, () -> union.loginLocalDevice(type, id, "wrong"));
            union.loginLocalDevice(type, id, "pw");
            assertEquals(id, union.getCurrentLoginUserId());
        }
        // SM9_PCS and SM9_LITE are both SM9 keys, yet logging in with the other variant still
        // fails.
        String sm9 = download(UnionKeyType.SM9_PCS_KEY);
        fails(-2002, () -> union.loginLocalDevice(UnionKeyType.SM9_LITE_KEY, sm9, "pw"));
        String sm2 = download(UnionKeyType.SM2_PCS_KEY);
        // The certificate content begins with the id of the most recent SM2 download, which the
        // download leaves as the current user.
        assertTrue(union.getCertContent().startsWith(sm2 + "\n"));
        fails(-10, () -> union.downloadUnionPrvKey(UnionKeyType.SM2_PCS_KEY, sm9, "pw", "x", ""));
    }

    /**
     * Turns the callback pair into a boolean. If neither callback fires within 20 seconds, get
     * throws TimeoutException and the test errors.
     */
    private boolean auth(String url) throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        union.doUnionAuth(url, new UnionAuthCallBack() {
            public void doUnionAuthSuccess() {
                result.complete(true);
            }

            public void doUnionAuthFaile() {
                result.complete(false);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void unionAuth() throws Exception {
        union.initUnionSignData("ibc.example.org", "verify.example.org", "serial-auth", "phone");
        download(UnionKeyType.SM2_PCS_KEY);
        // known is built with the serial set above and other with a different one, so only known
        // may accept.
        UnionAuthServerStandIn known = new UnionAuthServerStandIn("sha256", 0, "serial-auth");
        UnionAuthServerStandIn other = new UnionAuthServerStandIn("full", 0, "serial-other");
        int closed = closedPort();
        HttpServer expired = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        expired.createContext("/appQrcode.php", exchange -> {
            byte[] reply = "{\"code\":0,\"msg\":\"challenge expired\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        expired.start();
        try {
            assertEquals(false, auth("http://127.0.0.1:" + expired.getAddress().getPort()));
            assertTrue(auth(known.getBaseUrl()));
            download(UnionKeyType.SM9_LITE_KEY);
            assertTrue(auth(known.getBaseUrl()));
            assertEquals(false, auth(other.getBaseUrl()));
            assertEquals(false, auth("http://127.0.0.1:" + closed));
        } finally {
            known.stop();
            other.stop();
            expired.stop(0);
        }
    }

    @Test
    public void signing() throws Exception {
        String id = download(UnionKeyType.SM2_PCS_KEY);
        // 64 bytes holds an SM2 signature; length carries the capacity in and the written size
        // back.
        byte[] data = "union data".getBytes(StandardCharsets.UTF_8), signature = new byte[64];
        int[] length = {64};
        union.signData(data, data.length, signature, length);
        union.verifySignData(data, data.length, signature, length[0], id);
        union.cryptSignHashData(id, data, data.length, signature, length, 2);
        union.cryptVerifySignHashData(id, data, data.length, signature, length[0], id, 2);
        // The signature was made over a hash-type-2 digest, so checking it with hash type 1 fails
        // with -7.
        fails(-7, () -> union.cryptVerifySignHashData(id, data, data.length, signature, length[0], id, 1));
        // signature now holds the hash signature written by cryptSignHashData, so it does not
        // verify over the raw data.
        fails(-7, () -> union.verifySignData(data, data.length, signature, length[0], id));
        fails(-5, () -> union.cryptSignHashData(id, data, data.length, signature, length, 5));
    }

    @Test
    public void keySync() throws Exception {
        union.setDeviceSerial("device-a");
        String id = download(UnionKeyType.SM2_PCS_KEY);
        union.setDeviceSerial("device-b");
        byte[] half = union.getThresholdSyncInfo(id);
        union.setDeviceSerial("device-a");
        fails(-93, () -> union.exportPrivateKeyData(id, half, half.length, "wrong", "device-b"));
        union.exportPrivateKeyData(id, half, half.length, "pw", "device-b");
        // The export was addressed to device-b, so device-a has nothing to collect.
        fails(-16, () -> union.getThresholdSyncPrivate("pw"));
        device.deletePrivate(id);
        union.setDeviceSerial("device-b");
        // A wrong password fails without using up the waiting key, so the next call still collects
        // it.
        fails(-93, () -> union.getThresholdSyncPrivate("wrong"));
        String content = union.getThresholdSyncPrivate("pw");
        fails(-93, () -> device.privateContentToDevice(content, "other"));
        device.privateContentToDevice(content, "pw");
        assertEquals(UnionKeyType.SM2_PCS_KEY, union.getPrvKeyType(id));
        assertEquals("4", union.getPrivateTypeStringAttribute(id));
        union.loginLocalDevice(UnionKeyType.SM2_PCS_KEY, id, "pw");
        // Collecting empties the waiting slot, so a second call finds nothing (-16).
        fails(-16, () -> union.getThresholdSyncPrivate("pw"));
    }
}
