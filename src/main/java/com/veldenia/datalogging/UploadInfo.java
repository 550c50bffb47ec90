package com.veldenia.datalogging;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.SignerFactory;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.internal.AWSS3V4Signer;
import com.amazonaws.util.BinaryUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the data logging uploads: the bucket, the key prefix, the credentials and, when set, the
 * S3 endpoint (otherwise the SDK's own).
 */
public abstract class UploadInfo {

    protected final String _bucketName;
    protected final String _keyPrefix;
    protected String _endpoint;

    static {
        SignerFactory.registerSigner(WholePayloadS3Signer.TYPE, WholePayloadS3Signer.class);
    }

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

    public String getEndpoint() {
        return _endpoint;
    }

    /**
     * @param endpoint an S3 endpoint such as "http://127.0.0.1:4568", reached with path-style
     *                 access; null for the SDK's own
     */
    public void setEndpoint(String endpoint) {
        _endpoint = endpoint;
    }

    /**
     * Points the transfer manager's client at the endpoint, if one is set, with path-style access
     * and uploads signed whole ({@link WholePayloadS3Signer}).
     *
     * @return xferMgr
     */
    public TransferManager applyEndpoint(TransferManager xferMgr) {
        if (_endpoint != null) {
            AmazonS3Client s3 = (AmazonS3Client) xferMgr.getAmazonS3Client();
            s3.setConfiguration(new ClientConfiguration().withSignerOverride(WholePayloadS3Signer.TYPE));
            s3.setEndpoint(_endpoint);
            s3.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        }
        return xferMgr;
    }

    /**
     * S3's signature version 4 with the payload's hash in the signature, instead of the SDK's
     * aws-chunked uploads (each chunk signed) that S3-compatible servers such as s3rver store
     * undecoded.
     */
    public static class WholePayloadS3Signer extends AWSS3V4Signer {
        public static final String TYPE = "WholePayloadS3SignerType";

        @Override
        protected String calculateContentHash(Request<?> request) {
            request.addHeader("x-amz-content-sha256", "required");
            InputStream payload = getBinaryRequestPayloadStream(request);
            payload.mark(-1);
            String hash = BinaryUtils.toHex(hash(payload));
            try {
                payload.reset();
            } catch (IOException e) {
                throw new AmazonClientException("can't reset the payload after hashing it", e);
            }
            return hash;
        }

        @Override
        protected void processRequestPayload(Request<?> request, HeaderSigningResult headerSigningResult) {
        }
    }
}
