/*
 * Shows one quiz logo fetched from a server by its number, takes a single answer from four
 * options, and then reveals how all users' votes are split. onCreate restores the user id, the
 * voted-logo list and the score from SharedPreferences, where each is stored encrypted through
 * TextCipher. It then starts LoadLogoTask directly with the "logoNumber" extra, or opens
 * NumberDialog to ask for a number. LoadLogoTask fills the shared logo fields on a background
 * thread, and showLogo puts them into the views. A click on an option goes through selectOption,
 * which changes the score and saved votes only for a first vote, calls updateResults to show the
 * tallies, and posts the vote with VoteTask.
 */
package com.belrovel.belrovel;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.crypto.util.TextCipher;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are shared between the UI thread and the two AsyncTasks; the tasks read and write
 * them directly instead of passing parameters or results.
 */
public class Logo extends Activity {

    private View topLayout;
    /**
     * The GradientCrossfader currently animating topLayout; it is replaced when an answer is
     * chosen, so the old one must be stopped first.
     */
    private GradientCrossfader background;
    /**
     * Each array holds two drawable ids for GradientCrossfader: orange while the question is open,
     * then green after a correct answer or red after a wrong one.
     */
    private int[] orangeGradient, greenGradient, redGradient;

    /**
     * userId is a random UUID made on first launch and kept encrypted under "ue", so every request
     * from this install carries the same id.
     */
    private String userId = "", encryptedUserId = "";
    /**
     * Comma-separated ids of logos answered here, e.g. "12,40", kept encrypted under "vl"; it
     * grows by one id per first-time answer.
     */
    private String votedLogos = "";
    private String encryptedVotes = "";
    /**
     * Starts at 0 when nothing is stored; each first-time answer adds 1 if correct or subtracts 1
     * if wrong, and the result is saved encrypted under "sc".
     */
    private int score;
    private String encryptedScore = "";

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Counts arrive from the server, and a click handler adds the user's own vote locally before
     * selectOption, so the shown percentages include it.
     */
    private int option1VoteCount, option2VoteCount, option3VoteCount, option4VoteCount;
    /**
     * selectedOption and correctOption hold option numbers as strings ("1" to "4"); updateResults
     * builds view id names from them, so other values would match no view.
     */
    private String selectedOption = "", logoId = "", logoUrl = "", option1Text = "", option2Text = "", option3Text = "", option4Text = "", correctOption = "";
    /**
     * Comes from the intent extra or from NumberDialog; an empty value means the dialog must ask
     * for it.
     */
    private String logoNumber = "";
    /**
     * Cleared on the first selection so later taps on any option button are ignored.
     */
    private boolean canAnswer = true;
    /**
     * Set from the server's "already_voted"; when it is 1, a click still shows the results but
     * leaves the counts, score and voted list alone and sends no vote.
     */
    private int alreadyVoted;

    private LinearLayout option1ResultLayout, option2ResultLayout, option3ResultLayout, option4ResultLayout;
    private Button option1Button, option2Button, option3Button, option4Button, option1ResultButton, option2ResultButton, option3ResultButton, option4ResultButton;
    private TextView option1VotesText, option2VotesText, option3VotesText, option4VotesText, totalVotesText, option1PercentText, option2PercentText, option3PercentText, option4PercentText;
    private Button scoreButton;
    private ProgressBar option1ProgressBar, option2ProgressBar, option3ProgressBar, option4ProgressBar;
    private ImageView logoImage;
    /**
     * Steps 0 to 4 of the loading-dots animation driven by the runnable posted in onCreate.
     */
    private int loadingStep;
    private Handler handler;
    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * Sends the vote in the background with no reply handling; when offline it shows a toast and
     * the vote is never sent.
     */
    private void sendVote() {
        if (isNetworkAvailable()) {
            new VoteTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the chosen answer to the server; the response is read to its end and then discarded.
     */
    class VoteTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return postVote(params);
        }

        /**
         * Builds the JSON body {user_id, correct, selected_option, logo_id} from the activity's
         * fields; JSON and IO errors are swallowed, and the method always returns null.
         */
        protected String postVote(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                // accumulate on a key not yet present behaves like put, so each key holds a single
                // string value.
                jsonObject.accumulate("user_id", userId);
                jsonObject.accumulate("correct", correctOption);
                jsonObject.accumulate("selected_option", selectedOption);
                jsonObject.accumulate("logo_id", logoId);
                String json = jsonObject.toString();
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://api.example/logo_quiz/a_vote.php");
                HttpResponse httpResponse;
                InputStream inputStream;
                StringBuilder stringBuilder;
                String line;
                StringEntity stringEntity = new StringEntity(json, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                httpResponse = httpClient.execute(httpPost);
                inputStream = httpResponse.getEntity().getContent();
                // The reply is drained line by line with an 8-character buffer, but the collected
                // text is never used.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                stringBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
            } catch (JSONException | IOException e) {
            }
            return null;
        }
    }

    /**
     * The order of steps matters: lock answering and record the choice, update score and saved
     * votes for a first vote, show the results, then post the vote and count toward an
     * interstitial.
     */
    private void selectOption(String option) {
        // These static MainActivity fields record that this logo number has been answered;
        // onCreate resets the flag to false.
        MainActivity.answeredInLogo = true;
        MainActivity.answeredLogoNumber = logoNumber;
        canAnswer = false;
        selectedOption = option;

        if (alreadyVoted == 0) {
            // Stopping the old crossfader before replacing it keeps two animations from driving
            // topLayout at the same time.
            background.stop();
            // Options are compared as strings, e.g. a choice of "2" against a correct option of
            // "2" scores +1.
            if (selectedOption.equalsIgnoreCase(correctOption)) {
                score++;
                background = new GradientCrossfader(topLayout, greenGradient);
            } else {
                score--;
                background = new GradientCrossfader(topLayout, redGradient);
            }
            background.start();

            try {
                // If encryption throws, encryptedScore keeps its earlier value, and that older
                // value is what gets written below.
                encryptedScore = TextCipher.encrypt("s", String.valueOf(score));
            } catch (GeneralSecurityException gse) {
            }
            preferencesEditor.putString("sc", encryptedScore);
            // apply() saves asynchronously, so the click handler does not wait on disk.
            preferencesEditor.apply();

            scoreButton.setText(String.valueOf(score));

            // The first id is stored alone and later ones are appended after a comma: "" becomes
            // "7", then "7,15".
            if (votedLogos.equalsIgnoreCase("")) {
                votedLogos = logoId;
            } else {
                votedLogos = votedLogos + "," + logoId;
            }

            try {
                encryptedVotes = TextCipher.encrypt("v", votedLogos);
            } catch (GeneralSecurityException gse) {
            }
            preferencesEditor.putString("vl", encryptedVotes);
            preferencesEditor.apply();
        }

        // Runs for both new and repeat voters; for a repeat voter the server's counts are shown
        // unchanged.
        updateResults();

        // The vote is posted after the UI has been updated, so the results appear without waiting
        // for the network.
        if (alreadyVoted == 0) {
            sendVote();
        }

        // Show interstitial ad
        MainActivity.adCounter++;
        // Fires when the answer counter reaches interstitialFirstShow, and after that first show
        // only at interstitialEvery, because the first value is cleared to 0 and the counter
        // restarts. Example: first show 2 and every 5 gives an ad on the 2nd answer, then on every
        // 5th after it.
        if (MainActivity.interstitialFirstShow == MainActivity.adCounter || MainActivity.interstitialEvery == MainActivity.adCounter) {
            MainActivity.interstitialFirstShow = 0;
            MainActivity.adCounter = 0;
            // An interstitial preloaded in setupAds is shown at once; otherwise a new one is
            // requested and shown from onAdLoaded.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                interstitialAd = new InterstitialAd(getApplicationContext());
                interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        // After showing, the field is replaced with a fresh request so the next
                        // trigger can show an ad that has already loaded.
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();

                            // Load new interstitial ad
                            interstitialAd = new InterstitialAd(getApplicationContext());
                            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                        }
                    }
                });
            }
        }
    }

    /**
     * Turns the four counts into integer percentages that add up to 100, fills in the vote texts,
     * reveals the result views, marks the correct and wrong choices, and animates the bars.
     */
    private void updateResults() {
        int totalVotes = option1VoteCount + option2VoteCount + option3VoteCount + option4VoteCount;
        int option1Percent = 0, option2Percent = 0, option3Percent = 0, option4Percent = 0;

        // With no votes at all, every option stays at 0%, and the divisions below never run with a
        // zero divisor.
        if (totalVotes > 0) {
            // The first six branches cover cases where at most two options have votes; the later
            // option takes the remainder. Example: counts 0,0,1,2 give option 3 100*1/3 = 33 and
            // option 4 67; counts 0,0,0,5 give 0% and 100%.
            if (option1VoteCount + option2VoteCount == 0) {
                option3Percent = (100 * option3VoteCount / totalVotes);
                option4Percent = 100 - option3Percent;
            } else if (option1VoteCount + option3VoteCount == 0) {
                option2Percent = (100 * option2VoteCount / totalVotes);
                option4Percent = 100 - option2Percent;
            } else if (option1VoteCount + option4VoteCount == 0) {
                option2Percent = (100 * option2VoteCount / totalVotes);
                option3Percent = 100 - option2Percent;
            } else if (option2VoteCount + option3VoteCount == 0) {
                option1Percent = (100 * option1VoteCount / totalVotes);
                option4Percent = 100 - option1Percent;
            } else if (option2VoteCount + option4VoteCount == 0) {
                option1Percent = (100 * option1VoteCount / totalVotes);
                option3Percent = 100 - option1Percent;
            } else if (option3VoteCount + option4VoteCount == 0) {
                option1Percent = (100 * option1VoteCount / totalVotes);
                option2Percent = 100 - option1Percent;
            } else if (option1VoteCount > 0 && option2VoteCount > 0 && option3VoteCount > 0 && option4VoteCount == 0) {
                option1Percent = (100 * option1VoteCount / totalVotes);
                option2Percent = (100 * option2VoteCount / totalVotes);
                option3Percent = 100 - option1Percent - option2Percent;
            } else if (option1VoteCount > 0 && option2VoteCount > 0 && option3VoteCount == 0 && option4VoteCount > 0) {
                option1Percent = (100 * option1VoteCount / totalVotes);
                option2Percent = (100 * option2VoteCount / totalVotes);
                option4Percent = 100 - option1Percent - option2Percent;
            } else if (option1VoteCount > 0 && option2VoteCount == 0 && option3VoteCount > 0 && option4VoteCount > 0) {
                option1Percent = (100 * option1VoteCount / totalVotes);
                option3Percent = (100 * option3VoteCount / totalVotes);
                option4Percent = 100 - option1Percent - option3Percent;
            } else if (option1VoteCount == 0 && option2VoteCount > 0 && option3VoteCount > 0 && option4VoteCount > 0) {
                option2Percent = (100 * option2VoteCount / totalVotes);
                option3Percent = (100 * option3VoteCount / totalVotes);
                option4Percent = 100 - option2Percent - option3Percent;
            } else {
                option1Percent = (100 * option1VoteCount / totalVotes);
                option2Percent = (100 * option2VoteCount / totalVotes);
                option3Percent = (100 * option3VoteCount / totalVotes);
                option4Percent = 100 - option1Percent - option2Percent - option3Percent;
            }
        }

        // Only a count of exactly 1 uses the singular, so 0 shows as "0 Votes".
        String option1VoteText = option1VoteCount + " Votes";
        if (option1VoteCount == 1) {
            option1VoteText = option1VoteCount + " Vote";
        }
        String option2VoteText = option2VoteCount + " Votes";
        if (option2VoteCount == 1) {
            option2VoteText = option2VoteCount + " Vote";
        }
        String option3VoteText = option3VoteCount + " Votes";
        if (option3VoteCount == 1) {
            option3VoteText = option3VoteCount + " Vote";
        }
        String option4VoteText = option4VoteCount + " Votes";
        if (option4VoteCount == 1) {
            option4VoteText = option4VoteCount + " Vote";
        }
        String totalVoteText = totalVotes + " Votes";
        if (totalVotes == 1) {
            totalVoteText = totalVotes + " Vote";
        }

        totalVotesText.setText(totalVoteText);
        option1PercentText.setText(option1Percent + "%");
        option2PercentText.setText(option2Percent + "%");
        option3PercentText.setText(option3Percent + "%");
        option4PercentText.setText(option4Percent + "%");
        option1VotesText.setText(option1VoteText);
        option2VotesText.setText(option2VoteText);
        option3VotesText.setText(option3VoteText);
        option4VotesText.setText(option4VoteText);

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

        // View ids are found by name, e.g. correctOption "3" resolves "buttonOption3",
        // "buttonOption3Result" and "imageButtonOption3Correct"; the selected option resolves the
        // same names.
        Button correctAnswerButton = (Button) findViewById(getResources().getIdentifier("buttonOption" + correctOption, "id", getPackageName()));
        Button selectedAnswerButton = (Button) findViewById(getResources().getIdentifier("buttonOption" + selectedOption, "id", getPackageName()));
        Button correctAnswerResultButton = (Button) findViewById(getResources().getIdentifier("buttonOption" + correctOption + "Result", "id", getPackageName()));
        Button selectedAnswerResultButton = (Button) findViewById(getResources().getIdentifier("buttonOption" + selectedOption + "Result", "id", getPackageName()));
        ImageButton correctResult = (ImageButton) findViewById(getResources().getIdentifier("imageButtonOption" + correctOption + "Correct", "id", getPackageName()));
        // The selected option's icon has the same "Correct" suffix and is given the wrong drawable
        // below when the choice was wrong.
        ImageButton wrongResult = (ImageButton) findViewById(getResources().getIdentifier("imageButtonOption" + selectedOption + "Correct", "id", getPackageName()));

        // For the correct option, the plain button gives way to its result button with the check
        // icon; the selected option gets the same swap only when it differs, and the other options
        // keep their plain buttons.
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

        // Reveals the row below the results, which starts out invisible.
        if (findViewById(R.id.linearLayoutNext).getVisibility() == View.INVISIBLE) {
            findViewById(R.id.linearLayoutNext).setVisibility(View.VISIBLE);
        }

        if (totalVotesText.getVisibility() == View.INVISIBLE) {
            totalVotesText.setVisibility(View.VISIBLE);
        }

        // Result progress bars
        ObjectAnimator anim = ObjectAnimator.ofInt(option1ProgressBar, "progress", option1Percent).setDuration(2000);
        // Each bar animates from its current progress to its percentage over 2 seconds, slowing
        // toward the end; all four run at once.
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
        anim = ObjectAnimator.ofInt(option2ProgressBar, "progress", option2Percent).setDuration(2000);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
        anim = ObjectAnimator.ofInt(option3ProgressBar, "progress", option3Percent).setDuration(2000);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
        anim = ObjectAnimator.ofInt(option4ProgressBar, "progress", option4Percent).setDuration(2000);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    /**
     * Preloads an interstitial so selectOption can usually show one without waiting, and requests
     * the banner in the layout's adView.
     */
    private void setupAds() {
        // Ad
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adViewRequest = new AdRequest.Builder().build();
        adView.loadAd(adViewRequest);
    }

    /**
     * Returns true whenever there is an active network, without checking that the server can be
     * reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo);

        setupAds();

        topLayout = findViewById(R.id.linearLayoutTop);
        orangeGradient = new int[]{R.drawable.gradient_orange_1, R.drawable.gradient_orange_2};
        greenGradient = new int[]{R.drawable.gradient_green_1, R.drawable.gradient_green_2};
        redGradient = new int[]{R.drawable.gradient_red_1, R.drawable.gradient_red_2};
        background = new GradientCrossfader(topLayout, orangeGradient);
        background.start();

        preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // An empty string, the default, means the value has never been stored.
        encryptedScore = preferences.getString("sc", "");
        encryptedVotes = preferences.getString("vl", "");
        encryptedUserId = preferences.getString("ue", "");

        // Get the user id
        if (!encryptedUserId.equalsIgnoreCase("")) {
            // If decryption throws, userId stays empty and is sent that way.
            try {
                userId = TextCipher.decrypt("u", encryptedUserId);
            } catch (GeneralSecurityException gse) {
            }
        } else {
            // A new id is generated only when none is stored, and it is saved at once so later
            // launches reuse it.
            userId = UUID.randomUUID().toString();

            try {
                encryptedUserId = TextCipher.encrypt("u", userId);
            } catch (GeneralSecurityException gse) {
            }
            preferencesEditor.putString("ue", encryptedUserId);
            preferencesEditor.apply();
        }

        // Get which logos have been voted on
        if (!encryptedVotes.equalsIgnoreCase("")) {
            try {
                // On a decryption failure votedLogos stays empty, and the next answer starts the
                // list again from that id alone.
                votedLogos = TextCipher.decrypt("v", encryptedVotes);
            } catch (GeneralSecurityException gse) {
            }
        }

        // Get the user's score
        if (!encryptedScore.equalsIgnoreCase("")) {
            try {
                // The decrypted text is parsed as an int; if decryption throws, score stays 0.
                score = Integer.parseInt(TextCipher.decrypt("s", encryptedScore));
            } catch (GeneralSecurityException gse) {
            }
        }

        // Cleared here so the flag becomes true only once selectOption runs for this screen.
        MainActivity.answeredInLogo = false;

        // Get current logo number
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            logoNumber = extras.getString("logoNumber");
        }

        // If no logo number was given then show dialog
        if (logoNumber.equalsIgnoreCase("")) {
            // The dialog reads the number into logoNumber and starts LoadLogoTask itself.
            new NumberDialog(this).show();
        } else {
            // Load logo by number
            if (isNetworkAvailable()) {
                // The task starts before the view fields below are assigned; its onPostExecute
                // runs on the main thread only after onCreate has returned, by which time they are
                // set.
                new LoadLogoTask().execute();
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
            }
        }

        option1ResultLayout = (LinearLayout) findViewById(R.id.linearLayoutOption1Result);
        option2ResultLayout = (LinearLayout) findViewById(R.id.linearLayoutOption2Result);
        option3ResultLayout = (LinearLayout) findViewById(R.id.linearLayoutOption3Result);
        option4ResultLayout = (LinearLayout) findViewById(R.id.linearLayoutOption4Result);

        final ImageButton buttonBack = (ImageButton) findViewById(R.id.imageButtonBack);
        final ImageButton buttonSearch = (ImageButton) findViewById(R.id.imageButtonSearch);
        final ImageButton buttonShare = (ImageButton) findViewById(R.id.imageButtonShare);
        option1Button = (Button) findViewById(R.id.buttonOption1);
        option2Button = (Button) findViewById(R.id.buttonOption2);
        option3Button = (Button) findViewById(R.id.buttonOption3);
        option4Button = (Button) findViewById(R.id.buttonOption4);
        option1ResultButton = (Button) findViewById(R.id.buttonOption1Result);
        option2ResultButton = (Button) findViewById(R.id.buttonOption2Result);
        option3ResultButton = (Button) findViewById(R.id.buttonOption3Result);
        option4ResultButton = (Button) findViewById(R.id.buttonOption4Result);
        TextView textViewSearch = (TextView) findViewById(R.id.textViewSearch);
        TextView textViewInvalidNumber = (TextView) findViewById(R.id.textViewInvalidNumber);
        scoreButton = (Button) findViewById(R.id.buttonScore);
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
        logoImage = (ImageView) findViewById(R.id.imageViewLogo);
        option1ProgressBar = (ProgressBar) findViewById(R.id.progressBarResultOption1);
        option2ProgressBar = (ProgressBar) findViewById(R.id.progressBarResultOption2);
        option3ProgressBar = (ProgressBar) findViewById(R.id.progressBarResultOption3);
        option4ProgressBar = (ProgressBar) findViewById(R.id.progressBarResultOption4);

        // Update score text
        scoreButton.setText(String.valueOf(score));

        // Set custom fonts
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        option1Button.setTypeface(font);
        option2Button.setTypeface(font);
        option3Button.setTypeface(font);
        option4Button.setTypeface(font);
        option1ResultButton.setTypeface(font);
        option2ResultButton.setTypeface(font);
        option3ResultButton.setTypeface(font);
        option4ResultButton.setTypeface(font);
        textViewSearch.setTypeface(font);
        scoreButton.setTypeface(font);
        option1VotesText.setTypeface(font);
        option2VotesText.setTypeface(font);
        option3VotesText.setTypeface(font);
        option4VotesText.setTypeface(font);
        totalVotesText.setTypeface(font);
        option1PercentText.setTypeface(font);
        option2PercentText.setTypeface(font);
        option3PercentText.setTypeface(font);
        option4PercentText.setTypeface(font);
        textViewInvalidNumber.setTypeface(font);
        loadingText1.setTypeface(font);
        loadingText2.setTypeface(font);
        loadingText3.setTypeface(font);
        loadingText4.setTypeface(font);

        // The handler drives a self-reposting runnable every 400 ms: step 0 clears all four texts,
        // steps 1 to 4 add one dot each, and the cycle repeats every 2 seconds until onDestroy
        // removes it.
        handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingStep == 0) {
                    loadingText1.setText("");
                    loadingText2.setText("");
                    loadingText3.setText("");
                    loadingText4.setText("");
                } else if (loadingStep == 1) {
                    loadingText1.setText("\u2022");
                } else if (loadingStep == 2) {
                    loadingText2.setText("\u2022");
                } else if (loadingStep == 3) {
                    loadingText3.setText("\u2022");
                } else if (loadingStep == 4) {
                    loadingText4.setText("\u2022");
                }
                loadingStep++;
                if (loadingStep > 4) {
                    loadingStep = 0;
                }
                handler.postDelayed(this, 400);
            }
        }, 400);

        // The fade starts on the button, but finish() is called right away.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                buttonBack.startAnimation(fadeIn);
                finish();
            }
        });

        // Starts a new Logo without extras, so its logoNumber is empty and it opens NumberDialog;
        // finish() removes the current screen from the back stack.
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                buttonSearch.startAnimation(fadeIn);
                Intent i = new Intent(getApplicationContext(), Logo.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        });

        // Shares a plain-text message containing the current logo number through the system
        // chooser.
        buttonShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                buttonShare.startAnimation(fadeIn);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "Check out logo " + logoNumber + " in Logo Quiz Ultimate Edition. https://play.google.com/store/apps/details?id=com.belrovel.belrovel");
                startActivity(Intent.createChooser(share, "Share"));
            }
        });

        // Opens Top on top of this screen without finishing it.
        scoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Top.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        // For a first vote the local count goes up before selectOption, so option 1's tally and
        // percentages include this tap; canAnswer blocks any second answer.
        option1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (canAnswer) {
                    if (alreadyVoted == 0) {
                        option1VoteCount++;
                    }
                    selectOption("1");
                }
            }
        });

        // Same as option 1, for option 2.
        option2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (canAnswer) {
                    if (alreadyVoted == 0) {
                        option2VoteCount++;
                    }
                    selectOption("2");
                }
            }
        });

        // Same as option 1, for option 3.
        option3Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (canAnswer) {
                    if (alreadyVoted == 0) {
                        option3VoteCount++;
                    }
                    selectOption("3");
                }
            }
        });

        // Same as option 1, for option 4.
        option4Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (canAnswer) {
                    if (alreadyVoted == 0) {
                        option4VoteCount++;
                    }
                    selectOption("4");
                }
            }
        });
    }

    /**
     * Stops the crossfader and removes the pending loading-dots runnable, which would otherwise
     * keep posting itself after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        background.stop();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Asks for a logo number when none was passed in; as an inner class it writes the activity's
     * logoNumber and starts LoadLogoTask.
     */
    public class NumberDialog extends Dialog {

        private EditText numberInput;
        private Button submitButton;

        private NumberDialog(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to be called before setContentView to hide the title.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_logo_number);

            numberInput = (EditText) findViewById(R.id.editText);
            submitButton = (Button) findViewById(R.id.button);
            TextView textViewText = (TextView) findViewById(R.id.textViewText);

            // Set custom font
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            textViewText.setTypeface(font);
            numberInput.setTypeface(font);
            submitButton.setTypeface(font);

            submitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Only emptiness and a length over 10 characters are checked here, e.g.
                    // "12345678901" is rejected; a valid entry starts the load and closes the
                    // dialog even when offline.
                    logoNumber = numberInput.getText().toString();
                    if (logoNumber.equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), "Enter logo number.", Toast.LENGTH_LONG).show();
                    } else if (logoNumber.length() > 10) {
                        Toast.makeText(getApplicationContext(), "Invalid number.", Toast.LENGTH_LONG).show();
                    } else {
                        if (isNetworkAvailable()) {
                            new LoadLogoTask().execute();
                        } else {
                            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                        }
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * fetchLogo runs in the background and writes the logo fields and result; onPostExecute then
     * calls showLogo on the main thread to display them.
     */
    class LoadLogoTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return fetchLogo(params);
        }

        @Override
        protected void onPostExecute(String string) {
            showLogo(string);
        }

        /**
         * 1 means the logo was found, 0 is the server's answer for an invalid number, and -1 marks
         * a JSON or IO failure; any value other than 1 or 0 is shown as no connection.
         */
        int result;
        protected String fetchLogo(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);
                // The request carries the user id so the server can report already_voted for this
                // user.
                jsonObject.accumulate("logo_number", logoNumber);
                String json = jsonObject.toString();

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://api.example/logo_quiz/a_get_logo_by_number.php");

                String line;
                JSONObject responseJson;
                HttpResponse httpResponse;
                InputStream inputStream;
                StringBuilder stringBuilder;
                StringEntity stringEntity = new StringEntity(json, "utf-8");
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                httpResponse = httpClient.execute(httpPost);
                inputStream = httpResponse.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                stringBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                responseJson = new JSONObject(stringBuilder.toString());
                // getInt and getString throw JSONException for a missing key, which lands in the
                // catch and sets result to -1.
                result = responseJson.getInt("result");
                if (result == 1) {
                    logoId = responseJson.getString("logo_id");
                    logoUrl = responseJson.getString("logo_url");
                    option1Text = responseJson.getString("option_1");
                    option2Text = responseJson.getString("option_2");
                    option3Text = responseJson.getString("option_3");
                    option4Text = responseJson.getString("option_4");
                    correctOption = responseJson.getString("correct_option");
                    option1VoteCount = responseJson.getInt("option_1_votes");
                    option2VoteCount = responseJson.getInt("option_2_votes");
                    option3VoteCount = responseJson.getInt("option_3_votes");
                    option4VoteCount = responseJson.getInt("option_4_votes");
                    // Read last, so a missing key here makes result -1 even though the other
                    // fields are already filled.
                    alreadyVoted = responseJson.getInt("already_voted");
                }
            } catch (JSONException | IOException e) {
                result = -1;
            }
            return null;
        }

        /**
         * Called from onPostExecute; it uses the result field rather than its parameter, which is
         * always null.
         */
        protected void showLogo(String string) {
            if (result == 1) {
                // A repeat voter sees "Already voted" before answering, and a later click shows
                // the results without recording anything.
                if (alreadyVoted == 1) {
                    totalVotesText.setText("Already voted");
                    if (totalVotesText.getVisibility() == View.INVISIBLE) {
                        totalVotesText.setVisibility(View.VISIBLE);
                    }
                }
                // Picasso loads the image asynchronously and shows the placeholder drawable until
                // it arrives.
                Picasso.with(getApplicationContext())
                        .load(logoUrl)
                        .placeholder(R.drawable.placeholder)
                        .into(logoImage);
                // The plain and result buttons get the same text because updateResults swaps one
                // for the other.
                option1Button.setText(option1Text);
                option2Button.setText(option2Text);
                option3Button.setText(option3Text);
                option4Button.setText(option4Text);
                option1ResultButton.setText(option1Text);
                option2ResultButton.setText(option2Text);
                option3ResultButton.setText(option3Text);
                option4ResultButton.setText(option4Text);
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutLogo).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutLogo).setVisibility(View.VISIBLE);
                }
            } else if (result == 0) {
                // The loading area is hidden and the invalid-number message is shown; the
                // loading-dots runnable keeps running in the background.
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }
                if (findViewById(R.id.linearLayoutInvalidNumber).getVisibility() == View.GONE) {
                    findViewById(R.id.linearLayoutInvalidNumber).setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
