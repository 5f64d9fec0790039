/*
 * Stand-in state of the social network for StandInServer: people, message threads with their
 * messages, colours and archived/unread flags, site notifications and uploaded files. Plain
 * public fields, so a run or a test can seed the state and read it back; the operations below are
 * what the server's routes do with a request's data.
 */
package com.valbevia.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessengerState {

    public static class Person {
        public String id;
        public String name;
        public String vanity;

        public Person(String id, String name, String vanity) {
            this.id = id;
            this.name = name;
            this.vanity = vanity;
        }
    }

    public static class Message {
        public String senderId;
        public String body;
        public long timestamp;
        /** Ids of the uploads sent with this message. */
        public final List<String> attachmentIds = new ArrayList<>();
        public String stickerId;
        /** Set for log messages, e.g. "log:unsubscribe". */
        public String logType;
    }

    public static class ChatThread {
        /** For a one-to-one thread, the other user's id. */
        public String threadFbid;
        /** The id in message links ("tid"), e.g. "cid.g.2001". */
        public String threadId;
        /** Null for a one-to-one thread. */
        public String name;
        public boolean group;
        /** "#RRGGBB" or null for the default colour. */
        public String color;
        public boolean archived;
        public int unreadCount;
        public final List<String> participantIds = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();

        public long lastMessageTimestamp() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).timestamp;
        }
    }

    public static class SiteNotification {
        public String text;
        /** A path on the mobile site, e.g. "/story.php?story_fbid=1". */
        public String link;
        public String fromId;
        /** Milliseconds. */
        public long time;
        public boolean unread;
    }

    public static class Upload {
        public String id;
        /** "image", "video", "audio" or "file", after the content type. */
        public String kind;
        public String fileName;
        public String contentType;
        public byte[] data;
    }

    public String userId = "1000";
    public final Map<String, Person> people = Collections.synchronizedMap(new LinkedHashMap<String, Person>());
    public final List<ChatThread> threads = Collections.synchronizedList(new ArrayList<ChatThread>());
    public final List<SiteNotification> notifications = Collections.synchronizedList(new ArrayList<SiteNotification>());
    public final Map<String, Upload> uploads = Collections.synchronizedMap(new LinkedHashMap<String, Upload>());

    private long nextId = 5000;

    /** Plain seed data: the current user, three others, two one-to-one threads and a group. */
    public static MessengerState seeded() {
        MessengerState state = new MessengerState();
        long now = System.currentTimeMillis();
        state.addPerson(new Person("1000", "Alex Moreau", "alex.moreau"));
        state.addPerson(new Person("1001", "Bea Lindqvist", "bea.lindqvist"));
        state.addPerson(new Person("1002", "Chidi Okafor", "chidi.okafor"));
        state.addPerson(new Person("1003", "Dana Weiss", "dana.weiss"));

        ChatThread bea = state.oneToOne("1001");
        state.addMessage(bea, "1000", "Are we still on for lunch?", now - 3600000);
        state.addMessage(bea, "1001", "Yes, 12:30 at the usual place", now - 600000);
        bea.unreadCount = 1;

        ChatThread chidi = state.oneToOne("1002");
        chidi.color = "#FF7E29";
        state.addMessage(chidi, "1002", "Thanks for the photos!", now - 86400000);

        ChatThread group = state.group("2001", "Weekend hike", "1000", "1001", "1002", "1003");
        state.addMessage(group, "1003", "Saturday 8am at the station?", now - 7200000);
        state.addMessage(group, "1001", "Works for me", now - 7000000);

        SiteNotification comment = new SiteNotification();
        comment.text = "Dana Weiss commented on your photo.";
        comment.link = "/photo.php?fbid=3001&notif_t=photo_comment";
        comment.fromId = "1003";
        comment.time = now - 300000;
        comment.unread = true;
        state.notifications.add(comment);
        SiteNotification tagged = new SiteNotification();
        tagged.text = "Chidi Okafor tagged you in a post.";
        tagged.link = "/story.php?story_fbid=3002&notif_t=tagged";
        tagged.fromId = "1002";
        tagged.time = now - 90000000;
        state.notifications.add(tagged);
        return state;
    }

    public void addPerson(Person person) {
        people.put(person.id, person);
    }

    /** The one-to-one thread with this user, made if there is none. */
    public synchronized ChatThread oneToOne(String otherUserId) {
        ChatThread thread = find(otherUserId);
        if (thread != null && !thread.group) return thread;
        thread = new ChatThread();
        thread.threadFbid = otherUserId;
        thread.threadId = "cid.c." + userId + ":" + otherUserId;
        thread.participantIds.add(otherUserId);
        thread.participantIds.add(userId);
        threads.add(thread);
        return thread;
    }

    public synchronized ChatThread group(String threadFbid, String name, String... participantIds) {
        ChatThread thread = new ChatThread();
        thread.threadFbid = threadFbid;
        thread.threadId = "cid.g." + threadFbid;
        thread.name = name;
        thread.group = true;
        Collections.addAll(thread.participantIds, participantIds);
        threads.add(thread);
        return thread;
    }

    /** The thread whose thread_fbid or thread_id is this key. */
    public synchronized ChatThread find(String key) {
        if (key == null) return null;
        for (ChatThread thread : threads) {
            if (key.equals(thread.threadFbid) || key.equals(thread.threadId)) return thread;
        }
        return null;
    }

    public synchronized Message addMessage(ChatThread thread, String senderId, String body, long timestamp) {
        Message message = new Message();
        message.senderId = senderId;
        message.body = body;
        message.timestamp = timestamp;
        thread.messages.add(message);
        if (senderId.equals(userId)) thread.unreadCount = 0;
        return message;
    }

    /** Threads of the inbox (not archived), newest first. */
    public synchronized List<ChatThread> inbox() {
        List<ChatThread> list = new ArrayList<>();
        for (ChatThread thread : threads) {
            if (!thread.archived) list.add(thread);
        }
        Collections.sort(list, new Comparator<ChatThread>() {
            @Override
            public int compare(ChatThread a, ChatThread b) {
                return Long.compare(b.lastMessageTimestamp(), a.lastMessageTimestamp());
            }
        });
        return list;
    }

    public synchronized boolean delete(String key) {
        ChatThread thread = find(key);
        return thread != null && threads.remove(thread);
    }

    /** Takes the user out of a group thread, with the log message the site shows. */
    public synchronized Message leave(ChatThread thread, String leavingUserId, long timestamp) {
        thread.participantIds.remove(leavingUserId);
        Message message = addMessage(thread, leavingUserId, displayName(leavingUserId) + " left the conversation.", timestamp);
        message.logType = "log:unsubscribe";
        return message;
    }

    public synchronized Upload upload(String fileName, String contentType, byte[] data) {
        Upload upload = new Upload();
        upload.id = String.valueOf(nextId++);
        upload.fileName = fileName;
        upload.contentType = contentType == null ? "application/octet-stream" : contentType;
        upload.data = data;
        String type = upload.contentType.toLowerCase();
        upload.kind = type.startsWith("image/") ? "image" : type.startsWith("video/") ? "video"
                : type.startsWith("audio/") ? "audio" : "file";
        uploads.put(upload.id, upload);
        return upload;
    }

    public String displayName(String personId) {
        Person person = people.get(personId);
        return person == null ? personId : person.name;
    }

    /** The thread's name, or the other participants' names for an unnamed thread. */
    public String title(ChatThread thread) {
        if (thread.name != null && !thread.name.isEmpty()) return thread.name;
        StringBuilder title = new StringBuilder();
        for (String id : thread.participantIds) {
            if (id.equals(userId)) continue;
            if (title.length() > 0) title.append(", ");
            title.append(displayName(id));
        }
        return title.toString();
    }

    public static String pictureUrl(String personId) {
        return "https://graph.facebook.com/" + personId + "/picture?type=normal";
    }
}
