/*
 * Builds a folder of four files, one of them encrypted, and queues it with TestService while its
 * connected flag is false. It prints the queued copies, then sets connected and waits for the
 * service to stop itself. Then it lists each object in the test bucket and reads the encrypted one
 * back. newBucket, addIntent, start, idle, await, keys and zip come from DataLoggingServiceTest
 * through the static import.
 */
package example;

import static com.veldenia.datalogging.DataLoggingServiceTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazonaws.services.s3.AmazonS3;
import com.veldenia.datalogging.AbstractDataLoggingService;
import com.veldenia.encryptor.Encryptor;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** Queues a folder offline, then uploads it to the local S3 server (scripts/s3rver start) once online. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataLoggingExample {

    @Test
    public void queueAndUpload() throws Exception {
        AmazonS3 s3 = newBucket();
        // A 16-byte key. The same encryptor writes audio.enc and travels with the intent.
        Encryptor encryptor = new Encryptor("0123456789abcdef".getBytes());
        File src = new File(RuntimeEnvironment.getApplication().getCacheDir(), "session-1");
        src.mkdirs();
        // A 4x4 RGB image written as BMP, which starts all black.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "bmp", new File(src, "face.bmp"));
        FileUtils.writeByteArrayToFile(new File(src, "notes.txt"), "hello".getBytes());
        FileUtils.writeByteArrayToFile(new File(src, "logs.zip"), zip("log.txt", "zipped log"));
        FileUtils.writeByteArrayToFile(new File(src, "audio.enc"), encryptor.encrypt("secret audio".getBytes()));
        System.out.println("folder: " + String.join(", ", src.list()));

        // Adds the folder under queue main as session-1, with the encryptor in an extra.
        Intent add = addIntent("main", "session-1", src)
                .putExtra(AbstractDataLoggingService.IntentExtra.Encryptor.toString(), encryptor);
        ServiceController<TestService> controller = start(add, false);
        TestService service = controller.get();
        // connected is still false here, so the output shows what sits in the queue folder before
        // any upload.
        idle(service);
        File queued = new File(service.getQueuesDir(), "main/session-1");
        // Sorted listing with paths relative to the queue folder, so the output order is stable.
        for (File file : com.veldenia.util.FileUtils.getSortedFiles(queued))
            System.out.println("queued (offline): " + com.veldenia.util.FileUtils.relativize(queued, file) + ", " + file.length() + " bytes");

        service.connected = true;
        // Returns once the shadow reports that the service stopped itself.
        await(() -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
        for (String key : keys(s3))
            System.out.println("in bucket " + TestService.bucket + ": " + key + ", " + s3.getObjectMetadata(TestService.bucket, key).getContentLength() + " bytes");
        // Prints audio.enc's content exactly as it sits in the bucket.
        System.out.println("audio.enc in the bucket: " + read(s3, "logs/main/session-1/audio.enc"));
        System.out.println("queue folder left: " + queued.exists());
    }

    static String read(AmazonS3 s3, String key) throws Exception {
        // Reads one whole object from the test bucket as UTF-8 text.
        return org.apache.commons.io.IOUtils.toString(s3.getObject(TestService.bucket, key).getObjectContent(), "UTF-8");
    }
}
