package com.lanlaza.publish.dshero;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
