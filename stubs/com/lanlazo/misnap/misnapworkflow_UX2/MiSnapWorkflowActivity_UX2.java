// Stand-in for the capture SDK's second (UX2) document capture screen, which can't be had here; it
// takes the picture as the first workflow's stand-in does.
package com.lanlazo.misnap.misnapworkflow_UX2;

import com.lanlazo.misnap.misnapworkflow.MiSnapWorkflowActivity;

public class MiSnapWorkflowActivity_UX2 extends MiSnapWorkflowActivity {
}
