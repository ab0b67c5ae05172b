package com.jalvivex.launcher.client.launch;

import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;

/**
 * Test helper: the "game" and the authlib-injector agent of GameLauncherTest. As the game it
 * prints its JVM options and arguments, one a line, into logs/launch.log; as the agent it does
 * nothing.
 */
public final class EchoMain {

    private EchoMain() {}

    public static void premain(String args, Instrumentation inst) {
    }

    public static void main(String[] args) {
        ManagementFactory.getRuntimeMXBean().getInputArguments().forEach(System.out::println);
        System.out.println("classpath=" + System.getProperty("java.class.path"));
        for (String a : args) System.out.println(a);
    }
}
