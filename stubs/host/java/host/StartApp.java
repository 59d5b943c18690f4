// Part of the stand-in Android host (stubs/host): the start command (README), which runs the app
// in its host against the stand-in NAS.
package host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nas.NasServer;

/**
 * The start command (README): runs the app in its stand-in host, Robolectric, against the stand-in
 * NAS. It starts the launcher activity and then each activity the app asks for, and leaves a PNG of
 * every screen it starts under target/start/. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("nas.http.port", "0");
        settings.setProperty("nas.https.port", "0");
        settings.setProperty("nas.udp.port", "0");
        NasServer nas = NasServer.start(settings);
        // FindHost asks the stand-in NAS.
        System.setProperty("sylib.findhost.address", nas.host());
        System.setProperty("sylib.findhost.port", Integer.toString(nas.udpPort()));
        System.out.println("Stand-in NAS for the sign-in form: " + nas.host() + ":" + nas.httpPort());
        try {
            Host host = new Host();
            host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName()));
            List<Activity> shown = new ArrayList<>();
            long quietSince = System.currentTimeMillis();
            // Until no new screen has come for three seconds.
            while (System.currentTimeMillis() - quietSince < 3000) {
                host.pump(100);
                for (Activity activity : host.activities()) {
                    if (!shown.contains(activity)) {
                        shown.add(activity);
                        quietSince = System.currentTimeMillis();
                        File png = new File("target/start", String.format("%02d-%s.png", shown.size(),
                                activity.getClass().getSimpleName()));
                        host.screenshot(activity, png);
                        System.out.println("Screen: " + png);
                    }
                }
            }
        } finally {
            nas.stop();
        }
    }
}
