/*
 * Sets gender, interests and birthday through Privito's static setters under a Thai default
 * locale, then loads a banner. It reads the "user" object from the inventory of the first
 * handshake request and compares it with the one in the first mediation request. tearDown restores
 * the locale and clears all three values with null, as they are static and would otherwise carry
 * into later tests.
 */
package com.privito.sdk.user;

import com.privito.example.ExampleActivity;
import com.privito.sdk.Privito;
import com.privito.sdk.ServerRule;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.Gender;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.privito.sdk.ServerRule.until;

/**
 * A1/U7: the user data set through Privito goes in the "user" object of the next request.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataRequestTest {

    @Rule
    public final ServerRule server = new ServerRule("core");

    /**
     * Captured when the test object is built, before the test changes the default, so tearDown can
     * put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        Privito.setUserBirthday(null);
        Privito.setUserGender(null);
        Privito.setUserInterests(null);
    }

    @Test
    public void userDataGoesInTheNextRequest() throws Exception {
        // The birthday keeps its machine form in a locale of another calendar.
        Locale.setDefault(new Locale("th", "TH"));
        Privito.setUserGender(Gender.FEMALE);
        // The repeated "sport" is expected to collapse, so the request carries two interests.
        Privito.setUserInterests(Arrays.asList("sport", "sport", "music"));
        // GregorianCalendar months count from zero, so 3 is April and the expected text is
        // 1990-04-07; a formatter using the Thai default locale could print a Buddhist-era year
        // instead.
        Privito.setUserBirthday(new GregorianCalendar(1990, 3, 7).getTime());

        Robolectric.buildActivity(ExampleActivity.class).setup().get()
                .loadBanner("core-user", BannerSize.BANNER_SIZE_320x50);

        // The handshake is read after this wait, which relies on the handshake going out before
        // mediation.
        assertTrue(until(() -> server.requested("/v4/mediation")));
        JSONObject user = new JSONObject(server.requests("/v4/handshake").get(0).body)
                .getJSONObject("inventory").getJSONObject("user");
        assertEquals("FEMALE", user.getString("gender"));
        assertEquals("1990-04-07", user.getString("birthday"));
        assertEquals(2, user.getJSONArray("interests").length());
        // Comparing the toString of both objects checks that mediation carries the same user
        // fields, in the same order, as the handshake.
        assertEquals(user.toString(), new JSONObject(server.requests("/v4/mediation").get(0).body)
                .getJSONObject("inventory").getJSONObject("user").toString());
    }
}
