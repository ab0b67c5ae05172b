package com.jalvivex.launcher.client.api;

import java.io.IOException;

/** Не-2xx ответ сервера (кроме 401, см. {@link UnauthorizedException}). */
public class HttpStatusException extends IOException {

    private final int status;

    public HttpStatusException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
