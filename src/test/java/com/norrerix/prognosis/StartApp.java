/*
 * Runs a short walkthrough of the app rather than checking anything. Starting from the launcher
 * intent, it builds the named activity and lets the main looper and background threads run for
 * about three seconds. It then prints each visible non-empty text in the window and saves a PNG of
 * the drawn window under target/start. It follows the activity each screen starts next, stopping
 * after three screens or when nothing further is started.
 */
package com.norrerix.prognosis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): runs the app in its host, Robolectric, with the case server
 * stand-in. It taps the launcher icon, brings up each activity the app then starts, prints the
 * texts on screen and saves a PNG of each window.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        File folder = new File("target/start");
        folder.mkdirs();
        // Stops after the third screen, when no activity was started, or when the intent names no
        // component to build.
        for (int screen = 1; intent != null && intent.getComponent() != null && screen <= 3; screen++) {
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            // Thirty rounds of a real 100 ms sleep plus 100 ms of looper time give about three
            // seconds of each, for network and image loads to finish before the capture.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            View window = activity.getWindow().getDecorView();
            System.out.println("== " + activityClass.getSimpleName());
            printTexts(window);
            // The bitmap takes the decor view's laid-out size, and native graphics mode makes the
            // draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // Example: a first screen that is DashboardActivity is saved as
            // 1-DashboardActivity.png.
            File png = new File(folder, screen + "-" + activityClass.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree, so only text actually on
        // screen is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
