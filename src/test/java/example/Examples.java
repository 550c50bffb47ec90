package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the example of each part under Robolectric and prints what each job computed. With
 * arguments it runs only the example classes they name.
 */
public class Examples {

    static final String[] PARTS = {
            "example.SessionExample",
            "example.EncryptedEnrollmentExample",
            "example.DataLoggingExample",
            "example.FaceExample",
            "example.CryptoExample",
            "example.CordovaExample",
    };

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        List<Class<?>> classes = new ArrayList<>();
        for (String name : args.length > 0 ? args : PARTS) {
            classes.add(Class.forName(name));
        }
        Result result = JUnitCore.runClasses(classes.toArray(new Class<?>[0]));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTestHeader() + ": " + failure.getTrace());
        }
        System.out.println(result.getRunCount() + " examples run, " + result.getFailureCount() + " failed");
        // Robolectric's main thread is no daemon: exit so that the run ends.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
