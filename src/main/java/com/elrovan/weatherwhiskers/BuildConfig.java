package com.elrovan.weatherwhiskers;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
