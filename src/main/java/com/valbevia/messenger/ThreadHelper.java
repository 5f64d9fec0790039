/*
 * Sends thread actions to the remote server as asynchronous form POSTs, all through one lazily
 * created singleton that shares a single OkHttpClient. Each method builds a form from the current
 * session (user id, fb_dtsg, "__a"=1), sends the session cookie as a header, and enqueues the call
 * so it returns at once. Thread list and history hand the raw response to the caller's Callback.
 * The other actions close the response themselves. Archive, delete and read-status also post a
 * UiEvent.ChangeSettingsThreadDelegate with codes 0, 1 and 3 on the default EventBus, from the
 * OkHttp callback thread.
 */
package com.valbevia.messenger;

import android.text.TextUtils;

import com.valbevia.event.UiEvent;
import com.valbevia.preferences.AppSession;
import com.valbevia.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadHelper {

    /**
     * Volatile is what makes the double-checked locking in getInstance work: a thread that reads a
     * non-null value also sees the fully constructed object.
     */
    private static volatile ThreadHelper Instance = null;

    /**
     * Shared by every request this instance sends, so OkHttp can reuse its connections; each
     * method recreates it if it is null.
     */
    private OkHttpClient okHttpClient;

    /**
     * The constructor is public, so callers that skip getInstance get a separate instance with its
     * own client.
     */
    public ThreadHelper() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
    }

    /**
     * Reads the volatile field once into a local and locks only while it is still null, so the
     * lock is taken just on first use or under a race.
     */
    public static ThreadHelper getInstance() {
        ThreadHelper localInstance = Instance;
        if (localInstance == null) {
            synchronized (ThreadHelper.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ThreadHelper();
                }
            }
        }
        return localInstance;
    }

    /**
     * Fetches one page of at most 40 threads from startIndex, so paging by 40 uses offsets 0, 40,
     * 80; unlike getThreadHistory it does not check that the session values are present.
     */
    public void getThreadList(int startIndex, Callback callback) {
        FormBody formBody = new FormBody.Builder()
                .add("client", "jewel")
                .add("inbox[offset]", String.valueOf(startIndex))
                .add("inbox[limit]", String.valueOf(40))
                .add("inbox[filter]", "")
                .add("__user", AppSession.CURRENT.getUserId())
                .add("fb_dtsg", AppSession.CURRENT.getFbDtsg())
                .add("__a", "1")
                .build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/ajax/mercury/threadlist_info.php"))
                .addHeader("cookie", AppSession.CURRENT.getCookie())
                .post(formBody)
                .build();
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        // The callback runs on an OkHttp background thread, so UI work in it must be moved to the
        // main thread.
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Lowercases the colour before sending, so "#FF8800" goes out as "#ff8800"; a null colour
     * throws NullPointerException before any request is built.
     */
    public void saveThreadColor(String threadId, String color) {
        FormBody formBody = new FormBody.Builder()
                .add("thread_or_other_fbid", threadId)
                .add("color_choice", color.toLowerCase())
                .add("__user", AppSession.CURRENT.getUserId())
                .add("fb_dtsg", AppSession.CURRENT.getFbDtsg())
                .add("__a", "1")
                .build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/messaging/save_thread_color/?source=thread_settings&dpr=1"))
                .addHeader("cookie", AppSession.CURRENT.getCookie())
                .addHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 OPR/45.0.2552.898")
                .post(formBody)
                .build();
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing without reading the body releases the connection back to the client's
                // pool.
                response.close();
            }
        });
    }

    /**
     * The thread id is built into the field name, for example "ids[123]" with value "true".
     */
    public void archivedThread(String threadId) {
        FormBody formBody = new FormBody.Builder()
                .add(String.format("ids[%s]", threadId), "true")
                .add("__user", AppSession.CURRENT.getUserId())
                .add("fb_dtsg", AppSession.CURRENT.getFbDtsg())
                .add("__a", "1")
                .build();


        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/ajax/mercury/change_archived_status.php?dpr=1"))
                .addHeader("cookie", AppSession.CURRENT.getCookie())
                .addHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 OPR/45.0.2552.898")
                .post(formBody)
                .build();
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                // Posted after any response, whatever its HTTP status, because the status code is
                // not checked; no event is posted on network failure.
                EventBus.getDefault().post(new UiEvent.ChangeSettingsThreadDelegate(0));
            }
        });
    }

    /**
     * Unlike archivedThread, the id goes in the value under the fixed key "ids[0]", so each call
     * deletes one thread.
     */
    public void deleteThread(String threadId) {
        FormBody formBody = new FormBody.Builder()
                .add("ids[0]", threadId)
                .add("__user", AppSession.CURRENT.getUserId())
                .add("fb_dtsg", AppSession.CURRENT.getFbDtsg())
                .add("__a", "1")
                .build();


        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/ajax/mercury/delete_thread.php?dpr=1"))
                .addHeader("cookie", AppSession.CURRENT.getCookie())
                .addHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 OPR/45.0.2552.898")
                .post(formBody)
                .build();
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                // Code 1 here, against 0 for archive and 3 for read status.
                EventBus.getDefault().post(new UiEvent.ChangeSettingsThreadDelegate(1));
            }
        });
    }

    /**
     * Sends "false" under "ids[threadId]" together with the current time in epoch milliseconds as
     * the watermark.
     */
    public void markAsUnread(String threadId) {
        FormBody formBody = new FormBody.Builder()
                .add(String.format("ids[%s]", threadId), "false")
                .add("watermarkTimestamp", String.valueOf(new Date().getTime()))
                .add("shouldSendReadReceipt", "true")
                .add("commerce_last_message_type", "")
                .add("__user", AppSession.CURRENT.getUserId())
                .add("fb_dtsg", AppSession.CURRENT.getFbDtsg())
                .add("__a", "1")
                .build();


        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/ajax/mercury/change_read_status.php?dpr=1"))
                .addHeader("cookie", AppSession.CURRENT.getCookie())
                .addHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 OPR/45.0.2552.898")
                .post(formBody)
                .build();
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                // Like the other actions, this fires on any response, including error statuses.
                EventBus.getDefault().post(new UiEvent.ChangeSettingsThreadDelegate(3));
            }
        });
    }

    /**
     * Sends only when the cookie, user id and fb_dtsg are all non-empty; otherwise it returns
     * without a request, and the callback is never called.
     */
    public void getThreadHistory(String threadId, Callback callback) {
        if (!TextUtils.isEmpty(AppSession.CURRENT.getCookie()) && !TextUtils.isEmpty(AppSession.CURRENT.getUserId()) && !TextUtils.isEmpty(AppSession.CURRENT.getFbDtsg())) {
            // Builds a batch of one query keyed "o0", shaped
            // {"o0":{"doc_id":…,"query_params":{…}}}, asking for a single message with read
            // receipts.
            JSONObject queryPrams = new JSONObject();
            JSONObject queries = new JSONObject();
            try {
                queryPrams.put("id", threadId);
                queryPrams.put("message_limit", 1);
                queryPrams.put("load_messages", 1);
                queryPrams.put("load_read_receipts", true);
                JSONObject o0 = new JSONObject();
                o0.put("doc_id", "1386147188135407");
                o0.put("query_params", queryPrams);
                queries.put("o0", o0);
            } catch (JSONException e) {
                // Do nothing...
            }
            // The whole batch JSON is sent as one string in the "queries" form field, not as a
            // JSON request body.
            FormBody formBody = new FormBody.Builder()
                    .add("queries", queries.toString())
                    .add("__user", AppSession.CURRENT.getUserId())
                    .add("fb_dtsg", AppSession.CURRENT.getFbDtsg())
                    .add("__a", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(Utils.serverUrl("https://www.messenger.com/api/graphqlbatch/"))
                    .addHeader("cookie", AppSession.CURRENT.getCookie())
                    .post(formBody)
                    .build();
            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient();
            }
            okHttpClient.newCall(request).enqueue(callback);
        }
    }
}
