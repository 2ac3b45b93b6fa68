/*
 * Builds each of the app's launcher activities under Robolectric, waits on one shared Host, then
 * prints and renders what the activity shows. print reads the recycler's attached rows and the
 * player's text views through text. draw lays out the decor view at 480 by 800 and writes it as a
 * PNG. Each screen is printed and drawn before the next one is started.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Starts the app on Robolectric as a launcher would: each launcher entry of the manifest is
 * started, its playlist loaded, and what it shows printed and drawn to target/screens/NAME.png.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Limited to the app's own package, so only its launcher activities match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo entry : entries) {
            // Copies the launcher intent and makes it explicit, adding the flags a launcher uses
            // to start a task.
            Intent intent = new Intent(launcher).setClassName(host.app, entry.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // asSubclass throws ClassCastException if a manifest entry is not an Activity.
            Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so onPostCreate has
            // already run when the views are read.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            host.settle();
            print(activity);
            draw(activity, new File("target/screens", screen.getSimpleName() + ".png"));
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        // Every launcher screen needs a view with this id. getChildCount counts only the rows laid
        // out, not every adapter item.
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println("  Player: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
    }

    private static String text(View parent, int id) {
        // Throws NullPointerException if the id is missing under parent, or ClassCastException if
        // the view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void draw(Activity activity, File png) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // Exact specs fix the image at 480 by 800, whatever size the emulated display has.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Layout must come between measure and draw; without it the views keep zero size and draw
        // nothing.
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  Drawn to " + png.getPath());
    }
}
