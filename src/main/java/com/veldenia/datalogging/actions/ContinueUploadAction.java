/*
 * Uploads queued folders to an S3 bucket one at a time. It picks the lowest-sorting entry of the
 * first non-empty queue and polls the transfer on the service handler every second. When the
 * transfer finishes, it deletes the files that uploaded and any parents left empty. _currUpload is
 * the shared busy flag: it is set when an upload starts and cleared in onUploadDone. When
 * uploading is not possible or a transfer fails, a single timer rechecks canUpload every ten
 * seconds and restarts the cycle.
 */
package com.veldenia.datalogging.actions;

import android.content.Intent;

import com.amazonaws.mobileconnectors.s3.transfermanager.MultipleFileUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.util.Mimetypes;
import com.veldenia.datalogging.AbstractDataLoggingService;
import com.veldenia.datalogging.UploadInfo;
import com.veldenia.service.AbstractActionServiceAction;
import com.veldenia.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class ContinueUploadAction extends AbstractActionServiceAction<AbstractDataLoggingService> {

	protected static final long UPLOAD_POLL_RATE_MS = 1000;
	protected static final long RETRY_POLL_RATE_MS = 10000;

	protected TransferManager _xferMgr;
	/**
	 * Volatile because the handler thread writes it and later calls read it.
	 */
	protected volatile MultipleFileUpload _currUpload;

	protected Timer _retryTimer;

	public ContinueUploadAction(AbstractDataLoggingService svc) {
		super(svc);
		amendMimeTypes();
	}

	/**
	 * add json, yaml mime types if not found
	 */
	protected void amendMimeTypes() {
		Mimetypes mt = Mimetypes.getInstance();
		// If the SDK already maps ".json" to JSON, neither type is registered.
		if (mt.getMimetype("foo.json").equals("application/json"))
			return;
		mt.registerMimetype("json", "application/json");
		mt.registerMimetype("yaml", "text/yaml");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		UploadInfo uploadInfo = _parentService.getUploadInfo();

		if (_xferMgr == null)
			_xferMgr = uploadInfo.applyEndpoint(new TransferManager(uploadInfo.getCredentialsProvider(_parentService)));

		if (isUploading()) {
			_logger.debug("currently uploading");
			return;
		}

		if (!_parentService.canUpload()) {
			_logger.debug("can't upload; will try later");
			startRetryTimer();
			return;
		}

		File uploadFolder = getNextUploadFolderFromQueue();
		if (uploadFolder == null) {
			_logger.debug("no more files to upload; stopping service");
			_parentService.stopSelf();
			return;
		}

		String queueName = uploadFolder.getParentFile().getName();
		LinkedList<File> files = FileUtils.getSortedFiles(uploadFolder);
		// An empty queue entry is deleted, and a retry is scheduled so the remaining entries are
		// picked up later.
		if (files.size() == 0) {
			_logger.debug("no files to upload; will try later");
			startRetryTimer();
			org.apache.commons.io.FileUtils.deleteQuietly(uploadFolder);
			return;
		}

		String keyPrefix = FileUtils.joinPaths(new String[]{uploadInfo.getKeyPrefix(), uploadInfo.getUploadQueuePrefix(queueName), uploadFolder.getName()});

		startUpload(uploadInfo.getBucketName(), keyPrefix, uploadFolder, files);
	}

	protected void startUpload(String bucketName, final String keyPrefix, final File uploadFolder, LinkedList<File> files) {
		_logger.debug("uploading {} ({} files) => {}/{}", uploadFolder, files.size(), bucketName, keyPrefix);

		// start the upload
		_currUpload = _xferMgr.uploadFileList(bucketName, keyPrefix,
				uploadFolder, files);

		// post a progress check handler to monitor the upload
		_parentService.getHandler().post(new Runnable() {
			@Override
			public void run() {
				_logger.debug("progress {}: done? {}, state={}, progress={}",
						uploadFolder.getName(),
						_currUpload.isDone(),
						_currUpload.getState().toString(),
						_currUpload.getProgress().getPercentTransferred());
				if (_currUpload.isDone()) {
					onUploadDone(keyPrefix, uploadFolder);
				} else {
					_parentService.getHandler().postDelayed(this, UPLOAD_POLL_RATE_MS);
				}
			}
		});
	}

	protected void onUploadDone(String keyPrefix, File uploadFolder) {
		// check for success
		Transfer.TransferState state = _currUpload.getState();

		// delete all the successfully uploaded files
		for (Upload xfer : _currUpload.getSubTransfers()) {
			try {
				// Stripping the prefix turns the object key back into a path under uploadFolder.
				// For example, prefix "p/main/0001" and key "p/main/0001/img/a.jpg" give
				// "/img/a.jpg", which resolves inside uploadFolder. A failed sub-upload throws
				// here and its file is kept for a later attempt.
				String relPath = xfer.waitForUploadResult().getKey().replace(keyPrefix, "");
				File path = new File(uploadFolder, relPath);
				_logger.debug("deleting {}", path);
				path.delete();
				deleteEmptyParents(path.getParentFile());
			} catch (Exception e) { }
		}

		// only move onto the next upload queue if all files have been uploaded successfully
		if (state == Transfer.TransferState.Completed) {
			_parentService.continueUpload();
		} else {
			try {
				_logger.error("{}", _currUpload.waitForException());
			} catch (InterruptedException err) {
				_logger.error("{}", err);
			}
			startRetryTimer();
		}

		_currUpload = null;
	}

	protected boolean isUploading() {
		return (_currUpload != null);
	}

	/**
	 * Queues are tried in the order listFiles returns them. Within a queue, entries are sorted by
	 * path so the lowest name goes first.
	 */
	protected File getNextUploadFolderFromQueue() {
		File queuesDir = _parentService.getQueuesDir();
		File[] queues = queuesDir.listFiles();
		if (queues == null)
			return null;
		for (File queue : queues) {
			if (!queue.isDirectory())
				continue;
			File[] files = queue.listFiles();
			if (files == null || files.length == 0)
				continue;
			Arrays.sort(files);
			return files[0];
		}
		return null;
	}

	protected void deleteEmptyParents(File dir) {
		// Climbs upward while a directory is empty or cannot be listed, for example because it no
		// longer exists. This removes the upload folder and then any queue folder it leaves empty.
		while ((dir.listFiles() == null) || (dir.listFiles().length == 0)) {
			_logger.debug("deleting {}", dir);
			org.apache.commons.io.FileUtils.deleteQuietly(dir);
			dir = dir.getParentFile();
		}
	}

	/**
	 * Synchronized with stopRetryTimer so at most one timer exists. The timer first fires ten
	 * seconds after start, then every ten seconds, and stops itself before restarting the upload.
	 */
	protected synchronized void startRetryTimer() {
		if (_retryTimer != null)
			return;
		_retryTimer = new Timer();
		_retryTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				_logger.debug("checking connectivity");
				if (_parentService.canUpload()) {
					stopRetryTimer();
					_parentService.continueUpload();
				}
			}
		}, RETRY_POLL_RATE_MS, RETRY_POLL_RATE_MS);
	}

	protected synchronized void stopRetryTimer() {
		if (_retryTimer == null)
			return;
		_retryTimer.cancel();
		_retryTimer = null;
	}
}
