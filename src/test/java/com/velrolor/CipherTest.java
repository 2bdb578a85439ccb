/*
 * Exercises the cipher engine on top of the device engine that EngineTestBase starts. Identities
 * come from mailUser, which leaves each new user logged in, so the user created last signs and
 * decrypts until a test logs in someone else. Output buffers follow one pattern: the int array
 * holds the free room on entry and the length written on return. Failures are checked by status
 * through fails.
 */
package com.velrolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class CipherTest extends EngineTestBase {
    private final Olym_Cipher_SecurityEngine cipher = Olym_Cipher_SecurityEngine.getInstance();
    private final byte[] data = "the data to protect".getBytes(StandardCharsets.UTF_8);
    private final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    /**
     * Each call makes its own temporary directory, so tests never see each other's files, and
     * outputs are written next to the input.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(Files.createTempDirectory("cipher").toFile(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void signAndVerify() throws Exception {
        String id = mailUser("pw");
        byte[] signature = new byte[256];
        // Starts as the buffer's room, 256, and holds the signature length after signData.
        int[] length = {signature.length};
        cipher.signData(data, data.length, signature, length);
        cipher.verifySignData(data, data.length, signature, length[0], id);
        signature[3] ^= 1;
        // Flipping one bit of the signature, or verifying one byte less of the data, must both
        // fail with -7.
        fails(-7, () -> cipher.verifySignData(data, data.length, signature, length[0], id));
        fails(-7, () -> cipher.verifySignData(data, data.length - 1, signature, length[0], id));
        int[] small = {0};
        // A 10-byte buffer is too small, so the call fails with -2. It still writes the needed
        // length into small, which the next line compares with the real signature length.
        fails(-2, () -> cipher.signData(data, data.length, new byte[10], small));
        assertEquals(length[0], small[0]);
        device.logoutDevice();
        // With no user logged in, the same signing fails with -4.
        fails(-4, () -> cipher.signData(data, data.length, signature, length));
    }

    @Test
    public void random() throws Exception {
        byte[] a = new byte[32], b = new byte[32];
        // Only the first 16 of the 32 bytes are filled, so bytes 16 to 31 stay zero, and two draws
        // must differ.
        cipher.sMRand(a, 16);
        cipher.sMRand(b, 16);
        assertFalse(Arrays.equals(a, b));
        assertEquals(0, a[16] | a[31]);
        // Asking for 33 bytes, more than the array holds, fails with -1.
        fails(-1, () -> cipher.sMRand(a, 33));
    }

    @Test
    public void envelopes() throws Exception {
        // Carol, created last, is the logged-in user and is not a recipient.
        String alice = mailUser("pw"), bob = mailUser("pw"), carol = mailUser("pw");
        byte[] out = new byte[1024];
        int[] length = {out.length};
        // Recipients are joined with ';' and are read back from the envelope in the same order.
        cipher.encryptP7Data(alice + ";" + bob, data, data.length, out, length);
        assertEquals(alice + ";" + bob, cipher.getStringRecpList(out, length[0]));
        byte[] plain = new byte[64];
        int[] plainLength = {64};
        // Carol cannot open an envelope made for alice and bob, so this fails with -8.
        fails(-8, () -> cipher.decryptP7Data(out, length[0], plain, plainLength));
        device.loginLocalDevice(bob, "pw");
        cipher.decryptP7Data(out, length[0], plain, plainLength);
        assertArrayEquals(data, Arrays.copyOf(plain, plainLength[0]));
        // Changing the last byte of the envelope makes both ways of opening it fail with -6. The
        // import gets a copy cut to the envelope's exact length.
        out[length[0] - 1] ^= 1;
        fails(-6, () -> cipher.decryptP7Data(out, length[0], plain, plainLength));
        fails(-6, () -> cipher.cryptImportData(Arrays.copyOf(out, length[0]), length[0]));
        // An empty recipient list fails with -1.
        fails(-1, () -> cipher.encryptP7Data("", data, data.length, out, length));
    }

    @Test
    public void encryptSignAndDecryptVerify() throws Exception {
        String alice = mailUser("pw"), bob = mailUser("pw");
        device.loginLocalDevice(alice, "pw");
        // Alice seals for bob using both forms, the one that returns an array and the one that
        // fills a buffer. The buffer is sized from the first result.
        byte[] sealed = cipher.encryptSignData(bob, data, data.length);
        byte[] other = new byte[sealed.length];
        int[] otherLength = {other.length};
        cipher.encryptSignData(bob, data, data.length, other, otherLength);
        device.loginLocalDevice(bob, "pw");
        StringBuilder signer = new StringBuilder();
        // The StringBuilder receives the signer's identity, while the buffer form returns it.
        assertArrayEquals(data, cipher.decryptVerifyData(sealed, sealed.length, signer));
        assertEquals(alice, signer.toString());
        byte[] plain = new byte[64];
        int[] plainLength = {64};
        assertEquals(alice, cipher.decryptVerifyData(other, otherLength[0], plain, plainLength));
        assertArrayEquals(data, Arrays.copyOf(plain, plainLength[0]));
    }

    @Test
    public void packAndUnpack() throws Exception {
        String alice = mailUser("pw");
        // With only one user created, alice both packs and unpacks.
        byte[] packed = cipher.cryptExportData(alice, data, data.length);
        assertArrayEquals(data, cipher.cryptImportData(packed, packed.length));
        int[] length = {0};
        // A null buffer with a count of 0 is a size query: the needed length comes back in length
        // and then sizes other exactly.
        cipher.cryptExportData(alice, data, data.length, null, length);
        byte[] other = new byte[length[0]];
        cipher.cryptExportData(alice, data, data.length, other, length);
        byte[] plain = new byte[64];
        int[] plainLength = {0};
        // The count starts at 0 here, and the import is still expected to succeed and leave the
        // plain length in it.
        cipher.cryptImportData(other, other.length, plain, plainLength);
        assertArrayEquals(data, Arrays.copyOf(plain, plainLength[0]));
    }

    @Test
    public void symmetric() throws Exception {
        byte[] out = new byte[64], back = new byte[64];
        int[] length = {64}, backLength = {64};
        // The data is 19 bytes. Both counts start at 64 and are overwritten with the real lengths,
        // so the p7 calls get as room what the first pair wrote; backLength, for example, is 19
        // when p7CryptDecrypt runs.
        cipher.cryptEncrypt(1, key, 16, out, length, data, data.length);
        cipher.cryptDecrypt(1, key, 16, back, backLength, out, length[0]);
        assertArrayEquals(data, Arrays.copyOf(back, backLength[0]));
        cipher.p7CryptEncrypt(1, key, 16, out, length, data, data.length);
        // Unlike cryptDecrypt, the p7 decrypt takes no algorithm id.
        cipher.p7CryptDecrypt(key, 16, back, backLength, out, length[0]);
        assertArrayEquals(data, Arrays.copyOf(back, backLength[0]));
        byte[] wrongKey = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        // A different 16-byte key fails with -6, algorithm 9 fails with -5, and an 8-byte key
        // fails with -1.
        fails(-6, () -> cipher.p7CryptDecrypt(wrongKey, 16, back, backLength, out, length[0]));
        fails(-5, () -> cipher.cryptEncrypt(9, key, 16, out, length, data, data.length));
        fails(-1, () -> cipher.cryptEncrypt(1, key, 8, out, length, data, data.length));
    }

    @Test
    public void passwordBased() throws Exception {
        byte[] password = "secret".getBytes(StandardCharsets.UTF_8), salt = new byte[8], iv = new byte[16];
        byte[] out = new byte[64], back = new byte[64];
        int[] length = {64}, backLength = {64};
        // Decryption must repeat every parameter the encryption used.
        cipher.cryptPBEncrypt(password, 6, salt, 8, 100, 1, iv, 16, out, length, data, data.length);
        cipher.cryptPBDecrypt(password, 6, salt, 8, 100, 1, iv, 16, back, backLength, out, length[0]);
        assertArrayEquals(data, Arrays.copyOf(back, backLength[0]));
        // Passing 5 as the password length uses only "secre", which is a different password, so
        // decryption fails with -6.
        fails(-6, () -> cipher.cryptPBDecrypt(password, 5, salt, 8, 100, 1, iv, 16, back, backLength, out, length[0]));
    }

    @Test
    public void files() throws Exception {
        // Bob, created last, is logged in and is the signer of every signature below.
        String alice = mailUser("pw"), bob = mailUser("pw");
        File in = file("in.txt", "file content");
        String dir = in.getParent() + "/";
        // The envelope is for alice and bob, so bob can open it without logging in again.
        cipher.encryptP7File(alice + ";" + bob, in.getPath(), dir + "p7");
        assertEquals(alice + ";" + bob, cipher.getFileRecpList(dir + "p7"));
        cipher.p7CheckFile(dir + "p7");
        cipher.decryptP7File(dir + "p7", dir + "p7.out");
        assertEquals("file content", read(dir + "p7.out"));
        // With 1, the signature file holds no content: verifying needs the original file and no
        // output path. With 0, the content travels inside the file and verifying writes it to the
        // output path.
        cipher.signFile(in.getPath(), 1, dir + "detached");
        assertEquals(bob, cipher.verifySignFile(dir + "detached", in.getPath(), ""));
        cipher.signFile(in.getPath(), 0, dir + "attached");
        assertEquals(bob, cipher.verifySignFile(dir + "attached", "", dir + "attached.out"));
        assertEquals("file content", read(dir + "attached.out"));
        // A detached signature checked against a different file fails with -7. A signed file is
        // not an envelope, so p7CheckFile rejects it with -6.
        fails(-7, () -> cipher.verifySignFile(dir + "detached", dir + "p7", ""));
        fails(-6, () -> cipher.p7CheckFile(dir + "attached"));
        // Bob seals and signs for alice, and only after logging in as alice can the file be
        // opened; it still reports bob as the signer.
        cipher.encryptSignFile(alice, in.getPath(), dir + "sp7");
        device.loginLocalDevice(alice, "pw");
        assertEquals(bob, cipher.decryptVerifyFile(dir + "sp7", dir + "sp7.out"));
        assertEquals("file content", read(dir + "sp7.out"));
        // The symmetric envelope also passes p7CheckFile, while a path with no file behind it
        // fails with -9.
        cipher.p7CryptEncryptFile(1, key, 16, in.getPath(), dir + "p7c");
        cipher.p7CheckFile(dir + "p7c");
        cipher.p7CryptDecryptFile(key, 16, dir + "p7c", dir + "p7c.out");
        assertEquals("file content", read(dir + "p7c.out"));
        fails(-9, () -> cipher.p7CheckFile(dir + "missing"));
    }

    @Test
    public void mailFiles() throws Exception {
        String alice = mailUser("pw"), bob = mailUser("pw"), carol = mailUser("pw");
        // The headers use CRLF and a blank line before the body. Bob is named in To without angle
        // brackets and carol in Cc with them.
        String mail = "From: Alice <" + alice + ">\r\nTo: " + bob + "\r\nCc: Carol <" + carol + ">\r\nSubject: hi\r\n\r\nhello\r\n";
        File in = file("mail.eml", mail);
        String dir = in.getParent() + "/";
        device.loginLocalDevice(alice, "pw");
        // Alice is logged in and signs both mails. No recipient is named here, yet carol, who
        // appears only in Cc, can open the result below.
        cipher.encryptSignMailFile(in.getPath(), 3, dir + "both", "");
        cipher.encryptSignMailFileEx(carol, in.getPath(), 1, dir + "signed", "");
        // Naming bob here fails with -4, while naming carol succeeds.
        fails(-4, () -> cipher.encryptSignMailFileEx(bob, in.getPath(), 1, dir + "x", ""));
        device.loginLocalDevice(carol, "pw");
        assertEquals(alice, cipher.decryptSignMailFile(dir + "both", dir + "both.out"));
        assertEquals(mail, read(dir + "both.out"));
        int[] status = {0};
        // The empty string is the assertion message. The mail made with the Ex call reports carol,
        // the identity it was given, together with status 1.
        assertEquals("", carol, cipher.decryptSignMailFileEx(dir + "signed", dir + "signed.out", status));
        assertEquals(1, status[0]);
        // The sealed mail still begins with its From header in plain text.
        assertTrue(read(dir + "both").startsWith("From: Alice"));
    }

    @Test
    public void hashes() throws Exception {
        byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
        // BigInteger(1, …) reads the digest as unsigned, and %064x pads it back to 64 hex digits,
        // so a digest whose first byte is 0 would still compare in full.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                String.format("%064x", new BigInteger(1, cipher.GenHashData(abc, 1))));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                String.format("%064x", new BigInteger(1, cipher.GenHashData(abc, 2))));
        // An unknown algorithm id such as 7 fails with -5.
        fails(-5, () -> cipher.GenHashData(abc, 7));
    }
}
