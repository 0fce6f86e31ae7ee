// Stand-in for the main Quarara.io SDK (not in this repo): its build's version, read by reflection at start.
package io.quarara;

public final class BuildConfig {
    public static final String QUARARA_VERSION_NAME = "2.39.0";
}
