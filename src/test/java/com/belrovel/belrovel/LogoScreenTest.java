/*
 * Tests the Logo screen opened by the main screen's search button. They cover looking up a number,
 * the checks in the number dialog, and answering with its score, stored values and sent vote. They
 * also cover a logo that was already voted on from the main screen. Each test starts with play(),
 * so the main screen has its first logo. Server state is read back with post, using the user id
 * that the app stored encrypted under "ue".
 */
package com.belrovel.belrovel;

import static com.belrovel.belrovel.AppDriver.assertStopsWhenDestroyed;
import static com.belrovel.belrovel.AppDriver.dialog;
import static com.belrovel.belrovel.AppDriver.lookUp;
import static com.belrovel.belrovel.AppDriver.play;
import static com.belrovel.belrovel.AppDriver.post;
import static com.belrovel.belrovel.AppDriver.settle;
import static com.belrovel.belrovel.AppDriver.shown;
import static com.belrovel.belrovel.AppDriver.stored;
import static com.belrovel.belrovel.AppDriver.tap;
import static com.belrovel.belrovel.AppDriver.text;
import static com.belrovel.belrovel.AppDriver.toast;
import static com.belrovel.belrovel.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LogoScreenTest {

    @Test
    public void lookUpByNumberShowsThatLogo() throws Exception {
        Logo logo = lookUp(play(), "104");
        waitUntil(() -> shown(logo, R.id.linearLayoutLogo));
        // The logo layout being shown doesn't wait for the image, so settle lets it load before it
        // is checked.
        settle();
        assertEquals("Plumbay", text(logo, R.id.buttonOption1));
        assertEquals("Purna", text(logo, R.id.buttonOption4));
        // The result row repeats each option's name; the fourth is checked against its button.
        assertEquals("Purna", text(logo, R.id.buttonOption4Result));
        // A BitmapDrawable 64 pixels wide shows the logo image has been loaded and decoded.
        assertEquals(64, ((BitmapDrawable) ((ImageView) logo.findViewById(R.id.imageViewLogo)).getDrawable()).getBitmap().getWidth());
        // The vote total stays hidden until an answer is given.
        assertFalse(shown(logo, R.id.textViewTotalVotes));
        assertStopsWhenDestroyed(logo);
    }

    @Test
    public void numberDialogChecksTheNumberAndAnUnknownOneShowsThePanel() throws Exception {
        MainActivity main = play();
        tap(main, R.id.imageButtonSearch);
        Logo logo = AppDriver.follow(main, Logo.class);
        // dialog() is called again for each click, so a dialog that closed on an earlier click
        // fails the test.
        EditText number = (EditText) dialog().findViewById(R.id.editText);
        // An empty field only toasts and leaves the dialog open for the next try.
        dialog().findViewById(R.id.button).performClick();
        assertEquals("Enter logo number.", toast());
        number.setText("12345678901");
        dialog().findViewById(R.id.button).performClick();
        assertEquals("Invalid number.", toast());
        // "999" passes the dialog's checks, and the screen shows the invalid-number panel instead
        // of a logo.
        number.setText("999");
        dialog().findViewById(R.id.button).performClick();
        waitUntil(() -> shown(logo, R.id.linearLayoutInvalidNumber));
        assertFalse(shown(logo, R.id.linearLayoutLogo));
    }

    @Test
    public void answerKeepsScoreSendsVoteAndTheButtonsWork() throws Exception {
        Logo logo = lookUp(play(), "105");
        waitUntil(() -> shown(logo, R.id.linearLayoutLogo));
        tap(logo, R.id.buttonOption1);
        // Option 1 is 105's right answer, so the score goes from 0 to 1.
        assertEquals("1", text(logo, R.id.buttonScore));
        assertEquals("1", stored("s", "sc"));
        assertTrue(shown(logo, R.id.imageButtonOption1Correct));
        // The pattern accepts "1 Vote" as well as "12 Votes".
        assertTrue(text(logo, R.id.textViewTotalVotes).matches("\\d+ Votes?"));
        for (int i = 0; i < 30; i++) { // the orange crossfade of the start no longer runs over the green one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Read once per second for 30 seconds; getCreatedFromResId tells which resource the
            // first layer came from.
            TransitionDrawable background = (TransitionDrawable) logo.findViewById(R.id.linearLayoutTop).getBackground();
            int from = shadowOf(background.getDrawable(0)).getCreatedFromResId();
            assertTrue(from == R.drawable.gradient_green_1 || from == R.drawable.gradient_green_2);
        }
        settle();
        // Asks with the app's own stored user id, so the server reports whether this user's vote
        // on 105 arrived.
        JSONObject sent = post("a_get_logo_by_number.php", new JSONObject().put("user_id", stored("u", "ue")).put("logo_number", "105"));
        assertEquals(1, sent.getInt("already_voted"));

        tap(logo, R.id.imageButtonShare);
        Intent chooser = shadowOf(logo).getNextStartedActivity();
        // The space after 105 keeps a longer number such as 1050 from matching.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("logo 105 "));
        tap(logo, R.id.buttonScore);
        // Each started intent is consumed as it is checked, so the next check sees only the
        // following tap's intent.
        assertEquals(Top.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
        tap(logo, R.id.imageButtonSearch);
        assertEquals(Logo.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
        // Search starts a fresh Logo and finishes this one.
        assertTrue(logo.isFinishing());
    }

    @Test
    public void aLogoAlreadyVotedOnChangesNoScoreAndSendsNoVote() throws Exception {
        MainActivity main = play();
        // Answering 101 on the main screen sends its vote and earns a point before the same logo
        // is looked up.
        tap(main, R.id.buttonOption3);
        settle();
        Logo logo = lookUp(main, "101");
        waitUntil(() -> shown(logo, R.id.linearLayoutLogo));
        assertEquals("Already voted", text(logo, R.id.textViewTotalVotes));
        // Counted before the answer, so a vote sent by the tap below would raise the sum.
        int before = votes("101");
        tap(logo, R.id.buttonOption2);
        settle();
        // Option 2 is wrong for 101, yet the score stays 1: an already-voted logo neither costs
        // nor earns a point.
        assertEquals("1", text(logo, R.id.buttonScore));
        assertEquals("1", stored("s", "sc"));
        assertEquals(before, votes("101"));
        // The mark still appears on the tapped option even though nothing is counted.
        assertTrue(shown(logo, R.id.imageButtonOption2Correct));
    }

    private static int votes(String number) throws Exception {
        // Asks with its own user id, so the counts don't depend on whether the app's user has
        // voted.
        JSONObject logo = post("a_get_logo_by_number.php", new JSONObject().put("user_id", "vote-counter").put("logo_number", number));
        int sum = 0;
        // Sums the four option counts; for example 3, 1, 0 and 2 give 6.
        for (int o = 1; o <= 4; o++) {
            sum += logo.getInt("option_" + o + "_votes");
        }
        return sum;
    }
}
