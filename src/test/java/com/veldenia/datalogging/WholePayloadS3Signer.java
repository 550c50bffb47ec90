package com.veldenia.datalogging;

import com.amazonaws.AmazonClientException;
import com.amazonaws.Request;
import com.amazonaws.services.s3.internal.AWSS3V4Signer;
import com.amazonaws.util.BinaryUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * S3's signature version 4 with the payload's hash in the signature, instead of the SDK's
 * aws-chunked uploads (each chunk signed), which the local S3 server (s3rver) stores undecoded.
 * The tests' and the example's UploadInfo has their client sign with it.
 */
public class WholePayloadS3Signer extends AWSS3V4Signer {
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
