package com.jaldevio.babycrying;

/**
 * App-wide component, created once at start-up.
 */
final class AppComponent {

    private AppComponent() {
    }

    static final class Holder {
        static final AppComponent INSTANCE = new AppComponent();
    }
}
