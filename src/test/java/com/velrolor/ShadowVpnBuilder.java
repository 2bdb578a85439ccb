/*
 * Shadows VpnService.Builder under Robolectric. The String-address overloads turn each address
 * into an InetAddress and forward it to the real builder's InetAddress overloads. verifyApp
 * accepts any package, and establish returns a read-write descriptor on a new temporary file.
 */
package com.velrolor;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

/** The host's part under Robolectric: a real descriptor for the tun, numeric addresses by InetAddress. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * This is the builder being shadowed. Calls on it reach its real InetAddress overloads rather
     * than these shadowed String ones.
     */
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected void verifyApp(String packageName) {
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        // The file is removed only at JVM exit, so it outlives the returned descriptor.
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
