package com.jaldevio.babycrying;

/**
 * App-wide service object, created once at start-up.
 */
final class AppService {

    private AppService() {
    }

    static final class Holder {
        static final AppService INSTANCE = new AppService();
    }
}
