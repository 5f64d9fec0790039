package com.valbevia.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valbevia.event.ObserverEvent;

import de.greenrobot.event.EventBus;

/**
 * Document attach entry. It asks ChatActivity, which subscribes to
 * ObserverEvent.StartDocumentSelectActivity, to open the system picker for any file type, and
 * closes at once.
 */
public class DocumentSelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().post(new ObserverEvent.StartDocumentSelectActivity());
        finish();
    }
}
