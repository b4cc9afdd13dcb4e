/*
 * Stands in for the zxing camera QR scanner (com.google.zxing.client.android.CaptureActivity).
 * There is no camera here: the user types the code shown on the child's phone, and it is
 * returned as the string extra "codeqr" that the callers read. Back returns RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelrelio.genio.R;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText code = new EditText(this);
        code.setId(R.id.captureCode);
        code.setHint(R.string.capture_hint);
        code.setSingleLine(true);
        Button ok = new Button(this);
        ok.setId(R.id.captureOk);
        ok.setText(R.string.capture_ok);
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("codeqr", code.getText().toString().trim()));
            finish();
        });
        layout.addView(code);
        layout.addView(ok);
        setContentView(layout);
    }
}
