package com.ixberel.machi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
