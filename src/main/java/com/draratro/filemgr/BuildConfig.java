package com.draratro.filemgr;

/** 自動生成用 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
