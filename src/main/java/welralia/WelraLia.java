/*
 * Exposes document capture to a Cordova web app. execute maps an action name to a document type,
 * and startMiSnapWorkflow builds a JSON settings object and launches a capture activity for a
 * result with request code 3. onActivityResult then answers the saved callback with a Base64 image
 * or an error. The callback from the launching call is kept in pendingCallbackContext, so a later
 * accepted launch replaces the callback that the next result will answer. A one-second guard on
 * mTime rejects launches that come too close together.
 */
package welralia;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.lanlazo.misnap.misnapworkflow.MiSnapWorkflowActivity;
import com.lanlazo.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelraLia extends CordovaPlugin {

    private static final String TAG = WelraLia.class.getSimpleName();
    /**
     * Set by each accepted launch and read by onActivityResult; it is the only link between a
     * JavaScript call and the activity result.
     */
    private CallbackContext pendingCallbackContext = null;
    private static final long PREVENT_DOUBLE_CLICK_TIME_MS = 1000;
    private static int mUxWorkflow;
    private static int mGeoRegion;
    /**
     * Time in milliseconds of the last accepted launch; it starts at 0, so the first launch always
     * passes the guard.
     */
    private long mTime;




    /**
     * Returns true for the four handled actions, which tells Cordova the call was taken; any other
     * action returns false and leaves the call unhandled. The three capture actions answer later
     * through onActivityResult rather than here.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action){
            case "coolMethod":
                // args.getString(0) throws JSONException when the array is empty, and execute
                // passes it on to its caller.
                String message = args.getString(0);
                this.coolMethod(message, callbackContext);
                return true;
            case "IDFRONT":
                CARD_FRONT(callbackContext);
                return true;
            case "IDBACK":
                CARD_BACK(callbackContext);
                return true;
            case "PASSPORT":
                PASSPORT(callbackContext);
                return true;
            default:
                return false;
        }
    }


    /**
     * Echoes the message back as success; a null or empty string gets an error instead.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
    private void CHECK_FRONT(CallbackContext callbackContext) {
        startMiSnapWorkflow("CheckFront", callbackContext);
    }
    private void CHECK_BACK(CallbackContext callbackContext) {
        startMiSnapWorkflow("CheckBack", callbackContext);
    }
    private void DRIVER_LICENSE(CallbackContext callbackContext) {
        startMiSnapWorkflow("DRIVER_LICENSE", callbackContext);
    }
    private void CARD_FRONT(CallbackContext callbackContext) {
        startMiSnapWorkflow("ID_CARD_FRONT", callbackContext);
    }
    private void CARD_BACK(CallbackContext callbackContext) {
        startMiSnapWorkflow("ID_CARD_BACK", callbackContext);
    }
    private void PASSPORT(CallbackContext callbackContext) {
        startMiSnapWorkflow("PASSPORT", callbackContext);
    }


    private void startMiSnapWorkflow(String documentType, CallbackContext callbackContext) {
        // Example: with an accepted launch at 5000 ms, a call at 5600 ms gives 600 < 1000 and is
        // rejected; mTime stays at 5000, so a call at 6000 ms passes.
        if (System.currentTimeMillis() - this.mTime < PREVENT_DOUBLE_CLICK_TIME_MS) {
            callbackContext.error("Ocurrió un error al ejecutar el componente PREVENT_DOUBLE_CLICK_TIME_MS");
            return;
        } else {
            this.mTime = System.currentTimeMillis();
        }
        // Stored before the launch so onActivityResult can answer this call; a rejected double
        // click returns before this point and leaves the earlier callback in place.
        this.pendingCallbackContext =  callbackContext;
        JSONObject settings = new JSONObject();

        try {
            settings.put("MiSnapDocumentType", documentType );

            // Only the CheckFront type receives the geo region setting.
            if (documentType.equals("CheckFront")) {
                settings.put("config.geo", mGeoRegion);
            }

            // The mask sets bits 0 to 4 and 6 to 11, so its value is 4063; abs leaves each
            // positive power of two unchanged.
            if(documentType.equals("BARCODES")) {
                // Bitmask of the enabled barcode types
                settings.put("BarCodeTypes", java.lang.Math.abs(1) +
                        java.lang.Math.abs(1 << 1) +
                        java.lang.Math.abs(1 << 6) +
                        java.lang.Math.abs(1 << 9) +
                        java.lang.Math.abs(1 << 8) +
                        java.lang.Math.abs(1 << 7) +
                        java.lang.Math.abs(1 << 11) +
                        java.lang.Math.abs(1 << 10) +
                        java.lang.Math.abs(1 << 2) +
                        java.lang.Math.abs(1 << 3) +
                        java.lang.Math.abs(1 << 4)
                );
            }
            // These four flags go into every job, whatever the document type.
            settings.put("MiSnapAllowScreenshots", 1);
            settings.put("MiSnapTrackGlare", 1);
            settings.put("MiSnapFocusMode", 3);
            settings.put("MiSnapOrientation", 0);

        } catch (JSONException ex) {
            pendingCallbackContext.error("Ocurrió un error al ejecutar el componente " + ex);
            ex.printStackTrace();
        }

        Intent i;

        // The value 1 selects the first workflow activity; every other value, including the
        // default 0, selects the UX2 one.
        if (mUxWorkflow == 1) {
            i = new Intent(cordova.getActivity(), MiSnapWorkflowActivity.class);
        } else {
            i = new Intent(cordova.getActivity(), MiSnapWorkflowActivity_UX2.class);
        }

        // The settings travel as a single JSON string under this extra key rather than as separate
        // extras.
        i.putExtra("misnap.lanlazo.com.JobSettings", settings.toString());
        // Registers this plugin so Cordova routes the activity result back to its
        // onActivityResult.
        cordova.setActivityResultCallback(this);
        // Request code 3 is the value onActivityResult matches; results with any other request
        // code are ignored there.
        cordova.getActivity().startActivityForResult(i, 3);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Entro al metodo", "Todo casi correcto");

        switch (requestCode) {
        case 3:
            // This is an MiSnap Workflow Activity request.
            if (Activity.RESULT_OK == resultCode) {

                if(data != null) {

                    // Only the two success codes send the image back to the caller; any other code is an error.
                    String misnapResultCode = String.valueOf(data.getStringExtra("com.lanlazo.misnap.ResultCode"));
                    // String.valueOf turns a missing extra into the text "null", which falls to
                    // the default branch and is sent in the error.
                    switch (misnapResultCode) {
                        case "SuccessStillCamera":
                        case "SuccessVideo":
                            // Successful capture
                            // Get a byte[] of the results image
                            byte[] byteArray = data.getByteArrayExtra("com.lanlazo.misnap.PICTURE");
                            // Base64.DEFAULT breaks the output into lines of 76 characters.
                            String b64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                            Log.e("Test result",  b64.length() + " characters");

                            // The Base64 text, line breaks included, is the success value given to
                            // the JavaScript side.
                            pendingCallbackContext.success(b64);
                            break;
                        default:
                            pendingCallbackContext.error("Ocurrió un error al ejecutar el componente " + misnapResultCode);
                    }
                } else {
                    // A RESULT_OK that arrives without data is handled the same way as a cancel.
                    Toast.makeText(cordova.getActivity(), "MiSnap canceled", Toast.LENGTH_SHORT).show();
                    pendingCallbackContext.error("Ocurrió un error al ejecutar el componente, operacion cancelada");

                }
            } else if (Activity.RESULT_CANCELED == resultCode){
                Toast.makeText(cordova.getActivity(), "Operation canceled!!!", Toast.LENGTH_SHORT).show();
                pendingCallbackContext.error("Ocurrió un error al ejecutar el componente, operacion cancelada");

            // After the cancel error has been sent, any non-empty result code from the extra is
            // shown as the shutdown reason.
            if(data != null) {
                String resultCodeDescription = data.getStringExtra("com.lanlazo.misnap.ResultCode");
                if (resultCodeDescription != null && !resultCodeDescription.isEmpty())
                    Toast.makeText(cordova.getActivity(), "Shutdown reason: " + resultCodeDescription, Toast.LENGTH_SHORT).show();


            }
            }
            break;
        }
    }

}
