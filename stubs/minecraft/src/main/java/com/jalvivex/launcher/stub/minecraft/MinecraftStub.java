package com.jalvivex.launcher.stub.minecraft;

import java.lang.management.ManagementFactory;

/**
 * STAND-IN for the Minecraft client (not the game): packaged as the sample builds' client jar
 * and named as their main class. It prints the JVM options and program arguments it was started
 * with, and what the authlib-injector stand-in recorded, then exits 0. The launcher sends this
 * output to logs/launch.log under the build's folder.
 */
public final class MinecraftStub {

    private MinecraftStub() {}

    public static void main(String[] args) {
        System.out.println("Minecraft stand-in started on Java " + System.getProperty("java.version"));
        System.out.println("JVM options:");
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            System.out.println("  " + option);
        }
        System.out.println("Program arguments:");
        for (int i = 0; i < args.length; i++) {
            // Options and their values on one line: "--username Steve".
            boolean pair = args[i].startsWith("--") && i + 1 < args.length && !args[i + 1].startsWith("--");
            System.out.println("  " + args[i] + (pair ? " " + args[++i] : ""));
        }
        System.out.println("Class path: " + System.getProperty("java.class.path"));
        System.out.println("authlib-injector server: " + System.getProperty("stub.authlib.server", "(agent not loaded)"));
        System.out.println("Minecraft stand-in exits.");
    }
}
