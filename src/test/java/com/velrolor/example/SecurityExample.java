/*
 * Runs the whole flow once under Robolectric and prints each result. It asserts nothing, so only
 * an exception thrown by a call fails it.
 */
package com.velrolor.example;

import com.velrolor.Olym_Cipher_SecurityEngine;
import com.velrolor.Olym_Device_SecurityEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An app's part, with Robolectric as its host: start the engine, register a mail identity and
 * download its key, log in, sign and verify, encrypt to a second identity. Run it with the README's
 * example command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityExample {

    @Test
    public void run() throws Exception {
        Olym_Device_SecurityEngine device = Olym_Device_SecurityEngine.getInstance();
        Olym_Cipher_SecurityEngine cipher = Olym_Cipher_SecurityEngine.getInstance();

        device.initSecurityEngine(RuntimeEnvironment.getApplication());
        System.out.println("engine started, device info: " + device.getDevicePrivateInfo());

        // Both identities need downloaded keys: alice's to sign, and bob's on the device so the
        // envelope can be opened later.
        String alice = "alice@example.com", bob = "bob@example.com";
        device.registerMailId(bob, "bob-password");
        device.downloadMailKey(bob, "bob-password");
        device.registerMailId(alice, "alice-password");
        device.downloadMailKey(alice, "alice-password");
        System.out.println("keys on the device: " + Arrays.toString(device.enumUsers()));

        System.out.println("log in as " + alice + ": " + device.loginLocalDevice(alice, "alice-password"));

        byte[] message = "Pay Bob 10 euros".getBytes(StandardCharsets.UTF_8);
        byte[] signature = new byte[128];
        // The length array goes in as the buffer's capacity and comes back as the signature's
        // size, which later calls use instead of signature.length.
        int[] signatureLength = {signature.length};
        cipher.signData(message, message.length, signature, signatureLength);
        // Verification names alice, the user logged in above whose key made the signature.
        cipher.verifySignData(message, message.length, signature, signatureLength[0], alice);
        System.out.println("signed (" + signatureLength[0] + " bytes) and verified as " + alice);

        // 1024 bytes leaves room for the envelope of this short message; sealedLength reports the
        // part actually used.
        byte[] sealed = new byte[1024];
        int[] sealedLength = {sealed.length};
        cipher.encryptP7Data(bob, message, message.length, sealed, sealedLength);
        System.out.println("encrypted to " + cipher.getStringRecpList(sealed, sealedLength[0]) + ": " + sealedLength[0] + " bytes");

        // Only a logged-in recipient can open the envelope, so alice logs out and bob logs in
        // first.
        device.logoutDevice();
        device.loginLocalDevice(bob, "bob-password");
        byte[] opened = new byte[1024];
        int[] openedLength = {opened.length};
        cipher.decryptP7Data(sealed, sealedLength[0], opened, openedLength);
        System.out.println(bob + " reads: " + new String(opened, 0, openedLength[0], StandardCharsets.UTF_8));
        device.exitInstance();
    }
}
