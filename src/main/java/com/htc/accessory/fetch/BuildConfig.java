package com.htc.accessory.fetch;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
