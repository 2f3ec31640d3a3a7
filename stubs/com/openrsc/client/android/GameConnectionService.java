package com.openrsc.client.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the downloaded game client module's connection service, packed with
 * ModuleGameActivity into the bundled client. It keeps no connection.
 */
public class GameConnectionService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
