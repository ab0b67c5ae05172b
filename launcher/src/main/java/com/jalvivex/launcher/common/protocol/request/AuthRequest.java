package com.jalvivex.launcher.common.protocol.request;

/** Тело POST /api/auth/login. */
public record AuthRequest(String login, String password) {
}
