/*
 * Holds helpers for the union exchange. The device serial comes from the engine singleton and
 * fails with its status, while the digest is computed in plain Java.
 */
package com.velrolor;

import com.velrolor.api.SecEngineException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class UnionTools {

    /** The device serial, engine string attribute 23. */
    static String getDeviceId() throws SecEngineException {
        return Olym_Device_SecurityEngine.getInstance().getEngineStringAttribute(23);
    }

    /** SHA-256 of the UTF-8 text, as lower-case hex. */
    static String getSHA256StrJava(String str) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8))) {
                // Masking gives the unsigned value, so byte -1 prints as ff. Two digits per byte
                // make the result always 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
