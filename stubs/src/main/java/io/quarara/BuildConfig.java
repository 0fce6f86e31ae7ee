// Stand-in for the main Quarara.io SDK (not in this repo): its build's version, read by reflection at start.
package io.quarara;

public final class BuildConfig {
    /** Not final, so that a test can play another SDK version. */
    public static String QUARARA_VERSION_NAME = "2.39.0";
}
