package com.quanevio.agahi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
