package com.jalvivex.launcher.common.protocol.request;

/** Тело POST /api/auth/refresh и /api/auth/logout. */
public record RefreshRequest(String refreshToken) {
}
