/*
 * A one-shot service that brings MainActivity to the front from its onCreate and then stops
 * itself; binding hands back the service through LocalBinder.
 */
package com.telmevik.mindermobile.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.telmevik.mindermobile.MainActivity;

public class BringToForegroundService extends Service {

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BringToForegroundService getService() {
            return BringToForegroundService.this;
        }
    }

    @Override
    public void onCreate() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        // NEW_TASK is required when starting an activity from a non-activity context; SINGLE_TOP
        // reuses the activity if it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        stopSelf(); // Stops service after activity started
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

}
