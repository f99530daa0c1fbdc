package eu.chainfire.firepaper.fivehundredpx;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
