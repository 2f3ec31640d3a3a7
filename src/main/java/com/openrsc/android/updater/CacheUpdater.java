package com.openrsc.android.updater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.openrsc.client.android.GameActivity;

/** Where the launcher hands off once the client is verified; it opens the game and steps aside. */
public final class CacheUpdater extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, GameActivity.class));
        // Finishing removes this hand-off screen, so Back from the game does not return here.
        finish();
    }
}
