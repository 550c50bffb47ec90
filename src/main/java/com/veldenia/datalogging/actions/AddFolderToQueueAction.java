/*
 * Copies each requested source folder into a per-queue staging folder, then copies it on into the
 * matching queue folder while transforming files on the way: .bmp images are re-encoded in the
 * requested format, and zip archives, plain or encrypted, are unpacked into folders. The queue
 * folder is first trimmed so the new entry fits within _maxQueue. A manifest listing the queued
 * files is written last. Upload is kicked off at the end of every call, even when the service is
 * disabled and nothing was queued.
 */
package com.veldenia.datalogging.actions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veldenia.datalogging.AbstractDataLoggingService;
import com.veldenia.encryptor.Encryptor;
import com.veldenia.service.AbstractActionServiceAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddFolderToQueueAction extends AbstractActionServiceAction<AbstractDataLoggingService> {

	/**
	 * start with a folder of contents (e.g. java object data and image files) and copy it into a staging folder.
	 * Then, copy the staged contents into a queue folder for later uploading by another service, compressing
	 * bitmap images and decrypting/unzipping archives on the way
	 */
	protected static final byte[] ZIP_HEADER = {'P', 'K', 0x03, 0x04};

	/**
	 * Upper bound on entries in one queue folder once the new entry has been added.
	 */
	protected int _maxQueue = 10;

	public AddFolderToQueueAction(AbstractDataLoggingService svc) {
		super(svc);
	}

	protected static String[] getFromPaths(Intent intent) {
		return intent.getStringArrayExtra(AbstractDataLoggingService.IntentExtra.FilePaths.toString());
	}

	protected static Bitmap.CompressFormat getCompressFormat(Intent intent, Bitmap.CompressFormat defaultValue) {
		Bitmap.CompressFormat format = (Bitmap.CompressFormat) intent.getSerializableExtra(AbstractDataLoggingService.IntentExtra.CompressFormat.toString());
		if (format == null)
			format = defaultValue;
		return format;
	}

	protected static String getUploadQueueName(Intent intent, String defaultName) {
		String name = intent.getStringExtra(AbstractDataLoggingService.IntentExtra.UploadQueue.toString());
		if (name == null || name.isEmpty())
			name = defaultName;
		return name;
	}

	protected static String getToName(Intent intent) {
		return intent.getStringExtra(AbstractDataLoggingService.IntentExtra.ToName.toString());
	}

	protected static boolean getMove(Intent intent, boolean defaultValue) {
		return intent.getBooleanExtra(AbstractDataLoggingService.IntentExtra.Move.toString(), defaultValue);
	}

	protected static Encryptor getEncryptor(Intent intent) {
		return intent.getParcelableExtra(AbstractDataLoggingService.IntentExtra.Encryptor.toString());
	}

	/**
	 * Rejects names that escape base once canonicalized, e.g. "../other" or an absolute path, by
	 * throwing IOException. The separator is appended to the base path so that a sibling like
	 * "/q/main2" is not taken as inside "/q/main".
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.startsWith(prefix))
			throw new IOException("path \"" + name + "\" is not inside " + base);
		return file;
	}

	/**
	 * An empty manifest is written first so the file already exists when the folder is listed,
	 * which lets ".manifest.json" appear in its own "files" array. Any failure is only logged, and
	 * the path is returned either way.
	 */
	protected File makeManifest(File contentsFolder) {
		File manifestPath = new File(contentsFolder, ".manifest.json");
		try {
			JSONObject manifest = new JSONObject();
			FileUtils.write(manifestPath, manifest.toString(3));

			LinkedList<File> files = com.veldenia.util.FileUtils.getSortedFiles(contentsFolder);

			JSONArray filesArray = new JSONArray();
			for (File file : files) {
				filesArray.put(com.veldenia.util.FileUtils.relativize(contentsFolder, file).toString());
			}
			manifest.put("files", filesArray);

			FileUtils.write(manifestPath, manifest.toString(3));
		} catch (Exception e) {
			_logger.error("{}", e);
		}
		return manifestPath;
	}

	@Override
	public void onHandleIntent(Intent intent) throws Exception {

		String[] paths = getFromPaths(intent);
		Bitmap.CompressFormat format = getCompressFormat(intent, Bitmap.CompressFormat.JPEG);
		String uploadQueueName = getUploadQueueName(intent, "main");
		String toName = getToName(intent);
		boolean move = getMove(intent, false);
		Encryptor encryptor = getEncryptor(intent);

		// When the service is disabled, no files are copied, but continueUpload still runs below.
		if (_parentService.isEnabled()) {
			File queuesDir = _parentService.getQueuesDir();
			queuesDir.mkdirs();

			File uploadQueueDir = resolveInside(queuesDir, uploadQueueName);

			// if the queue is too full, remove old files to make room for the new one
			File[] queueList = uploadQueueDir.listFiles();
			if (queueList != null) {
				Arrays.sort(queueList);
				// Counts how many of the lowest-sorting entries to drop so that one slot is left
				// free. With 12 entries and _maxQueue 10, 12 - 10 + 1 = 3 are deleted. With 5
				// entries the count is negative, so the loop does nothing. Each dropped entry is
				// reported to onSessionIgnored before deletion.
				int numToDelete = queueList.length - _maxQueue + 1;
				for (int i = 0; i < numToDelete; i++) {
					_parentService.onSessionIgnored(queueList[i].getName());
					com.veldenia.util.FileUtils.deleteDirectory(queueList[i]);
				}
			}

			// Every path is staged and queued under the same toName.
			for (String strPath : paths) {
				File path = new File(strPath);

				// first put folder in staging
				File stagingUploadDir = resolveInside(_parentService.getStagingDir(), uploadQueueName);
				stagingUploadDir.mkdirs();
				File stagingFile = resolveInside(stagingUploadDir, toName);
				_logger.debug("staging \"{}\" {} => {}", uploadQueueName, strPath, stagingFile);
				// The move flag is passed through, so the source may be moved rather than copied
				// into staging.
				com.veldenia.util.FileUtils.copyPath(path, stagingFile, move);

				// now copy folder into queue, compressing images and decrypting/unzipping archives
				File queuedFile = resolveInside(uploadQueueDir, toName);
				uploadQueueDir.mkdirs();
				_logger.debug("queueing \"{}\" with format {}: {} => {}", uploadQueueName, format, stagingFile, queuedFile);
				copyPathWithTransformations(stagingFile, queuedFile, format, encryptor);

				// finally delete the staging folder
				com.veldenia.util.FileUtils.deleteDirectory(stagingFile);

				makeManifest(queuedFile);

				_logger.debug("done queueing");
			}
		}

		// make sure the upload is started, that way we won't have to do this explicitly after adding to the queue
		_parentService.continueUpload();
	}

	/**
	 * Tries the image transformer before the unzip transformer. The finally block frees the bitmap
	 * the image transformer may be holding for reuse, even when the copy throws.
	 */
	protected static void copyPathWithTransformations(File fileFrom, File fileTo, Bitmap.CompressFormat format, Encryptor encryptor) throws IOException {
		ImageCompressTransformer imageTrans = new ImageCompressTransformer(format);
		try {
			com.veldenia.util.FileUtils.copyPathWithTransformations(fileFrom, fileTo, new com.veldenia.util.FileUtils.FileTransformer[]{imageTrans, new UnzipTransformer(encryptor)});
		} finally {
			imageTrans.recycle();
		}
	}

	public static class UnzipTransformer implements com.veldenia.util.FileUtils.FileTransformer {

		Encryptor encryptor;

		public UnzipTransformer(Encryptor encryptor) {
			this.encryptor = encryptor;
		}

		@Override
		public boolean transform(File fileFrom, File fileTo) throws IOException {
			if (encryptor != null) {
				byte[] fileHeader = com.veldenia.util.FileUtils.getFileHeader(fileFrom);
				if (Arrays.equals(fileHeader, encryptor.getEncryptHeader())) {
					byte[] decrypted = decrypt(FileUtils.readFileToByteArray(fileFrom));
					byte[] subHeader = ArrayUtils.subarray(decrypted, 0, ZIP_HEADER.length);
					if (Arrays.equals(subHeader, ZIP_HEADER))
						com.veldenia.util.FileUtils.unzipToFolder(new ByteArrayInputStream(decrypted), fileTo);
					else
						FileUtils.writeByteArrayToFile(fileTo, decrypted);
					return true;
				}
			}
			byte[] fileHeader = com.veldenia.util.FileUtils.getFileHeader(fileFrom);
			if (Arrays.equals(fileHeader, ZIP_HEADER)) {
				com.veldenia.util.FileUtils.unzipToFolder(fileFrom, fileTo);
				return true;
			}
			return false;
		}

		/**
		 * The transform signature only allows IOException, so security failures are rethrown
		 * unchecked.
		 */
		protected byte[] decrypt(byte[] bytes) throws IOException {
			try {
				return encryptor.decrypt(bytes);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class ImageCompressTransformer implements com.veldenia.util.FileUtils.FileTransformer {

		Bitmap.CompressFormat format;

		public BitmapFactory.Options options;

		public ImageCompressTransformer(Bitmap.CompressFormat format) {
			this.format = format;

			options = new BitmapFactory.Options();
			// Mutable decoding lets a decoded bitmap be placed in options.inBitmap and reused for
			// later images.
			options.inMutable = true;
		}

		public void recycle() {
			if (options.inBitmap != null)
				options.inBitmap.recycle();
		}

		@Override
		public boolean transform(File fileFrom, File fileTo) throws IOException {
			// The extension match is case-sensitive, so "scan.BMP" is not converted.
			String ext = FilenameUtils.getExtension(fileFrom.getName());
			if (ext.equals("bmp")) {
				// Swaps the target's extension for the one matching format, e.g. "x/scan.bmp" gets
				// the extension returned for the chosen format.
				fileTo = new File(FilenameUtils.removeExtension(fileTo.getAbsolutePath()) + com.veldenia.util.FileUtils.compressFormatToExtension(format));
				com.veldenia.util.FileUtils.compressImage(fileFrom, fileTo, format, options);
				return true;
			}
			return false;
		}
	}
}
