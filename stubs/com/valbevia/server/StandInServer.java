/*
 * Stand-in for the servers the app calls over HTTP: the social network's pages and messenger
 * endpoints, and the app's own server (update check, remote config, push registration). A small
 * working server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1, with in-memory state
 * (MessengerState for the network, the maps below for the app's server). start() points the
 * setting "valbevia.server" at it, so Utils.serverUrl sends each request here as
 * /<original host>/<original path>?<original query>.
 */
package com.valbevia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {

    /** One uploaded part of a multipart/form-data body. */
    public static class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** One request as the routes see it: its path, its query and form fields, its uploaded files. */
    public static class Call {
        public final String hostPath;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final List<Part> parts = new ArrayList<>();

        Call(String hostPath, String query, byte[] body, String contentType) {
            this.hostPath = hostPath;
            parseForm(query);
            if (contentType == null) return;
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            }
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (IOException ignored) {
                }
            }
        }

        /** Splits the body at the boundary lines; each part is its headers, a blank line, its data. */
        private void parseMultipart(byte[] body, String boundary) {
            // ISO-8859-1 maps each byte to one char; the two chars put in front shift indexes by 2.
            String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "\r\n--" + boundary.replace("\"", "");
            int at = text.indexOf(delimiter);
            while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
                int headersStart = at + delimiter.length();
                int dataStart = text.indexOf("\r\n\r\n", headersStart) + 4;
                int next = text.indexOf(delimiter, dataStart);
                if (dataStart < 4 || next < 0) break;
                String headers = text.substring(headersStart, dataStart);
                byte[] data = Arrays.copyOfRange(body, dataStart - 2, next - 2);
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(headers);
                String partName = name.find() ? name.group(1) : "";
                if (fileName.find()) {
                    parts.add(new Part(partName, fileName.group(1), type.find() ? type.group(1).trim() : null, data));
                } else {
                    params.put(partName, new String(data, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The values of the fields named like the pattern, e.g. "ids\\[(.*)\\]", by its group 1. */
        public Map<String, String> indexed(String pattern) {
            Map<String, String> found = new LinkedHashMap<>();
            Pattern compiled = Pattern.compile(pattern);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                Matcher matcher = compiled.matcher(entry.getKey());
                if (matcher.matches()) found.put(matcher.group(1), entry.getValue());
            }
            return found;
        }
    }

    /** What a route answers. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object value) {
            return text("application/json", new Gson().toJson(value));
        }

        public static Reply text(String contentType, String body) {
            return new Reply(200, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        /** The messenger endpoints' form: "for (;;);" in front of {"__ar":1,"payload":...}. */
        public static Reply site(Object payload) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("__ar", 1);
            answer.put("payload", payload);
            return text("application/x-javascript", "for (;;);" + new GsonBuilder().serializeNulls().create().toJson(answer));
        }

        public static Reply error(int status, String message) {
            return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Route {
        Reply answer(Call call) throws Exception;
    }

    private static final String APP_SERVER = "updates.example";
    private static final String MESSENGER = "www.messenger.com";
    private static final String MOBILE = "m.facebook.com";

    /** Every request received, in order, so a run can see what reached the server. */
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    /** The update check's answer (checkUpdateVersion.json); a run may change or remove keys. */
    public final Map<String, Object> update = new ConcurrentHashMap<>();
    /** The remote config (remoteConfig.json): the CSS and scripts the app injects in its pages. */
    public final Map<String, Object> remoteConfig = new ConcurrentHashMap<>();
    /** The push registrations of the app's server, by facebookId: token, notifications, messages. */
    public final Map<String, Map<String, String>> pushRegistrations = new ConcurrentHashMap<>();
    /** The social network's state. */
    public final MessengerState messenger = MessengerState.seeded();

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Routes whose key holds '*' (any characters), tried in the order they were added. */
    private final Map<Pattern, Route> patternRoutes = Collections.synchronizedMap(new LinkedHashMap<Pattern, Route>());
    private HttpServer server;

    public StandInServer() {
        update.put("ad_type", "banner");
        update.put("package", "com.valbevia");
        update.put("new_package", "com.valbevia");
        update.put("title_update_app", "Update");
        update.put("msg_update_app", "A new version is available.");
        update.put("holidays", false);
        update.put("support_pro", true);
        route(APP_SERVER + "/checkUpdateVersion.json", new Route() {
            @Override
            public Reply answer(Call call) {
                return Reply.json(new LinkedHashMap<>(update));
            }
        });
        remoteConfig.put("css_all", "#header{position:fixed;top:0}");
        remoteConfig.put("css_msg", "._5rgt{word-wrap:break-word}");
        remoteConfig.put("css_thread_list", "._5rgr{padding:4px 8px}");
        remoteConfig.put("css_thread_info", "._5rgu{display:none}");
        remoteConfig.put("css_feeds", "._5rgs{margin:0}");
        remoteConfig.put("css_buddylist", "._5rgv{display:block}");
        remoteConfig.put("javascript_1", "javascript:document.body.classList.add('valbevia');");
        remoteConfig.put("javascript_2", "javascript:window.scrollTo(0,0);");
        route(APP_SERVER + "/remoteConfig.json", new Route() {
            @Override
            public Reply answer(Call call) {
                return Reply.json(new LinkedHashMap<>(remoteConfig));
            }
        });
        appServerRoutes();
        messengerRoutes();
        mobileSiteRoutes();
        staticRoutes();
    }

    private void route(String hostPath, Route route) {
        if (hostPath.contains("*")) {
            patternRoutes.put(Pattern.compile(Pattern.quote(hostPath).replace("*", "\\E.*\\Q")), route);
        } else {
            routes.put(hostPath, route);
        }
    }

    // ---- the app's own server: push registration -------------------------------------------

    private void appServerRoutes() {
        route(APP_SERVER + "/push/register", new Route() {
            @Override
            public Reply answer(Call call) {
                String id = call.param("facebookId");
                if (id == null || call.param("token") == null) return Reply.error(400, "facebookId and token required");
                Map<String, String> registration = new ConcurrentHashMap<>();
                registration.put("token", call.param("token"));
                putIfSent(call, registration, "notifications");
                putIfSent(call, registration, "messages");
                pushRegistrations.put(id, registration);
                return Reply.json(registration);
            }
        });
        route(APP_SERVER + "/push/token", new Route() {
            @Override
            public Reply answer(Call call) {
                Map<String, String> registration = registration(call);
                if (registration == null || call.param("token") == null) return Reply.error(404, "not registered");
                registration.put("token", call.param("token"));
                return Reply.json(registration);
            }
        });
        route(APP_SERVER + "/push/settings", new Route() {
            @Override
            public Reply answer(Call call) {
                Map<String, String> registration = registration(call);
                if (registration == null) return Reply.error(404, "not registered");
                putIfSent(call, registration, "notifications");
                putIfSent(call, registration, "messages");
                return Reply.json(registration);
            }
        });
        route(APP_SERVER + "/push/logout", new Route() {
            @Override
            public Reply answer(Call call) {
                String id = call.param("facebookId");
                if (id == null || pushRegistrations.remove(id) == null) return Reply.error(404, "not registered");
                return Reply.json(Collections.singletonMap("facebookId", id));
            }
        });
    }

    private Map<String, String> registration(Call call) {
        String id = call.param("facebookId");
        return id == null ? null : pushRegistrations.get(id);
    }

    private static void putIfSent(Call call, Map<String, String> registration, String key) {
        if (call.param(key) != null) registration.put(key, call.param(key));
    }

    // ---- www.messenger.com and upload.messenger.com -----------------------------------------

    private void messengerRoutes() {
        // None of these routes checks a session cookie or form token, unlike the messenger site,
        // which refuses these calls without a logged-in session.
        final MessengerState state = messenger;
        route(MESSENGER + "/ajax/mercury/threadlist_info.php", new Route() {
            @Override
            public Reply answer(Call call) {
                int offset = intParam(call, "inbox[offset]", 0);
                int limit = intParam(call, "inbox[limit]", 20);
                List<MessengerState.ChatThread> inbox = state.inbox();
                List<Object> threads = new ArrayList<>();
                Map<String, Object> participants = new LinkedHashMap<>();
                synchronized (state) {
                    for (MessengerState.ChatThread thread : inbox.subList(Math.min(offset, inbox.size()), Math.min(offset + limit, inbox.size()))) {
                        threads.add(threadItem(thread));
                        for (String id : thread.participantIds) participants.put(id, participant(id));
                    }
                }
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("threads", threads);
                payload.put("participants", new ArrayList<>(participants.values()));
                return Reply.site(payload);
            }
        });
        route(MESSENGER + "/messaging/save_thread_color", new Route() {
            @Override
            public Reply answer(Call call) {
                MessengerState.ChatThread thread = state.find(call.param("thread_or_other_fbid"));
                if (thread == null) return Reply.error(404, "no such thread");
                String color = call.param("color_choice");
                thread.color = color == null || color.isEmpty() ? null : color;
                return Reply.site(null);
            }
        });
        route(MESSENGER + "/ajax/mercury/change_archived_status.php", new Route() {
            @Override
            public Reply answer(Call call) {
                List<MessengerState.ChatThread> changed = new ArrayList<>();
                for (Map.Entry<String, String> id : call.indexed("ids\\[(.+)\\]").entrySet()) {
                    MessengerState.ChatThread thread = state.find(id.getKey());
                    if (thread != null) {
                        thread.archived = Boolean.parseBoolean(id.getValue());
                        changed.add(thread);
                    }
                }
                return changed.isEmpty() ? Reply.error(404, "no such thread") : Reply.site(null);
            }
        });
        route(MESSENGER + "/ajax/mercury/delete_thread.php", new Route() {
            @Override
            public Reply answer(Call call) {
                boolean deleted = false;
                for (String id : call.indexed("ids\\[(\\d+)\\]").values()) deleted |= state.delete(id);
                return deleted ? Reply.site(null) : Reply.error(404, "no such thread");
            }
        });
        route(MESSENGER + "/ajax/mercury/change_read_status.php", new Route() {
            @Override
            public Reply answer(Call call) {
                boolean changed = false;
                for (Map.Entry<String, String> id : call.indexed("ids\\[(.+)\\]").entrySet()) {
                    MessengerState.ChatThread thread = state.find(id.getKey());
                    if (thread == null) continue;
                    changed = true;
                    thread.unreadCount = Boolean.parseBoolean(id.getValue()) ? 0 : Math.max(thread.unreadCount, 1);
                }
                return changed ? Reply.site(null) : Reply.error(404, "no such thread");
            }
        });
        // Only the thread id in each query's query_params is read, and the query itself is
        // ignored. A GraphQL endpoint answers with whatever fields the query asks for, but here
        // each answer carries at most the thread colour.
        route(MESSENGER + "/api/graphqlbatch", new Route() {
            @Override
            public Reply answer(Call call) {
                // The app parses this body whole with Gson, so all queries go into one object.
                JsonObject queries = JsonParser.parseString(call.param("queries")).getAsJsonObject();
                Map<String, Object> answer = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> query : queries.entrySet()) {
                    JsonObject params = query.getValue().getAsJsonObject().getAsJsonObject("query_params");
                    MessengerState.ChatThread thread = state.find(params.get("id").getAsString());
                    Map<String, Object> data = new LinkedHashMap<>();
                    if (thread != null) data.put("message_thread", messageThread(thread));
                    answer.put(query.getKey(), Collections.singletonMap("data", data));
                }
                return Reply.json(answer);
            }
        });
        route(MESSENGER + "/messaging/send", new Route() {
            @Override
            public Reply answer(Call call) {
                String sender = call.param("__user") == null ? state.userId : call.param("__user");
                long timestamp = longParam(call, "timestamp", System.currentTimeMillis());
                if ("log:unsubscribe".equals(call.param("log_message_type"))) {
                    MessengerState.ChatThread thread = state.find(call.param("thread_fbid"));
                    String removed = call.param("log_message_data[removed_participants][0]");
                    if (thread == null || removed == null) return Reply.error(404, "no such thread");
                    state.leave(thread, removed.replace("fbid:", ""), timestamp);
                    return Reply.site(null);
                }
                MessengerState.ChatThread thread = call.param("other_user_fbid") != null
                        ? state.oneToOne(call.param("other_user_fbid")) : state.find(call.param("thread_fbid"));
                if (thread == null) return Reply.error(404, "no such thread");
                MessengerState.Message message = state.addMessage(thread, sender, call.param("body"), timestamp);
                message.attachmentIds.addAll(call.indexed("((?:image|file|video|audio)_ids\\[\\d+\\])").values());
                message.stickerId = call.param("sticker_id");
                return Reply.site(null);
            }
        });
        route(MESSENGER + "/chat/user_info", new Route() {
            @Override
            public Reply answer(Call call) {
                Map<String, Object> profiles = new LinkedHashMap<>();
                for (String id : call.indexed("ids\\[(.+)\\]").keySet()) {
                    MessengerState.Person person = state.people.get(id);
                    if (person == null) continue;
                    Map<String, Object> profile = new LinkedHashMap<>();
                    profile.put("id", person.id);
                    profile.put("name", person.name);
                    profile.put("vanity", person.vanity);
                    profiles.put(id, profile);
                }
                return Reply.site(Collections.singletonMap("profiles", profiles));
            }
        });
        route("upload.messenger.com/ajax/mercury/upload.php", new Route() {
            @Override
            public Reply answer(Call call) {
                if (call.parts.isEmpty()) return Reply.error(400, "no file");
                // As in any form, a field name holds one value: of parts sharing a name the last one stays.
                Map<String, Part> byName = new LinkedHashMap<>();
                for (Part part : call.parts) byName.put(part.name, part);
                List<Object> metadata = new ArrayList<>();
                for (Part part : byName.values()) {
                    MessengerState.Upload upload = state.upload(part.fileName, part.contentType, part.data);
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put(upload.kind + "_id", upload.id);
                    metadata.add(item);
                }
                return Reply.site(Collections.singletonMap("metadata", metadata));
            }
        });
    }

    /** A thread in the thread list's form (the app's ThreadItem). */
    private Map<String, Object> threadItem(MessengerState.ChatThread thread) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("thread_id", thread.threadId);
        item.put("thread_fbid", thread.threadFbid);
        item.put("name", thread.name == null ? "" : thread.name);
        List<String> participants = new ArrayList<>();
        for (String id : thread.participantIds) participants.add("fbid:" + id);
        item.put("participants", participants);
        item.put("message_count", thread.messages.size());
        item.put("custom_color", thread.color);
        return item;
    }

    /** A person in the thread list's form (the app's Participants). */
    private Map<String, Object> participant(String id) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", "fbid:" + id);
        item.put("name", messenger.displayName(id));
        return item;
    }

    /** A thread in the GraphQL form, as far as the app reads it: its colour as ARGB, none when unset. */
    private Map<String, Object> messageThread(MessengerState.ChatThread thread) {
        Map<String, Object> graph = new LinkedHashMap<>();
        if (thread.color != null) {
            graph.put("customization_info", Collections.singletonMap("outgoing_bubble_color",
                    "FF" + thread.color.substring(1).toUpperCase()));
        }
        return graph;
    }

    // ---- m.facebook.com -----------------------------------------------------------------------

    private void mobileSiteRoutes() {
        final MessengerState state = messenger;
        route(MOBILE + "/messages/send", new Route() {
            @Override
            public Reply answer(Call call) {
                String sender = call.param("__user") == null ? state.userId : call.param("__user");
                MessengerState.ChatThread thread = null;
                if (call.param("tids") != null) {
                    thread = state.find(call.param("tids"));
                } else if (!call.indexed("ids\\[(.+)\\]").isEmpty()) {
                    thread = state.oneToOne(call.indexed("ids\\[(.+)\\]").values().iterator().next());
                }
                if (thread == null || call.param("body") == null) return Reply.error(404, "no such thread");
                state.addMessage(thread, sender, call.param("body"), System.currentTimeMillis());
                return Reply.site(null);
            }
        });
        route(MOBILE + "/mobile/messages/jewel/content", new Route() {
            @Override
            public Reply answer(Call call) {
                return Reply.text("text/html", messagesJewel());
            }
        });
        route(MOBILE + "/notifications", new Route() {
            @Override
            public Reply answer(Call call) {
                return Reply.text("text/html", notificationsPage());
            }
        });
    }

    /**
     * The messages jewel: "for (;;);" and JSON whose "html" holds the thread list as
     * ol._7k7.inner > li.item, newest first, unread items with class "aclb". Inside the JSON
     * string '<' is written \u003c, so the body reads as text when parsed as a page.
     */
    private String messagesJewel() {
        StringBuilder html = new StringBuilder("<ol class=\"_7k7 inner\">");
        synchronized (messenger) {
            for (MessengerState.ChatThread thread : messenger.inbox()) {
                if (thread.messages.isEmpty()) continue;
                MessengerState.Message last = thread.messages.get(thread.messages.size() - 1);
                String other = thread.group ? last.senderId : thread.threadFbid;
                html.append("<li class=\"item ").append(thread.unreadCount > 0 ? "aclb" : "acw").append("\" id=\"msg_other_user_fbid_")
                        .append(thread.group ? "" : thread.threadFbid).append("thread_fbid_").append(thread.group ? thread.threadFbid : "").append("\">")
                        .append("<a class=\"touchable primary\" href=\"/messages/read/?tid=").append(urlEncode(thread.threadId)).append("&refid=11\">")
                        .append("<i class=\"img profpic\" style='background-image: url(\"").append(MessengerState.pictureUrl(other)).append("\")'></i>")
                        .append("<div class=\"content\"><div class=\"lr\"><div class=\"title\">").append(escapeHtml(messenger.title(thread))).append("</div>")
                        .append("<div class=\"time\">").append(abbr(last.timestamp)).append("</div></div>")
                        .append("<div class=\"oneLine preview\">").append(escapeHtml(last.body == null ? "" : last.body)).append("</div></div></a></li>");
            }
        }
        html.append("</ol>");
        String escaped = html.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c").replace("&", "\\u0026");
        return "for (;;);{\"__ar\":1,\"payload\":{\"actions\":[{\"cmd\":\"replace\",\"target\":\"u_0_b\",\"html\":\"" + escaped
                + "\",\"replaceifexists\":true},{\"cmd\":\"script\",\"code\":\"\"}]}}";
    }

    /** The notifications page: div.aclb (unread) or div.acw around each div.touchable-notification. */
    private String notificationsPage() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Notifications</title></head><body><div id=\"notifications_list\">");
        List<MessengerState.SiteNotification> list;
        synchronized (messenger.notifications) {
            list = new ArrayList<>(messenger.notifications);
        }
        Collections.sort(list, new java.util.Comparator<MessengerState.SiteNotification>() {
            @Override
            public int compare(MessengerState.SiteNotification a, MessengerState.SiteNotification b) {
                return Long.compare(b.time, a.time);
            }
        });
        for (MessengerState.SiteNotification notification : list) {
            html.append("<div class=\"").append(notification.unread ? "aclb" : "acw").append("\"><div class=\"touchable-notification\">")
                    .append("<a href=\"").append(escapeHtml(notification.link)).append("\"><div class=\"ib\">")
                    .append("<i class=\"img profpic\" style='background-image: url(\"").append(MessengerState.pictureUrl(notification.fromId)).append("\")'></i>")
                    .append("<div class=\"c\">").append(escapeHtml(notification.text)).append("</div>")
                    .append("<div class=\"time\">").append(abbr(notification.time)).append("</div></div></a></div></div>");
        }
        return html.append("</div></body></html>").toString();
    }

    private static String abbr(long timeMillis) {
        return "<abbr data-sigil=\"timestamp\" data-store='{\"time\":" + (timeMillis / 1000) + ",\"short\":true}'>"
                + new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(timeMillis)) + "</abbr>";
    }

    // ---- static files: style sheets, scripts, pictures ------------------------------------------

    private void staticRoutes() {
        route("*.css", new Route() {
            @Override
            public Reply answer(Call call) {
                // Every style sheet path gets the same one-rule sheet with its own path in a
                // comment, not the site's styles.
                return Reply.text("text/css", "/* " + call.hostPath + " */\nbody{margin:0;font-family:sans-serif}\n");
            }
        });
        route("*.js", new Route() {
            @Override
            public Reply answer(Call call) {
                // Every script path gets a file holding only a comment with its path, so no site
                // script runs in pages that load it here.
                return Reply.text("application/javascript", "/* " + call.hostPath + " */\n");
            }
        });
        Route picture = new Route() {
            @Override
            public Reply answer(Call call) throws IOException {
                int width = 100;
                int height = 100;
                String size = call.param("size");
                if (size != null && size.matches("\\d+x\\d+")) {
                    width = Math.min(1024, Integer.parseInt(size.substring(0, size.indexOf('x'))));
                    height = Math.min(1024, Integer.parseInt(size.substring(size.indexOf('x') + 1)));
                }
                return new Reply(200, "image/png", png(width, height, new Color(0x8A, 0xB4, 0xF8)));
            }
        };
        // Every profile picture request gets the same flat blue PNG here, whatever the user id in
        // the path. The Graph API's picture endpoint serves that user's actual profile photo.
        route("graph.facebook.com/*/picture", picture);
        // Static map requests also get a flat blue square in this stub, sized only by the size
        // parameter. For example, size=300x200 gives 300 by 200 pixels, and each side is clipped
        // to 1024. Centre, zoom and markers are ignored, whereas the Static Maps API draws the map
        // they ask for.
        route("maps.googleapis.com/maps/api/staticmap", picture);
        // Any path on the CDN hosts answers with that same PNG, so a video or other file fetched
        // from there comes back as an image here.
        route("*.fbcdn.net/*", picture);
    }

    static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- plumbing ---------------------------------------------------------------------------------

    private static int intParam(Call call, String name, int fallback) {
        try {
            return Integer.parseInt(call.param(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long longParam(Call call, String name, long fallback) {
        try {
            return Long.parseLong(call.param(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts on a free port of 127.0.0.1 and points the setting "valbevia.server" here. */
    public StandInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        System.setProperty("valbevia.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return this;
    }

    public void stop() {
        System.clearProperty("valbevia.server");
        if (server != null) server.stop(0);
    }

    private Route find(String hostPath) {
        Route route = routes.get(hostPath);
        if (route != null) return route;
        synchronized (patternRoutes) {
            for (Map.Entry<Pattern, Route> entry : patternRoutes.entrySet()) {
                if (entry.getKey().matcher(hostPath).matches()) return entry.getValue();
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String hostPath = exchange.getRequestURI().getPath().substring(1);
        if (hostPath.endsWith("/")) hostPath = hostPath.substring(0, hostPath.length() - 1);
        Call call = new Call(hostPath, exchange.getRequestURI().getRawQuery(),
                readAll(exchange.getRequestBody()), exchange.getRequestHeaders().getFirst("Content-Type"));
        calls.add(call);
        Reply reply;
        Route route = find(hostPath);
        try {
            reply = route == null ? new Reply(404, "text/plain", new byte[0]) : route.answer(call);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
