/*
 * Declares the callback that receives the proxy-client and connection handles of a dropped
 * connection.
 */
package com.velrolor.api;

/**
 * Told when the gateway drops a live NTLS connection.
 */
public interface NtlsBrokenCallBack {
    void ntlsBroken(long hProxyClient, long hNTLSConnect);
}
