package com.jalvivex.launcher.stub.authlib;

import java.lang.instrument.Instrumentation;

/**
 * STAND-IN for the authlib-injector agent (it patches nothing): records the auth server URL
 * from its agent argument in the system property {@code stub.authlib.server}, where the
 * Minecraft stand-in reads it, prints it and returns.
 */
public final class AuthlibInjectorStub {

    private AuthlibInjectorStub() {}

    public static void premain(String agentArgs, Instrumentation inst) {
        String server = agentArgs != null ? agentArgs : "";
        System.setProperty("stub.authlib.server", server);
        System.out.println("[authlib-injector stand-in] auth server: " + server);
    }
}
