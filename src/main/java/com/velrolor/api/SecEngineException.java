/*
 * Adds nothing to SecurityEngineException; it only gives the api package its own exception type,
 * which the tests catch.
 */
package com.velrolor.api;

import com.velrolor.SecurityEngineException;

/**
 * The exception the facades throw: an engine failure with its status.
 */
public class SecEngineException extends SecurityEngineException {
    public SecEngineException(int status) {
        super(status);
    }
}
