package com.veldenia.datalogging;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * Where the data logging uploads: the bucket, the key prefix, the credentials and, when set, the
 * S3 endpoint (otherwise the SDK's own).
 */
public abstract class UploadInfo {

	protected final String _bucketName;
	protected final String _keyPrefix;
	protected String _endpoint;

	public UploadInfo(String bucketName, String keyPrefix) {
		_bucketName = bucketName;
		_keyPrefix = keyPrefix;
	}

	public String getBucketName() {
		return _bucketName;
	}

	public String getKeyPrefix() {
		return _keyPrefix;
	}

	/**
	 * @return the part of the key that the folders of the upload queue go under
	 */
	public String getUploadQueuePrefix(String queueName) {
		return queueName;
	}

	public abstract AWSCredentialsProvider getCredentialsProvider(Context context);

	/**
	 * @param endpoint an S3 endpoint such as "http://127.0.0.1:4568", reached with path-style
	 *                 access; null for the SDK's own
	 */
	public void setEndpoint(String endpoint) {
		_endpoint = endpoint;
	}

	/**
	 * Points the transfer manager's client at the endpoint, if one is set, with path-style access.
	 *
	 * @return xferMgr
	 */
	public TransferManager applyEndpoint(TransferManager xferMgr) {
		if (_endpoint != null) {
			AmazonS3 s3 = xferMgr.getAmazonS3Client();
			s3.setEndpoint(_endpoint);
			s3.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
		}
		return xferMgr;
	}
}
