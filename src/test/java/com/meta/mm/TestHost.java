package com.meta.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.core.MetaService;
import com.meta.mm.stub.StandInWatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** What the Android host does for the app in tests: runs the service, binds it, and forgets singletons. */
public final class TestHost {
    private TestHost() {
    }

    /** Creates the real MetaService and hands its binder to every bindService, as Android would. */
    public static MetaService startService() {
        final Application app = RuntimeEnvironment.getApplication();
        final MetaService service = Robolectric.buildService(MetaService.class).create().get();
        // As on Android, unbinding a started service does not report it disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MetaService.class),
                service.onBind(new Intent(app, MetaService.class)));
        return service;
    }

    /** A running service with the stand-in watch bonded and following its link. */
    public static StandInWatch startServiceWithWatch() {
        final StandInWatch watch = new StandInWatch(RuntimeEnvironment.getApplication());
        return watch.attachTo(startService());
    }

    /** Waits until the service has started every manager on its last connection, so that none runs into the next test. */
    public static void awaitManagers(MetaService service) throws InterruptedException {
        final Thread init = ReflectionHelpers.getField(service, "mUpdateInitThread");
        if (init != null) {
            init.join(20000);
        }
    }

    /** Shuts the stand-in watch down once its service's managers have started (see awaitManagers). */
    public static void shutdown(StandInWatch watch) throws InterruptedException {
        awaitManagers(ReflectionHelpers.getField(watch, "mService"));
        watch.shutdown();
    }

    /** Pairs the bonded stand-in watch as the set-up screen does, through the app's controller. */
    public static void pair(StandInWatch watch) {
        MetawatchBluetoothControllerImpl.getInstance(RuntimeEnvironment.getApplication()).pairMetawatch(watch.device,
                new MetawatchBluetoothController.OnMetawatchPairedListener() {
                    @Override
                    public void onMetawatchConnected() {
                    }

                    @Override
                    public void onMetawatchConnectionFailed() {
                    }
                });
    }

    /**
     * Robolectric gives each test a new Application, while the app's singletons keep the one they were made
     * with: each test starts with them cleared.
     */
    public static void resetSingletons() throws Exception {
        final Path root = Paths.get("target/classes");
        final List<String> names;
        try (Stream<Path> files = Files.walk(root)) {
            names = files.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class"))
                    .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
                    .collect(Collectors.toList());
        }
        for (String name : names) {
            final Class<?> c;
            try {
                c = Class.forName(name, false, TestHost.class.getClassLoader());
            } catch (Throwable e) {
                continue;
            }
            if (!c.isInterface() && c.getName().startsWith("com.meta.mm.")) {
                for (Field f : c.getDeclaredFields()) {
                    final int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() != Object.class
                            && f.getType().isAssignableFrom(c)) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        }
    }
}
