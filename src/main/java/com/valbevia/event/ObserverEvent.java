package com.valbevia.event;

import com.valbevia.model.MediaVenueFoursquare;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Events posted on the EventBus between the pickers and the chat screen.
 */
public class ObserverEvent {

    /**
     * Files the user picked, to be sent to the open thread.
     */
    public static class FileSelectActivityDelegate {
        public String attachType;
        public List<File> files;

        public FileSelectActivityDelegate(String attachType, ArrayList<File> files) {
            this.attachType = attachType;
            this.files = files;
        }
    }

    /**
     * The place the user picked, to be sent to the open thread as a map.
     */
    public static class LocationSelectActivityDelegate {
        public MediaVenueFoursquare venueFoursquare;

        public LocationSelectActivityDelegate(MediaVenueFoursquare venueFoursquare) {
            this.venueFoursquare = venueFoursquare;
        }
    }

    /**
     * Asks the chat screen to open the system photo and video chooser.
     */
    public static class StartPhotoSelectActivity {
    }

    /**
     * Asks the chat screen to open the system document chooser.
     */
    public static class StartDocumentSelectActivity {
    }
}
