/*
 * Launches the app's launcher activity inside Robolectric against a local app-list server on a
 * free port, then saves a PNG of its window and prints the texts on it. The server starts first,
 * and its port goes into the applist.url system property that ApiClient.getRequestUrl reads, so
 * requests built from that property reach it. The main looper is idled before the capture, and the
 * server is stopped only at the end.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import applist.AppListServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, in Robolectric, with the stand-in app-list server: writes
 * target/start.png of the first screen and prints the texts on it. Run: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server bind any free port, which is then read back from its address.
        HttpServer server = AppListServer.start(0);
        System.setProperty("applist.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/app_list");
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent names the activity class, so whichever activity the manifest marks
        // as launcher is started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start, resume and visible, so its decor view
        // is laid out and can be drawn.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs work queued on the main looper during start-up so its effects appear in the
        // capture.
        shadowOf(activity.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        FileOutputStream out = new FileOutputStream("target/start.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Started " + activity.getLocalClassName() + "; window in target/start.png");
        printTexts(window);
        server.stop(0);
    }

    /**
     * Depth first, in tree order: prints each shown TextView's text indented two spaces, and
     * subclasses such as buttons count too; isShown drops views hidden directly or by an ancestor.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
