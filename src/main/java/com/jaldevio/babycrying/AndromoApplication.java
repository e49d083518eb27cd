package com.jaldevio.babycrying;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {

    //  a global eventBus
    @SuppressWarnings("FieldCanBeLocal")
    private Bus eventBus;

    //  a resources object for resources not in a context
    private static Resources resources;
    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //  setup global eventBus
        eventBus = new Bus();

        //  keep resources and application context for static access
        resources = getResources();
        // These statics stay null until this runs, so code that reads them earlier gets null.
        appContext = getApplicationContext();

        //  touching the singletons makes sure they are created at startup
        AppComponent component = AppComponent.Holder.INSTANCE;

        AppStartup.init();

        AppService service = AppService.Holder.INSTANCE;
    }

    static Context getAppContext() {
        return appContext;
    }
}
