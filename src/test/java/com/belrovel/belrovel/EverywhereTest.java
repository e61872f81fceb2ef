/*
 * Checks behaviour that every screen shares. With no network, each screen toasts the same message
 * and the server gains no users. With a network, every screen's banner ends up shown with the ad
 * text. Screens are reached by tapping the main screen's buttons and following the intents those
 * taps fire.
 */
package com.belrovel.belrovel;

import static com.belrovel.belrovel.AppDriver.follow;
import static com.belrovel.belrovel.AppDriver.launch;
import static com.belrovel.belrovel.AppDriver.lookUp;
import static com.belrovel.belrovel.AppDriver.offline;
import static com.belrovel.belrovel.AppDriver.post;
import static com.belrovel.belrovel.AppDriver.settle;
import static com.belrovel.belrovel.AppDriver.shown;
import static com.belrovel.belrovel.AppDriver.tap;
import static com.belrovel.belrovel.AppDriver.text;
import static com.belrovel.belrovel.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class EverywhereTest {

    @Test
    public void withNoNetworkEachScreenSaysSoAndSendsNothing() throws Exception {
        // The length of the server's top-users list is taken before going offline and again at the
        // end, so any request that added a user fails the test.
        int users = users();
        offline();
        MainActivity main = (MainActivity) launch().get();
        assertEquals("No internet connection.", toast());
        settle();
        assertTrue(shown(main, R.id.linearLayoutLoading));
        // Reset before each screen, so each check sees the toast of the screen just opened and not
        // an earlier one.
        ShadowToast.reset();
        follow(tapped(main, R.id.imageButtonTop), Top.class);
        assertEquals("No internet connection.", toast());
        ShadowToast.reset();
        follow(tapped(main, R.id.imageButtonProfile), Profile.class);
        assertEquals("No internet connection.", toast());
        ShadowToast.reset();
        // The look-up goes through the number dialog, so the message must come from the Logo
        // screen after a number is entered.
        lookUp(main, "101");
        assertEquals("No internet connection.", toast());
        settle();
        assertEquals(users, users());
    }

    @Test
    public void bannersLoadOnEachScreenAndTopShowsItsOnceLoaded() throws Exception {
        // The layout itself starts the Top banner as GONE, so its being shown later means the
        // screen made it visible after loading.
        View topBanner = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.top, null).findViewById(R.id.adView);
        assertEquals(View.GONE, topBanner.getVisibility());
        MainActivity main = (MainActivity) launch().get();
        Activity[] screens = {main, follow(tapped(main, R.id.imageButtonTop), Top.class),
                follow(tapped(main, R.id.imageButtonProfile), Profile.class), follow(tapped(main, R.id.imageButtonSearch), Logo.class)};
        // All four screens exist before this wait, so their ads load in the same settle.
        settle();
        for (Activity screen : screens) {
            assertTrue(screen.getLocalClassName(), shown(screen, R.id.adView));
            assertEquals("Ad", text(screen, R.id.adView));
        }
    }

    /**
     * Taps, then hands back the same activity, so a tap and a follow fit in one expression.
     */
    private static Activity tapped(Activity activity, int id) {
        tap(activity, id);
        return activity;
    }

    private static int users() throws Exception {
        // Asks with its own "user-counter" id and counts the entries of the returned "users"
        // array.
        return post("a_get_top.php", new JSONObject().put("user_id", "user-counter")).getJSONArray("users").length();
    }
}
