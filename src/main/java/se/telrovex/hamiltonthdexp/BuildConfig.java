package se.telrovex.hamiltonthdexp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
