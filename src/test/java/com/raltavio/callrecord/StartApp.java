/*
 * Walks the app's screens under Robolectric's native graphics. It resolves the launcher intent,
 * builds each activity that gets started, prints the texts it shows and saves a PNG of its decor
 * view, then follows whatever activity that screen starts next. When a screen starts nothing by
 * itself, the last shown button in its view tree is clicked and the next started intent is taken
 * after that. The walk ends when no intent follows, or after five screens.
 */
package com.raltavio.callrecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the manifest's launcher activity as a user would, lets its
 * timers run (and taps the button of a screen that waits for one), and for each screen it reaches prints the activity's name and the texts it shows,
 * and saves a picture of it under target/screens. Not part of the test run (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and then the loop never
        // runs.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        Button button;
        // The cap of five stops screens that keep starting one another from looping forever.
        for (int screen = 0; screen < 5 && intent != null; screen++) {
            // Throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // One second of main-looper time lets posted layout and startup work finish before the
            // texts are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("Screen " + type.getSimpleName() + ":" + texts);
            // A view that was never laid out reports 0 by 0, which createBitmap rejects, so each
            // side is at least 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is named by the simple class name, so a screen reached twice overwrites its
            // earlier picture.
            try (FileOutputStream out = new FileOutputStream(new File(dir, type.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The screen's own timers, such as the splash screen's 3 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Takes and consumes the first intent the activity started; null ends the walk unless
            // a button click starts one.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null && (button = lastButton(root)) != null) {
                // A screen that waits for the user, such as the first-run introduction.
                button.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    /**
     * Searches depth-first, and each later match replaces an earlier one, so the result is the
     * last shown Button in tree order, or null.
     */
    private static Button lastButton(View view) {
        Button found = view instanceof Button && view.isShown() ? (Button) view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button child = lastButton(((ViewGroup) view).getChildAt(i));
                if (child != null) found = child;
            }
        }
        return found;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews, so their labels are listed as well; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
