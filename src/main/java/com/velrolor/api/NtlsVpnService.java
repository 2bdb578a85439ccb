package com.velrolor.api;

import android.net.VpnService;

/**
 * The VPN service whose Builder makes the tun for the NTLS tunnel.
 */
public class NtlsVpnService extends VpnService {
}
