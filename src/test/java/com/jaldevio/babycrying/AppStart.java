package com.jaldevio.babycrying;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: Robolectric stands in for the phone, and this class does the host's part that Robolectric leaves out.
 * It starts the app from its manifest, hands each startService to the real service class and prints the launcher
 * screen. Run it with {@code mvn -q test -Dtest=AppStart}; tests use its static helpers.
 * <p>The build sets robolectric.bindRealServices, so a bindService creates the real service and hands on its binder.
 * Robolectric also queues each bind's intent as a start; the app binds with START actions, which start nothing.</p>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final Map<String, Service> services = new HashMap<>();
    private static Application owner;
    private static int startId;

    /** Starts the launcher activity through its lifecycle, with the services handed on. */
    public static ActivityController<Audio198374> launch() {
        serveAssetLengths();
        final ActivityController<Audio198374> controller = Robolectric.buildActivity(Audio198374.class).setup();
        serve();
        return controller;
    }

    /** Idles the main looper and hands every queued start to its service, until nothing is left; true if any was. */
    public static boolean serve() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        boolean handed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Service service = service(serviceClass(intent));
            service.onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            handed = true;
        }
        return handed;
    }

    /** Waits for the services' worker threads to finish what they were handed, until they start nothing more. */
    public static void settle() {
        for (int round = 0; round < 20; round++) {
            for (final Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (!serve()) {
                return;
            }
        }
    }

    /** The running instance of a service: the bound one, or one created once as a started service. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(final Class<T> cls) {
        final Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            services.clear();
            owner = app;
        }
        Service service = services.get(cls.getName());
        if (service == null) {
            if (IntentService.class.isAssignableFrom(cls)) {
                service = Robolectric.buildService(cls).create().get();
            } else {
                // binds as the system would keep a started service alive; the app's own binds share this instance
                final ServiceBinder<?>[] binder = new ServiceBinder<?>[1];
                final Intent own = new Intent(app, cls);
                app.bindService(own, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(final ComponentName name, final IBinder b) {
                        binder[0] = (ServiceBinder<?>) b;
                    }

                    @Override
                    public void onServiceDisconnected(final ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
                // the bind also queued its intent as a start: take that out, keeping the others in order
                final List<Intent> queued = new ArrayList<>();
                for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                    queued.add(next);
                }
                queued.removeIf(own::filterEquals);
                queued.forEach(app::startService);
                shadowOf(Looper.getMainLooper()).idle();
                service = binder[0].serviceRef.get();
            }
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(final Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player's stand-in learns each asset's real length from the file itself (a WAV's data size / byte rate). */
    private static void serveAssetLengths() {
        final Context context = RuntimeEnvironment.getApplication();
        final Map<DataSource, Integer> lengths = new HashMap<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try {
            for (final String name : context.getAssets().list("")) {
                if (name.endsWith(".wav")) {
                    try (AssetFileDescriptor afd = context.getAssets().openFd(name)) {
                        final int ms = wavLengthMs(context.getAssets().open(name));
                        lengths.put(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), ms);
                        lengths.put(DataSource.toDataSource(afd), ms);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> lengths.containsKey(source)
                ? new ShadowMediaPlayer.MediaInfo(lengths.get(source), 0) : null);
    }

    static int wavLengthMs(final InputStream in) throws IOException {
        try (in) {
            final byte[] header = in.readNBytes(44);
            final int byteRate = littleEndian(header, 28);
            final int dataSize = littleEndian(header, 40);
            return (int) (dataSize * 1000L / byteRate);
        }
    }

    private static int littleEndian(final byte[] b, final int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    @Test
    public void start() throws IOException {
        final Audio198374 activity = launch().get();
        System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ViewGroup rows = activity.recyclerView;
        while (rows.getChildCount() == 1 && rows.getChildAt(0) instanceof ViewGroup) {
            rows = (ViewGroup) rows.getChildAt(0);
        }
        for (int i = 0; i < rows.getChildCount(); i++) {
            final StringBuilder line = new StringBuilder();
            texts(rows.getChildAt(i), line);
            System.out.println(line);
        }
        final View root = activity.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screen written to target/launcher.png)");
        }
    }

    /** Gathers the texts a row shows, in order. */
    private static void texts(final View view, final StringBuilder line) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            line.append(line.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
