/*
 * Sends chat actions from a logged-in web session to the messenger web endpoints: text, stickers,
 * typing state, file and location attachments, leaving a group and the block request. Each method
 * builds a form or multipart body from the AppSession credentials (user id, fb_dtsg token and
 * cookie) and queues it asynchronously on one shared OkHttpClient, reached through the getInstance
 * singleton. Attachments take two steps. uploadFile, uploadFiles or sendLocation first post the
 * file to the upload endpoint. Each metadata entry in the returned JSON then becomes a send call
 * carrying its image, file, video or audio id. UI code is told of results only through EventBus
 * events: one hides the progress bar after uploads, one changes thread settings after blocking or
 * leaving.
 */
package com.valbevia.messenger;

import android.text.TextUtils;
import android.util.Log;

import com.valbevia.event.UiEvent;
import com.valbevia.model.MediaVenueFoursquare;
import com.valbevia.model.Metadata;
import com.valbevia.model.UploadFilesPayload;
import com.valbevia.model.UploadFilesResponse;
import com.valbevia.preferences.AppSession;
import com.valbevia.utils.FileUtils;
import com.valbevia.utils.Utilities;
import com.valbevia.utils.Utils;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SendMessagesHelper {

    /**
     * Shared by every send method except the list overload of sendMessageFileAttachments, which
     * makes its own client; OkHttp clients pool connections, so reusing one keeps requests on the
     * same pool.
     */
    private OkHttpClient okHttpClient;


    /**
     * Sets 60-second connect, write and read timeouts, longer than OkHttp's defaults, which helps
     * multipart uploads of large files finish.
     */
    public SendMessagesHelper() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
    }

    /**
     * volatile makes the write in getInstance visible to other threads only after the constructor
     * has finished, which the unlocked first read depends on.
     */
    private volatile static SendMessagesHelper Instance = null;

    /**
     * Double-checked locking: the unlocked read returns fast once the instance exists, and the
     * second read inside the lock stops two threads that both saw null from building two
     * instances.
     */
    public static SendMessagesHelper getInstance() {
        SendMessagesHelper localInstance = Instance;
        if (localInstance == null) {
            synchronized (SendMessagesHelper.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new SendMessagesHelper();
                }
            }
        }
        return localInstance;
    }

    /**
     * Posts the target id to the send endpoint with the session's user id and token; __a=1 is sent
     * as a form field here, while the upload methods put it in the query string.
     */
    public void blockMessages(String userFbid) {
        RequestBody formBody = new FormBody.Builder()
                .add("fbid", userFbid)
                .add("__a", "1")
                .add("__user", AppSession.CURRENT.getUserId())
                .add("fb_dtsg", AppSession.CURRENT.getFbDtsg())
                .build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/messaging/send/?dpr=1"))
                .addHeader("cookie", AppSession.CURRENT.getCookie())
                .addHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 OPR/45.0.2552.898")
                .post(formBody)
                .build();

        // Fallback when the field is null; a client made here has OkHttp's default timeouts, not
        // the 60-second ones from the constructor.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();

        }
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                // OkHttp needs each response closed to give its connection back to the pool; the
                // body is never read, so closing is the whole handling. The event that follows
                // fires whatever status came back, and failures post nothing.
                response.close();
                EventBus.getDefault().post(new UiEvent.ChangeSettingsThreadDelegate(2));
            }
        });
    }

    /**
     * Returns a fresh builder on each call, so each message gets its own timestamp (epoch
     * milliseconds) and two separately generated threading ids. Callers add the recipient fields
     * and the attachment or sticker ids before building.
     */
    public FormBody.Builder formBuilderAttachments() {
        return new FormBody.Builder()
                .add("client", "mercury")
                .add("action_type", "ma-type:user-generated-message")
                .add("ephemeral_ttl_mode", "0")
                .add("has_attachment", "true")
                .add("message_id", Utilities.generateOfflineThreadingID())
                .add("offline_threading_id", Utilities.generateOfflineThreadingID())
                .add("source", "source:titan:web")
                .add("timestamp", String.valueOf(new Date().getTime()))
                .add("__user", AppSession.CURRENT.getUserId())
                .add("fb_dtsg", AppSession.CURRENT.getFbDtsg());
    }

    /**
     * Uploads one file and then, inside the upload callback, sends one location message per
     * returned metadata entry with the venue text and coordinates. Unlike uploadFile it does not
     * check the session credentials first.
     */
    public void sendLocation(boolean isSingleUser, String thread_fbid, File file, MediaVenueFoursquare venueFoursquare) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The part name keeps the epoch milliseconds from the tenth digit on. While the count has
        // 13 digits that is the last four, so 1500000000123 gives "upload_0123". uploadFiles adds
        // each file's number, so files added within the same millisecond keep their own names.
        builder.addFormDataPart("upload_" + String.valueOf(new Date().getTime()).substring(9), file.getName(), RequestBody.create(MediaType.parse(FileUtils.getMimeType(file)), file));

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://upload.messenger.com/ajax/mercury/upload.php?dpr=1&__a=1&__user=" + AppSession.CURRENT.getUserId() + "&fb_dtsg=" + AppSession.CURRENT.getFbDtsg()))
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

                EventBus.getDefault().post(new UiEvent.HideProgressBarDelegate());
            }

            @Override
            public void onResponse(Call call, Response response) {

                // The progress bar is hidden before parsing, so it goes away even when the
                // response turns out empty or holds no metadata.
                EventBus.getDefault().post(new UiEvent.HideProgressBarDelegate());
                String json = Utils.formatResponse(response);
                if(!TextUtils.isEmpty(json))
                {
                    // Gson maps the JSON onto UploadFilesResponse; the payload and its metadata
                    // list may be missing, so both are null-checked before the loop.
                    UploadFilesPayload uploadFilesPayload =  new Gson().fromJson(json, UploadFilesResponse.class).getUploadFilesPayload();
                    if(uploadFilesPayload != null && uploadFilesPayload.getMetadata() != null && !uploadFilesPayload.getMetadata().isEmpty())
                    {
                        for (int i = 0; i < uploadFilesPayload.getMetadata().size(); i++)
                        {
                            Metadata metadata = uploadFilesPayload.getMetadata().get(i);
                            SendMessagesHelper.this.sendMessageFileLocations(isSingleUser, thread_fbid, metadata, venueFoursquare);
                        }
                    }

                }
            }
        });
    }


    /**
     * Posts plain text to the mobile send endpoint, which takes only the cookie, user id, token
     * and body, not the attachment form fields. It returns without a request when any of the three
     * credentials is empty.
     */
    public void sendMessage(boolean isSingleUser, String thread_fbid, String userFbid, String body) {
        if (TextUtils.isEmpty(AppSession.CURRENT.getCookie()) || TextUtils.isEmpty(AppSession.CURRENT.getUserId()) || TextUtils.isEmpty(AppSession.CURRENT.getFbDtsg()))
            return;
        FormBody.Builder builder = new FormBody.Builder()
                .add("__user", AppSession.CURRENT.getUserId())
                .add("body", body)
                .add("fb_dtsg", AppSession.CURRENT.getFbDtsg());
        // Group threads are addressed by tids; the id is URL-decoded first, so a value such as
        // a%3Ab is sent as a:b and a plus sign becomes a space.
        if (!isSingleUser && !TextUtils.isEmpty(thread_fbid))
            builder = builder.add("tids", URLDecoder.decode(thread_fbid));

        // One-to-one chats are addressed by a key that embeds the user id: for id 42 the field is
        // ids[42]=42. If isSingleUser is true but userFbid is empty, no recipient field is added
        // and the request still goes out.
        if (isSingleUser && !TextUtils.isEmpty(userFbid))
            builder = builder.add("ids[" + userFbid + "]", userFbid);

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://m.facebook.com/messages/send/?icm=1&refid=12"))
                .addHeader("cookie", AppSession.CURRENT.getCookie())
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
            }
        });
    }

    /**
     * Sends one uploaded attachment as its own message, after the same empty-credential early
     * return as sendMessage.
     */
    public void sendMessageFileAttachments(boolean isSingleUser, String thread_fbid, Metadata metadata) {
        if (TextUtils.isEmpty(AppSession.CURRENT.getCookie()) || TextUtils.isEmpty(AppSession.CURRENT.getUserId()) || TextUtils.isEmpty(AppSession.CURRENT.getFbDtsg()))
            return;
        FormBody.Builder builder = formBuilderAttachments();

        // A one-to-one message names the other user and lists both participants, the other user at
        // index 0 and the session user at index 1; a group message names only the thread.
        if (isSingleUser)
            builder.add("other_user_fbid", thread_fbid)
                    .add("specific_to_list[0]", "fbid:" + thread_fbid)
                    .add("specific_to_list[1]", "fbid:" + AppSession.CURRENT.getUserId());
        else
            builder.add("thread_fbid", thread_fbid);

        // Each kind of id is added only when present and always at index 0, so a metadata holding
        // both an image id and a file id sends both in one message.
        if (!TextUtils.isEmpty(metadata.getImage_id()))
            builder.add("image_ids[0]", metadata.getImage_id());

        if (!TextUtils.isEmpty(metadata.getFile_id()))
            builder.add("file_ids[0]", metadata.getFile_id());

        if (!TextUtils.isEmpty(metadata.getVideo_id()))
            builder.add("video_ids[0]", metadata.getVideo_id());

        if (!TextUtils.isEmpty(metadata.getAudio_id()))
            builder.add("audio_ids[0]", metadata.getAudio_id());

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/messaging/send/?dpr=1"))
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
            }
        });
    }

    /**
     * Sends several uploaded attachments in a single message instead of one message per metadata
     * entry.
     */
    public void sendMessageFileAttachments(boolean isSingleUser, String thread_fbid, List<Metadata> metadataList) {

        FormBody.Builder builder = formBuilderAttachments();

        if (isSingleUser)
            builder.add("other_user_fbid", thread_fbid)
                    .add("specific_to_list[0]", "fbid:" + thread_fbid)
                    .add("specific_to_list[1]", "fbid:" + AppSession.CURRENT.getUserId());
        else
            builder.add("thread_fbid", thread_fbid);

        // The index used in each field name is the entry's position in the list, not a per-kind
        // counter, so a list of [image, file] yields image_ids[0] and file_ids[1]. A null or empty
        // list sends a message with no attachment ids.
        if (metadataList != null && !metadataList.isEmpty()) {
            for (int i = 0; i < metadataList.size(); i++) {
                Metadata metadata = metadataList.get(i);
                if (!TextUtils.isEmpty(metadata.getImage_id()))
                    builder.add("image_ids[" + i + "]", metadata.getImage_id());

                if (!TextUtils.isEmpty(metadata.getFile_id()))
                    builder.add("file_ids[" + i + "]", metadata.getFile_id());

                if (!TextUtils.isEmpty(metadata.getVideo_id()))
                    builder.add("video_ids[" + i + "]", metadata.getVideo_id());

                if (!TextUtils.isEmpty(metadata.getAudio_id()))
                    builder.add("audio_ids[" + i + "]", metadata.getAudio_id());
            }

        }

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/messaging/send/?dpr=1"))
                .addHeader("cookie", AppSession.CURRENT.getCookie())
                .addHeader("user-agent", "Mozilla/5.0 (BB10; Touch) AppleWebKit/537.1+ (KHTML, like Gecko) Version/10.0.0.1337 Mobile Safari/537.1+")
                .post(formBody)
                .build();

        // A new client with OkHttp's default timeouts is made for this call rather than using the
        // shared field, and the request uses a different user-agent from the other methods.
        OkHttpClient mClient = new OkHttpClient();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * Builds the same attachment form as sendMessageFileAttachments and adds a text body made from
     * the venue name, address and a map link built from its coordinates.
     */
    public void sendMessageFileLocations(boolean isSingleUser, String thread_fbid, Metadata metadata, MediaVenueFoursquare venueFoursquare) {
        FormBody.Builder builder = formBuilderAttachments();

        if (isSingleUser)
            builder.add("other_user_fbid", thread_fbid)
                    .add("specific_to_list[0]", "fbid:" + thread_fbid)
                    .add("specific_to_list[1]", "fbid:" + AppSession.CURRENT.getUserId());
        else
            builder.add("thread_fbid", thread_fbid);

        if (!TextUtils.isEmpty(metadata.getImage_id()))
            builder.add("image_ids[0]", metadata.getImage_id());

        if (!TextUtils.isEmpty(metadata.getFile_id()))
            builder.add("file_ids[0]", metadata.getFile_id());

        if (!TextUtils.isEmpty(metadata.getVideo_id()))
            builder.add("video_ids[0]", metadata.getVideo_id());

        if (!TextUtils.isEmpty(metadata.getAudio_id()))
            builder.add("audio_ids[0]", metadata.getAudio_id());

        // The body gets title and address on separate lines when either is non-empty; otherwise it
        // stays null and the next step leaves only the map link.
        String body = null;
        if (!TextUtils.isEmpty(venueFoursquare.title) || !TextUtils.isEmpty(venueFoursquare.address))
            body = String.format("%s\n%s", venueFoursquare.title, venueFoursquare.address);

        // The coordinates are put into a map query link. With title "Cafe", empty address, lat 1.5
        // and lng 2.5, the joined text "Cafe\n" is trimmed to "Cafe" and the result is "Cafe", a
        // newline, then the link with q=1.5,2.5.
        if (TextUtils.isEmpty(body))
           body =  "https://maps.google.com?q=_lat,_lng".replace("_lat",venueFoursquare.lat+"").replace("_lng",venueFoursquare.lng+"");
        else
            body = String.format("%s\n%s",body.trim(),"https://maps.google.com?q=_lat,_lng".replace("_lat",venueFoursquare.lat+"").replace("_lng",venueFoursquare.lng+""));

        if (!TextUtils.isEmpty(body))
            builder.add("body", body);

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/messaging/send/?dpr=1"))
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
            public void onResponse(Call call, Response response) throws IOException {

                // string() reads the whole body and closes it, so no separate close is needed; the
                // text is written to the error log under the tag "Example".
                Log.e("Example", response.body().string());

            }
        });
    }

    /**
     * Posts a log-message action that removes the session user from the group thread, after the
     * same empty-credential early return as sendMessage.
     */
    public void sendMessageLeaveGroups(String thread_fbid) {
        if (TextUtils.isEmpty(AppSession.CURRENT.getCookie()) || TextUtils.isEmpty(AppSession.CURRENT.getUserId()) || TextUtils.isEmpty(AppSession.CURRENT.getFbDtsg()))
            return;

        // The removed participant is always the session user, so this can only take the caller out
        // of a group, not remove someone else.
        RequestBody formBody = new FormBody.Builder()
                .add("client", "mercury")
                .add("action_type", "ma-type:log-message")
                .add("ephemeral_ttl_mode", "0")
                .add("log_message_data[removed_participants][0]", "fbid:" + AppSession.CURRENT.getUserId())
                .add("log_message_type", "log:unsubscribe")
                .add("message_id", Utilities.generateOfflineThreadingID())
                .add("offline_threading_id", Utilities.generateOfflineThreadingID())
                .add("source", "source:messenger:web")
                .add("thread_fbid", thread_fbid)
                .add("timestamp", String.valueOf(new Date().getTime()))
                .add("__a", "1")
                .add("__user", AppSession.CURRENT.getUserId())
                .add("fb_dtsg", AppSession.CURRENT.getFbDtsg())
                .build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/messaging/send/?dpr=1"))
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
                // Posts the same settings event with the same argument as blockMessages once any
                // response arrives; network failures post nothing.
                response.close();
                EventBus.getDefault().post(new UiEvent.ChangeSettingsThreadDelegate(2));
            }
        });
    }

    /**
     * Sends a sticker using the attachment form, so has_attachment is true; with an empty
     * stickerId the message goes out with no sticker field.
     */
    public void sendMessageStickerAttachments(boolean isSingleUser, String thread_fbid, String stickerId) {
        if (TextUtils.isEmpty(AppSession.CURRENT.getCookie()) || TextUtils.isEmpty(AppSession.CURRENT.getUserId()) || TextUtils.isEmpty(AppSession.CURRENT.getFbDtsg()))
            return;

        FormBody.Builder builder = formBuilderAttachments();

        if (isSingleUser)
            builder.add("other_user_fbid", thread_fbid)
                    .add("specific_to_list[0]", "fbid:" + thread_fbid)
                    .add("specific_to_list[1]", "fbid:" + AppSession.CURRENT.getUserId());
        else
            builder.add("thread_fbid", thread_fbid);

        if (!TextUtils.isEmpty(stickerId))
            builder.add("sticker_id", stickerId);

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/messaging/send/?dpr=1"))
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
            }
        });
    }

    /**
     * Sends the typing state as its decimal string. The to field gets the other user's id only for
     * a one-to-one chat with a non-empty id and is an empty string otherwise, while thread is
     * always sent.
     */
    public void sendTypingIndicator(boolean isSingleUser, int typingState, String otherUserFbid, String thread_fbid) {

        FormBody.Builder builder = new FormBody.Builder()
                .add("typ", String.valueOf(typingState))
                .add("thread", thread_fbid)
                .add("to", isSingleUser && !TextUtils.isEmpty(otherUserFbid) ? otherUserFbid : "")
                .add("__user", AppSession.CURRENT.getUserId())
                .add("fb_dtsg", AppSession.CURRENT.getFbDtsg());

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://www.messenger.com/ajax/messaging/typ.php?dpr=1"))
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
            }
        });
    }

    /**
     * Uploads a single file, then sends one attachment message per returned metadata entry. It
     * returns without a request when any credential is empty.
     */
    public void uploadFile(boolean isSingleUser, String thread_fbid, File file) {
        if (TextUtils.isEmpty(AppSession.CURRENT.getCookie()) || TextUtils.isEmpty(AppSession.CURRENT.getUserId()) || TextUtils.isEmpty(AppSession.CURRENT.getFbDtsg()))
            return;

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Same part-name scheme as in sendLocation; there is only one part, so no number is
        // appended.
        builder.addFormDataPart("upload_" + String.valueOf(new Date().getTime()).substring(9), file.getName(), RequestBody.create(MediaType.parse(FileUtils.getMimeType(file)), file));

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://upload.messenger.com/ajax/mercury/upload.php?dpr=1&__a=1&__user=" + AppSession.CURRENT.getUserId() + "&fb_dtsg=" + AppSession.CURRENT.getFbDtsg()))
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

                EventBus.getDefault().post(new UiEvent.HideProgressBarDelegate());
            }

            @Override
            public void onResponse(Call call, Response response) {

                EventBus.getDefault().post(new UiEvent.HideProgressBarDelegate());
                String json = Utils.formatResponse(response);
                if(!TextUtils.isEmpty(json))
                {
                    // Each returned entry goes through the single-metadata overload, so each
                    // becomes its own message with its own threading ids.
                    UploadFilesPayload uploadFilesPayload =  new Gson().fromJson(json, UploadFilesResponse.class).getUploadFilesPayload();
                    if(uploadFilesPayload != null && uploadFilesPayload.getMetadata() != null && !uploadFilesPayload.getMetadata().isEmpty())
                    {
                        for (int i = 0; i < uploadFilesPayload.getMetadata().size(); i++)
                        {
                            Metadata metadata = uploadFilesPayload.getMetadata().get(i);
                            SendMessagesHelper.this.sendMessageFileAttachments(isSingleUser, thread_fbid, metadata);
                        }
                    }
                }
            }
        });
    }

    /**
     * Files under 1 MiB are sent together as parts of one multipart upload; larger files are each
     * handed to uploadFile, which makes a separate request and a separate message flow.
     */
    public void uploadFiles(boolean isSingleUser, String thread_fbid, List<File> files) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        int count = 0;
        for (File file : files) {
            // 1 MiB
            if (file.length() < 1048576) {
                count++;
                // count is incremented before use, so the first part ends in 1. At 1500000000123
                // two small files are named upload_01231 and upload_01232.
                builder.addFormDataPart("upload_" + String.valueOf(new Date().getTime()).substring(9) + count, file.getName(), RequestBody.create(MediaType.parse(FileUtils.getMimeType(file)), file));
            } else {
                // uploadFile also returns early when credentials are empty, so a large file can be
                // skipped while the small ones in the batch are still sent.
                this.uploadFile(isSingleUser, thread_fbid, file);
            }
        }
        // Skips the request when every file went through uploadFile or the list is empty; OkHttp's
        // MultipartBody.Builder throws on build when it has no parts.
        if (count > 0) {
            RequestBody formBody = builder.build();

            Request request = new Request.Builder()
                    .url(Utils.serverUrl("https://upload.messenger.com/ajax/mercury/upload.php?dpr=1&__a=1&__user=" + AppSession.CURRENT.getUserId() + "&fb_dtsg=" + AppSession.CURRENT.getFbDtsg()))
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

                    EventBus.getDefault().post(new UiEvent.HideProgressBarDelegate());
                }

                @Override
                public void onResponse(Call call, Response response) {

                    EventBus.getDefault().post(new UiEvent.HideProgressBarDelegate());
                    String json = Utils.formatResponse(response);
                    if(!TextUtils.isEmpty(json))
                    {
                        UploadFilesPayload uploadFilesPayload =  new Gson().fromJson(json, UploadFilesResponse.class).getUploadFilesPayload();
                        if(uploadFilesPayload != null && uploadFilesPayload.getMetadata() != null && !uploadFilesPayload.getMetadata().isEmpty())
                        {
                            for (int i = 0; i < uploadFilesPayload.getMetadata().size(); i++)
                            {
                                Metadata metadata = uploadFilesPayload.getMetadata().get(i);
                                // As in uploadFile, each uploaded file's metadata is sent as its
                                // own message rather than one message holding the whole batch.
                                SendMessagesHelper.this.sendMessageFileAttachments(isSingleUser, thread_fbid, metadata);
                            }
                        }
                    }
                }
            });
        }
    }
}
