/*
 * Shows a black loading screen with a pulsing logo and a status panel, checks and updates the
 * client on one background thread, then hands off to the cache updater activity. onCreate either
 * brings an already-running game activity forward, or builds the screen and submits one task to
 * the executor. That task reports each stage through publishProgress, which posts view updates to
 * the main looper, and on success it schedules startCacheUpdater after a short delay. The stopped
 * flag is set in onDestroy and checked by both the posted updates and the delayed hand-off, so
 * neither touches a destroyed activity.
 */
package org.alredor.shell;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.openrsc.android.updater.CacheUpdater;
import com.openrsc.android.updater.TextProgressBar;
import com.openrsc.client.R;
import com.openrsc.client.android.GameActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PermanentLauncherActivity extends Activity {

    /**
     * Bound to the main looper: every view change from the worker thread goes through it, and
     * onDestroy clears its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so this activity never runs two check-and-update tasks at once;
     * onDestroy interrupts it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set once in onDestroy and read by posted runnables, so work that arrives after teardown is
     * dropped.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * title, detail and progress are created in buildLoadingScreen and written only on the main
     * thread, inside publishProgress.
     */
    private TextView title;
    private TextView detail;
    private TextProgressBar progress;
    /**
     * Kept so onDestroy can cancel the infinitely repeating pulse.
     */
    private AnimatorSet logoAnimation;
    private ObjectAnimator progressAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // If a game activity is already alive, bring it forward instead of
        // rebuilding the updater on top of it.
        if (PermanentShellApplication.get().isGameActivityRunning()) {
            Intent game = new Intent(this, GameActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an instance already in the task is reused and the
            // activities above it are closed, rather than a second game activity being stacked.
            game.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(game);
            // Finishing here and returning skips building the screen and starting the worker.
            finish();
            return;
        }
        // The views must exist before the task starts, because publishProgress writes into title,
        // detail and progress.
        buildLoadingScreen();
        executor.execute(() -> {
            try {
                // Runs on the worker thread; the store reports its stages back through
                // publishProgress, which accepts a message, a hint and a percent.
                PermanentShellApplication.get().store().ensureReadyAndCheckForUpdate(this::publishProgress);
                // "Client verified" maps to the Ready heading at 100%.
                publishProgress("Client verified", "Checking maps, sprites, sounds, and cache files", 100);
                // Runs after the 100% update posted just before it, because both go through the
                // same main-thread handler.
                mainHandler.postDelayed(this::startCacheUpdater, 250L);
            } catch (Throwable error) {
                // The message starts with "Unable", so publishProgress shows the "Unable to
                // update" heading at 0%.
                publishProgress(
                    "Unable to prepare the game client",
                    "No installed file was replaced. Check the connection and reopen AlreDor.",
                    0
                );
            }
        });
    }

    /**
     * Builds the view tree in code: a logo panel and an update panel, both children of one
     * FrameLayout.
     */
    private void buildLoadingScreen() {
        // Screens under 560dp tall get the compact variant, with a smaller logo, text, bar and
        // margins.
        boolean compactHeight = getResources().getConfiguration().screenHeightDp < 560;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout logoPanel = new LinearLayout(this);
        logoPanel.setOrientation(LinearLayout.VERTICAL);
        logoPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        logoPanel.setPadding(dp(10), dp(8), dp(10), dp(14));
        GradientDrawable logoBackground = new GradientDrawable();
        logoBackground.setColor(Color.BLACK);
        logoBackground.setCornerRadius(dp(14));
        logoBackground.setStroke(dp(1), Color.rgb(47, 84, 104));
        logoPanel.setBackground(logoBackground);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setContentDescription("AlreDor");
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logoPanel.addView(logo, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(compactHeight ? 120 : 190)
        ));

        TextView headline = new TextView(this);
        headline.setText("ALREDOR UPDATE");
        headline.setTextColor(Color.rgb(151, 198, 218));
        headline.setTextSize(compactHeight ? 13f : 16f);
        headline.setLetterSpacing(0.12f);
        headline.setGravity(Gravity.CENTER);
        logoPanel.addView(headline, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        title = new TextView(this);
        title.setText("Checking for updates");
        title.setTextColor(Color.WHITE);
        title.setTextSize(compactHeight ? 22f : 27f);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(10), 0, 0);

        detail = new TextView(this);
        detail.setText("");
        detail.setTextColor(Color.rgb(190, 207, 226));
        detail.setTextSize(compactHeight ? 17f : 20f);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, dp(7), 0, dp(11));
        // Stays hidden until publishProgress supplies non-empty detail text.
        detail.setVisibility(View.GONE);

        progress = new TextProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(0);
        progress.setText("0%");
        progress.setTextColor(Color.WHITE);
        // The size is multiplied by scaledDensity: with a scaled density of 2.0, the non-compact
        // 19 is passed as 38.
        progress.setTextSize(getResources().getDisplayMetrics().scaledDensity * (compactHeight ? 16f : 19f));

        LinearLayout updatePanel = new LinearLayout(this);
        updatePanel.setOrientation(LinearLayout.VERTICAL);
        updatePanel.setGravity(Gravity.CENTER_HORIZONTAL);
        updatePanel.setPadding(dp(18), dp(compactHeight ? 12 : 18), dp(18), dp(compactHeight ? 15 : 22));
        GradientDrawable updateBackground = new GradientDrawable();
        updateBackground.setColor(Color.BLACK);
        updateBackground.setCornerRadius(dp(12));
        updateBackground.setStroke(dp(1), Color.rgb(47, 84, 104));
        updatePanel.setBackground(updateBackground);
        updatePanel.addView(title, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        updatePanel.addView(detail, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(compactHeight ? 38 : 50)
        );
        progressParams.topMargin = dp(compactHeight ? 8 : 13);
        updatePanel.addView(progress, progressParams);

        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        logoParams.gravity = Gravity.CENTER;
        logoParams.leftMargin = dp(12);
        logoParams.rightMargin = dp(12);
        // On a centred FrameLayout child, a bottom margin moves the panel up, so the logo sits
        // above the bottom-anchored update panel.
        logoParams.bottomMargin = dp(compactHeight ? 68 : 118);
        root.addView(logoPanel, logoParams);

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        panelParams.leftMargin = dp(12);
        panelParams.rightMargin = dp(12);
        panelParams.bottomMargin = dp(compactHeight ? 44 : 78);
        root.addView(updatePanel, panelParams);
        setContentView(root);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.98f, 1.025f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.98f, 1.025f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(logo, View.ALPHA, 0.78f, 1f);
        // Each animator runs 1350 ms and then reverses, so one full pulse takes 2700 ms; it
        // repeats until onDestroy cancels it.
        for (ObjectAnimator animator : new ObjectAnimator[] { scaleX, scaleY, alpha }) {
            animator.setDuration(1350);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setRepeatMode(ObjectAnimator.REVERSE);
        }
        logoAnimation = new AnimatorSet();
        logoAnimation.playTogether(scaleX, scaleY, alpha);
        logoAnimation.start();

        // The bar only shows progress reported through publishProgress.
        progressAnimation = null;
    }

    /**
     * Can be called from any thread, because the work is posted to the main looper. The percent is
     * clamped to 0..100, so 130 shows as 100% and -5 as 0%.
     */
    private void publishProgress(final String message, final String hint, final int percent) {
        mainHandler.post(() -> {
            // The worker can still post after onDestroy has cleared the queue, so this check drops
            // those late updates.
            if (stopped.get()) return;
            // Map each reported stage message to a heading and a detail line.
            final String heading;
            final String detailText;
            // Only prefixes are matched, so stage messages may carry trailing detail. An unknown
            // or null message falls through to "Preparing AlreDor".
            if (message != null && message.startsWith("New update available")) {
                heading = "New update available";
                detailText = "Preparing the newest AlreDor client...";
            } else if (message != null && message.startsWith("Downloading client update")) {
                heading = "Downloading";
                // For the download stage, the detail line repeats the clamped percent.
                detailText = Math.max(0, Math.min(100, percent)) + "%";
            } else if (message != null && message.startsWith("Checking client release")) {
                heading = "Checking for updates";
                detailText = "";
            } else if (message != null && (message.startsWith("Client is current")
                || message.startsWith("Client update verified")
                || message.startsWith("Client verified"))) {
                heading = "Ready";
                detailText = "Starting AlreDor...";
            } else if (message != null && message.startsWith("Unable")) {
                heading = "Unable to update";
                detailText = "Check your connection and reopen AlreDor.";
            } else {
                heading = "Preparing AlreDor";
                detailText = "";
            }
            title.setText(heading);
            detail.setText(detailText);
            // An empty detail line is set to GONE so it takes no space in the panel.
            detail.setVisibility(detailText.isEmpty() ? View.GONE : View.VISIBLE);
            progress.setProgress(Math.max(0, Math.min(100, percent)));
            progress.setText(Math.max(0, Math.min(100, percent)) + "%");
        });
    }

    private void startCacheUpdater() {
        // isFinishing also covers the case where finish has already been requested.
        if (stopped.get() || isFinishing()) return;
        Intent updater = new Intent(this, CacheUpdater.class);
        updater.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(updater);
        // Finishing removes this screen, so going back from the updater does not return here.
        finish();
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel with a floor of 1: at density 2.75,
     * dp(14) is 38.5, which rounds to 39, and dp(0) returns 1.
     */
    private int dp(int value) {
        return Math.max(1, Math.round(value * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDestroy() {
        // The flag is set first so that any runnable still running sees it. Then queued updates
        // and the delayed hand-off are removed and the worker is interrupted.
        stopped.set(true);
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        if (logoAnimation != null) logoAnimation.cancel();
        if (progressAnimation != null) progressAnimation.cancel();
        super.onDestroy();
    }
}
