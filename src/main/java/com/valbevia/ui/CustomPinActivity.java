/*
 * Every entry, whether from the keyboard's Done action or the confirm button, goes through
 * onCodeEntered. It clears the field and branches on type, and while a PIN is being set it also
 * checks whether a first entry is already held. Setting a PIN takes two steps tracked in
 * firstCode. Every other type compares the entry with the PIN read from AppPreferences.
 */
package com.valbevia.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.valbevia.R;
import com.valbevia.preferences.AppPreferences;

/**
 * The app's PIN screen. The int extra "type" picks the job: 0 sets a new PIN (entered twice and
 * stored in AppPreferences), 1 disables the lock and 4 unlocks the app (both ask for the stored
 * PIN). Each returns RESULT_OK once done; Back returns RESULT_CANCELED. A wrong PIN shows an error
 * and the screen stays.
 */
public class CustomPinActivity extends AppCompatActivity {

    /**
     * Only type 0 is named here; any other value, 1 included, takes the branch that checks the
     * stored PIN.
     */
    static final int TYPE_ENABLE = 0;
    static final int TYPE_UNLOCK = 4;
    /**
     * Entries shorter than this are refused before any comparison, so a three-digit entry never
     * reaches the stored-PIN check and never counts as a first entry.
     */
    static final int MIN_LENGTH = 4;

    int type;
    /**
     * Holds the first entry while a PIN is being set, and null means the next entry is the first.
     * It is a plain field, so a recreated activity starts over at the first step.
     */
    String firstCode;
    TextView titleView;
    TextView errorView;
    EditText codeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_pin);
        // A missing extra falls back to the unlock job.
        type = getIntent().getIntExtra("type", TYPE_UNLOCK);
        titleView = (TextView) findViewById(R.id.pin_title);
        errorView = (TextView) findViewById(R.id.pin_error);
        codeView = (EditText) findViewById(R.id.pin_code);
        titleView.setText(type == TYPE_ENABLE ? R.string.pin_enter_new : R.string.pin_enter_current);
        codeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onCodeEntered(codeView.getText().toString());
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.pin_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCodeEntered(codeView.getText().toString());
            }
        });
    }

    void onCodeEntered(String code) {
        // The field is cleared before any check, so each step, including the one after an error,
        // starts from an empty field.
        codeView.setText("");
        if (code.length() < MIN_LENGTH) {
            showError(R.string.pin_too_short);
        } else if (type == TYPE_ENABLE) {
            // Example: 1234 then 1234 stores 1234 and closes. 1234 then 5678 drops firstCode,
            // restores the first title and shows the mismatch error.
            if (firstCode == null) {
                firstCode = code;
                errorView.setVisibility(View.GONE);
                titleView.setText(R.string.pin_confirm_new);
            } else if (firstCode.equals(code)) {
                AppPreferences.INSTANCE.setLockSecurityCode(code);
                setResult(RESULT_OK);
                finish();
            } else {
                firstCode = null;
                titleView.setText(R.string.pin_enter_new);
                showError(R.string.pin_mismatch);
            }
        } else if (code.equals(AppPreferences.INSTANCE.getLockSecurityCode())) {
            setResult(RESULT_OK);
            finish();
        } else {
            showError(R.string.pin_wrong);
        }
    }

    void showError(int resId) {
        errorView.setText(resId);
        errorView.setVisibility(View.VISIBLE);
    }
}
