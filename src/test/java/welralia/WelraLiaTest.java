/*
 * Checks the Cordova bridge's answers, each recorded in bridge.answers as id, status and message.
 * coolMethod echoes its argument. The capture actions start the UX2 capture screen with the
 * document type in its job settings, and the bridge answers with the returned picture in Base64.
 * The capture activity reads that picture from its files folder, where camera prepares it. The
 * last test covers overlapping calls, unknown actions, cancellation and failed results.
 */
package welralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.util.Base64;

import com.lanlazo.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;

import example.CordovaExample.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelraLiaTest {

    private static String ok(String id, String picture) {
        // Base64.DEFAULT ends the text with a newline, so ok("1", "x") gives "1 OK eA==" followed
        // by a newline, which must equal the bridge's answer.
        return id + " OK " + Base64.encodeToString(picture.getBytes(), Base64.DEFAULT);
    }

    @Test
    public void coolMethodEchoesANonEmptyMessage() {
        Bridge bridge = new Bridge();
        bridge.exec("1", "coolMethod", "[\"hello\"]");
        bridge.exec("2", "coolMethod", "[\"\"]");
        assertEquals(List.of("1 OK hello", "2 Error Expected one non-empty string argument."), bridge.answers);
    }

    @Test
    public void captureAnswersThePictureAsBase64() throws Exception {
        String[][] jobs = {{"IDFRONT", "ID_CARD_FRONT"}, {"IDBACK", "ID_CARD_BACK"}, {"PASSPORT", "PASSPORT"}};
        for (String[] job : jobs) {
            Bridge bridge = new Bridge();
            bridge.camera(job[1], job[1] + " picture");
            bridge.exec("1", job[0], "[]");
            Intent screen = bridge.capture();
            assertEquals(MiSnapWorkflowActivity_UX2.class.getName(), screen.getComponent().getClassName());
            assertEquals(job[1], new JSONObject(screen.getStringExtra("misnap.lanlazo.com.JobSettings"))
                    .getString("MiSnapDocumentType"));
            assertEquals(List.of(ok("1", job[1] + " picture")), bridge.answers);
            // substring(5) drops the five characters of "1 OK " and trim drops the trailing
            // newline, leaving the Base64 text that no log message may contain.
            String picture = bridge.answers.get(0).substring(5).trim();
            assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(picture)));
        }
    }

    @Test
    public void secondCallCancelAndUnknownActionAnswerErrors() throws Exception {
        Bridge bridge = new Bridge();
        bridge.camera("ID_CARD_FRONT", "front");
        bridge.exec("1", "IDFRONT", "[]");
        bridge.exec("2", "IDBACK", "[]");
        bridge.capture();
        bridge.exec("3", "SIGNATURE", "[]");
        // The second call, made while the first capture is still open, is refused at once, so its
        // error comes before the first call's answer.
        assertEquals(List.of("2 Error Ocurrió un error al ejecutar el componente PREVENT_DOUBLE_CLICK_TIME_MS",
                ok("1", "front"), "3 Invalid action Invalid action"), bridge.answers);

        Bridge cancelled = new Bridge();
        // No picture was prepared, so the capture activity finishes with RESULT_CANCELED and the
        // bridge reports a cancellation.
        cancelled.exec("1", "IDBACK", "[]");
        cancelled.capture();
        assertEquals(List.of("1 Error Ocurrió un error al ejecutar el componente, operacion cancelada"),
                cancelled.answers);

        // These results go straight to the host with RESULT_OK; without a ResultCode extra,
        // getStringExtra gives null, so the expected message ends in "null".
        for (Intent result : List.of(new Intent().putExtra("com.lanlazo.misnap.ResultCode", "Failed"), new Intent())) {
            Bridge failed = new Bridge();
            failed.exec("1", "IDFRONT", "[]");
            shadowOf(failed.host).receiveResult(shadowOf(failed.host).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, result);
            assertEquals(List.of("1 Error Ocurrió un error al ejecutar el componente "
                    + result.getStringExtra("com.lanlazo.misnap.ResultCode")), failed.answers);
        }
    }
}
