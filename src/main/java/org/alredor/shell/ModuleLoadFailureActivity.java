/*
 * Shows a full-screen error view built entirely in code. Its message comes from
 * PermanentShellApplication.loadFailureMessage(), and a retry button restarts
 * PermanentLauncherActivity in a fresh task. No layout or string resources are used; each view is
 * created and sized by hand.
 */
package org.alredor.shell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ModuleLoadFailureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(28), dp(28), dp(28), dp(28));
        root.setBackgroundColor(Color.rgb(11, 20, 34));

        TextView title = new TextView(this);
        title.setText("AlreDor could not start");
        title.setTextColor(Color.WHITE);
        // Text sizes are in sp, the default unit of setTextSize, while padding is in pixels
        // converted through dp().
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);

        TextView message = new TextView(this);
        // The factory calls recordLoadFailure before it creates this activity, so this reads the
        // failure that led here.
        message.setText(PermanentShellApplication.get().loadFailureMessage());
        message.setTextColor(Color.rgb(190, 207, 226));
        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(14), 0, dp(24));

        Button retry = new Button(this);
        retry.setText("Retry safely");
        retry.setOnClickListener(
                view -> {
                    Intent intent = new Intent(this, PermanentLauncherActivity.class);
                    // CLEAR_TASK together with NEW_TASK removes every activity in the current task
                    // before the launcher starts, so Back cannot return to this screen. finish()
                    // also ends this activity directly.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                });

        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(message, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(retry, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /**
     * Converts dp to pixels using the screen density, for example 28 dp at density 2.75 gives 77
     * px. Math.max keeps the result at least 1, so 0 dp gives 1 px.
     */
    private int dp(int value) {
        return Math.max(1, Math.round(value * getResources().getDisplayMetrics().density));
    }
}
