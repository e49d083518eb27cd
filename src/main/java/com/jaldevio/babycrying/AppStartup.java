package com.jaldevio.babycrying;

/**
 * Start-up work run once from the application.
 */
final class AppStartup {

    private AppStartup() {
    }

    static void init() {
    }
}
