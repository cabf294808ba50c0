package com.obrenix.epicmix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
