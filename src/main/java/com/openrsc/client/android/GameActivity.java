package com.openrsc.client.android;

import android.app.Activity;

/**
 * The name under which the manifest and the launcher know the game screen. The shell never runs
 * this class itself: ModuleAppComponentFactory answers this name with the verified module's
 * activity, which extends it.
 */
public class GameActivity extends Activity {
}
