package com.fenvoro.app;

public final class BuildConfig {

    // ── Build identity ────────────────────────────────────────────────────────
    public static final String  APPLICATION_ID = "com.fenvoro.app.debug";
    public static final String  BUILD_TYPE     = "debug";

    // ── Version info ──────────────────────────────────────────────────────────
    public static final int    VERSION_CODE     = 53;

    public static final String VERSION_NAME     = "b53-5585760-debug";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
