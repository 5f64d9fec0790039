package com.valbevia.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valbevia.event.ObserverEvent;

import de.greenrobot.event.EventBus;

/**
 * Photo and video attach entry. It asks ChatActivity, which subscribes to
 * ObserverEvent.StartPhotoSelectActivity, to open the system image/video chooser, and closes at
 * once.
 */
public class PhotoAlbumPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().post(new ObserverEvent.StartPhotoSelectActivity());
        finish();
    }
}
