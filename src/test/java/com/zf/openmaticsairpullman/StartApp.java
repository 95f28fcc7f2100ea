/*
 * Walks the real start-up path once and saves screenshots. It looks up the launcher activity
 * through the package manager, renders it, then fills in and submits the sign-in form. The main
 * screen is built from the intent that sign-in started, so it runs with exactly what sign-in
 * passes it. Before each capture the test waits for the first vehicles to load and the map's
 * progress to hide, and it switches to the list tab for the last capture.
 */
package com.zf.openmaticsairpullman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;

import com.zf.openmaticsairpullman.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: under Robolectric, from the launcher activity that the
 * manifest names, against the fleet API stand-in. Saves the sign-in screen and, signed in as the
 * demo user, the map and the vehicles list as PNGs under target/screens/. Run with
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp extends FleetAppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launcher name, so a change of launcher is followed
        // without editing this test.
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
        save(login, "1-sign-in");

        ((EditText) login.findViewById(R.id.login_login_et)).setText(USER);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(PASSWORD);
        login.findViewById(R.id.login_login_btn).performClick();
        // Sign-in runs in the background, and a recorded activity start shows that it has
        // finished.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        // getNextStartedActivity consumes the intent, so it is read only once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> !MainActivity.vehicles.isEmpty()
                && main.findViewById(R.id.map_progress).getVisibility() == View.GONE);
        save(main, "2-map");

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // A condition that is already true just idles the looper, so the tab switch is laid out
        // before the capture.
        waitFor(() -> true);
        save(main, "3-list");
    }

    private static void save(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's own size, so the capture covers the whole window at
        // the configured screen qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
