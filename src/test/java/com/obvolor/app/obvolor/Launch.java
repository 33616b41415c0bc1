package com.obvolor.app.obvolor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app here (README): the API server stand-in, then the manifest's launcher in Robolectric,
 * and writes a screenshot of the screen it shows to the file named by -Dscreenshot.
 * Not part of the test suite (its name matches no test pattern).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch extends AppTest {

    @Test
    public void run() throws Exception {
        Activity activity = StartTest.launch();
        waitFor(() -> server.requestCount("GET", "/api/remoteServerInfo") > 0);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot of " + activity.getClass().getSimpleName() + " written to " + file);
    }
}
