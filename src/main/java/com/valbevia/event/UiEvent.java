package com.valbevia.event;

import com.valbevia.model.ThreadItem;

/**
 * Events posted on the EventBus to tell screens that settings, counters or threads changed.
 */
public class UiEvent {

    public static class UpdateThemeEvent {
    }

    public static class SectionUpdateEvent {
    }

    public static class UpdateTextSizeEvent {
    }

    public static class UpdateTextStyleEvent {
    }

    public static class ChangeBubbleColorEvent {
    }

    /**
     * Posted when an upload ends, with or without success.
     */
    public static class HideProgressBarDelegate {
    }

    /**
     * A thread setting changed on the server: 0 archived, 1 deleted, 2 left or blocked,
     * 3 marked unread, 4 colour changed.
     */
    public static class ChangeSettingsThreadDelegate {
        public int which;

        public ChangeSettingsThreadDelegate(int which) {
            this.which = which;
        }
    }

    /**
     * The ARGB colour picked in the colour picker; 0 when none was picked.
     */
    public static class ApplyColorThreadDelegate {
        public int color;

        public ApplyColorThreadDelegate(int color) {
            this.color = color;
        }
    }

    public static class ThreadColorMoreOverflowDelegate {
        public ThreadItem threadItem;

        public ThreadColorMoreOverflowDelegate(ThreadItem threadItem) {
            this.threadItem = threadItem;
        }
    }

    public static class CountFeedsEvent {
        public int count;

        public CountFeedsEvent(int count) {
            this.count = count;
        }
    }

    public static class CountFriendsEvent {
        public int count;

        public CountFriendsEvent(int count) {
            this.count = count;
        }
    }

    public static class CountMessageNotificationsEvent {
        public int count;

        public CountMessageNotificationsEvent(int count) {
            this.count = count;
        }
    }

    public static class CountNotificationsEvent {
        public int count;

        public CountNotificationsEvent(int count) {
            this.count = count;
        }
    }
}
