package com.valbevia.messenger;

import android.text.TextUtils;
import android.util.Log;

import com.valbevia.model.UserInfoProfile;
import com.valbevia.model.UserInfoResponse;
import com.valbevia.preferences.AppSession;
import com.valbevia.utils.Utils;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FriendHelper {

    private OkHttpClient okHttpClient;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile FriendHelper Instance = null;

    public FriendHelper() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
    }

    /**
     * Reading into a local avoids a second volatile read, and the lock is taken only while
     * Instance is still null.
     */
    public static FriendHelper getInstance() {
        FriendHelper localInstance = Instance;
        if (localInstance == null) {
            synchronized (FriendHelper.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new FriendHelper();
                }
            }
        }
        return localInstance;
    }

    /**
     * The callback runs on an OkHttp background thread, so it must not touch views directly.
     */
    public void getFriendsList(Callback callback) {
        FormBody formBody = new FormBody.Builder()
                .add("__user", AppSession.CURRENT.getUserId())
                .add("__ajax__", "")
                .add("fb_dtsg", AppSession.CURRENT.getFbDtsg())
                .add("send_full_data", "true")
                .add("data_fetch", "true")
                .build();

        Request request = new Request.Builder()
                .url(Utils.serverUrl("https://m.facebook.com/buddylist_update.php"))
                .addHeader("cookie", AppSession.CURRENT.getCookie())
                .post(formBody)
                .build();
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Nothing is sent unless the cookie, user id and fb_dtsg are all non-empty. Any update to
     * AppSession happens later, off the calling thread.
     */
    public void getUserInfo(String userId) {
        if (!TextUtils.isEmpty(AppSession.CURRENT.getCookie())
                && !TextUtils.isEmpty(AppSession.CURRENT.getUserId())
                && !TextUtils.isEmpty(AppSession.CURRENT.getFbDtsg())) {
            FormBody formBody = new FormBody.Builder()
                    .add("__user", AppSession.CURRENT.getUserId())
                    .add("__a", "1")
                    .add("fb_dtsg", AppSession.CURRENT.getFbDtsg())
                    .add("ids[" + userId + "]", userId)
                    .build();

            Request request = new Request.Builder()
                    .url(Utils.serverUrl("https://www.messenger.com/chat/user_info/?dpr=1"))
                    .addHeader("cookie", AppSession.CURRENT.getCookie())
                    .post(formBody)
                    .build();
            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient();
            }
            okHttpClient.newCall(request).enqueue(new Callback() {
                // A failed request leaves the session unchanged.
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String json = Utils.formatResponse(response);
                    if (!TextUtils.isEmpty(json)) {
                        UserInfoResponse userInfoResponse = new Gson().fromJson(json, UserInfoResponse.class);
                        if (userInfoResponse != null
                                && userInfoResponse.getUserInfoPayload() != null
                                && userInfoResponse.getUserInfoPayload().getProfiles() != null
                                && userInfoResponse.getUserInfoPayload().getProfiles().size() > 0) {
                            // The profile is looked up by the session's current user id, not by
                            // the userId argument.
                            UserInfoProfile userInfoProfile = userInfoResponse.getUserInfoPayload().getProfiles().get(AppSession.CURRENT.getUserId());
                            Log.e("ValbeVia", "User Info: " + userInfoProfile.toString());
                            // These three session fields are overwritten together on the OkHttp
                            // thread.
                            AppSession.CURRENT.setUserId(userInfoProfile.getId());
                            AppSession.CURRENT.setUserName(userInfoProfile.getVanity());
                            AppSession.CURRENT.setFullName(userInfoProfile.getName());
                        }
                    }
                }
            });
        }
    }
}
