// Stand-in for the capture SDK's document capture screen (the first workflow), which can't be had
// here. A file plays the camera: <files dir>/<MiSnapDocumentType>.jpg is the picture taken.
package com.lanlazo.misnap.misnapworkflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MiSnapWorkflowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            JSONObject settings = new JSONObject(getIntent().getStringExtra("misnap.lanlazo.com.JobSettings"));
            File picture = new File(getFilesDir(), settings.getString("MiSnapDocumentType") + ".jpg");
            if (picture.isFile()) {
                result.putExtra("com.lanlazo.misnap.ResultCode", "SuccessStillCamera");
                result.putExtra("com.lanlazo.misnap.PICTURE", Files.readAllBytes(picture.toPath()));
                setResult(RESULT_OK, result);
            } else {
                result.putExtra("com.lanlazo.misnap.ResultCode", "NoPicture: " + picture.getName());
                setResult(RESULT_CANCELED, result);
            }
        } catch (JSONException | IOException e) {
            result.putExtra("com.lanlazo.misnap.ResultCode", "Failed: " + e);
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }
}
