package com.galratec.coway;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
