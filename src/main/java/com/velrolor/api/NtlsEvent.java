/*
 * Forwards a dropped-connection event to whatever callback the NTLS engine holds at that moment.
 * The callback is read on every event, so setting or clearing it takes effect at once, and with
 * none set the event is discarded.
 */
package com.velrolor.api;

import com.velrolor.Olym_Ntls_SecurityEngine;

/**
 * Hands the engine's NTLS events to the callback set on Olym_Ntls_SecurityEngine.
 */
public class NtlsEvent {
    public static void ntlsBroken(long hProxyClient, long hNTLSConnect) {
        NtlsBrokenCallBack callBack = Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack();
        if (callBack != null) {
            callBack.ntlsBroken(hProxyClient, hNTLSConnect);
        }
    }
}
