/*
 * Provides the base for engine tests under Robolectric. Every test starts with a plain engine init
 * on the shared device singleton, and the helpers give fresh ids, read sent codes from the log and
 * check failures by status.
 */
package com.velrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velrolor.api.SecEngineException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** Starts the engine as an app does; gives fresh identities and the codes the key server sent. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    private static final Random RANDOM = new Random();
    protected final Olym_Device_SecurityEngine device = Olym_Device_SecurityEngine.getInstance();

    @Before
    public void initEngine() throws Exception {
        device.initSecurityEngine(RuntimeEnvironment.getApplication());
    }

    protected static String mail() {
        // Uses "u" plus the first 8 characters of a random UUID, so ids differ between tests and
        // between runs.
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    protected static String mobile() {
        // Builds three fixed digits plus 8 zero-padded random ones, so 42 becomes "00000042" and
        // the result always has 11 characters.
        return String.format("139%08d", RANDOM.nextInt(100000000));
    }

    /** The last code the key server sent to id, from the log. */
    protected static String code(String id) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("SecurityEngine");
        // Searching from the newest entry returns the latest code when several were sent. The ": "
        // in the prefix keeps id "a" from matching a line written for "ab".
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).msg.startsWith("code for " + id + ": ")) {
                return items.get(i).msg.substring(("code for " + id + ": ").length());
            }
        }
        throw new AssertionError("no code for " + id);
    }

    /** A mail identity registered and with its key on the device, logged in. */
    protected String mailUser(String password) throws Exception {
        String id = mail();
        device.registerMailId(id, password);
        device.downloadMailKey(id, password);
        return id;
    }

    /** A port on this machine that nothing listens on. */
    protected static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes on return, so the port is free but nothing listens on it.
            return socket.getLocalPort();
        }
    }

    protected interface Call {
        void run() throws Exception;
    }

    protected static void fails(int status, Call call) throws Exception {
        try {
            call.run();
            // fail throws an AssertionError, which the catch below does not take; exceptions other
            // than SecEngineException also propagate.
            fail("no failure, expected " + status);
        } catch (SecEngineException e) {
            assertEquals(status, e.getStatus());
        }
    }
}
