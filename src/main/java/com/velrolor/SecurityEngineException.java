/*
 * Wraps an engine failure as a checked exception that keeps the numeric status. The message is
 * looked up once, when the exception is built, so messages loaded later never change an existing
 * exception.
 */
package com.velrolor;

/**
 * A failed engine call. Carries the engine's status; the message is that status's entry in
 * ErrorMsg.xml, or the status as text when no entry is loaded.
 */
public class SecurityEngineException extends Exception {
    private final int status;

    public SecurityEngineException(int status) {
        super(SecurityEngineExceptionData.getInstance().getMessage(status));
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
