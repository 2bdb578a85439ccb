/*
 * Exercises the cross-domain engine. It covers the parameter exchange that maps a mail domain to
 * its IBC server, account set-up and password changes that take a server or domain argument, and
 * sealed mail held in strings. Codes the key server sends are read from the log by code, and every
 * test uses fresh identities, so runs do not collide.
 */
package com.velrolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class CrossDomainTest extends EngineTestBase {
    private final Olym_CrossDomain_SecurityEngine cross = Olym_CrossDomain_SecurityEngine.getInstance();

    @Test
    public void parameterExchange() throws Exception {
        // mail() starts with "u" and 8 random characters, so the id is "x@" plus those nine
        // characters plus ".org", a domain no earlier run has used. domain is the same text
        // without the "x@".
        String id = "x@" + mail().substring(0, 9) + ".org";
        String domain = id.substring(2);
        device.setIBCServer("ibc.example.org");
        cross.setParameterExChangeServer("exchange.example.org", 443);
        // Before any exchange is possible, a forced exchange fails with -19, and a missing CA file
        // fails with -9.
        fails(-19, () -> Olym_CrossDomain_SecurityEngine.forceExchangeParameters(1));
        fails(-9, () -> cross.setExchangeCAFile("/no/such/ca.pem"));
        cross.setExchangeCAPath(Files.createTempDirectory("ca").toString());
        cross.setExchangeCAFile(File.createTempFile("ca-", ".pem").getPath());
        cross.registerMailIdEx(id, "pw", "guid");
        // The new domain has no known server until parameters are exchanged, so this fails with
        // -17.
        fails(-17, () -> cross.getIBCAddress(domain));
        // The first forced exchange reports at least one update and an immediate second one
        // reports none. After that the domain resolves to the IBC server set above.
        assertTrue(Olym_CrossDomain_SecurityEngine.forceExchangeParameters(0) >= 1);
        assertEquals(0, Olym_CrossDomain_SecurityEngine.forceExchangeParameters(0));
        assertEquals("ibc.example.org", cross.getIBCAddress(domain));
        // With an empty domain, the domain is taken from the id; a domain that was never exchanged
        // fails with -17.
        assertEquals("ibc.example.org", cross.getIBCAddressEx(id, "", 1));
        fails(-17, () -> cross.getIBCAddressEx(id, "unknown.org", 1));
    }

    @Test
    public void accounts() throws Exception {
        String mailId = mail(), mobileId = mobile(), other = mail(), third = mobile(), fourth = mobile();
        cross.registerMailIdEx(mailId, "pw", "guid");
        // The key is fetched for domain a.org with mode 2, and isUserExists answers 1 only for
        // that mode.
        cross.downloadMailKeyEx(mailId, "pw", "a.org", 2);
        assertEquals(1, cross.isUserExists(mailId, "a.org", 2));
        assertEquals(0, cross.isUserExists(mailId, "a.org", 3));
        device.logoutDevice();
        // The login must name the same domain; any other domain gives -2002.
        cross.loginLocalDeviceMultiEx(1, mailId, "pw", "a.org", 2);
        fails(-2002, () -> cross.loginLocalDeviceMultiEx(1, mailId, "pw", "b.org", 2));
        cross.registerMobileIdEx(mobileId, "pw");
        cross.getVerifyCodeEx2("ibc", mobileId, "pw");
        cross.activeMobileIdAndDownloadKeyEx2("ibc", mobileId, "pw", code(mobileId));
        cross.registerMailIdEx2("ibc", other, "pw", "guid");
        cross.getVerifyCodeEx2("ibc", other, "pw");
        cross.activeIdentityAndDownloadEx2("ibc", other, "pw", code(other));
        cross.getVerifyCodeEx2("ibc", third, "pw");
        // With 1, the activated key is stored and listed on the device. With 0, the identity
        // becomes active with status 3, but its key is not listed.
        cross.activeIdentityAndDownloadEx(third, "pw", code(third), 1);
        assertTrue(Arrays.asList(device.enumUsers()).containsAll(Arrays.asList(mobileId, other, third)));
        cross.getVerifyCodeEx2("ibc", fourth, "pw");
        cross.activeIdentityAndDownloadEx(fourth, "pw", code(fourth), 0);
        assertEquals(3, device.getMemberStatus(fourth));
        assertTrue(!Arrays.asList(device.enumUsers()).contains(fourth));
        // Registering an id that already exists gives -12, and asking for a code for an id that
        // was never registered gives -11.
        fails(-12, () -> cross.registerMobileIdEx(mobileId, "pw"));
        fails(-11, () -> cross.getVerifyCodeEx2("ibc", mail(), "pw"));
    }

    @Test
    public void memberSecurity() throws Exception {
        String id = mobile(), phone = mobile();
        cross.registerMobileIdEx(id, "pw");
        int[] status = {0}, protect = {0}, downloads = {0};
        // The three arrays receive the member status, the protection and the download values; a
        // new mobile id reports status 2.
        cross.getMemberStatusEx2("ibc", id, "pw", status, protect, downloads);
        assertEquals(2, status[0]);
        // This sends a code to phone, which the next calls read from the log; a wrong code fails
        // with -10.
        cross.startTwoFactorAuthEx2("ibc", id, "pw", 2, 1, phone, "");
        fails(-10, () -> cross.setKeyProtectionEx2("ibc", id, "pw", 2, 1, phone, "x"));
        // The result is the protection mode and the phone joined by ';'.
        assertEquals("1;" + phone, cross.setKeyProtectionEx2("ibc", id, "pw", 2, 1, phone, code(phone)));
        assertEquals("1;" + phone, cross.getMemberFactorEx2("ibc", id, "pw"));
        int[] level = {0};
        cross.forgetPasswordEx2("ibc", id, "", level);
        assertEquals(2, level[0]);
        // Resetting needs two codes, the id's and the phone's, and a wrong phone code fails with
        // -10.
        fails(-10, () -> cross.resetMemberPwdByAuthCodeEx2("ibc", id, "pw2", 0, "", code(id), 1, phone, "x"));
        cross.resetMemberPwdByAuthCodeEx2("ibc", id, "pw2", 0, "", code(id), 1, phone, code(phone));
        // A fresh phone code is requested here because code always returns the latest one logged.
        cross.startTwoFactorAuthEx2("ibc", id, "pw2", 2, 1, phone, "");
        // The old password pw no longer works, so this fails with -93.
        fails(-93, () -> cross.changeMemberPwdEx2("ibc", id, "pw", "pw3", 1, phone, code(phone)));
        cross.changeMemberPwdEx2("ibc", id, "pw2", "pw3", 1, phone, code(phone));
        cross.modifyServerPasswordEx("ibc", id, "pw3", "pw4");
        cross.getMemberStatusEx2("ibc", id, "pw4", status, protect, downloads);
        // After protection was set, the status call under the final password reports protection 2.
        assertEquals(2, protect[0]);
    }

    @Test
    public void mailStrings() throws Exception {
        String alice = mailUser("pw"), bob = mailUser("pw");
        String mail = "From: " + bob + "\r\nTo: <" + alice + ">\r\nSubject: s\r\n\r\nbody\r\n";
        // Bob, created last, is logged in and seals with an empty recipient argument and mode 3.
        // Alice is named only in the mail's To header.
        String sealed = cross.encryptSignMailStringEx("", mail, 3, "");
        // Bob is not a recipient, so this fails with -8.
        fails(-8, () -> cross.decryptSignMailStringEx(sealed, null, new int[1], new int[1]));
        device.loginLocalDevice(alice, "pw");
        int[] length = {0}, status = {0};
        // A null buffer asks only for the size, which then sizes out exactly.
        cross.decryptSignMailStringEx(sealed, null, length, status);
        byte[] out = new byte[length[0]];
        assertEquals(bob, cross.decryptSignMailStringEx(sealed, out, length, status));
        assertArrayEquals(mail.getBytes(StandardCharsets.UTF_8), out);
        // The status comes back as 3, the mode the mail was sealed with.
        assertEquals(3, status[0]);
        // Mail text that was never sealed fails with -6.
        fails(-6, () -> cross.decryptSignMailStringEx(mail, out, length, status));
    }
}
