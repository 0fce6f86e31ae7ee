package io.quarara.compose;

public final class BuildConfig {
  public static final String QUARARA_COMPOSE_VERSION_NAME = "3.10.0";

  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "io.quarara.compose";

  public static final String BUILD_TYPE = "release";
}
