/*
 * Starts RouterActivity through the launcher intent, makes it visible so its window is laid out,
 * draws the window's root view into a bitmap and writes that bitmap as a PNG file. Native graphics
 * mode makes the drawing produce real pixels. No settings are stored first, so the picture shows
 * whatever the app opens with on a first start.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches RouterActivity as Android's launcher would and saves what it shows to
 * target/start.png. Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        // visible() attaches the window, so the decor view has a real width and height to draw.
        RouterActivity activity = Robolectric.buildActivity(RouterActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        View screen = activity.getWindow().getDecorView();
        // The bitmap has the decor view's exact size, so the whole screen fits with no scaling.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream does not create folders, so target must exist already.
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
