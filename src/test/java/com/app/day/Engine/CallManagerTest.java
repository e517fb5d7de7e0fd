/*
 * Checks that a voucher-brands request built by CallManager, with a Bearer token in its headers,
 * reaches the backend started before each test. It also checks that the backend's answer comes
 * back through the VolleyCallback. On success the body goes to the first slot of answer and on
 * failure the error text goes to the second, so each test checks one slot filled and the other
 * null.
 */
package com.app.day.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.day.Activity.BaseActivity;
import com.app.day.AppDriver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** A request built by CallManager reaches the backend stand-in and its answer reaches the callback. */
@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {

    /**
     * Index 0 holds the success body and index 1 the error text; an array lets the anonymous
     * callback write results that the test method then reads, and JUnit's new instance per test
     * starts both slots at null.
     */
    private final String[] answer = new String[2];

    @Before
    public void backend() {
        AppDriver.startBackend();
    }

    private BaseActivity.VolleyCallback callback() {
        return new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                answer[0] = result;
            }

            @Override
            public void onError(String result) {
                answer[1] = result;
            }
        };
    }

    private void getVoucherBrands(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        // Environment.API_voucher is the URL passed in; the callback from callback() writes into
        // answer.
        CallManager.getVoucherBrands(null, callback(), Engine.getContext(), headers, Environment.API_voucher);
        // The wait ends as soon as either slot is filled, so a test can then check that the other
        // one stayed null.
        AppDriver.waitFor("the answer", () -> answer[0] != null || answer[1] != null);
    }

    @Test
    public void getWithTheBearerTokenGetsTheBodyText() throws Exception {
        // A real token is taken from the access_token field of the sign-in JSON for a seeded
        // account.
        getVoucherBrands(StandInServer.signIn("mario.rossi@example.com", "Password1").getString("access_token"));
        assertNull(answer[1]);
        // The body is parsed as a JSON array and must hold at least one brand.
        assertTrue(new JSONArray(answer[0]).length() > 0);
    }

    @Test
    public void refusedRequestGivesTheServersDescription() {
        getVoucherBrands("not-a-token");
        assertNull(answer[0]);
        // A refused token ends in onError with the server's description text, not in onSuccess.
        assertEquals("invalid token", answer[1]);
    }
}
