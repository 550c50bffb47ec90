package com.veldenia.datalogging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.veldenia.datalogging.actions.AddFolderToQueueAction;
import com.veldenia.datalogging.actions.ContinueUploadAction;
import com.veldenia.service.AbstractActionServiceAction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data logging service: queues folders (intent action {@link #ACTION_ADD_FOLDER_TO_QUEUE})
 * and uploads the queue to S3 ({@link #ACTION_CONTINUE_UPLOAD}), stopping itself when the queue
 * is empty. Each start intent goes to its action on the service's own handler thread. An app
 * subclasses it and tells whether logging is on and where to upload.
 */
public abstract class AbstractDataLoggingService extends Service {

	public static final String ACTION_ADD_FOLDER_TO_QUEUE = "com.veldenia.datalogging.action.ADD_FOLDER_TO_QUEUE";
	public static final String ACTION_CONTINUE_UPLOAD = "com.veldenia.datalogging.action.CONTINUE_UPLOAD";

	/**
	 * The extras of an {@link #ACTION_ADD_FOLDER_TO_QUEUE} intent; toString() is the extra's key.
	 */
	public enum IntentExtra {
		/** String[]: the folders to queue */
		FilePaths,
		/** Bitmap.CompressFormat that .bmp images are compressed to (JPEG when absent) */
		CompressFormat,
		/** String: the queue's name ("main" when absent) */
		UploadQueue,
		/** String: the folder's name in the queue */
		ToName,
		/** boolean: move rather than copy the files */
		Move,
		/** Encryptor whose encrypted files are decrypted on the way */
		Encryptor;

		@Override
		public String toString() {
			return "com.veldenia.datalogging.extra." + name();
		}
	}

	protected final Logger _logger = LoggerFactory.getLogger(getClass());

	protected final Map<String, AbstractActionServiceAction<AbstractDataLoggingService>> _actions = new HashMap<>();

	protected HandlerThread _handlerThread;
	protected Handler _handler;

	/**
	 * @return whether folders are queued at all
	 */
	public abstract boolean isEnabled();

	public abstract UploadInfo getUploadInfo();

	@Override
	public void onCreate() {
		super.onCreate();
		_actions.put(ACTION_ADD_FOLDER_TO_QUEUE, new AddFolderToQueueAction(this));
		_actions.put(ACTION_CONTINUE_UPLOAD, new ContinueUploadAction(this));
		_handlerThread = new HandlerThread(getClass().getSimpleName());
		_handlerThread.start();
		_handler = new Handler(_handlerThread.getLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		postIntent(intent);
		return START_NOT_STICKY;
	}

	/**
	 * Handles the intent on the service's handler thread.
	 */
	protected void postIntent(final Intent intent) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				handleIntent(intent);
			}
		});
	}

	protected void handleIntent(Intent intent) {
		AbstractActionServiceAction<AbstractDataLoggingService> action = _actions.get(intent.getAction());
		if (action == null) {
			_logger.warn("no action for {}", intent);
			return;
		}
		try {
			action.onHandleIntent(intent);
		} catch (Exception e) {
			_logger.error("{} failed", intent.getAction(), e);
		}
	}

	@Override
	public void onDestroy() {
		_handlerThread.quitSafely();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public File getQueuesDir() {
		return new File(getFilesDir(), "datalogging/queues");
	}

	public File getStagingDir() {
		return new File(getFilesDir(), "datalogging/staging");
	}

	/**
	 * Called for each queued folder that was dropped because its queue was full.
	 */
	public void onSessionIgnored(String name) {
		_logger.warn("upload queue full; dropped {}", name);
	}

	/**
	 * Hands the upload its next step on the service's handler thread.
	 */
	public void continueUpload() {
		postIntent(new Intent(ACTION_CONTINUE_UPLOAD));
	}

	/**
	 * @return whether a network is connected
	 */
	public boolean canUpload() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public Handler getHandler() {
		return _handler;
	}
}
