/*
 * Runs FastServerConnection's intent handler directly for each action string and checks the push
 * registration the StandInServer keeps per user id. The Firebase token is a static value set
 * through FirebaseInstanceId.setToken, cleared before and after each test so a token cannot carry
 * into the next one. Order matters in the first test: registration creates the entry that the
 * token, settings and logout actions then change or remove.
 */
package com.valbevia.services;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.receiver.MyFirebaseInstanceIDService;
import com.valbevia.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.valbevia.TestSupport.unplug;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FastServerConnectionTest {

    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        FirebaseInstanceId.setToken(null);
    }

    @After
    public void tearDown() {
        server.stop();
        FirebaseInstanceId.setToken(null);
    }

    static void run(Intent intent) {
        // buildIntentService with create() gives an attached service; calling onHandleIntent on
        // the test thread finishes the work before any assertion runs.
        Robolectric.buildIntentService(FastServerConnection.class, intent).create().get().onHandleIntent(intent);
    }

    static Intent action(String action) {
        return new Intent().setAction(action);
    }

    @Test
    public void registrationSendsUserTokenAndSettingsThenTheirChangesAndTheLogout() {
        AppPreferences.INSTANCE.setUserId("1000");
        AppPreferences.INSTANCE.setEnableMessages(false);
        FirebaseInstanceId.setToken("token-1");

        run(action("create_user_notification"));
        // The server keeps every value as a string, so flags are compared as "true" or "false";
        // notifications stay at their default of on while messages were switched off above.
        Map<String, String> registration = server.pushRegistrations.get("1000");
        assertEquals("token-1", registration.get("token"));
        assertEquals("true", registration.get("notifications"));
        assertEquals("false", registration.get("messages"));
        // A successful registration also copies the token into preferences and sets the succeed
        // flag.
        assertEquals("token-1", AppPreferences.INSTANCE.getFirebaseToken());
        assertTrue(AppPreferences.INSTANCE.isRegisterPushUserSucceed());

        // The refreshed token arrives as an extra and replaces the one held by the server.
        run(action("update_firebase_action").putExtra(MyFirebaseInstanceIDService.FIREBASE_TOKEN, "token-2"));
        assertEquals("token-2", server.pushRegistrations.get("1000").get("token"));

        AppPreferences.INSTANCE.setEnableNotifications(false);
        // No extras are passed, so the new notifications value can only come from the preference
        // just changed.
        run(action("update_settings_action"));
        assertEquals("false", server.pushRegistrations.get("1000").get("notifications"));

        // The logout action names the user in an extra and removes that user's entry entirely.
        run(action("update_logout_action").putExtra("facebookId", "1000"));
        assertNull(server.pushRegistrations.get("1000"));
    }

    @Test
    public void registrationWithoutTokenOrRefusedLeavesItToTheNextStart() {
        AppPreferences.INSTANCE.setUserId("1000");
        // With no token nothing reaches the server and the succeed flag stays off.
        run(action("create_user_notification"));
        assertTrue(server.pushRegistrations.isEmpty());
        assertFalse(AppPreferences.INSTANCE.isRegisterPushUserSucceed());

        // The server is gone (nothing listens at its address): the request fails, the flag stays off.
        FirebaseInstanceId.setToken("token-1");
        unplug(server);
        // Now a token exists but the request fails, and the flag again stays off.
        run(action("create_user_notification"));
        assertFalse(AppPreferences.INSTANCE.isRegisterPushUserSucceed());
    }
}
