/*
 * Declares a single callback for receiving a result Bundle; Processor extends it.
 */
package com.qualevik.sdk.face.pipeline;

import android.os.Bundle;

public interface BundleListener {
    void onResult(Bundle extras);
}
