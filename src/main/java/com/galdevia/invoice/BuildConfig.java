package com.galdevia.invoice;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galdevia.invoice";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.0.31";
  public static final long _BUILDINFO_TIMESTAMP = 1733142162068L;
}
