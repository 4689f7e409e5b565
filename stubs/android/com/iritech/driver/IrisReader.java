/*
 * Stand-in for the IriShield USB iris reader, a device these machines lack: a capture returns
 * the template of the iris presented to it (a run or a test presents one), or null when none is.
 */
package com.iritech.driver;

public class IrisReader {
    private static String presented;

    public static void present(String template) {
        presented = template;
    }

    public static String capture() {
        String template = presented;
        presented = null;
        return template;
    }
}
