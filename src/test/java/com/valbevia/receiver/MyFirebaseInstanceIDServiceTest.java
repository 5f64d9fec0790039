/*
 * Tests the token-refresh service against a StandInServer whose pushRegistrations map holds user
 * 1000 registered with an old token. A non-empty refreshed token must be saved in AppPreferences
 * and passed to FastServerConnection with the update_firebase_action action, and running that
 * service must update the server's record. An empty token must leave the stored token unchanged
 * and start no service.
 */
package com.valbevia.receiver;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.server.StandInServer;
import com.valbevia.services.FastServerConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static com.valbevia.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIDServiceTest {

    StandInServer server;
    MyFirebaseInstanceIDService service;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        AppPreferences.INSTANCE.setUserId("1000");
        Map<String, String> registration = new HashMap<>();
        registration.put("token", "old-token");
        server.pushRegistrations.put("1000", registration);
        service = Robolectric.setupService(MyFirebaseInstanceIDService.class);
    }

    @After
    public void tearDown() {
        // The token set through FirebaseInstanceId.setToken is static state, so it is cleared here
        // to keep one test's token out of the next.
        FirebaseInstanceId.setToken(null);
        server.stop();
    }

    @Test
    public void refreshedTokenIsStoredAndRegisteredWithTheServer() throws Exception {
        FirebaseInstanceId.setToken("new-token");
        service.onTokenRefresh();

        assertEquals("new-token", AppPreferences.INSTANCE.getFirebaseToken());
        Intent update = shadowOf(service).getNextStartedService();
        assertEquals(FastServerConnection.class.getName(), update.getComponent().getClassName());
        assertEquals("update_firebase_action", update.getAction());
        assertEquals("new-token", update.getStringExtra(MyFirebaseInstanceIDService.FIREBASE_TOKEN));
        // Robolectric only records the started intent without running it, so the test runs
        // FastServerConnection with that intent itself. Its request completes off the main thread,
        // which is why await follows.
        Robolectric.buildService(FastServerConnection.class, update).create().startCommand(0, 1);
        // Polls until the server's stored token for user 1000 changes from old-token to new-token,
        // and fails once TestSupport.await runs out of retries.
        await(() -> "new-token".equals(server.pushRegistrations.get("1000").get("token")));
    }

    @Test
    public void emptyTokenChangesNothing() {
        // Stored first so the assertion can show that the empty token did not overwrite it.
        AppPreferences.INSTANCE.setFirebaseToken("kept");
        FirebaseInstanceId.setToken("");
        service.onTokenRefresh();

        assertEquals("kept", AppPreferences.INSTANCE.getFirebaseToken());
        assertNull(shadowOf(service).getNextStartedService());
    }
}
