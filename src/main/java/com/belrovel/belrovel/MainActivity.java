/*
 * Runs a four-option logo quiz against a quiz server: a small queue of logos is fetched, its head
 * is shown, and after an answer every player's vote shares are revealed. onCreate restores the
 * user id, score, coins and answered-logo list from encrypted preferences, then starts
 * LoadInfoTask and LoadLogosTask and wires the buttons. An option tap goes through selectAnswer,
 * which scores, saves, calls updateResults and sends the vote. The next button calls nextQuestion,
 * which shifts the queue and requests refills. Coins pay for skip, hint and solve and are earned
 * through rewarded videos.
 */
package com.belrovel.belrovel;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crypto.util.TextCipher;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate registers this activity as the rewarded video listener, so the callbacks near the end
 * of the class are where rewarded ad events arrive and coins are credited.
 */
public class MainActivity extends Activity implements
        RewardedVideoAdListener {

    // CHANGEABLE
    public static int interstitialFirstShow = 1;
    /**
     * nextQuestion compares interstitialEvery and interstitialFirstShow above with adCounter.
     * After the first interstitial, interstitialFirstShow becomes 0, so only interstitialEvery
     * applies from then on. These fields are static, so they outlive a single activity instance in
     * the process, and LoadInfoTask overwrites them with server values.
     */
    public static int interstitialEvery = 5;
    /**
     * Number of answers counted by countVisitForRating before the rating dialog opens. With 12,
     * the dialog appears on the twelfth counted answer and the count restarts at 0.
     */
    public static int rateEvery = 12;
    /**
     * Counts nextQuestion calls since the last threshold match. It is reset to 0 whenever a
     * threshold matches, whether or not an interstitial was ready to show.
     */
    public static int adCounter = 0;
    /**
     * Number of queue slots actually used. The queue arrays below are sized from its initial value
     * 7 when the activity object is built. LoadInfoTask therefore clamps any server value to the
     * array length, and every queue loop runs to logoCount rather than to the array length.
     */
    public static int logoCount = 7;

    /**
     * Editor shared by most writes to the Preferences file. Score, coins, voted logos and the user
     * id go through it as TextCipher strings under the keys sc, ce, vl and ue.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Static hand-off read in onRestart. When answeredInLogo is true and answeredLogoNumber equals
     * the logo on screen, the activity relaunches itself; the flag is cleared on that read.
     */
    public static String answeredLogoNumber = "";
    public static boolean answeredInLogo = false;

    private Button buttonOption2Result;
    private Button buttonOption3Result;
    private Button buttonOption4Result;

    private Button scoreButton;
    private Button coinsButton;
    private Button positionButton;

    private Button skipButton;
    private Button hintButton;
    private Button solveButton;

    private LinearLayout option1ResultLayout;
    private LinearLayout option2ResultLayout;
    private LinearLayout option3ResultLayout;
    private LinearLayout option4ResultLayout;

    /**
     * View whose background the crossfader animates: orange while a question is open, green or red
     * after an answer.
     */
    private View topLayout;

    /**
     * Two drawable ids per palette, filled in onCreate. Each new GradientCrossfader receives one
     * of these arrays together with topLayout.
     */
    private int[] gradientOrangeIds;
    private int[] gradientGreenIds;
    private int[] gradientRedIds;

    private ImageView logoImage;
    private ImageView nextLogoImage;
    private ImageView nextNextLogoImage;

    private TextView option1VotesText;
    private TextView option2VotesText;
    private TextView option3VotesText;
    private TextView option4VotesText;
    private TextView totalVotesText;
    private TextView option1PercentText;
    private TextView option2PercentText;
    private TextView option3PercentText;
    private TextView option4PercentText;

    private ProgressBar option1Progress;
    private ProgressBar option2Progress;
    private ProgressBar option3Progress;
    private ProgressBar option4Progress;

    private Button buttonOption1;
    private Button buttonOption2;
    private Button buttonOption3;
    private Button buttonOption4;

    private Button buttonOption1Result;

    private RewardedVideoAd rewardedAd;
    private AdView adView;
    private InterstitialAd interstitialAd;

    private GradientCrossfader background;

    /**
     * Random UUID created on first launch and saved encrypted under ue. It is sent as user_id in
     * every request body.
     */
    private String userId = "";
    private String encryptedUserId = "";
    /**
     * Option chosen for the current logo, as "1" to "4"; a solve sets it to correctOption.
     * updateResults and nextQuestion build view ids from it and from correctOption, so both must
     * hold one of those four digits.
     */
    private String selectedOption = "";
    /**
     * Fields of the logo on screen. nextQuestion or LoadLogosTask.onPostExecute copies them from
     * slot 0 of the queue arrays.
     */
    private String logoId = "";
    private String logoNumber = "";
    private String logoUrl = "";
    private String option1Text = "";
    private String option2Text = "";
    private String option3Text = "";
    private String option4Text = "";
    private String correctOption = "";
    private String hintText = "";

    /**
     * Per-option vote counts of the current logo. An option tap adds one before selectAnswer, so
     * the shares shown include the user's own vote.
     */
    private int option1Votes = 0;
    private int option2Votes = 0;
    private int option3Votes = 0;
    private int option4Votes = 0;

    /**
     * Coin balance, which starts at 20 when no ce entry exists. Skip and hint cost 1 and solve
     * costs 10. A completed rewarded video adds 20. Each change is re-encrypted and saved at once.
     */
    private int coins = 0;
    /**
     * Leaderboard position from the server. It is shown as #1000+ when above 1000, otherwise as #
     * followed by the number.
     */
    private int position = 0;

    private String encryptedCoins = "";

    /**
     * Set once the hint for the current logo is paid for, so reopening the hint costs nothing;
     * nextQuestion clears it.
     */
    private boolean hintUsed = false;
    /**
     * True when nextQuestion is entered from the skip button. In that case updateResults never ran
     * for the logo, so nextQuestion leaves the answer marks alone.
     */
    private boolean skipUsed = false;
    /**
     * Set when the user asked for a video before one was loaded. onRewardedVideoAdLoaded then
     * shows the video, and a reward or a close clears the flag.
     */
    private boolean rewardPending = false;

    /**
     * Parallel queue arrays: index i in every array describes the same logo. Slot 0 is the logo on
     * screen, and slots 1 and 2 feed the preview images. An empty logoIds entry marks a free slot
     * that LoadLogosTask may fill, and nextQuestion shifts every array one slot left.
     */
    private String[] logoIds = new String[logoCount];
    private String[] logoNumbers = new String[logoCount];
    private String[] logoUrls = new String[logoCount];
    private String[] option1Texts = new String[logoCount];
    private String[] option2Texts = new String[logoCount];
    private String[] option3Texts = new String[logoCount];
    private String[] option4Texts = new String[logoCount];
    private String[] correctOptions = new String[logoCount];
    private String[] hints = new String[logoCount];
    private int[] option1VoteCounts = new int[logoCount];
    private int[] option2VoteCounts = new int[logoCount];
    private int[] option3VoteCounts = new int[logoCount];
    private int[] option4VoteCounts = new int[logoCount];

    /**
     * True once a logo is on screen. While it is false, LoadLogosTask.onPostExecute displays slot
     * 0, and the delayed retries in onCreate call the server again.
     */
    private boolean logoLoaded = false;
    /**
     * Blocks a second option tap after the first. selectAnswer clears it and nextQuestion sets it
     * again.
     */
    private boolean canAnswer = true;

    private String encryptedScore = "";
    private int score = 0;

    /**
     * votedLogos is the comma-separated id list of answered logos, saved encrypted under vl.
     * votedLogosSent starts as a copy and also gains every id that LoadLogosTask stores, so each
     * request tells the server which logos are answered or already queued.
     */
    private String encryptedVotedLogos = "";
    private String votedLogos = "";
    private String votedLogosSent = "";

    /**
     * Step of the loading-dots animation, cycling from 0 to 4; the runnable in onCreate advances
     * it.
     */
    private int loadingDotIndex = 0;
    private Handler loadingHandler;

    /**
     * Answers counted toward the next rating prompt, saved under vc. ratingState, saved under r,
     * is 0 before any choice, 1 after rating, 2 after No and 3 after Later; only 1 and 2 stop the
     * counting.
     */
    private int visitCount = 0;
    private int ratingState = 0;

    /**
     * Records an answer for the current logo. The argument is an option digit or "solve", and a
     * solve is treated as the correct option, so it always scores. The score moves by one and the
     * background turns green or red. Score and voted-logo list are saved, then results, position,
     * vote upload and rating count follow. Example: score 4, correctOption "2" and option "3" give
     * score 3 and a red background.
     */
    private void selectAnswer(String option) {
        // Set first so that the option listeners ignore any further tap while this answer is
        // processed.
        canAnswer = false;

        if (option.equalsIgnoreCase("solve")) {
            selectedOption = correctOption;
        } else {
            selectedOption = option;
        }

        if (selectedOption.equalsIgnoreCase(correctOption)) {
            score++;

            // The running crossfader is stopped before the field is replaced, because the old
            // instance is no longer referenced afterwards.
            background.stop();
            background = new GradientCrossfader(topLayout, gradientGreenIds);
            background.start();
        } else {
            score--;

            background.stop();
            background = new GradientCrossfader(topLayout, gradientRedIds);
            background.start();
        }

        // If encryption throws, encryptedScore keeps its previous value, and that older string is
        // what gets saved.
        try {
            encryptedScore = TextCipher.encrypt("s", score + "");
        } catch (GeneralSecurityException e) {
        }

        prefsEditor.putString("sc", encryptedScore);
        prefsEditor.apply();

        scoreButton.setText(score + "");

        // Adds a comma only when the list already has entries, so ids 5 then 9 give "5,9" rather
        // than ",5,9".
        if (!votedLogos.equalsIgnoreCase("")) {
            votedLogos += "," + logoId;
        } else {
            votedLogos = logoId;
        }

        try {
            encryptedVotedLogos = TextCipher.encrypt("v", votedLogos);
        } catch (GeneralSecurityException e) {
        }

        prefsEditor.putString("vl", encryptedVotedLogos);
        prefsEditor.apply();

        // Runs after the counters are saved. It reads selectedOption and correctOption set above
        // to choose which buttons to mark.
        updateResults();

        // refresh position
        if (isNetworkAvailable()) {
            // LoadPositionTask sends the score updated above, so the position shown reflects this
            // answer.
            new LoadPositionTask().execute();
        }

        // Passes correctOption, selectedOption and logoId in the order that SendVoteTask reads
        // from its args.
        sendVoteIfOnline();

        countVisitForRating();
    }

    /**
     * Starts a refill request for empty queue slots, or shows a toast when no network is reported.
     * It is called after every nextQuestion and by the start-up retries.
     */
    private void loadLogosIfOnline() {
        if (isNetworkAvailable()) {
            new LoadLogosTask().execute();
        } else {
            Toast.makeText(getApplicationContext(),
                    "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With no network reported, the vote is not sent at all; only the toast appears.
     */
    private void sendVoteIfOnline() {
        if (isNetworkAvailable()) {
            new SendVoteTask().execute(correctOption, selectedOption, logoId);
        } else {
            Toast.makeText(getApplicationContext(),
                    "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the four vote counts into whole percentages and reveals the result views. Every share
     * is integer-divided by the total, and one chosen option takes 100 minus the others, so the
     * shown values add to 100 whenever there is any vote. Example: votes 1, 1, 1, 0 reach the
     * option-4-empty branch and give 33, 33 and 100 - 66 = 34. With no votes at all, every share
     * stays 0.
     */
    private void updateResults() {
        int allVotes = option1Votes + option2Votes + option3Votes + option4Votes;
        int option1Percent = 0;
        int option2Percent = 0;
        int option3Percent = 0;
        int option4Percent = 0;

        String option1VoteLabel = " Votes";
        String option2VoteLabel = " Votes";
        String option3VoteLabel = " Votes";
        String option4VoteLabel = " Votes";
        String totalVoteLabel = " Votes";

        if (allVotes > 0) {
            // The six pair tests catch the cases where at most two options have votes. The named
            // pair is zero and the other two split the total, one by division and one by
            // remainder. Example: 0, 0, 3, 1 gives option 3 = 75 and option 4 = 25, and 0, 0, 4, 0
            // gives 100 and 0.
            if (option1Votes + option2Votes == 0) {
                option3Percent = option3Votes * 100 / allVotes;
                option4Percent = 100 - option3Percent;
            } else if (option1Votes + option3Votes == 0) {
                option2Percent = option2Votes * 100 / allVotes;
                option4Percent = 100 - option2Percent;
            } else if (option1Votes + option4Votes == 0) {
                option2Percent = option2Votes * 100 / allVotes;
                option3Percent = 100 - option2Percent;
            } else if (option2Votes + option3Votes == 0) {
                option1Percent = option1Votes * 100 / allVotes;
                option4Percent = 100 - option1Percent;
            } else if (option2Votes + option4Votes == 0) {
                option1Percent = option1Votes * 100 / allVotes;
                option3Percent = 100 - option1Percent;
            } else if (option3Votes + option4Votes == 0) {
                option1Percent = option1Votes * 100 / allVotes;
                option2Percent = 100 - option1Percent;
            } else if (option1Votes > 0
                    && option2Votes > 0
                    && option3Votes > 0
                    && option4Votes == 0) {
                // Exactly one option is zero here. The two lower-numbered non-zero options are
                // divided and the third takes the remainder, so any rounding loss lands on it.
                option1Percent = option1Votes * 100 / allVotes;
                option2Percent = option2Votes * 100 / allVotes;
                option3Percent = 100 - option1Percent - option2Percent;
            } else if (option1Votes > 0
                    && option2Votes > 0
                    && option3Votes == 0
                    && option4Votes > 0) {
                option1Percent = option1Votes * 100 / allVotes;
                option2Percent = option2Votes * 100 / allVotes;
                option4Percent = 100 - option1Percent - option2Percent;
            } else if (option1Votes > 0
                    && option2Votes == 0
                    && option3Votes > 0
                    && option4Votes > 0) {
                option1Percent = option1Votes * 100 / allVotes;
                option3Percent = option3Votes * 100 / allVotes;
                option4Percent = 100 - option1Percent - option3Percent;
            } else if (option1Votes == 0
                    && option2Votes > 0
                    && option3Votes > 0
                    && option4Votes > 0) {
                option2Percent = option2Votes * 100 / allVotes;
                option3Percent = option3Votes * 100 / allVotes;
                option4Percent = 100 - option2Percent - option3Percent;
            } else {
                // All four options have votes. The first three are divided and option 4 takes the
                // remainder. Example: 1, 1, 1, 1 gives 25 each, and 1, 1, 1, 2 gives 20, 20, 20
                // and 40.
                option1Percent = option1Votes * 100 / allVotes;
                option2Percent = option2Votes * 100 / allVotes;
                option3Percent = option3Votes * 100 / allVotes;
                option4Percent = 100 - option1Percent - option2Percent - option3Percent;
            }
        }

        // The singular label is used only for a count of exactly 1; 0 and larger counts keep "
        // Votes".
        if (option1Votes == 1) {
            option1VoteLabel = " Vote";
        }
        if (option2Votes == 1) {
            option2VoteLabel = " Vote";
        }
        if (option3Votes == 1) {
            option3VoteLabel = " Vote";
        }
        if (option4Votes == 1) {
            option4VoteLabel = " Vote";
        }
        if (allVotes == 1) {
            totalVoteLabel = " Vote";
        }

        totalVotesText.setText(allVotes + totalVoteLabel);
        option1PercentText.setText(option1Percent + "%");
        option2PercentText.setText(option2Percent + "%");
        option3PercentText.setText(option3Percent + "%");
        option4PercentText.setText(option4Percent + "%");
        option1VotesText.setText(option1Votes + option1VoteLabel);
        option2VotesText.setText(option2Votes + option2VoteLabel);
        option3VotesText.setText(option3Votes + option3VoteLabel);
        option4VotesText.setText(option4Votes + option4VoteLabel);

        if (findViewById(R.id.linearLayoutOption1Result).getVisibility() == View.GONE) {
            findViewById(R.id.linearLayoutOption1Result).setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.linearLayoutOption2Result).getVisibility() == View.GONE) {
            findViewById(R.id.linearLayoutOption2Result).setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.linearLayoutOption3Result).getVisibility() == View.GONE) {
            findViewById(R.id.linearLayoutOption3Result).setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.linearLayoutOption4Result).getVisibility() == View.GONE) {
            findViewById(R.id.linearLayoutOption4Result).setVisibility(View.VISIBLE);
        }

        // View ids are looked up by composed names. For example, correctOption "2" gives
        // buttonOption2, buttonOption2Result and imageButtonOption2Correct. The wrong-pick mark
        // reuses the selected option's Correct image button with the wrong drawable.
        Button correctAnswerButton = (Button) findViewById(getResources()
                .getIdentifier("buttonOption" + correctOption, "id", getPackageName()));
        Button selectedAnswerButton = (Button) findViewById(getResources()
                .getIdentifier("buttonOption" + selectedOption, "id", getPackageName()));
        Button correctAnswerResultButton = (Button) findViewById(getResources()
                .getIdentifier("buttonOption" + correctOption + "Result", "id", getPackageName()));
        Button selectedAnswerResultButton = (Button) findViewById(getResources()
                .getIdentifier("buttonOption" + selectedOption + "Result", "id", getPackageName()));
        ImageButton correctResult = (ImageButton) findViewById(getResources()
                .getIdentifier("imageButtonOption" + correctOption + "Correct", "id", getPackageName()));
        ImageButton wrongResult = (ImageButton) findViewById(getResources()
                .getIdentifier("imageButtonOption" + selectedOption + "Correct", "id", getPackageName()));

        // The correct option always swaps its vote button for its result button and shows the
        // tick. The selected option is swapped as well only when it differs from the correct one.
        if (correctAnswerButton.getVisibility() == View.VISIBLE) {
            correctAnswerButton.setVisibility(View.GONE);
        }
        if (correctAnswerResultButton.getVisibility() == View.GONE) {
            correctAnswerResultButton.setVisibility(View.VISIBLE);
        }
        if (correctResult.getVisibility() == View.INVISIBLE) {
            correctResult.setVisibility(View.VISIBLE);
        }
        correctResult.setBackgroundResource(R.drawable.correct);
        if (!selectedOption.equalsIgnoreCase(correctOption)) {
            if (wrongResult.getVisibility() == View.INVISIBLE) {
                wrongResult.setVisibility(View.VISIBLE);
            }
            wrongResult.setBackgroundResource(R.drawable.wrong);
            if (selectedAnswerButton.getVisibility() == View.VISIBLE) {
                selectedAnswerButton.setVisibility(View.GONE);
            }
            if (selectedAnswerResultButton.getVisibility() == View.GONE) {
                selectedAnswerResultButton.setVisibility(View.VISIBLE);
            }
        }

        if (option1ResultLayout.getVisibility() == View.GONE) {
            option1ResultLayout.setVisibility(View.VISIBLE);
        }
        if (option2ResultLayout.getVisibility() == View.GONE) {
            option2ResultLayout.setVisibility(View.VISIBLE);
        }
        if (option3ResultLayout.getVisibility() == View.GONE) {
            option3ResultLayout.setVisibility(View.VISIBLE);
        }
        if (option4ResultLayout.getVisibility() == View.GONE) {
            option4ResultLayout.setVisibility(View.VISIBLE);
        }

        if (findViewById(R.id.linearLayoutNext).getVisibility() == View.INVISIBLE) {
            findViewById(R.id.linearLayoutNext).setVisibility(View.VISIBLE);
        }
        if (totalVotesText.getVisibility() == View.INVISIBLE) {
            totalVotesText.setVisibility(View.VISIBLE);
        }

        // Each bar animates from its current progress to its share over 2000 ms. nextQuestion
        // snaps the bars back to 0, so the next reveal animates from empty.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(option1Progress, "progress", option1Percent).setDuration(2000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        progressAnimator = ObjectAnimator.ofInt(option2Progress, "progress", option2Percent).setDuration(2000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        progressAnimator = ObjectAnimator.ofInt(option3Progress, "progress", option3Percent).setDuration(2000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        progressAnimator = ObjectAnimator.ofInt(option4Progress, "progress", option4Percent).setDuration(2000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        // Hides the vote panel and shows the result panel; the end of nextQuestion does the
        // reverse.
        if (findViewById(R.id.linearLayoutVoteOptions).getVisibility() == View.VISIBLE) {
            findViewById(R.id.linearLayoutVoteOptions).setVisibility(View.GONE);
        }
        if (findViewById(R.id.linearLayoutVotedOptions).getVisibility() == View.GONE) {
            findViewById(R.id.linearLayoutVotedOptions).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Advances to the next queued logo. It handles interstitial pacing, resets the background to
     * orange, undoes the marks made by updateResults and hides the result views. It then shifts
     * the queue arrays left by one and copies the new slot 0 into the current-logo fields. That
     * logo is shown, or the loading layout when the queue is empty, and a refill request asks the
     * server for the freed slots.
     */
    private void nextQuestion() {
        hintUsed = false;

        // Example with interstitialFirstShow 1 and interstitialEvery 5: the first call makes
        // adCounter 1 and matches, after which interstitialFirstShow is 0. The next match comes on
        // the fifth following call.
        adCounter++;
        if (interstitialFirstShow == adCounter
                || interstitialEvery == adCounter) {
            interstitialFirstShow = 0;
            adCounter = 0;

            // When the preloaded interstitial is not ready, a fresh one is requested and shown
            // from onAdLoaded. Right after showing it, another is created and loaded so the next
            // threshold can find one ready.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                interstitialAd = new InterstitialAd(this.getApplicationContext());
                interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                AdRequest request = new AdRequest.Builder().build();
                interstitialAd.loadAd(request);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();

                            interstitialAd = new InterstitialAd(getApplicationContext());
                            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                            AdRequest request = new AdRequest.Builder().build();
                            interstitialAd.loadAd(request);
                        }
                    }
                });
            }
        }

        background.stop();
        background = new GradientCrossfader(topLayout, gradientOrangeIds);
        background.start();

        // After a skip, updateResults did not run for this logo, so its answer marks are left as
        // they are.
        if (!skipUsed) {
            Button correctAnswerButton = (Button) findViewById(getResources()
                    .getIdentifier("buttonOption" + correctOption, "id", getPackageName()));
            Button selectedAnswerButton = (Button) findViewById(getResources()
                    .getIdentifier("buttonOption" + selectedOption, "id", getPackageName()));
            Button correctAnswerResultButton = (Button) findViewById(getResources()
                    .getIdentifier("buttonOption" + correctOption + "Result", "id", getPackageName()));
            Button selectedAnswerResultButton = (Button) findViewById(getResources()
                    .getIdentifier("buttonOption" + selectedOption + "Result", "id", getPackageName()));
            ImageButton correctResult = (ImageButton) findViewById(getResources()
                    .getIdentifier("imageButtonOption" + correctOption + "Correct", "id", getPackageName()));
            ImageButton wrongResult = (ImageButton) findViewById(getResources()
                    .getIdentifier("imageButtonOption" + selectedOption + "Correct", "id", getPackageName()));

            if (correctAnswerResultButton.getVisibility() == View.VISIBLE) {
                correctAnswerResultButton.setVisibility(View.GONE);
            }
            if (correctAnswerButton.getVisibility() == View.GONE) {
                correctAnswerButton.setVisibility(View.VISIBLE);
            }
            if (correctResult.getVisibility() == View.VISIBLE) {
                correctResult.setVisibility(View.INVISIBLE);
            }
            if (!correctOption.equalsIgnoreCase(selectedOption)) {
                if (wrongResult.getVisibility() == View.VISIBLE) {
                    wrongResult.setVisibility(View.INVISIBLE);
                }
                if (selectedAnswerResultButton.getVisibility() == View.VISIBLE) {
                    selectedAnswerResultButton.setVisibility(View.GONE);
                }
                if (selectedAnswerButton.getVisibility() == View.GONE) {
                    selectedAnswerButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Cleared here so the next call reverts the answer marks again, unless another skip sets
        // the flag.
        skipUsed = false;

        if (option1ResultLayout.getVisibility() == View.VISIBLE) {
            option1ResultLayout.setVisibility(View.GONE);
        }
        if (option2ResultLayout.getVisibility() == View.VISIBLE) {
            option2ResultLayout.setVisibility(View.GONE);
        }
        if (option3ResultLayout.getVisibility() == View.VISIBLE) {
            option3ResultLayout.setVisibility(View.GONE);
        }
        if (option4ResultLayout.getVisibility() == View.VISIBLE) {
            option4ResultLayout.setVisibility(View.GONE);
        }

        // remove 0th and shift others
        for (int i = 0; i < logoCount - 1; i++) {
            // Example with logoCount 7: slots 1 to 6 move to 0 to 5 and slot 6 is cleared below,
            // so a full queue ends with one free slot for the refill.
            logoIds[i] = logoIds[i + 1];
            logoNumbers[i] = logoNumbers[i + 1];
            logoUrls[i] = logoUrls[i + 1];
            option1Texts[i] = option1Texts[i + 1];
            option2Texts[i] = option2Texts[i + 1];
            option3Texts[i] = option3Texts[i + 1];
            option4Texts[i] = option4Texts[i + 1];
            correctOptions[i] = correctOptions[i + 1];
            hints[i] = hints[i + 1];
            option1VoteCounts[i] = option1VoteCounts[i + 1];
            option2VoteCounts[i] = option2VoteCounts[i + 1];
            option3VoteCounts[i] = option3VoteCounts[i + 1];
            option4VoteCounts[i] = option4VoteCounts[i + 1];
        }

        // The cleared last slot is what LoadLogosTask counts as free. Entries are set to empty
        // strings rather than null, since the queue code compares them with equalsIgnoreCase.
        logoIds[logoCount - 1] = "";
        logoNumbers[logoCount - 1] = "";
        logoUrls[logoCount - 1] = "";
        option1Texts[logoCount - 1] = "";
        option2Texts[logoCount - 1] = "";
        option3Texts[logoCount - 1] = "";
        option4Texts[logoCount - 1] = "";
        correctOptions[logoCount - 1] = "";
        hints[logoCount - 1] = "";
        option1VoteCounts[logoCount - 1] = 0;
        option2VoteCounts[logoCount - 1] = 0;
        option3VoteCounts[logoCount - 1] = 0;
        option4VoteCounts[logoCount - 1] = 0;

        // The new slot 0 becomes the current logo. If the queue was empty, these fields become
        // empty strings and zero counts.
        logoId = logoIds[0];
        logoNumber = logoNumbers[0];
        logoUrl = logoUrls[0];
        option1Text = option1Texts[0];
        option2Text = option2Texts[0];
        option3Text = option3Texts[0];
        option4Text = option4Texts[0];
        correctOption = correctOptions[0];
        hintText = hints[0];
        option1Votes = option1VoteCounts[0];
        option2Votes = option2VoteCounts[0];
        option3Votes = option3VoteCounts[0];
        option4Votes = option4VoteCounts[0];

        if (findViewById(R.id.linearLayoutNext).getVisibility() == View.VISIBLE) {
            findViewById(R.id.linearLayoutNext).setVisibility(View.INVISIBLE);
        }
        if (totalVotesText.getVisibility() == View.VISIBLE) {
            totalVotesText.setVisibility(View.INVISIBLE);
        }

        canAnswer = true;

        // check if there is enough logo for next question
        if (!logoId.equalsIgnoreCase("")) {
            // An empty id means the queue ran out. The else branch shows the loading layout and
            // leaves logoLoaded false, so the next LoadLogosTask result is displayed as soon as it
            // arrives.
            logoLoaded = true;

            if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
            }
            if (findViewById(R.id.linearLayoutLogo).getVisibility() == View.GONE) {
                findViewById(R.id.linearLayoutLogo).setVisibility(View.VISIBLE);
            }

            Picasso.with(this.getApplicationContext())
                    .load(logoUrl)
                    .placeholder(R.drawable.placeholder)
                    .into(logoImage);

            buttonOption1.setText(option1Text);
            buttonOption2.setText(option2Text);
            buttonOption3.setText(option3Text);
            buttonOption4.setText(option4Text);

            buttonOption1Result.setText(option1Text);
            buttonOption2Result.setText(option2Text);
            buttonOption3Result.setText(option3Text);
            buttonOption4Result.setText(option4Text);

            // Slots 1 and 2 are loaded into the preview images when they hold a URL. The logoCount
            // guards keep the index within the used slots when the server lowered the count.
            if (logoCount > 1 && !logoUrls[1].equalsIgnoreCase("")) {
                Picasso.with(this.getApplicationContext())
                        .load(logoUrls[1])
                        .into(nextLogoImage);
            }
            if (logoCount > 2 && !logoUrls[2].equalsIgnoreCase("")) {
                Picasso.with(this.getApplicationContext())
                        .load(logoUrls[2])
                        .into(nextNextLogoImage);
            }
        } else {
            logoLoaded = false;

            if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE) {
                findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);
            }
            if (findViewById(R.id.linearLayoutLogo).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linearLayoutLogo).setVisibility(View.GONE);
            }
        }

        // load new logos
        loadLogosIfOnline();

        // A 5 ms animation to 0 resets the bars almost at once, ready for the next 2000 ms reveal.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(option1Progress, "progress", 0).setDuration(5);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        progressAnimator = ObjectAnimator.ofInt(option2Progress, "progress", 0).setDuration(5);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        progressAnimator = ObjectAnimator.ofInt(option3Progress, "progress", 0).setDuration(5);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        progressAnimator = ObjectAnimator.ofInt(option4Progress, "progress", 0).setDuration(5);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        if (findViewById(R.id.linearLayoutVotedOptions).getVisibility() == View.VISIBLE) {
            findViewById(R.id.linearLayoutVotedOptions).setVisibility(View.GONE);
        }
        if (findViewById(R.id.linearLayoutVoteOptions).getVisibility() == View.GONE) {
            findViewById(R.id.linearLayoutVoteOptions).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts one answer toward the rating prompt unless the user already rated (1) or declined
     * (2); Later (3) keeps counting. On reaching rateEvery, the dialog opens and the saved count
     * restarts at 0; otherwise the new count is saved. Example: rateEvery 12 and a stored count of
     * 11, so this call makes it 12, shows the dialog and stores 0.
     */
    private void countVisitForRating() {
        if (ratingState == 1 || ratingState == 2) {
            // already rated or declined
        } else {
            visitCount++;

            if (visitCount >= rateEvery) {
                new RateDialog(MainActivity.this).show();

                // reset count
                SharedPreferences prefs = this.getSharedPreferences(
                        "Preferences", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("vc", 0);
                editor.apply();

                visitCount = 0;
            } else {
                // save visit count
                SharedPreferences prefs = this.getSharedPreferences(
                        "Preferences", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("vc", visitCount);
                editor.apply();
            }
        }
    }

    /**
     * Preloads one interstitial so nextQuestion can show it without waiting, and starts the banner
     * in the layout's adView.
     */
    private void setupAds() {
        // Interstitial ad
        interstitialAd = new InterstitialAd(this.getApplicationContext());
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);

        // Banner ad
        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest bannerRequest = new AdRequest.Builder().build();
        adView.loadAd(bannerRequest);
    }

    /**
     * Reports true whenever the system returns an active network entry; it does not test the entry
     * any further.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Offers a rewarded video for coins. Opening it starts loading a video if none is ready. Watch
     * shows a loaded video, or else starts a load and sets rewardPending so
     * onRewardedVideoAdLoaded shows it when it arrives. Either button dismisses the dialog.
     */
    private class CoinsDialog extends Dialog {

        private CoinsDialog(Activity activity) {
            super(activity);
        }

        private TextView coinsText;
        private TextView coinsLabel;
        private Button watchButton;
        private Button cancelButton;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_coins);

            coinsText = (TextView) findViewById(R.id.textViewCoins);
            coinsLabel = (TextView) findViewById(R.id.textViewCoinsText);
            watchButton = (Button) findViewById(R.id.buttonWatch);
            cancelButton = (Button) findViewById(R.id.buttonCancel);

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

            // Loading here gives the video time to arrive before Watch is tapped.
            if (!rewardedAd.isLoaded()) {
                rewardedAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
            }

            coinsText.setTypeface(tf);
            coinsLabel.setTypeface(tf);
            watchButton.setTypeface(tf);
            cancelButton.setTypeface(tf);

            watchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (rewardedAd.isLoaded()) {
                        rewardedAd.show();
                    } else {
                        rewardedAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
                        rewardPending = true;
                    }

                    dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Shows hintText of the current logo. The hint button charges for it before creating this
     * dialog.
     */
    private class HintDialog extends Dialog {

        private HintDialog(Activity activity) {
            super(activity);
        }

        private TextView hintTitle;
        private TextView hintBody;
        private Button okButton;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_hint);

            hintTitle = (TextView) findViewById(R.id.textViewHint);
            hintBody = (TextView) findViewById(R.id.textViewHintText);
            okButton = (Button) findViewById(R.id.button);

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

            hintBody.setText(hintText);

            hintTitle.setTypeface(tf);
            hintBody.setTypeface(tf);
            okButton.setTypeface(tf);

            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Star rating prompt; selectedStars stays 0 until a star is tapped, and Rate refuses 0. Five
     * stars opens the app's store page through a market URI, while fewer stars only thank the
     * user. Rate and No set ratingState and the r preference to 1 and 2, which stop
     * countVisitForRating. Later sets 3, which keeps the prompt coming.
     */
    private class RateDialog extends Dialog {

        private RateDialog(Activity activity) {
            super(activity);
        }

        int selectedStars = 0;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_rate_stars);

            Button rateButton = (Button) findViewById(R.id.buttonRate);
            Button noButton = (Button) findViewById(R.id.buttonNo);
            Button laterButton = (Button) findViewById(R.id.buttonLater);

            final ImageButton starButton1 = (ImageButton) findViewById(R.id.imageButtonStar1);
            final ImageButton starButton2 = (ImageButton) findViewById(R.id.imageButtonStar2);
            final ImageButton starButton3 = (ImageButton) findViewById(R.id.imageButtonStar3);
            final ImageButton starButton4 = (ImageButton) findViewById(R.id.imageButtonStar4);
            final ImageButton starButton5 = (ImageButton) findViewById(R.id.imageButtonStar5);

            // All stars start with the unselected tint. Tapping star n gives stars 1 to n the
            // selected tint and the rest the unselected one, and stores n in selectedStars.
            starButton1.setImageResource(R.drawable.ic_star_grey600_48dp);
            starButton2.setImageResource(R.drawable.ic_star_grey600_48dp);
            starButton3.setImageResource(R.drawable.ic_star_grey600_48dp);
            starButton4.setImageResource(R.drawable.ic_star_grey600_48dp);
            starButton5.setImageResource(R.drawable.ic_star_grey600_48dp);

            starButton1.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton2.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton3.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
            starButton5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

            TextView title = (TextView) findViewById(R.id.textViewTitle);

            title.setTypeface(tf);
            rateButton.setTypeface(tf);
            noButton.setTypeface(tf);
            laterButton.setTypeface(tf);

            rateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (selectedStars > 0) {
                        if (selectedStars == 5) {
                            Toast.makeText(getApplicationContext(),
                                    "Rate us on Google Play", Toast.LENGTH_SHORT).show();

                            ratingState = 1;
                            SharedPreferences prefs = getSharedPreferences(
                                    "Preferences", Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("r", 1);
                            editor.apply();

                            Uri uri = Uri.parse("market://details?id=com.belrovel.belrovel");
                            Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(rateIntent);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Thank you for your rating!", Toast.LENGTH_SHORT).show();

                            ratingState = 1;
                            SharedPreferences prefs = getSharedPreferences(
                                    "Preferences", Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("r", 1);
                            editor.apply();
                        }

                        dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Please select number of stars.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ratingState = 2;
                    SharedPreferences prefs = getSharedPreferences(
                            "Preferences", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("r", 2);
                    editor.apply();

                    dismiss();
                }
            });

            laterButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ratingState = 3;
                    SharedPreferences prefs = getSharedPreferences(
                            "Preferences", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("r", 3);
                    editor.apply();

                    dismiss();
                }
            });

            starButton1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    starButton1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton2.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    starButton3.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    starButton4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    starButton5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);

                    selectedStars = 1;
                }
            });

            starButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    starButton1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton3.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    starButton4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    starButton5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);

                    selectedStars = 2;
                }
            });

            starButton3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    starButton1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton3.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton4.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);
                    starButton5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);

                    selectedStars = 3;
                }
            });

            starButton4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    starButton1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton3.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton4.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton5.setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_IN);

                    selectedStars = 4;
                }
            });

            starButton5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    starButton1.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton2.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton3.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton4.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);
                    starButton5.setColorFilter(Color.parseColor("#FFD700"), PorterDuff.Mode.SRC_IN);

                    selectedStars = 5;
                }
            });
        }
    }

    /**
     * Builds the screen in this order: ads, background, stored state, empty queue, network
     * requests with retries, view lookups, fonts, loading animation and listeners. The queue must
     * be emptied before the first LoadLogosTask runs, because that task counts empty slots to
     * decide how many logos to request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupAds();

        // This activity is the listener, so the rewarded callbacks below are the code that credits
        // coins.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);

        topLayout = findViewById(R.id.linearLayoutTop);
        gradientOrangeIds = new int[2];
        gradientOrangeIds[0] = R.drawable.gradient_orange_1;
        gradientOrangeIds[1] = R.drawable.gradient_orange_2;
        gradientGreenIds = new int[2];
        gradientGreenIds[0] = R.drawable.gradient_green_1;
        gradientGreenIds[1] = R.drawable.gradient_green_2;
        gradientRedIds = new int[2];
        gradientRedIds[0] = R.drawable.gradient_red_1;
        gradientRedIds[1] = R.drawable.gradient_red_2;
        // Starts with the orange palette that marks an unanswered question.
        background = new GradientCrossfader(topLayout, gradientOrangeIds);
        background.start();

        prefs = this.getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        encryptedScore = prefs.getString("sc", "");
        encryptedCoins = prefs.getString("ce", "");
        encryptedVotedLogos = prefs.getString("vl", "");
        visitCount = prefs.getInt("vc", 0);
        ratingState = prefs.getInt("r", 0);

        // The user id is decrypted when an entry exists. Otherwise a new random UUID is created,
        // encrypted and saved, so later launches reuse the same id.
        encryptedUserId = prefs.getString("ue", "");
        if (!encryptedUserId.equalsIgnoreCase("")) {
            try {
                userId = TextCipher.decrypt("u", encryptedUserId);
            } catch (GeneralSecurityException e) {
            }
        } else {
            userId = UUID.randomUUID().toString();

            try {
                encryptedUserId = TextCipher.encrypt("u", userId);
            } catch (GeneralSecurityException e) {
            }

            prefsEditor.putString("ue", encryptedUserId);
            prefsEditor.apply();
        }

        // Voted logos and score are decrypted only when an entry exists; otherwise they keep their
        // defaults of empty and 0.
        if (!encryptedVotedLogos.equalsIgnoreCase("")) {
            try {
                votedLogos = TextCipher.decrypt("v", encryptedVotedLogos);
            } catch (GeneralSecurityException e) {
            }
        }
        if (!encryptedScore.equalsIgnoreCase("")) {
            try {
                score = Integer.parseInt(TextCipher.decrypt("s", encryptedScore));
            } catch (GeneralSecurityException e) {
            }
        }
        // Without a stored coin entry the balance starts at 20; an existing entry is decrypted and
        // parsed.
        if (!encryptedCoins.equalsIgnoreCase("")) {
            try {
                coins = Integer.parseInt(TextCipher.decrypt("c", encryptedCoins));
            } catch (GeneralSecurityException e) {
            }
        } else {
            coins = 20;
        }

        // The request exclusion list starts from the answered logos and grows as logos are queued.
        votedLogosSent = votedLogos;

        // Every slot starts empty, so the first LoadLogosTask requests logoCount logos.
        for (int i = 0; i < logoCount; i++) {
            logoIds[i] = "";
            logoNumbers[i] = "";
            logoUrls[i] = "";
            option1Texts[i] = "";
            option2Texts[i] = "";
            option3Texts[i] = "";
            option4Texts[i] = "";
            correctOptions[i] = "";
            hints[i] = "";
            option1VoteCounts[i] = 0;
            option2VoteCounts[i] = 0;
            option3VoteCounts[i] = 0;
            option4VoteCounts[i] = 0;
        }

        // load info
        if (isNetworkAvailable()) {
            new LoadInfoTask().execute();
        } else {
            Toast.makeText(getApplicationContext(),
                    "No internet connection.", Toast.LENGTH_SHORT).show();
        }

        // The first request goes out immediately. Three delayed checks at 2, 7 and 12 seconds send
        // another request only while no logo has been shown.
        loadLogosIfOnline();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!logoLoaded) {
                    loadLogosIfOnline();
                }
            }
        }, 2000);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!logoLoaded) {
                    loadLogosIfOnline();
                }
            }
        }, 7000);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!logoLoaded) {
                    loadLogosIfOnline();
                }
            }
        }, 12000);

        option1ResultLayout = (LinearLayout) findViewById(R.id.linearLayoutOption1Result);
        option2ResultLayout = (LinearLayout) findViewById(R.id.linearLayoutOption2Result);
        option3ResultLayout = (LinearLayout) findViewById(R.id.linearLayoutOption3Result);
        option4ResultLayout = (LinearLayout) findViewById(R.id.linearLayoutOption4Result);

        final ImageButton topButton = (ImageButton) findViewById(R.id.imageButtonTop);
        final ImageButton searchButton = (ImageButton) findViewById(R.id.imageButtonSearch);
        final ImageButton profileButton = (ImageButton) findViewById(R.id.imageButtonProfile);
        final ImageButton shareButton = (ImageButton) findViewById(R.id.imageButtonShare);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.imageButtonNext);

        buttonOption1 = (Button) findViewById(R.id.buttonOption1);
        buttonOption2 = (Button) findViewById(R.id.buttonOption2);
        buttonOption3 = (Button) findViewById(R.id.buttonOption3);
        buttonOption4 = (Button) findViewById(R.id.buttonOption4);
        buttonOption1Result = (Button) findViewById(R.id.buttonOption1Result);
        buttonOption2Result = (Button) findViewById(R.id.buttonOption2Result);
        buttonOption3Result = (Button) findViewById(R.id.buttonOption3Result);
        buttonOption4Result = (Button) findViewById(R.id.buttonOption4Result);
        scoreButton = (Button) findViewById(R.id.buttonScore);
        coinsButton = (Button) findViewById(R.id.buttonCoins);
        positionButton = (Button) findViewById(R.id.buttonPosition);
        skipButton = (Button) findViewById(R.id.buttonSkip);
        hintButton = (Button) findViewById(R.id.buttonHint);
        solveButton = (Button) findViewById(R.id.buttonSolve);

        TextView textViewLogoQuiz = (TextView) findViewById(R.id.textViewLogoQuiz);
        option1VotesText = (TextView) findViewById(R.id.textViewOption1Votes);
        option2VotesText = (TextView) findViewById(R.id.textViewOption2Votes);
        option3VotesText = (TextView) findViewById(R.id.textViewOption3Votes);
        option4VotesText = (TextView) findViewById(R.id.textViewOption4Votes);
        totalVotesText = (TextView) findViewById(R.id.textViewTotalVotes);
        option1PercentText = (TextView) findViewById(R.id.textViewResultOption1ProgressBar);
        option2PercentText = (TextView) findViewById(R.id.textViewResultOption2ProgressBar);
        option3PercentText = (TextView) findViewById(R.id.textViewResultOption3ProgressBar);
        option4PercentText = (TextView) findViewById(R.id.textViewResultOption4ProgressBar);

        final TextView loadingText1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loadingText2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loadingText3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loadingText4 = (TextView) findViewById(R.id.textViewLoading4);

        logoImage = (ImageView) this.findViewById(R.id.imageViewLogo);
        nextLogoImage = (ImageView) this.findViewById(R.id.imageViewLogoNext);
        nextNextLogoImage = (ImageView) this.findViewById(R.id.imageViewLogoNextNext);

        option1Progress = (ProgressBar) this.findViewById(R.id.progressBarResultOption1);
        option2Progress = (ProgressBar) this.findViewById(R.id.progressBarResultOption2);
        option3Progress = (ProgressBar) this.findViewById(R.id.progressBarResultOption3);
        option4Progress = (ProgressBar) this.findViewById(R.id.progressBarResultOption4);

        scoreButton.setText(score + "");
        coinsButton.setText(coins + " C");

        // One Light typeface from the assets is applied to every text view and button on the
        // screen.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        buttonOption1.setTypeface(tf);
        buttonOption2.setTypeface(tf);
        buttonOption3.setTypeface(tf);
        buttonOption4.setTypeface(tf);
        buttonOption1Result.setTypeface(tf);
        buttonOption2Result.setTypeface(tf);
        buttonOption3Result.setTypeface(tf);
        buttonOption4Result.setTypeface(tf);
        skipButton.setTypeface(tf);
        hintButton.setTypeface(tf);
        solveButton.setTypeface(tf);
        textViewLogoQuiz.setTypeface(tf);
        scoreButton.setTypeface(tf);
        coinsButton.setTypeface(tf);
        positionButton.setTypeface(tf);
        option1VotesText.setTypeface(tf);
        option2VotesText.setTypeface(tf);
        option3VotesText.setTypeface(tf);
        option4VotesText.setTypeface(tf);
        totalVotesText.setTypeface(tf);
        option1PercentText.setTypeface(tf);
        option2PercentText.setTypeface(tf);
        option3PercentText.setTypeface(tf);
        option4PercentText.setTypeface(tf);

        loadingText1.setTypeface(tf);
        loadingText2.setTypeface(tf);
        loadingText3.setTypeface(tf);
        loadingText4.setTypeface(tf);

        // Loading dots: every 400 ms the runnable acts on loadingDotIndex and then advances it. At
        // 0 all four texts are cleared, and at 1 to 4 the matching text gets a dot, so one to four
        // dots build up and then restart. It reposts itself without end until onDestroy removes
        // its callbacks.
        loadingHandler = new Handler();
        loadingHandler.postDelayed(new Runnable() {
            public void run() {
                if (loadingDotIndex == 0) {
                    loadingText1.setText("");
                    loadingText2.setText("");
                    loadingText3.setText("");
                    loadingText4.setText("");
                } else if (loadingDotIndex == 1) {
                    loadingText1.setText("•");
                } else if (loadingDotIndex == 2) {
                    loadingText2.setText("•");
                } else if (loadingDotIndex == 3) {
                    loadingText3.setText("•");
                } else if (loadingDotIndex == 4) {
                    loadingText4.setText("•");
                }

                loadingDotIndex++;
                if (loadingDotIndex > 4) {
                    loadingDotIndex = 0;
                }

                loadingHandler.postDelayed(this, 400);
            }
        }, 400);

        // The top, search and profile buttons each play a fade on themselves and open the Top,
        // Logo and Profile activities with a fade transition.
        topButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Animation anim = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.abc_fade_in);
                topButton.startAnimation(anim);

                Intent intent = new Intent(getApplicationContext(),
                        Top.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Animation anim = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.abc_fade_in);
                searchButton.startAnimation(anim);

                Intent intent = new Intent(getApplicationContext(), Logo.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Animation anim = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.abc_fade_in);
                profileButton.startAnimation(anim);

                Intent intent = new Intent(getApplicationContext(),
                        Profile.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        // Shares a plain text that names the current logoNumber, through the system chooser.
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.abc_fade_in);
                shareButton.startAnimation(anim);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent
                        .putExtra(
                                Intent.EXTRA_TEXT,
                                "Check out logo "
                                        + logoNumber
                                        + " in Logo Quiz Ultimate Edition. https://play.google.com/store/apps/details?id=com.belrovel.belrovel");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        });
        // Position and score both open the Top activity like the top button, but without animating
        // the tapped button.
        positionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        Top.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        scoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        Top.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        coinsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new CoinsDialog(MainActivity.this).show();
            }
        });
        // Skip costs one coin, which is saved before nextQuestion runs with skipUsed set. With no
        // coins, a toast appears and the coin dialog opens.
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (coins >= 1) {
                    coins = coins - 1;

                    try {
                        encryptedCoins = TextCipher.encrypt("c", coins + "");
                    } catch (GeneralSecurityException e) {
                    }

                    prefsEditor.putString("ce", encryptedCoins);
                    prefsEditor.apply();

                    coinsButton.setText(coins + " C");

                    skipUsed = true;
                    nextQuestion();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "1 coin required.", Toast.LENGTH_SHORT).show();
                    new CoinsDialog(MainActivity.this).show();
                }
            }
        });
        // The first hint for each logo costs one coin. Once hintUsed is true, the hint reopens
        // even at 0 coins until nextQuestion clears the flag.
        hintButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (coins >= 1 || hintUsed) {
                    if (!hintUsed) {
                        coins = coins - 1;

                        try {
                            encryptedCoins = TextCipher.encrypt("c", coins + "");
                        } catch (GeneralSecurityException e) {
                        }

                        prefsEditor.putString("ce", encryptedCoins);
                        prefsEditor.apply();

                        coinsButton.setText(coins + " C");

                        hintUsed = true;
                    }

                    new HintDialog(MainActivity.this).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "1 coin required.", Toast.LENGTH_SHORT).show();
                    new CoinsDialog(MainActivity.this).show();
                }
            }
        });
        // Solve costs ten coins and answers through selectAnswer("solve"), which counts as
        // correct. No option's vote count is increased for it.
        solveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (coins >= 10) {
                    coins = coins - 10;

                    try {
                        encryptedCoins = TextCipher.encrypt("c", coins + "");
                    } catch (GeneralSecurityException e) {
                    }

                    prefsEditor.putString("ce", encryptedCoins);
                    prefsEditor.apply();

                    coinsButton.setText(coins + " C");

                    selectAnswer("solve");
                } else {
                    Toast.makeText(getApplicationContext(),
                            "10 coins required.", Toast.LENGTH_SHORT).show();
                    new CoinsDialog(MainActivity.this).show();
                }
            }
        });
        // Each option adds the user's vote to its count before selectAnswer, so updateResults
        // includes it. canAnswer drops any tap after the first.
        buttonOption1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (canAnswer) {
                    option1Votes += 1;
                    selectAnswer("1");
                }
            }
        });
        buttonOption2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (canAnswer) {
                    option2Votes += 1;
                    selectAnswer("2");
                }
            }
        });
        buttonOption3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (canAnswer) {
                    option3Votes += 1;
                    selectAnswer("3");
                }
            }
        });
        buttonOption4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (canAnswer) {
                    option4Votes += 1;
                    selectAnswer("4");
                }
            }
        });
        // Starts the fade on the button and then advances through nextQuestion.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                nextButton.startAnimation(anim);

                nextQuestion();
            }
        });
    }

    /**
     * Stops the background crossfader and removes every pending loading-dot callback, which would
     * otherwise keep reposting every 400 ms.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        background.stop();
        loadingHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reloads the saved score on return, so the button shows whatever value the sc entry now
     * holds. If answeredInLogo is set and names the logo on screen, a fresh instance is started
     * and this one finishes. Otherwise only the position is refreshed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        encryptedScore = prefs.getString("sc", "");

        if (!encryptedScore.equalsIgnoreCase("")) {
            try {
                score = Integer.parseInt(TextCipher.decrypt("s", encryptedScore));
            } catch (GeneralSecurityException e) {
            }
        }

        scoreButton.setText(score + "");

        if (answeredInLogo) {
            answeredInLogo = false;

            if (answeredLogoNumber.equalsIgnoreCase(logoNumber)) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            } else {
                if (isNetworkAvailable()) {
                    new LoadPositionTask().execute();
                }
            }
        }
    }

    /**
     * Shows the video only if the user already asked for one through Watch; a load started when
     * the dialog opened just leaves the video waiting.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        if (rewardPending && rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    /**
     * Closing ends the pending request, so a later load does not show a video by itself.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        rewardPending = false;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * Adds 20 coins, whatever amount the reward item carries, then saves the encrypted balance and
     * updates the button.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        Toast.makeText(this,
                "You received 20 coins!", Toast.LENGTH_SHORT).show();

        coins += 20;

        try {
            encryptedCoins = TextCipher.encrypt("c", coins + "");
        } catch (GeneralSecurityException e) {
        }

        prefsEditor.putString("ce", encryptedCoins);
        prefsEditor.apply();

        coinsButton.setText(coins + " C");

        rewardPending = false;
    }

    /**
     * Only shows a toast; the error code is not used.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Toast.makeText(this, "Please try again.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches tuning values from the server: it posts the user id as JSON and reads the response
     * as UTF-8 text. When result is 1, it replaces the interstitial, rating and queue-size
     * settings. With no onPostExecute, the values take effect only when nextQuestion,
     * countVisitForRating or a queue loop next reads them. An exception stops at the failing field
     * and leaves the later fields unchanged.
     */
    class LoadInfoTask extends AsyncTask<String, String, String> {

        int result = 0;

        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);

                String jsonString = jsonObject.toString();

                // All four tasks use the same exchange: a JSON body with JSON Accept and
                // Content-type headers, and a response read line by line.
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost request = new HttpPost("https://quiz-server.example/logo_quiz/a_get_info.php");
                StringEntity params = new StringEntity(jsonString, "utf-8");
                request.setEntity(params);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();

                // Lines are appended without their line breaks, which the JSON parser does not
                // need.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
                        Charset.forName("utf-8")), 8);
                StringBuilder builder = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();

                JSONObject responseJson = new JSONObject(builder.toString());
                result = responseJson.getInt("result");

                if (result == 1) {
                    interstitialFirstShow = responseJson.getInt("show_i_first");
                    interstitialEvery = responseJson.getInt("show_i_every");
                    rateEvery = responseJson.getInt("show_r_every");
                    int requestedLogoCount = responseJson.getInt("get_nol");
                    // Clamped to the range from 1 to the array length: a server value of 10 gives
                    // 7 and 0 gives 1, so loops over logoCount stay inside the arrays.
                    logoCount = Math.max(1, Math.min(requestedLogoCount, logoIds.length));
                }
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }
    }

    /**
     * Refills empty queue slots. doInBackground counts free slots and posts the user id, the
     * exclusion list and that count. Each returned logo goes into the first free slot, and its id
     * is appended to votedLogosSent. onPostExecute displays slot 0 only when nothing is on screen
     * yet; otherwise new logos wait until nextQuestion shifts them forward.
     */
    class LoadLogosTask extends AsyncTask<String, String, String> {

        int result = 0;

        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();

                // Example: after one nextQuestion on a full queue of 7, only slot 6 is empty, so
                // number is 1.
                int count = 0;
                for (int i = 0; i < logoCount; i++) {
                    if (logoIds[i].equalsIgnoreCase("")) {
                        count++;
                    }
                }

                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("voted_logos", votedLogosSent);
                jsonObject.accumulate("number", count);

                String jsonString = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost request = new HttpPost("https://quiz-server.example/logo_quiz/a_get_multiple_logos.php");
                StringEntity params = new StringEntity(jsonString, "utf-8");
                request.setEntity(params);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
                        Charset.forName("utf-8")), 8);
                StringBuilder builder = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();

                JSONObject responseJson = new JSONObject(builder.toString());
                result = responseJson.getInt("result");

                if (result == 1) {
                    // Position arrives with this response as well, but it is shown only when this
                    // result displays the first logo.
                    position = responseJson.getInt("position");

                    JSONArray jsonArray = responseJson.getJSONArray("logos");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject logoJson = jsonArray.getJSONObject(i);
                        String receivedLogoId = logoJson.getString("logo_id");

                        // Searches for the first free slot. When j is above 0, the received id is
                        // compared with the slots before it, and a match ends the search, so that
                        // logo is not stored. Slot 0 has nothing before it and is filled directly.
                        // When every slot is taken, the logo is not stored.
                        for (int j = 0; j < logoCount; j++) {
                            if (!logoIds[j].equalsIgnoreCase("")) {
                                continue;
                            }

                            if (j > 0) {
                                boolean found = false;
                                for (int k = 0; k < j; k++) {
                                    if (logoIds[k].equalsIgnoreCase(receivedLogoId)) {
                                        found = true;
                                        break;
                                    }
                                }

                                // skip logos that are already queued
                                if (found) {
                                    break;
                                }

                                logoIds[j] = logoJson.getString("logo_id");
                                logoNumbers[j] = logoJson.getString("logo_number");
                                logoUrls[j] = logoJson.getString("logo_url");
                                option1Texts[j] = logoJson.getString("option_1");
                                option2Texts[j] = logoJson.getString("option_2");
                                option3Texts[j] = logoJson.getString("option_3");
                                option4Texts[j] = logoJson.getString("option_4");
                                correctOptions[j] = logoJson.getString("correct_option");
                                hints[j] = logoJson.getString("hint");
                                option1VoteCounts[j] = logoJson.getInt("option_1_votes");
                                option2VoteCounts[j] = logoJson.getInt("option_2_votes");
                                option3VoteCounts[j] = logoJson.getInt("option_3_votes");
                                option4VoteCounts[j] = logoJson.getInt("option_4_votes");

                                // Every stored id joins the exclusion list, so later requests do
                                // not return logos already in the queue.
                                if (votedLogosSent.equalsIgnoreCase("")) {
                                    votedLogosSent = receivedLogoId;
                                } else {
                                    votedLogosSent += "," + receivedLogoId;
                                }

                                break;
                            } else {
                                logoIds[j] = logoJson.getString("logo_id");
                                logoNumbers[j] = logoJson.getString("logo_number");
                                logoUrls[j] = logoJson.getString("logo_url");
                                option1Texts[j] = logoJson.getString("option_1");
                                option2Texts[j] = logoJson.getString("option_2");
                                option3Texts[j] = logoJson.getString("option_3");
                                option4Texts[j] = logoJson.getString("option_4");
                                correctOptions[j] = logoJson.getString("correct_option");
                                hints[j] = logoJson.getString("hint");
                                option1VoteCounts[j] = logoJson.getInt("option_1_votes");
                                option2VoteCounts[j] = logoJson.getInt("option_2_votes");
                                option3VoteCounts[j] = logoJson.getInt("option_3_votes");
                                option4VoteCounts[j] = logoJson.getInt("option_4_votes");

                                if (votedLogosSent.equalsIgnoreCase("")) {
                                    votedLogosSent = receivedLogoId;
                                } else {
                                    votedLogosSent += "," + receivedLogoId;
                                }

                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground. result holds the response field, so a
         * failed request leaves it 0 and nothing on screen changes.
         */
        protected void onPostExecute(String notused) {
            if (result == 1) {
                // Fills the screen from slot 0 only when no logo was showing; nextQuestion
                // displays later logos itself.
                if (!logoLoaded && !logoIds[0].equalsIgnoreCase("")) {
                    logoLoaded = true;

                    // Example: position 1500 shows #1000+, and 42 shows #42.
                    if (position > 1000) {
                        positionButton.setText("#1000+");
                    } else {
                        positionButton.setText("#" + position);
                    }

                    logoId = logoIds[0];
                    logoNumber = logoNumbers[0];
                    logoUrl = logoUrls[0];
                    option1Text = option1Texts[0];
                    option2Text = option2Texts[0];
                    option3Text = option3Texts[0];
                    option4Text = option4Texts[0];
                    correctOption = correctOptions[0];
                    hintText = hints[0];
                    option1Votes = option1VoteCounts[0];
                    option2Votes = option2VoteCounts[0];
                    option3Votes = option3VoteCounts[0];
                    option4Votes = option4VoteCounts[0];

                    if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.linearLayoutLogo).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutLogo).setVisibility(View.VISIBLE);
                    }

                    Picasso.with(getApplicationContext())
                            .load(logoUrl)
                            .placeholder(R.drawable.placeholder)
                            .into(logoImage);

                    buttonOption1.setText(option1Text);
                    buttonOption2.setText(option2Text);
                    buttonOption3.setText(option3Text);
                    buttonOption4.setText(option4Text);

                    buttonOption1Result.setText(option1Text);
                    buttonOption2Result.setText(option2Text);
                    buttonOption3Result.setText(option3Text);
                    buttonOption4Result.setText(option4Text);

                    if (logoCount > 1 && !logoUrls[1].equalsIgnoreCase("")) {
                        Picasso.with(getApplicationContext())
                                .load(logoUrls[1])
                                .into(nextLogoImage);
                    }
                    if (logoCount > 2 && !logoUrls[2].equalsIgnoreCase("")) {
                        Picasso.with(getApplicationContext())
                                .load(logoUrls[2])
                                .into(nextNextLogoImage);
                    }
                }
            }
        }
    }

    /**
     * Sends the user id and current score and shows the returned leaderboard position. Only a
     * response with result 1 updates the button.
     */
    class LoadPositionTask extends AsyncTask<String, String, String> {

        int result = 0;

        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("score", score);

                String jsonString = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost request = new HttpPost("https://quiz-server.example/logo_quiz/a_get_position.php");
                StringEntity params = new StringEntity(jsonString, "utf-8");
                request.setEntity(params);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
                        Charset.forName("utf-8")), 8);
                StringBuilder builder = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();

                JSONObject responseJson = new JSONObject(builder.toString());
                result = responseJson.getInt("result");

                if (result == 1) {
                    position = responseJson.getInt("position");
                }
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        protected void onPostExecute(String notused) {
            if (result == 1) {
                if (position > 1000) {
                    positionButton.setText("#1000+");
                } else {
                    positionButton.setText("#" + position);
                }
            }
        }
    }

    /**
     * Posts one answer; its args are the correct option, the selected option and the logo id, in
     * the order sendVoteIfOnline passes them. The response body is read and discarded, and
     * exceptions are caught without action.
     */
    class SendVoteTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... args) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);
                // The correct key holds the correct option digit, not a true or false value.
                jsonObject.accumulate("correct", args[0]);
                jsonObject.accumulate("selected_option", args[1]);
                jsonObject.accumulate("logo_id", args[2]);

                String jsonString = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost request = new HttpPost("https://quiz-server.example/logo_quiz/a_vote.php");
                StringEntity params = new StringEntity(jsonString, "utf-8");
                request.setEntity(params);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
                        Charset.forName("utf-8")), 8);
                StringBuilder builder = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }
    }
}
