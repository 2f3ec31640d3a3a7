package org.alredor.module;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.openrsc.client.android.GameActivity;
import com.openrsc.client.android.GameConnectionService;

import org.alredor.runtime.api.ModuleRuntimeStatus;
import org.alredor.runtime.api.VersionedRuntime;

/**
 * Stand-in for the downloaded game client module's entry activity, packed at build time into the
 * bundled asset bootstrap-client.apk at release 2. It is not the game.
 */
public class ModuleGameActivity extends GameActivity implements VersionedRuntime {
    static final int RELEASE = 2;

    @Override
    public int getRuntimeReleaseId() {
        return RELEASE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ModuleRuntimeStatus.markHealthy(this, RELEASE);
        startService(new Intent(this, GameConnectionService.class));
        TextView line = new TextView(this);
        line.setText("Stand-in for the AlreDor game client, release " + RELEASE);
        setContentView(line);
    }
}
