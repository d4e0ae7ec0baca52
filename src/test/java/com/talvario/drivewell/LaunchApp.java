package com.talvario.drivewell;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.drivewell.testing.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.talvario.drivewell.testing.HostRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts the app under Robolectric. Excluded from the normal run (surefire excludes);
 * run it with:  mvn test -Dtest=LaunchApp  [-Dlaunch.seconds=N] [-Dlaunch.png=path]
 * The real Application of the manifest is created, the LAUNCHER activity is launched, every activity it
 * starts is followed (see App.launch), and the view tree of the screen shown last is printed and saved as a PNG. The app server's
 * stand-in (stubs/server) is started first, on the port that the app's cmt_endpoint names (see Host).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        Activity activity = App.launch(Long.getLong("launch.seconds", 10L));
        System.out.println("[launch] application=" + activity.getApplication().getClass().getName()
                + " activity=" + activity.getClass().getName() + " title=" + activity.getTitle());
        dump(activity.getWindow().getDecorView(), "");

        View decor = activity.getWindow().getDecorView();
        int w = 480, h = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File(System.getProperty("launch.png", "target/screenshots/launch.png"));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("[launch] screenshot " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() != View.NO_ID && v.getId() > 0 ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println("[launch] " + indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View v) {
        try { return " #" + v.getResources().getResourceEntryName(v.getId()); }
        catch (Exception e) { return ""; }
    }
}
