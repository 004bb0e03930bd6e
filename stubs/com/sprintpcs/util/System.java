// Stand-in for the carrier's device API (com.sprintpcs.util), which no registry serves: only the
// members the game calls. It records the exit URI; there is no carrier browser to open it.
package com.sprintpcs.util;

public class System {
    private static String exitURI;

    private System() {
    }

    public static void setExitURI(String uri) {
        exitURI = uri;
    }
}
