package com.telmevik.mindermobile;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app keeps its database helpers as process-wide singletons; WorkManager keeps its instance,
 * FileProvider its folders and LocalBroadcastManager its receivers (screens of earlier tests among
 * them) in statics. Robolectric keeps statics between tests in one sandbox while each test gets a
 * fresh application and data folder, so each test starts by dropping them.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        String[] helpers = {
                "com.telmevik.mindermobile.core.MinderMobileDatabaseHelper",
                "com.telmevik.mindermobile.pump.PumpDatabaseHelper",
                "com.telmevik.mindermobile.quarryminder.QuarryMinderDatabaseHelper",
                "com.telmevik.mindermobile.readyminder.ReadyMinderDatabaseHelper"};
        for (String name : helpers) {
            Class<?> helper;
            try {
                helper = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            Field field = helper.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        Field initializer = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
