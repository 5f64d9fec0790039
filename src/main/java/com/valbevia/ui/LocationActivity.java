package com.valbevia.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.valbevia.R;
import com.valbevia.event.ObserverEvent;
import com.valbevia.model.MediaVenueFoursquare;

import java.util.Locale;

import de.greenrobot.event.EventBus;

/**
 * Location attach screen. It offers the newest last known location of the enabled providers.
 * Send posts ObserverEvent.LocationSelectActivityDelegate on the main thread (ChatActivity starts
 * an AsyncTask from it) and closes; Cancel just closes.
 */
public class LocationActivity extends AppCompatActivity {

    Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        location = getLastKnownLocation();
        TextView textView = (TextView) findViewById(R.id.location_text);
        View sendButton = findViewById(R.id.location_send);
        if (location == null) {
            textView.setText(R.string.location_unavailable);
            sendButton.setEnabled(false);
        } else {
            textView.setText(formatCoordinates(location));
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaVenueFoursquare venue = new MediaVenueFoursquare();
                venue.lat = location.getLatitude();
                venue.lng = location.getLongitude();
                venue.title = getString(R.string.location_my_location);
                venue.address = formatCoordinates(location);
                EventBus.getDefault().post(new ObserverEvent.LocationSelectActivityDelegate(venue));
                finish();
            }
        });
        findViewById(R.id.location_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The newest fix among the enabled providers, or null. A provider whose permission is not
     * granted is skipped.
     */
    Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location candidate = locationManager.getLastKnownLocation(provider);
                if (candidate != null && (best == null || candidate.getTime() > best.getTime())) {
                    best = candidate;
                }
            } catch (SecurityException e) {
                // This provider needs a permission the user has not granted.
            }
        }
        return best;
    }

    static String formatCoordinates(Location location) {
        return String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
    }
}
