/*
 * Holds process-wide switches and levels as public static mutable fields, each with its default
 * value.
 */
package com.pribevan.mars.core;

public class MarsFlags {
    public static boolean debugMode = false;
    public static boolean loggingEnabled = true;
    public static int logLevel = 2;
    public static boolean enabled = true;
    public static int retryCount = 0;
}
