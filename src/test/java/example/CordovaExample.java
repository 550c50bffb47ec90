/*
 * Calls the WelraLia plugin through a real Cordova PluginManager, with a dynamic-proxy
 * CordovaWebView standing in place of a browser. The Bridge builds a Host activity, registers only
 * that plugin, and turns each sendPluginResult into a text answer. The test sends actions with
 * their callback ids and writes files named after document types into the files dir. It runs each
 * screen the plugin starts for a result and feeds that result back through Host.onActivityResult
 * into CordovaInterfaceImpl. It then prints each capture intent's settings, every collected
 * answer, and the flags of one analyzer result.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.R;
import androidx.appcompat.app.AppCompatActivity;

import com.lanlazo.facialcapture.science.api.events.FacialCaptureAnalyzerResult;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import welralia.WelraLia;

/** Calls the WelraLia plugin as Cordova's JavaScript bridge does and prints each answer. */
@RunWith(RobolectricTestRunner.class)
public class CordovaExample {

    /** The app's activity; like Cordova's own activity it hands activity results to Cordova. */
    public static class Host extends AppCompatActivity {
        /**
         * Built together with the activity. Bridge hands it the plugin manager, and
         * onActivityResult hands it results.
         */
        public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(this);

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat); // the theme that a Cordova app's manifest gives it
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Forwarding lets CordovaInterfaceImpl give the result to the plugin that started the
            // activity.
            cordova.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The bridge's plugin manager; the web view (the JavaScript side) keeps the answers. */
    public static class Bridge {
        /**
         * setup() takes the activity through create, start and resume.
         */
        public final Host host = Robolectric.buildActivity(Host.class).setup().get();
        public final List<String> answers = new ArrayList<>();
        private final PluginManager plugins;

        public Bridge() {
            // Every proxied method returns null. Only sendPluginResult is recorded, as callback
            // id, status name and message.
            CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                        if (method.getName().equals("sendPluginResult")) {
                            PluginResult result = (PluginResult) args[0];
                            // StatusMessages is indexed by the result's status code. args[1] is
                            // the callback id.
                            answers.add(args[1] + " " + PluginResult.StatusMessages[result.getStatus()]
                                    + " " + result.getStrMessage());
                        }
                        return null;
                    });
            plugins = new PluginManager(webView, host.cordova,
                    List.of(new PluginEntry("WelraLia", WelraLia.class.getName(), false)));
            // Gives CordovaInterfaceImpl the plugin manager it uses to route activity results to
            // plugins.
            host.cordova.onCordovaInit(plugins);
        }

        /** cordova.exec(success, error, "WelraLia", action, args) from JavaScript. */
        public void exec(String callbackId, String action, String jsonArgs) {
            // PluginManager takes service, action, callback id and the raw JSON args, in that
            // order.
            plugins.exec("WelraLia", action, callbackId, jsonArgs);
        }

        /** Runs the capture screen that the plugin started and hands its result back; its intent. */
        public Intent capture() throws Exception {
            // Takes the next activity started for result. Call it only after an exec that starts
            // one.
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            Activity screen = Robolectric.buildActivity(Class.forName(started.intent.getComponent()
                    .getClassName()).asSubclass(Activity.class), started.intent).setup().get();
            // Passes the screen's result code and intent to the host, and from there through
            // onActivityResult to Cordova.
            shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                    shadowOf(screen).getResultIntent());
            return started.intent;
        }

        public void camera(String documentType, String picture) throws Exception {
            // Writes the picture text as documentType.jpg in the host's files dir.
            Files.write(new File(host.getFilesDir(), documentType + ".jpg").toPath(), picture.getBytes());
        }
    }

    @Test
    public void run() throws Exception {
        Bridge bridge = new Bridge();
        bridge.exec("1", "coolMethod", "[\"hello\"]");
        bridge.exec("2", "coolMethod", "[\"\"]");
        bridge.camera("ID_CARD_FRONT", "front of the card");
        bridge.camera("PASSPORT", "passport page");
        String[][] calls = {{"3", "IDFRONT"}, {"4", "IDBACK"}, {"6", "PASSPORT"}};
        for (String[] call : calls) {
            // For IDBACK, a second IDFRONT call with id 5 is sent before this loop runs the
            // capture screen.
            bridge.exec(call[0], call[1], "[]");
            if (call[1].equals("IDBACK")) {
                bridge.exec("5", "IDFRONT", "[]");
            }
            // Prints one string extra from the intent that started the capture screen.
            System.out.println(call[1] + " opened " + bridge.capture().getStringExtra("misnap.lanlazo.com.JobSettings"));
            Thread.sleep(1000); // the user's pause between two captures
        }
        bridge.exec("7", "SIGNATURE", "[]");
        // Answers are printed once, at the end, in the order they arrived.
        bridge.answers.forEach(answer -> System.out.println("callback " + answer.trim()));
        // The value 101 is passed as given, and the result's three flags are printed.
        FacialCaptureAnalyzerResult frame = new FacialCaptureAnalyzerResult(101);
        System.out.println("frame 101: good " + frame.isFrameGood() + ", unverified " + frame.isFrameUnverified()
                + ", spoof " + frame.isFrameLivenessSpoof());
    }
}
