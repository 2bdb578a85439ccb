/*
 * Keeps one table for the whole process, mapping each status to its loaded message entry; init
 * fills it and SecurityEngineException reads it. Both methods lock the single instance, so loading
 * and lookup may run on different threads.
 */
package com.velrolor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The error messages loaded from ErrorMsg.xml, by status.
 */
public class SecurityEngineExceptionData {
    private static final SecurityEngineExceptionData instance = new SecurityEngineExceptionData();
    private final Map<Integer, ErrorMsg> errors = new HashMap<>();

    public static SecurityEngineExceptionData getInstance() {
        return instance;
    }

    /**
     * Adds to the table without clearing it, and a later entry with the same code replaces the
     * earlier one.
     */
    public synchronized void init(InputStream inStream) throws IOException {
        try {
            for (ErrorMsg errorMsg : SAXErrorService.getErrors(inStream)) {
                // Each code is trimmed before parsing, so " -77 " maps to -77. A code that is not
                // an integer fails the call as an IOException, and the entries put before it stay
                // in the table.
                errors.put(Integer.valueOf(errorMsg.getErrorCode().trim()), errorMsg);
            }
        } catch (IOException e) {
            // An IOException passes through unwrapped, while any other failure, such as number
            // parsing, is wrapped in one.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The English text of the status's entry, else the status as text. */
    public synchronized String getMessage(int status) {
        ErrorMsg errorMsg = errors.get(status);
        return errorMsg == null ? String.valueOf(status) : errorMsg.getErrorEnglish();
    }
}
