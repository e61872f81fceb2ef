/*
 * Tests the main screen. The cases are: the first logo and its counters; answering and voting;
 * percentages and scoring; the logo queue; the coin-spending helpers; the rewarded video; the
 * rating dialog; sharing; and moving to the other screens and back. Most tests start with play()
 * and tap as a user would. Some set MainActivity fields by reflection to fix vote counts or read
 * the current logo number. Values the app keeps in the preferences are checked through stored(),
 * dialogs and intents through Robolectric's shadows, and the server's records through post.
 */
package com.belrovel.belrovel;

import static com.belrovel.belrovel.AppDriver.assertStopsWhenDestroyed;
import static com.belrovel.belrovel.AppDriver.dialog;
import static com.belrovel.belrovel.AppDriver.launch;
import static com.belrovel.belrovel.AppDriver.lookUp;
import static com.belrovel.belrovel.AppDriver.play;
import static com.belrovel.belrovel.AppDriver.post;
import static com.belrovel.belrovel.AppDriver.preferences;
import static com.belrovel.belrovel.AppDriver.settle;
import static com.belrovel.belrovel.AppDriver.shown;
import static com.belrovel.belrovel.AppDriver.store;
import static com.belrovel.belrovel.AppDriver.stored;
import static com.belrovel.belrovel.AppDriver.tap;
import static com.belrovel.belrovel.AppDriver.text;
import static com.belrovel.belrovel.AppDriver.toast;
import static com.belrovel.belrovel.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class MainScreenTest {

    /**
     * Runs before each test, so a count left by an earlier test can't change when the interstitial
     * appears.
     */
    @Before
    public void resetAdCount() {
        MainActivity.adCounter = 0; // the app keeps it for the whole process
    }

    @Test
    public void startShowsTheFirstLogoWithScoreCoinsAndPosition() throws Exception {
        MainActivity main = play();
        settle();
        assertEquals("Norvane", text(main, R.id.buttonOption1));
        assertEquals("Kestrel Air", text(main, R.id.buttonOption2));
        assertEquals("Bluecrest", text(main, R.id.buttonOption3));
        assertEquals("Ostra", text(main, R.id.buttonOption4));
        assertEquals("0", text(main, R.id.buttonScore));
        // With no coins stored, the screen starts at 20.
        assertEquals("20 C", text(main, R.id.buttonCoins));
        // The position depends on the server's ranking, so only the "#" and the digits are
        // checked.
        assertTrue(text(main, R.id.buttonPosition).matches("#\\d+"));
        assertFalse(shown(main, R.id.linearLayoutLoading));
        Drawable logo = ((ImageView) main.findViewById(R.id.imageViewLogo)).getDrawable();
        assertEquals(64, ((BitmapDrawable) logo).getBitmap().getWidth());
        // While a logo is shown, the top bar's background is a crossfade.
        assertTrue(main.findViewById(R.id.linearLayoutTop).getBackground() instanceof TransitionDrawable);
        assertStopsWhenDestroyed(main);
    }

    @Test
    public void answerMarksItKeepsTheScoreAndSendsTheVote() throws Exception {
        MainActivity main = play();
        // Option 3 is 101's right answer.
        tap(main, R.id.buttonOption3);
        assertTrue(shown(main, R.id.imageButtonOption3Correct));
        assertTrue(shown(main, R.id.buttonOption3Result));
        // The tap shows every option's result row, not just the tapped one's.
        assertTrue(shown(main, R.id.linearLayoutOption1Result));
        assertTrue(text(main, R.id.textViewTotalVotes).matches("\\d+ Votes?"));
        assertEquals("1", text(main, R.id.buttonScore));
        assertEquals("1", stored("s", "sc"));
        // The raw preference is ciphertext with a random IV, so it never equals the plain "1".
        assertNotEquals("1", preferences().getString("sc", ""));
        settle();
        // After settle the vote has been sent. The user id the app stored under "ue" lets the
        // server report this user's vote and rank.
        String userId = stored("u", "ue");
        JSONObject logo = post("a_get_logo_by_number.php", new JSONObject().put("user_id", userId).put("logo_number", "101"));
        assertEquals(1, logo.getInt("already_voted"));
        JSONObject position = post("a_get_position.php", new JSONObject().put("user_id", userId).put("score", 1));
        // The position shown must be the one the server gives for a score of 1.
        assertEquals("#" + position.getInt("position"), text(main, R.id.buttonPosition));
    }

    @Test
    public void aVoteSentAfterNextIsStillForTheLogoAnswered() throws Exception {
        MainActivity main = play();
        settle();
        CountDownLatch held = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so while this task waits on the latch, the vote
        // task queued by the answer can't start.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        tap(main, R.id.buttonOption3);
        tap(main, R.id.imageButtonNext); // before the vote task runs
        // The vote task runs only now, while the screen already shows 102.
        held.countDown();
        settle();
        // 101 must be voted and 102 not; a vote that read the current logo number when it ran
        // would have landed on 102.
        for (String[] logo : new String[][]{{"101", "1"}, {"102", "0"}}) {
            JSONObject sent = post("a_get_logo_by_number.php", new JSONObject().put("user_id", stored("u", "ue")).put("logo_number", logo[0]));
            assertEquals(logo[0], logo[1], sent.getString("already_voted"));
        }
    }

    @Test
    public void percentagesSplitToAHundredAndAWrongAnswerCostsAPoint() throws Exception {
        MainActivity main = play();
        // Before the answer the votes are 1, 1, 0, 0; the tap adds one to option 3, making 1, 1, 1
        // of 3.
        setVotes(main, 1, 1, 0, 0);
        tap(main, R.id.buttonOption3);
        // Each third is 33.3, rounded down to 33. The point lost to rounding lands on the tapped
        // option, giving 34 here and 34 for option 4 below, where 2 and 1 of 3 give 66 and 34.
        assertPercents(main, "33%", "33%", "34%", "0%");
        assertEquals("3 Votes", text(main, R.id.textViewTotalVotes));
        // A count of one takes the singular "Vote".
        assertEquals("1 Vote", text(main, R.id.textViewOption1Votes));
        tap(main, R.id.imageButtonNext);
        setVotes(main, 0, 0, 2, 0);
        tap(main, R.id.buttonOption4); // 102's right option is the first
        assertPercents(main, "0%", "0%", "66%", "34%");
        assertTrue(shown(main, R.id.imageButtonOption4Correct));
        assertTrue(shown(main, R.id.buttonOption1Result));
        // The wrong answer takes the score from 1 back to 0, both on screen and in the stored
        // value.
        assertEquals("0", text(main, R.id.buttonScore));
        assertEquals("0", stored("s", "sc"));
    }

    @Test
    public void nextShowsTheFollowingLogoAndTheInterstitialOnTheSetCount() throws Exception {
        MainActivity main = play();
        settle();
        tap(main, R.id.buttonOption1);
        tap(main, R.id.imageButtonNext);
        // Redmill is the next logo's first option, so Next moved on.
        assertEquals("Redmill", text(main, R.id.buttonOption1));
        assertTrue(shown(main, R.id.buttonOption3));
        // The result rows and marks of the previous answer are cleared.
        assertFalse(shown(main, R.id.linearLayoutOption1Result));
        assertFalse(shown(main, R.id.imageButtonOption3Correct));
        ViewGroup ad = (ViewGroup) dialog().findViewById(android.R.id.content); // a_get_info.php's show_i_first is 1
        // The first child of the interstitial's content holds the ad text.
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void queueGivesEveryLogoOnceThenWaitsForMore() throws Exception {
        MainActivity main = play();
        List<String> seen = new ArrayList<>();
        // Eight rounds, each waiting for the logo, answering, letting the vote go out and pressing
        // Next.
        for (int i = 0; i < 8; i++) {
            waitUntil(() -> shown(main, R.id.linearLayoutLogo));
            // logoNumber is read by reflection; a number seen twice fails the test.
            String number = ReflectionHelpers.getField(main, "logoNumber");
            assertFalse(number + " twice", seen.contains(number));
            seen.add(number);
            tap(main, R.id.buttonOption1);
            settle();
            tap(main, R.id.imageButtonNext);
        }
        // After the eighth Next there is no unseen logo left, so the screen falls back to loading
        // instead of repeating one.
        settle();
        assertTrue(shown(main, R.id.linearLayoutLoading)); // the stand-in holds 8 logos
        assertFalse(shown(main, R.id.linearLayoutLogo));
    }

    @Test
    public void skipCostsACoinAndMovesOn() throws Exception {
        MainActivity main = play();
        // With coins to spare, skip acts at once without a dialog.
        tap(main, R.id.buttonSkip);
        assertEquals("19 C", text(main, R.id.buttonCoins));
        // The coin count is stored encrypted under "ce" with key "c".
        assertEquals("19", stored("c", "ce"));
        // The next logo is shown without scoring the skipped one.
        assertEquals("Redmill", text(main, R.id.buttonOption1));
        assertEquals("0", text(main, R.id.buttonScore));
    }

    @Test
    public void hintCostsOneCoinOncePerLogo() throws Exception {
        MainActivity main = play();
        tap(main, R.id.buttonHint);
        // The dialog shows the current logo's hint text.
        assertEquals("A blue crest on a shield.", ((TextView) dialog().findViewById(R.id.textViewHintText)).getText().toString());
        dialog().findViewById(R.id.button).performClick();
        // A second hint on the same logo is free: the coins stay at 19, not 18.
        tap(main, R.id.buttonHint);
        assertEquals("19 C", text(main, R.id.buttonCoins));
        assertEquals("19", stored("c", "ce"));
    }

    @Test
    public void solveCostsTenCoinsAndAnswersRight() throws Exception {
        MainActivity main = play();
        tap(main, R.id.buttonSolve);
        // Solving spends 10 of the 20 coins and counts as a right answer.
        assertEquals("10 C", text(main, R.id.buttonCoins));
        assertEquals("1", text(main, R.id.buttonScore));
        assertTrue(shown(main, R.id.imageButtonOption3Correct));
        // The right option's button gives way to its result.
        assertFalse(shown(main, R.id.buttonOption3));
    }

    @Test
    public void helpersShortOfCoinsSayWhatTheyNeedAndChangeNothing() throws Exception {
        // Stored before launch, so the screen reads zero coins from the start.
        store("c", "ce", "0");
        MainActivity main = play();
        tap(main, R.id.buttonSkip);
        // Each helper toasts the coins it needs and opens a dialog, closed here with Cancel.
        assertEquals("1 coin required.", toast());
        dialog().findViewById(R.id.buttonCancel).performClick();
        tap(main, R.id.buttonHint);
        assertEquals("1 coin required.", toast());
        dialog().findViewById(R.id.buttonCancel).performClick();
        tap(main, R.id.buttonSolve);
        assertEquals("10 coins required.", toast());
        // For solve, the dialog offers the rewarded video.
        assertTrue(dialog().findViewById(R.id.buttonWatch).isShown());
        // Coins, logo and options are all unchanged from the start.
        assertEquals("0 C", text(main, R.id.buttonCoins));
        assertEquals("Norvane", text(main, R.id.buttonOption1));
        assertTrue(shown(main, R.id.buttonOption3));
    }

    @Test
    public void watchingTheRewardedVideoGivesTwentyCoins() throws Exception {
        MainActivity main = play();
        tap(main, R.id.buttonCoins);
        Dialog coins = dialog();
        // settle lets the video behind the Watch button load before the tap.
        settle();
        coins.findViewById(R.id.buttonWatch).performClick();
        assertEquals("You received 20 coins!", toast());
        // 20 coins at the start plus the 20 received give 40.
        assertEquals("40 C", text(main, R.id.buttonCoins));
        assertEquals("40", stored("c", "ce"));
    }

    @Test
    public void fiveStarsOpenTheStorePage() throws Exception {
        // At 11, this answer brings vc to 12, the count at which the rating dialog shows.
        preferences().edit().putInt("vc", 11).commit();
        MainActivity main = play();
        tap(main, R.id.buttonOption1);
        Dialog rate = dialog();
        rate.findViewById(R.id.imageButtonStar5).performClick();
        rate.findViewById(R.id.buttonRate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        // Five stars send the user to the app's store page.
        assertEquals("market://details?id=com.belrovel.belrovel", store.getDataString());
        // Rating stores 1 under "r"; declining stores 2, as the next test shows.
        assertEquals(1, preferences().getInt("r", 0));
    }

    @Test
    public void ratingDialogComesAtTheSetCountUntilDeclined() throws Exception {
        // At 10, the first answer raises vc to 11, still short of the set count.
        preferences().edit().putInt("vc", 10).commit();
        MainActivity main = play();
        tap(main, R.id.buttonOption1);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(11, preferences().getInt("vc", 0));
        tap(main, R.id.imageButtonNext);
        ShadowDialog.reset();
        tap(main, R.id.buttonOption1); // a_get_info.php's show_r_every is 12
        Dialog rate = dialog();
        // Reaching the count shows the dialog and resets vc to 0.
        assertEquals(0, preferences().getInt("vc", -1));
        rate.findViewById(R.id.buttonRate).performClick();
        // Rate with no star chosen only toasts.
        assertEquals("Please select number of stars.", toast());
        rate.findViewById(R.id.imageButtonStar3).performClick();
        // Choosing a star and then No still counts as declining: the dialog closes and "r" becomes
        // 2.
        rate.findViewById(R.id.buttonNo).performClick();
        assertFalse(rate.isShowing());
        assertEquals(2, preferences().getInt("r", 0));
        tap(main, R.id.imageButtonNext);
        ShadowDialog.reset();
        tap(main, R.id.buttonOption1);
        // Once declined, the dialog no longer comes, and vc stays at 0 instead of counting up.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, preferences().getInt("vc", -1));
    }

    @Test
    public void shareSendsTheLogoNumber() throws Exception {
        MainActivity main = play();
        tap(main, R.id.imageButtonShare);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The space after 101 keeps a longer number from matching.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("logo 101 "));
    }

    @Test
    public void buttonsOpenTheScreensAndComingBackReloads() throws Exception {
        // The controller is kept so the main screen can be stopped and restarted as if coming back
        // from another screen.
        ActivityController<? extends Activity> controller = launch();
        MainActivity main = (MainActivity) controller.get();
        waitUntil(() -> shown(main, R.id.linearLayoutLogo));
        // Three buttons each open Top; each intent is consumed as it is checked.
        for (int id : new int[]{R.id.imageButtonTop, R.id.buttonScore, R.id.buttonPosition}) {
            tap(main, id);
            assertEquals(Top.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        tap(main, R.id.imageButtonProfile);
        assertEquals(Profile.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Logo logo = lookUp(main, "102");
        waitUntil(() -> shown(logo, R.id.linearLayoutLogo));
        tap(logo, R.id.buttonOption1);
        tap(logo, R.id.imageButtonBack);
        // Coming back from Logo is played as the main screen's stop and restart, which reloads the
        // score.
        controller.pause().stop().restart();
        assertEquals("1", text(main, R.id.buttonScore)); // the score that Logo kept
        assertFalse(main.isFinishing()); // 102 is not the logo that the main screen shows

        // This time the looked-up logo is the one the main screen shows.
        Logo again = lookUp(main, "101");
        waitUntil(() -> shown(again, R.id.linearLayoutLogo));
        tap(again, R.id.buttonOption3);
        // start and resume come first, since the last cycle ended in restart. On this restart the
        // main screen, whose logo was answered in Logo, finishes and starts a new MainActivity.
        controller.start().resume().pause().stop().restart();
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void setVotes(MainActivity main, int... votes) {
        // Writes option1Votes to option4Votes by reflection, so fields with those names must exist
        // and votes needs four values.
        for (int i = 0; i < 4; i++) {
            ReflectionHelpers.setField(main, "option" + (i + 1) + "Votes", votes[i]);
        }
    }

    private static void assertPercents(MainActivity main, String... percents) {
        // The percentage labels in option order, checked against the expected strings one by one.
        int[] ids = {R.id.textViewResultOption1ProgressBar, R.id.textViewResultOption2ProgressBar,
                R.id.textViewResultOption3ProgressBar, R.id.textViewResultOption4ProgressBar};
        for (int i = 0; i < 4; i++) {
            assertEquals(percents[i], text(main, ids[i]));
        }
    }
}
