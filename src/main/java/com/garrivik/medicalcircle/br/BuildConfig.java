package com.garrivik.medicalcircle.br;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
