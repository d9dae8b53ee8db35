package co.pellevik.protest;

public final class BuildConfig {

  public static final boolean DEBUG = true;

}
