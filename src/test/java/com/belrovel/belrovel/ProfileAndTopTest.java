/*
 * Robolectric tests drive the Profile and Top screens, opened from MainActivity, against the
 * running quiz server. Expected names come from the server itself: username() posts the stored
 * user id to a_get_top.php and reads back the name the server holds now. changeUsername types into
 * an edit dialog still open from a rejected attempt, so several rejections can follow in one
 * dialog.
 */
package com.belrovel.belrovel;

import static com.belrovel.belrovel.AppDriver.assertStopsWhenDestroyed;
import static com.belrovel.belrovel.AppDriver.dialog;
import static com.belrovel.belrovel.AppDriver.follow;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import quizserver.QuizServer;

@RunWith(AppTestRunner.class)
public class ProfileAndTopTest {

    @Test
    public void profileShowsTheServersTextAsHtml() throws Exception {
        MainActivity main = play();
        // The later check for Score: 1 holds only if this one answer is counted as right.
        tap(main, R.id.buttonOption3);
        settle();
        tap(main, R.id.imageButtonProfile);
        Profile profile = follow(main, Profile.class);
        // The profile text arrives from the server later, so the test waits for the profile layout
        // before reading it.
        waitUntil(() -> shown(profile, R.id.linearLayoutProfile));
        String text = text(profile, R.id.textViewText);
        // The server sends <b>name</b><br>Score: ...; rendered as HTML, each <br> becomes a
        // newline and the bold tags vanish, which the next line checks.
        assertTrue(text, text.startsWith(username() + "\nScore: 1\n"));
        assertFalse(text.contains("<"));
        assertFalse(shown(profile, R.id.linearLayoutLoading));
        assertStopsWhenDestroyed(profile);
    }

    @Test
    public void profileSaysSoWhenTheServerCannotBeReached() throws Exception {
        MainActivity main = play();
        // With the HTTPS listener stopped the app's request fails, while the server keeps its
        // users for a later start.
        QuizServer.stop();
        tap(main, R.id.imageButtonProfile);
        Profile profile = follow(main, Profile.class);
        waitUntil(() -> "No internet connection.".equals(toast()));
        // The loading layout stays up because no answer ever replaces it.
        assertTrue(shown(profile, R.id.linearLayoutLoading));
    }

    @Test
    public void topListsTheScoresWithTheUsersOwnRowHighlighted() throws Exception {
        Top top = openTop();
        assertEquals(username(), text(top, R.id.textViewUsername));
        ListAdapter scores = top.getListAdapter();
        int own = 0;
        for (int i = 0; i < scores.getCount(); i++) {
            View row = scores.getView(i, null, top.getListView());
            String name = ((TextView) row.findViewById(R.id.textViewUsername)).getText().toString();
            int color = ((ColorDrawable) row.findViewById(R.id.linearLayoutContainer).getBackground()).getColor();
            // The own row must be green (#00bf5d) and every other row white; the row's name is the
            // failure message.
            assertEquals(name, name.equals(username()) ? Color.parseColor("#00bf5d") : Color.WHITE, color);
            own += name.equals(username()) ? 1 : 0;
        }
        // The server keeps names unique ignoring case, so exactly one row should match.
        assertEquals(1, own);
        assertStopsWhenDestroyed(top);
    }

    @Test
    public void aGoodUsernameIsSentAndTopReopensWithIt() throws Exception {
        Top top = openTop();
        // Math.abs of the remainder stays within 0 to 999999999, so a name like Name123456789 has
        // at most 13 letters and digits and passes the dialog's rules.
        String name = "Name" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1000000000L);
        changeUsername(top, name);
        // A successful change makes Top start a new Top; the test waits for that start, then
        // checks that the old one finishes.
        waitUntil(() -> shadowOf(top).peekNextStartedActivity() != null);
        Top reopened = follow(top, Top.class);
        assertTrue(top.isFinishing());
        waitUntil(() -> shown(reopened, R.id.textViewUsername));
        assertEquals(name, text(reopened, R.id.textViewUsername));
    }

    @Test
    public void usernameDialogChecksEachRuleWithItsMessage() throws Exception {
        Top top = openTop();
        // Each input breaks one rule: empty, unchanged, 2 characters, 21 characters, a space, an
        // underscore.
        String[][] cases = {
                {"", "Enter new username."},
                {username(), "New username is same as old username."},
                {"ab", "Username need to have more than 2 characters."},
                {"abcdefghijklmnopqrstu", "Username can have a maximum of 20 characters."},
                {"two words", "Username can have only letters and numbers."},
                {"under_score", "Username can have only letters and numbers."}};
        for (String[] rule : cases) {
            changeUsername(top, rule[0]);
            assertEquals(rule[0], rule[1], toast());
            assertTrue(dialog().isShowing());
        }
        settle();
        // No case was accepted, so no new Top was started.
        assertNull(shadowOf(top).getNextStartedActivity());
    }

    @Test
    public void aRefusedUsernameShowsTheServersMessage() throws Exception {
        String taken = "Taken" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1000000000L);
        // Posting as a fresh random user id registers another user on the server and gives that
        // user the name first.
        post("a_change_username.php", new JSONObject().put("user_id", UUID.randomUUID().toString()).put("new_username", taken));
        Top top = openTop();
        changeUsername(top, taken);
        // The server's refusal message is shown as the toast.
        waitUntil(() -> ("Username " + taken + " is already taken.").equals(toast()));
        assertNull(shadowOf(top).getNextStartedActivity());
        assertFalse(top.isFinishing());
    }

    private static Top openTop() throws Exception {
        MainActivity main = play();
        tap(main, R.id.imageButtonTop);
        Top top = follow(main, Top.class);
        waitUntil(() -> shown(top, R.id.linearLayoutListView));
        return top;
    }

    private static void changeUsername(Top top, String name) {
        Dialog open = ShadowDialog.getLatestDialog();
        if (open == null || !open.isShowing()) {
            tap(top, R.id.imageButtonEdit);
        }
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.button).performClick();
    }

    private static String username() throws Exception {
        return post("a_get_top.php", new JSONObject().put("user_id", stored("u", "ue"))).getString("username");
    }
}
