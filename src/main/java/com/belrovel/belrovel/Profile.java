/*
 * Shows a profile text fetched from a server, over a moving gradient background with a banner ad.
 * onCreate loads or creates the user id, starts a 400 ms loading-dots loop and, when a network is
 * present, runs FetchProfileTask. That task posts the id as JSON on a background thread, then on
 * the UI thread swaps the loading layout for the profile text. The dots loop and the gradient
 * chain both keep posting until onDestroy removes them.
 */
package com.belrovel.belrovel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crypto.util.TextCipher;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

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

public class Profile extends Activity {

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private Typeface typeface;
    private GradientCrossfader backgroundGradient;
    private AdView adView;
    /**
     * Current step of the dots cycle; after every tick it is back in the range 0 to 4.
     */
    private int loadingDotsIndex;
    /**
     * Stays empty if decryption fails, and is then sent to the server as an empty user_id.
     */
    private String userId = "";
    private String encryptedUserId = "";
    private TextView profileTextView;
    /**
     * Written by FetchProfileTask on its background thread and read in onPostExecute; stays empty
     * unless the server answers with result 1.
     */
    private String profileText = "";
    private Handler handler;

    /**
     * True whenever any active network is reported, whether or not the server can actually be
     * reached.
     */
    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        View view = this.findViewById(R.id.linearLayoutTop);
        backgroundGradient = new GradientCrossfader(view, new int[]{R.drawable.gradient_orange_1, R.drawable.gradient_orange_2});
        backgroundGradient.start();
        preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // The user id is stored encrypted; a new one is generated on first launch.
        encryptedUserId = preferences.getString("ue", "");
        // The same preference file and key "ue" are read by Top, so both screens send the same id.
        if (!encryptedUserId.equalsIgnoreCase("")) {
            try {
                // A failed decryption is swallowed and leaves userId empty.
                userId = TextCipher.decrypt("u", encryptedUserId);
            } catch (GeneralSecurityException gse) {
            }
        } else {
            userId = UUID.randomUUID().toString();
            try {
                encryptedUserId = TextCipher.encrypt("u", userId);
            } catch (GeneralSecurityException gse) {
            }
            // If encryption failed, encryptedUserId is still empty and an empty string is stored
            // here, so the next launch generates a fresh id again.
            preferencesEditor.putString("ue", encryptedUserId);
            preferencesEditor.apply();
        }
        loadingDotsIndex = 0;
        final ImageButton buttonBack = (ImageButton) this.findViewById(R.id.imageButtonBack);
        final TextView textViewLoading1 = (TextView) this.findViewById(R.id.textViewLoading1);
        final TextView textViewLoading2 = (TextView) this.findViewById(R.id.textViewLoading2);
        final TextView textViewLoading3 = (TextView) this.findViewById(R.id.textViewLoading3);
        final TextView textViewLoading4 = (TextView) this.findViewById(R.id.textViewLoading4);
        final TextView textViewProfile = (TextView) this.findViewById(R.id.textViewProfile);
        profileTextView = (TextView) this.findViewById(R.id.textViewText);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        textViewLoading1.setTypeface(typeface);
        textViewLoading2.setTypeface(typeface);
        textViewLoading3.setTypeface(typeface);
        textViewLoading4.setTypeface(typeface);
        textViewProfile.setTypeface(typeface);
        profileTextView.setTypeface(typeface);
        // Animated loading dots, one step every 400 ms.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Index 0 clears all four dots and indexes 1 to 4 each add one more. A full cycle
                // of five ticks therefore lasts 2000 ms before the dots clear and start over.
                if (loadingDotsIndex == 0) {
                    textViewLoading1.setText("");
                    textViewLoading2.setText("");
                    textViewLoading3.setText("");
                    textViewLoading4.setText("");
                } else if (loadingDotsIndex == 1) {
                    textViewLoading1.setText("•");
                } else if (loadingDotsIndex == 2) {
                    textViewLoading2.setText("•");
                } else if (loadingDotsIndex == 3) {
                    textViewLoading3.setText("•");
                } else if (loadingDotsIndex == 4) {
                    textViewLoading4.setText("•");
                }
                loadingDotsIndex++;
                if (loadingDotsIndex > 4)
                    loadingDotsIndex = 0;
                // The runnable reposts itself, so the loop ends only when onDestroy removes it
                // from the handler.
                handler.postDelayed(this, 400);
            }
        }, 400);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                buttonBack.startAnimation(animation);
                // Closing the screen leads to onDestroy, which stops both posting loops.
                finish();
            }
        });
        // With no network no task starts, so the dots keep running and the profile layout is never
        // revealed.
        if (isNetworkAvailable()) {
            new FetchProfileTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without these two calls the dots loop and the gradient chain would keep posting to the
        // main looper after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        backgroundGradient.stop();
    }

    /**
     * The outcome is carried in result, which stays 0 unless the reply parses and contains 1. Any
     * JSON or IO exception therefore ends in the "No internet connection." toast.
     */
    class FetchProfileTask extends AsyncTask<String, Void, String> {
        int result = 0;

        @Override
        protected String doInBackground(String... urls) {
            String jsonString = "";
            String response = "";
            InputStream inputStream;
            InputStreamReader inputStreamReader;
            BufferedReader bufferedReader;
            try {
                JSONObject jsonObject = new JSONObject();
                // The request body is a single JSON object holding user_id.
                jsonObject.accumulate("user_id", userId);
                jsonString = jsonObject.toString();
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://quiz-server.example/logo_quiz/a_get_profile.php");
                httpPost.setEntity(new StringEntity(jsonString, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                inputStream = httpResponse.getEntity().getContent();
                inputStreamReader = new InputStreamReader(inputStream, Charset.forName("utf-8"));
                // Uses an 8-character buffer. readLine drops line breaks, so the lines are joined
                // with nothing between them, which is enough for a JSON body.
                bufferedReader = new BufferedReader(inputStreamReader, 8);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                inputStream.close();
                jsonObject = new JSONObject(response);
                // If "result" is missing, getInt throws before the assignment, so result keeps its
                // initial 0.
                result = jsonObject.getInt("result");
                if (result == 1) {
                    // If "text" is missing, getString throws after result is already 1.
                    // onPostExecute then still shows the profile layout, with the text view left
                    // unchanged.
                    profileText = jsonObject.getString("text");
                }
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            // The return value is unused; onPostExecute reads the task's fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (result == 1) {
                // Empty text leaves the view's existing content; non-empty text is rendered as
                // HTML.
                if (!profileText.equalsIgnoreCase(""))
                    profileTextView.setText(Html.fromHtml(profileText));
                // Hides the loading row and shows the profile layout; the visibility checks mean a
                // repeated call changes nothing.
                if (Profile.this.findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE)
                    Profile.this.findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                if (Profile.this.findViewById(R.id.linearLayoutProfile).getVisibility() == View.GONE)
                    Profile.this.findViewById(R.id.linearLayoutProfile).setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
