/*
 * Launches the app's launcher activity with a local speed-test server running and the measurement
 * pointed at it, then prints the Application and activity class names. It then sizes the window's
 * decor view to 1080 by 1920, draws it into a bitmap under native graphics mode and writes it as a
 * PNG.
 */
package meteor.test.and.grade.internet.connection.speee;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import speedtestserver.SpeedTestServer;

/**
 * The start command: launches the app as a launcher would, with the local speed-test server running, prints
 * the activity on screen and draws that screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        SpeedTestServer server = new SpeedTestServer().start(0);
        // Set before launch so the app's measurement already targets the local server.
        System.setProperty("speedtest.url", server.url());
        try {
            Activity activity = TestSupport.launch();
            System.out.println("Application: " + activity.getApplication().getClass().getName());
            System.out.println("On screen: " + activity.getClass().getSimpleName());

            View screen = activity.getWindow().getDecorView();
            // Without an exact measure and layout the decor view has no size and would draw
            // nothing into the bitmap.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen drawn to " + png.getPath());
        } finally {
            // Runs even if launching or drawing throws, so the server is always stopped.
            server.stop();
        }
    }
}
