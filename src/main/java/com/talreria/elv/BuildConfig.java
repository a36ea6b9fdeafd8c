package com.talreria.elv;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
