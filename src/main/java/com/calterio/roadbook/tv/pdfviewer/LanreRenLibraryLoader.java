/*
 * Loads the native lanreren library on the first call only; later calls see the static flag and
 * skip it.
 */
package com.calterio.roadbook.tv.pdfviewer;

public class LanreRenLibraryLoader {

    private static boolean alreadyLoaded = false;

    public static void load() {
        if (!alreadyLoaded) {
            System.loadLibrary("lanreren");
            alreadyLoaded = true;
        }
    }
}
