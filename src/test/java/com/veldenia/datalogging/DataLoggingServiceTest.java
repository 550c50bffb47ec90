/*
 * Drives a TestService subclass of AbstractDataLoggingService through intents under Robolectric.
 * Add-folder intents copy or move a folder into a named upload queue, turning images into the
 * requested format, expanding zips and decrypting with a supplied Encryptor. A continue-upload
 * intent empties the queues into a bucket on a local S3 server. newBucket must run before an
 * upload, because it sets the static bucket name that getUploadInfo reads. start sets the
 * connectivity flag before the first command. idle waits for the service's handler thread, and
 * await advances the main looper until a condition holds.
 */
package com.veldenia.datalogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.SignerFactory;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.veldenia.encryptor.Encryptor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DataLoggingServiceTest {

    /** The app's side: uploads to the local S3 server; canUpload() also needs "connected". */
    public static class TestService extends AbstractDataLoggingService {
        /**
         * It is static because Robolectric constructs the service itself, so the test can only
         * reach the bucket name through a shared field.
         */
        public static String bucket;
        /**
         * The test flips this flag while the service keeps running, and volatile makes the new
         * value visible to whichever thread asks canUpload.
         */
        public volatile boolean connected = true;
        /**
         * The list is copy-on-write so that the service can append session names while the test
         * thread reads them.
         */
        public final List<String> ignored = new CopyOnWriteArrayList<>();

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public UploadInfo getUploadInfo() {
            return uploadInfo(bucket);
        }

        @Override
        public boolean canUpload() {
            // Uploading needs both the test's flag and whatever the base class requires.
            return connected && super.canUpload();
        }

        @Override
        public void onSessionIgnored(String name) {
            ignored.add(name);
        }
    }

    static {
        // The signer is registered in a static block, so its type name can be resolved before any
        // client built by uploadInfo signs a request.
        SignerFactory.registerSigner(WholePayloadS3Signer.TYPE, WholePayloadS3Signer.class);
    }

    public static UploadInfo uploadInfo(String bucket) {
        // The second argument becomes the key prefix, so a queued file main/s1/a.txt is uploaded
        // as "logs/main/s1/a.txt".
        UploadInfo info = new UploadInfo(bucket, "logs") {
            @Override
            public AWSCredentialsProvider getCredentialsProvider(Context context) {
                return new StaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"));
            }

            @Override
            public TransferManager applyEndpoint(TransferManager xferMgr) {
                ((AmazonS3Client) xferMgr.getAmazonS3Client()).setConfiguration(new ClientConfiguration().withSignerOverride(WholePayloadS3Signer.TYPE));
                return super.applyEndpoint(xferMgr);
            }
        };
        info.setEndpoint("http://127.0.0.1:4568");
        return info;
    }

    /** A new bucket on the local S3 server, and a client for it. */
    public static AmazonS3 newBucket() {
        // Using nanoTime gives each call a fresh bucket, so a test lists only the objects it
        // uploaded itself.
        TestService.bucket = "datalog-" + System.nanoTime();
        // The null arguments are harmless here: the overridden getCredentialsProvider ignores its
        // context, and the bucket name does not affect credentials.
        AmazonS3 s3 = uploadInfo(TestService.bucket).applyEndpoint(new TransferManager(uploadInfo(null).getCredentialsProvider(null))).getAmazonS3Client();
        s3.createBucket(TestService.bucket);
        return s3;
    }

    public static List<String> keys(AmazonS3 s3) {
        List<String> keys = new ArrayList<>();
        for (S3ObjectSummary summary : s3.listObjects(TestService.bucket).getObjectSummaries())
            keys.add(summary.getKey());
        return keys;
    }

    public static Intent addIntent(String queue, String toName, File... paths) {
        String[] strPaths = new String[paths.length];
        for (int i = 0; i < paths.length; i++)
            strPaths[i] = paths[i].getPath();
        return new Intent(AbstractDataLoggingService.ACTION_ADD_FOLDER_TO_QUEUE)
                .putExtra(AbstractDataLoggingService.IntentExtra.FilePaths.toString(), strPaths)
                .putExtra(AbstractDataLoggingService.IntentExtra.UploadQueue.toString(), queue)
                .putExtra(AbstractDataLoggingService.IntentExtra.ToName.toString(), toName);
    }

    /**
     * The service is created, its flag is set, and only then does it receive its first command
     * with start id 1, so that command already sees the chosen connectivity.
     */
    public static ServiceController<TestService> start(Intent intent, boolean connected) {
        ServiceController<TestService> controller = Robolectric.buildService(TestService.class, intent).create();
        controller.get().connected = connected;
        return controller.startCommand(0, 1);
    }

    /** Waits until the service's handler thread has run all it was handed so far. */
    public static void idle(AbstractDataLoggingService service) throws InterruptedException {
        // A runnable posted behind all earlier work releases the latch only after the handler has
        // processed everything queued before it.
        CountDownLatch done = new CountDownLatch(1);
        service.getHandler().post(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    /** Waits for the condition while the clock runs (the upload polls its progress each second). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time. Each pass moves the main looper 500 ms, which lets
        // the upload's once-a-second progress polls run, and the short sleep gives worker threads
        // time to act.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /**
     * Returns an in-memory zip holding one entry named name with text as its content.
     */
    public static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes());
        }
        return bytes.toByteArray();
    }

    static File write(File dir, String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        FileUtils.writeByteArrayToFile(file, bytes);
        return file;
    }

    static String read(File dir, String name) throws Exception {
        return FileUtils.readFileToString(new File(dir, name), "UTF-8");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addFolderQueuesItTransformed() throws Exception {
        Encryptor encryptor = new Encryptor(new byte[16]);
        File src = new File(RuntimeEnvironment.getApplication().getCacheDir(), "session");
        src.mkdirs();
        // the same names in swapped sizes in a second folder: in one of the two, whatever order
        // the folder lists them in, the smaller image is reached first
        File src2 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "session2");
        src2.mkdirs();
        // In session face-0 is 4x3 and face-1 is 9x7, and session2 has the two sizes swapped.
        int[][] sizes = {{4, 3}, {9, 7}};
        for (int i = 0; i < 2; i++) {
            ImageIO.write(new BufferedImage(sizes[i][0], sizes[i][1], BufferedImage.TYPE_INT_RGB), "bmp", new File(src, "face-" + i + ".bmp"));
            ImageIO.write(new BufferedImage(sizes[1 - i][0], sizes[1 - i][1], BufferedImage.TYPE_INT_RGB), "bmp", new File(src2, "face-" + i + ".bmp"));
        }
        write(src, "notes.txt", "hello".getBytes());
        write(src, "data.zip", zip("a/b.txt", "zipped"));
        write(src, "secret.bin", encryptor.encrypt("secret".getBytes()));
        write(src, "secretzip.bin", encryptor.encrypt(zip("c.txt", "inner")));

        // The first command moves the folder, turns images into PNG and decrypts with the
        // encryptor. It starts with connected false, so nothing is uploaded.
        ServiceController<TestService> controller = start(addIntent("q", "s1", src)
                .putExtra(AbstractDataLoggingService.IntentExtra.CompressFormat.toString(), Bitmap.CompressFormat.PNG)
                .putExtra(AbstractDataLoggingService.IntentExtra.Move.toString(), true)
                .putExtra(AbstractDataLoggingService.IntentExtra.Encryptor.toString(), encryptor), false);
        // withIntent resends to the same service with start id 2; this command copies rather than
        // moves and brings no encryptor.
        controller.withIntent(addIntent("q", "s2", src2)
                .putExtra(AbstractDataLoggingService.IntentExtra.CompressFormat.toString(), Bitmap.CompressFormat.PNG)).startCommand(0, 2);
        TestService service = controller.get();
        idle(service);

        File queued = new File(service.getQueuesDir(), "q/s1");
        // The manifest lists each zip entry under its archive's name and the .bmp files under .png
        // names. The replace call undoes JSONObject's escaping of slashes.
        assertEquals("[\".manifest.json\",\"data.zip/a/b.txt\",\"face-0.png\",\"face-1.png\",\"notes.txt\",\"secret.bin\",\"secretzip.bin/c.txt\"]",
                new JSONObject(read(queued, ".manifest.json")).getJSONArray("files").toString().replace("\\/", "/"));
        assertEquals("hello", read(queued, "notes.txt"));
        assertEquals("zipped", read(queued, "data.zip/a/b.txt"));
        assertEquals("secret", read(queued, "secret.bin"));
        assertEquals("inner", read(queued, "secretzip.bin/c.txt"));
        for (int i = 0; i < 4; i++) {
            // Indices 0 and 1 read face-0 and face-1 from s1, and indices 2 and 3 read them from
            // s2. Bytes 1 to 3 of any PNG spell "PNG".
            byte[] png = FileUtils.readFileToByteArray(new File(service.getQueuesDir(), "q/s" + (1 + i / 2) + "/face-" + i % 2 + ".png"));
            assertEquals("PNG", new String(png, 1, 3));
            // The expected heights trace as follows: i=0 gives 3 and i=1 gives 7 for s1; i=2 gives
            // sizes[1][1]=7 and i=3 gives sizes[0][1]=3 for the swapped s2.
            assertEquals(sizes[i < 2 ? i : 3 - i][1], BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
        }
        assertFalse(new File(service.getStagingDir(), "q/s1").exists());
        // The Move extra removes the source folder once it has been queued.
        assertFalse(src.exists());
    }

    @Test
    public void continueUploadEmptiesQueueIntoBucket() throws Exception {
        AmazonS3 s3 = newBucket();
        // Files are written straight into the service's queue directory, so the upload finds
        // sessions it never queued itself.
        File queues = new File(RuntimeEnvironment.getApplication().getFilesDir(), "datalogging/queues");
        write(queues, "main/s1/a.txt", "A".getBytes());
        write(queues, "main/s1/sub/b.txt", "B".getBytes());
        write(queues, "main/s2/c.txt", "C".getBytes());

        TestService service = start(new Intent(AbstractDataLoggingService.ACTION_CONTINUE_UPLOAD), true).get();
        await(() -> shadowOf(service).isStoppedBySelf());

        // S3 lists the keys in lexicographic order, which fixes the order of this list.
        assertEquals(List.of("logs/main/s1/a.txt", "logs/main/s1/sub/b.txt", "logs/main/s2/c.txt"), keys(s3));
        assertEquals("B", IOUtils.toString(s3.getObject(TestService.bucket, "logs/main/s1/sub/b.txt").getObjectContent(), "UTF-8"));
        // The queue's folder is gone once all its files are uploaded.
        assertFalse(new File(queues, "main").exists());
    }

    @Test
    public void fullQueueDropsOldestAndEscapingNamesAreRefused() throws Exception {
        File queues = new File(RuntimeEnvironment.getApplication().getFilesDir(), "datalogging/queues");
        // The eleven sessions s110 down to s100 are created in that order, so s100 is made last.
        for (int i = 10; i >= 0; i--)
            new File(queues, "main/s" + (100 + i)).mkdirs();
        File src = new File(RuntimeEnvironment.getApplication().getCacheDir(), "session");
        write(src, "a.txt", "A".getBytes());

        ServiceController<TestService> controller = start(addIntent("main", "s200", src), false);
        idle(controller.get());
        // Adding s200 to the twelve-session queue drops s100 and s101, although they were created
        // last, and reports each dropped session through onSessionIgnored.
        assertEquals(List.of("s100", "s101"), controller.get().ignored);
        assertFalse(new File(queues, "main/s100").exists());
        assertTrue(new File(queues, "main/s200/a.txt").exists());

        // Both requests try to leave the queues directory, one through the queue name and the
        // other through the target name, and both also ask for a move.
        controller.withIntent(addIntent("../escaped", "s300", src).putExtra(AbstractDataLoggingService.IntentExtra.Move.toString(), true)).startCommand(0, 2);
        controller.withIntent(addIntent("other", "../../escaped", src).putExtra(AbstractDataLoggingService.IntentExtra.Move.toString(), true)).startCommand(0, 3);
        idle(controller.get());
        // The source file is still there, so neither refused request moved anything.
        assertTrue(new File(src, "a.txt").exists());
        assertFalse(new File(queues.getParentFile(), "escaped").exists());
        assertFalse(new File(queues, "escaped").exists());
    }

    @Test
    public void uploadWaitsWhileItCannotUpload() throws Exception {
        AmazonS3 s3 = newBucket();
        File queues = new File(RuntimeEnvironment.getApplication().getFilesDir(), "datalogging/queues");
        write(queues, "main/s1/a.txt", "A".getBytes());

        TestService service = start(new Intent(AbstractDataLoggingService.ACTION_CONTINUE_UPLOAD), false).get();
        // While canUpload is false the service neither uploads nor stops itself.
        idle(service);
        assertEquals(List.of(), keys(s3));
        assertFalse(shadowOf(service).isStoppedBySelf());

        service.connected = true;
        // Once the flag turns true, the waiting upload goes ahead as the looper clock advances,
        // and the service stops itself afterwards.
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(List.of("logs/main/s1/a.txt"), keys(s3));
    }
}
