package md.munin.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "md.munin.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "0.9.0";
  public static final String RELEASE_PUBLIC_KEYS = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEsnMTYMgdHfGBk6XnMmgE3UcL/R0qsc90UhzCty3OVTRb2ZSnZsNyXelrOEyakuTX8cMeEg3cHuuXn8iWS/kGJQ==,MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEt9MejxNescKggUphm1au3TnDwhdJn/2wJFf7LtUM/S+bN2Tt/wmuR9T45jxOxshTus3ck+6GwwQVd8uAHNIzYQ==";
}
