/*
 * Encodes a leading part of a byte array as standard Base64; bytes 1, 2, 3 with len 2 give AQI=.
 */
package com.velrolor;

import java.util.Arrays;
import java.util.Base64;

class UnionBase64 {

    /** Base64 of the first len bytes. */
    static String encode(byte[] data, int len) {
        return Base64.getEncoder().encodeToString(Arrays.copyOf(data, len));
    }
}
