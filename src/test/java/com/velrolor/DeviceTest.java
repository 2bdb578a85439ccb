/*
 * Exercises the device engine. It covers starting and stopping, registering and activating
 * identities, logging in and out, keys on the device, passwords, attributes, scan login, password
 * sharing and the message each exception carries. Every test starts from the engine init in
 * EngineTestBase, and the singleton keeps users and logins between calls within a test.
 */
package com.velrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrolor.api.SecEngineException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class DeviceTest extends EngineTestBase {

    @Test
    public void startAndStop() throws Exception {
        mailUser("pw1");
        // With a key on the device, the private info starts with "1;". After exitInstance it reads
        // "0;0;0", and enumUsers fails with -2013.
        assertTrue(device.getDevicePrivateInfo().startsWith("1;"));
        device.exitInstance();
        assertEquals("0;0;0", device.getDevicePrivateInfo());
        fails(-2013, device::enumUsers);
        // Only the NTLS-enabled init gives attribute 16 a value; after a plain init, reading it
        // fails with -15.
        device.initSecurityEngineWithNtls(RuntimeEnvironment.getApplication());
        assertNotEquals(0, device.getEngineIntegerAttribute(16));
        // Under the NTLS init, attributes 17 and 18 must both be positive.
        assertTrue(device.getEngineIntegerAttribute(17) > 0 && device.getEngineIntegerAttribute(18) > 0);
        device.exitInstance();
        device.initSecurityEngine(RuntimeEnvironment.getApplication());
        fails(-15, () -> device.getEngineIntegerAttribute(16));
    }

    @Test
    public void mailIdentity() throws Exception {
        String first = mailUser("pw1"), second = mail();
        // An invitation sends a 6-character code and moves the id to member status 1. Registering
        // and then downloading the key brings it to 3.
        device.inviteRegisterMailId(second);
        assertEquals(6, code(second).length());
        assertEquals(1, device.getMemberStatus(second));
        device.registerMailId(second, "pw2");
        // Registering the same id a second time fails with -12.
        fails(-12, () -> device.registerMailId(second, "pw2"));
        device.downloadMailKey(second, "pw2");
        assertTrue(Arrays.asList(device.enumUsers()).containsAll(Arrays.asList(first, second)));
        assertTrue(device.isUserLogined(second));
        assertEquals(3, device.getMemberStatus(second));
        assertEquals("3", device.getInformation(second, "pw2", 1));
        // An id the server has never seen has status 0.
        assertEquals(0, device.getMemberStatus(mail()));
    }

    @Test
    public void mobileIdentity() throws Exception {
        String id = mobile();
        device.getVerifyCode(id, "pw");
        // A wrong code fails with -10.
        fails(-10, () -> device.activeMobileIdAndDownloadKey(id, "pw", "x"));
        // Starting two-factor auth sends a new code, which code reads as the latest. That code
        // works only once, as the last line shows.
        device.startTwoFactorAuth(id, "pw", 1, 1, "", "");
        device.activeMobileIdAndDownloadKey(id, "pw", code(id));
        assertTrue(device.isUserLogined(id));
        fails(-10, () -> device.activeMobileIdAndDownloadKey(id, "pw", code(id)));
    }

    @Test
    public void loginFallsBackToDownloadOrCode() throws Exception {
        String mailId = mail(), mobileId = mobile();
        device.registerMailId(mailId, "pw");
        // For a registered id whose key is not yet on the device, login returns 1 and leaves the
        // id logged in.
        assertEquals(1, device.loginLocalDevice(mailId, "pw"));
        assertTrue(device.isUserLogined(mailId));
        // An unknown mobile id returns 2 and gets a 6-character code instead.
        assertEquals(2, device.loginLocalDevice(mobileId, "pw"));
        assertEquals(6, code(mobileId).length());
        // A wrong password fails with -93 for both kinds of id.
        fails(-93, () -> device.loginLocalDevice(mailId, "wrong"));
        fails(-93, () -> device.loginLocalDevice(mobileId, "wrong"));
    }

    @Test
    public void loginAndLogout() throws Exception {
        String id = mailUser("pw"), other = mailUser("pw2");
        device.logoutDevice();
        // Logins add up, so after both calls both ids are logged in.
        assertEquals(1, device.loginLocalDeviceMultiEx(other, "pw2", "example.org", 2));
        assertEquals(1, device.loginLocalDevice(id, "pw"));
        assertTrue(device.isUserLogined(id) && device.isUserLogined(other));
        // The PKI login leaves only id logged in.
        device.loginLocalDevicePKI(id, "pw");
        assertFalse(device.isUserLogined(other));
        int[] days = {0};
        device.checkPrivatePeriod(id, days);
        // A freshly downloaded key has at least 364 days left.
        assertTrue(days[0] >= 364);
        // An id with no key on the device fails with -2002.
        fails(-2002, () -> device.checkPrivatePeriod(mail(), days));
        device.logoutDevice();
        assertFalse(device.isUserLogined(id));
    }

    @Test
    public void keysOnTheDevice() throws Exception {
        String id = mailUser("pw");
        assertTrue(device.getPrivateInfo(id).startsWith(id + ";"));
        int keys = device.enumUsers().length;
        // deletePrivate returns how many keys remain, so with 3 keys on the device it returns 2.
        // The deleted id is then neither listed nor logged in.
        assertEquals(keys - 1, device.deletePrivate(id));
        assertFalse(Arrays.asList(device.enumUsers()).contains(id) || device.isUserLogined(id));
        fails(-2002, () -> device.getPrivateInfo(id));
        // Text that is not exported key content fails with -6.
        fails(-6, () -> device.privateContentToDevice("not content", "pw"));
    }

    @Test
    public void passwords() throws Exception {
        String id = mailUser("pw");
        // changePassword acts on the logged-in user, so afterwards the old password no longer
        // opens the key.
        device.changePassword("pw", "pw2");
        device.logoutDevice();
        fails(-93, () -> device.loginLocalDevicePKI(id, "pw"));
        device.loginLocalDevicePKI(id, "pw2");
        // changeDevicePassword with the old password fails with -93.
        fails(-93, () -> device.changeDevicePassword("pw", "pw3"));
        device.changeServerPassword(id, "pw2", "pw3");
        // After this, the PIN opens the key for the PKI login.
        device.resetDevicePin(1, "pw3", "pin");
        device.loginLocalDevicePKI(id, "pin");
        int[] level = {-1};
        // forgetPassword reports level 0 for this mail id, and the reset that follows needs only
        // the mailed code.
        device.forgetPassword(id, "", level);
        assertEquals(0, level[0]);
        fails(-10, () -> device.resetMemberPwdByAuthCode(id, "pw4", 0, "", "x"));
        device.resetMemberPwdByAuthCode(id, "pw4", 0, "", code(id));
        // The key is downloaded again under the new server password before logging in with it.
        device.downloadMailKey(id, "pw4");
        device.loginLocalDevicePKI(id, "pw4");
    }

    @Test
    public void settings() throws Exception {
        File log = File.createTempFile("debug", ".log");
        device.setIBCServer("ibc.example.org");
        // An empty server fails with -1, and so does reading string attribute 63.
        fails(-1, () -> device.setIBCServer(""));
        device.setEngineIntegerAttribute(60, 5);
        device.setEngineStringAttribute(49, "phone");
        device.setGlobalIntegerAttribute(61, 7);
        Olym_Device_SecurityEngine.setGlobalStringAttribute(62, "x");
        assertEquals(5, device.getEngineIntegerAttribute(60));
        assertEquals("phone", device.getEngineStringAttribute(49));
        fails(-1, () -> device.getEngineStringAttribute(63));
        // With debug mode on, the failing call writes one line. After debug mode is turned off,
        // the same failure adds nothing, so the log holds exactly one line.
        Olym_Device_SecurityEngine.setDebugMode(1, 3, log.getPath());
        fails(-2002, () -> device.getPrivateInfo(mail()));
        Olym_Device_SecurityEngine.setDebugMode(0, 0, "");
        fails(-2002, () -> device.getPrivateInfo(mail()));
        assertEquals(Arrays.asList("GetPrivateInfo -2002"), Files.readAllLines(log.toPath()));
    }

    @Test
    public void scanLogin() throws Exception {
        String id = mailUser("pw");
        // The response embeds the random "r4nd", so replacing it with "rand" makes verification
        // fail with -7.
        String response = device.genScanResponseEx(id, "", 0, "r4nd");
        assertEquals(id, device.loginSystemWithChap(response));
        // The shorter form also yields a response for the logged-in id.
        assertEquals(id, device.loginSystemWithChap(device.genScanResponse("r4nd", "dev-1")));
        fails(-7, () -> device.loginSystemWithChap(response.replace("r4nd", "rand")));
        // Asking for a response under another domain fails with -2002.
        fails(-2002, () -> device.genScanResponseEx(id, "other.org", 0, "r4nd"));
    }

    @Test
    public void passwordSharing() throws Exception {
        mailUser("pw");
        // Starting twice, or stopping when already stopped, fails with -19.
        device.startPasswordShared();
        fails(-19, device::startPasswordShared);
        device.stopPasswordShared();
        fails(-19, device::stopPasswordShared);
    }

    @Test
    public void errorsCarryStatusAndMessage() throws Exception {
        try {
            // This lookup fails with -2002, and its message is expected to come from an entry that
            // is already loaded.
            device.getPrivateInfo(mail());
            fail();
        } catch (SecEngineException e) {
            assertEquals(-2002, e.getStatus());
            assertEquals("No private key for this user on the device", e.getMessage());
        }
        // With no entry for -77, the message is the status as text.
        assertEquals("-77", new SecEngineException(-77).getMessage());
        // init adds to the shared table without clearing it, and XML parsing turns &amp; into &.
        // The -77 entry stays loaded for later tests in the same process.
        SecurityEngineExceptionData.getInstance().init(new ByteArrayInputStream(
                "<Errors><Error><item>-77</item><en>Key &amp; code</en></Error></Errors>".getBytes(StandardCharsets.UTF_8)));
        // The message is fixed when the exception is built, so only a new exception shows the
        // loaded text.
        assertEquals("Key & code", new SecEngineException(-77).getMessage());
    }
}
