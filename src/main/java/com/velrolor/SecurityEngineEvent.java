/*
 * Static entry points: a broken NTLS connection is passed on to NtlsEvent.ntlsBroken, and
 * RouteSetEx ignores its arguments.
 */
package com.velrolor;

import com.velrolor.api.NtlsEvent;

public class SecurityEngineEvent {
    public static void NtlsBroken(long hProxyClient, long hNTLSConnect) {
        NtlsEvent.ntlsBroken(hProxyClient, hNTLSConnect);
    }

    public static void RouteSetEx(long handle, int nOp) {
    }
}
