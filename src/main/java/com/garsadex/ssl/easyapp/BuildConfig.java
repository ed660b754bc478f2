package com.garsadex.ssl.easyapp;

public final class BuildConfig
{
    public static final boolean DEBUG = false;
}
