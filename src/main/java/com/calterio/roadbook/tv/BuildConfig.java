package com.calterio.roadbook.tv;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
