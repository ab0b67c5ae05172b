/*
 * Marks an HTTP 401 while still being an IOException, so existing IO handlers catch it.
 */
package com.jalvivex.launcher.client.api;

import java.io.IOException;

/** HTTP 401 — UI просит перезайти. */
public class UnauthorizedException extends IOException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
