/*
 * Shows a ranked score list from a server and lets the user change their username. onCreate sets
 * up the stored id, the dots loop and the gradient as the profile screen does, then runs
 * TopScoresTask. That task fetches the caller's username and the ranked users; its onPostExecute
 * hands the rows to ScoreAdapter, swaps the loading layout for the list and reveals the username
 * and the edit button. The edit button opens ChangeUsernameDialog, which validates the input and
 * starts ChangeUsernameTask; on success that task relaunches this screen so everything is fetched
 * again. The username field is shared: TopScoresTask writes it, the adapter highlights matching
 * rows, and the dialog compares new input against it.
 */
package com.belrovel.belrovel;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crypto.util.TextCipher;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Top extends ListActivity {

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private Typeface typeface;
    private GradientCrossfader backgroundGradient;
    private AdView adView;
    private int loadingDotsIndex;
    private String userId = "";
    private String encryptedUserId = "";
    /**
     * Null until the first successful fetch creates it.
     */
    private ScoreAdapter scoreAdapter;
    /**
     * The caller's current name as returned by the server; empty until TopScoresTask succeeds.
     */
    private String username = "";
    /**
     * Set by the dialog before ChangeUsernameTask starts, and read by that task on its background
     * thread.
     */
    private String newUsername = "";
    private TextView usernameTextView;
    private ImageButton editButton;
    private Handler handler;

    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top);
        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Makes the ad view visible once an ad has loaded, in case the layout leaves it gone.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adView.getVisibility() == View.GONE)
                    adView.setVisibility(View.VISIBLE);
            }
        });
        View view = this.findViewById(R.id.linearLayoutTop);
        backgroundGradient = new GradientCrossfader(view, new int[]{R.drawable.gradient_orange_1, R.drawable.gradient_orange_2});
        backgroundGradient.start();
        preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // The user id is stored encrypted; a new one is generated on first launch.
        encryptedUserId = preferences.getString("ue", "");
        // The id handling matches the profile screen. A failed decrypt leaves userId empty, and a
        // failed encrypt stores an empty string, so a new id is made on the next launch.
        if (!encryptedUserId.equalsIgnoreCase("")) {
            try {
                userId = TextCipher.decrypt("u", encryptedUserId);
            } catch (GeneralSecurityException gse) {
            }
        } else {
            userId = UUID.randomUUID().toString();
            try {
                encryptedUserId = TextCipher.encrypt("u", userId);
            } catch (GeneralSecurityException gse) {
            }
            preferencesEditor.putString("ue", encryptedUserId);
            preferencesEditor.apply();
        }
        loadingDotsIndex = 0;
        final ImageButton buttonBack = (ImageButton) this.findViewById(R.id.imageButtonBack);
        editButton = (ImageButton) this.findViewById(R.id.imageButtonEdit);
        final TextView textViewLoading1 = (TextView) this.findViewById(R.id.textViewLoading1);
        final TextView textViewLoading2 = (TextView) this.findViewById(R.id.textViewLoading2);
        final TextView textViewLoading3 = (TextView) this.findViewById(R.id.textViewLoading3);
        final TextView textViewLoading4 = (TextView) this.findViewById(R.id.textViewLoading4);
        final TextView textViewTop = (TextView) this.findViewById(R.id.textViewTop);
        usernameTextView = (TextView) this.findViewById(R.id.textViewUsername);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        textViewLoading1.setTypeface(typeface);
        textViewLoading2.setTypeface(typeface);
        textViewLoading3.setTypeface(typeface);
        textViewLoading4.setTypeface(typeface);
        textViewTop.setTypeface(typeface);
        usernameTextView.setTypeface(typeface);
        // Animated loading dots, one step every 400 ms.
        handler = new Handler();
        // Same five-tick cycle as the profile screen: a clear step, then one dot per tick, 2000 ms
        // in total.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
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
                handler.postDelayed(this, 400);
            }
        }, 400);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                buttonBack.startAnimation(animation);
                finish();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                editButton.startAnimation(animation);
                // A new dialog is built on every click.
                new ChangeUsernameDialog(Top.this).show();
            }
        });
        // With no network nothing is fetched, so the list, the username and the edit button are
        // never revealed by this screen.
        if (isNetworkAvailable()) {
            new TopScoresTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        backgroundGradient.stop();
    }

    /**
     * Serves rows from a list of string maps with the keys "username", "score" and "number".
     * getCount needs a non-null list; only addScores turns null into an empty list before
     * appending.
     */
    private class ScoreAdapter extends BaseAdapter {
        Activity activity;
        private ArrayList<HashMap<String, String>> scores;

        private ScoreAdapter(Activity activity, ArrayList<HashMap<String, String>> scores) {
            this.activity = activity;
            this.scores = scores;
        }

        /**
         * Appends rather than replaces, so passing the same rows twice shows them twice.
         */
        private void addScores(ArrayList<HashMap<String, String>> scores) {
            if (this.scores == null) {
                this.scores = new ArrayList<HashMap<String, String>>();
            }
            this.scores.addAll(scores);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return scores.size();
        }

        @Override
        public Object getItem(int position) {
            return scores.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        /**
         * Reuses the holder tagged on a recycled view. Both colour branches below set every
         * colour, so a recycled row that was highlighted is reset to white.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ScoreViewHolder scoreViewHolder;
            LayoutInflater inflater = activity.getLayoutInflater();
            if (view == null) {
                view = inflater.inflate(R.layout.single_score, null);
                scoreViewHolder = new ScoreViewHolder();
                scoreViewHolder.numberText = (TextView) view.findViewById(R.id.textViewNumber);
                scoreViewHolder.usernameText = (TextView) view.findViewById(R.id.textViewUsername);
                scoreViewHolder.scoreText = (TextView) view.findViewById(R.id.buttonScore);
                scoreViewHolder.container = (LinearLayout) view.findViewById(R.id.linearLayoutContainer);
                view.setTag(scoreViewHolder);
            } else {
                scoreViewHolder = (ScoreViewHolder) view.getTag();
            }
            // Rows built by TopScoresTask always carry "username", because getString throws on a
            // missing key and such a row is never added. The comparison below ignores case, so a
            // row "ABC" is highlighted for the name "abc".
            String username = scores.get(position).get("username");
            // Highlight the current user's row.
            if (username.equalsIgnoreCase(Top.this.username)) {
                scoreViewHolder.container.setBackgroundColor(Color.parseColor("#00bf5d"));
                scoreViewHolder.numberText.setTextColor(Color.parseColor("#ffffff"));
                scoreViewHolder.usernameText.setTextColor(Color.parseColor("#ffffff"));
                scoreViewHolder.scoreText.setTextColor(Color.parseColor("#ffffff"));
            } else {
                scoreViewHolder.container.setBackgroundColor(Color.parseColor("#ffffff"));
                scoreViewHolder.numberText.setTextColor(Color.parseColor("#505050"));
                scoreViewHolder.usernameText.setTextColor(Color.parseColor("#505050"));
                scoreViewHolder.scoreText.setTextColor(Color.parseColor("#505050"));
            }
            scoreViewHolder.numberText.setText(scores.get(position).get("number"));
            scoreViewHolder.usernameText.setText(username);
            scoreViewHolder.scoreText.setText(scores.get(position).get("score"));
            scoreViewHolder.numberText.setTypeface(typeface);
            scoreViewHolder.usernameText.setTypeface(typeface);
            scoreViewHolder.scoreText.setTypeface(typeface);
            return view;
        }

        private class ScoreViewHolder {
            TextView numberText;
            TextView usernameText;
            TextView scoreText;
            LinearLayout container;
        }
    }

    /**
     * Builds its rows on the background thread and hands them over in onPostExecute. result stays
     * 0 unless the reply parses and contains 1.
     */
    class TopScoresTask extends AsyncTask<String, Void, String> {
        ArrayList<HashMap<String, String>> scores;
        int result = 0;

        public TopScoresTask() {
            scores = new ArrayList<>();
        }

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
                HttpPost httpPost = new HttpPost("https://quiz-server.example/logo_quiz/a_get_top.php");
                httpPost.setEntity(new StringEntity(jsonString, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                inputStream = httpResponse.getEntity().getContent();
                inputStreamReader = new InputStreamReader(inputStream, Charset.forName("utf-8"));
                bufferedReader = new BufferedReader(inputStreamReader, 8);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                inputStream.close();
                jsonObject = new JSONObject(response);
                result = jsonObject.getInt("result");
                if (result == 1) {
                    // If "username" is missing, getString throws after result is already 1.
                    // onPostExecute then installs an adapter with an empty list, and the name
                    // stays empty.
                    username = jsonObject.getString("username");
                    JSONArray usersArray = jsonObject.getJSONArray("users");
                    // A malformed entry throws and ends the loop while result is already 1, so
                    // only the rows before it are shown. For example, a bad third entry leaves two
                    // rows.
                    for (int i = 0; i < usersArray.length(); i++) {
                        JSONObject jsonUser = usersArray.getJSONObject(i);
                        HashMap<String, String> user = new HashMap<>();
                        user.put("username", jsonUser.getString("username"));
                        user.put("score", jsonUser.getString("score"));
                        user.put("number", jsonUser.getString("number"));
                        scores.add(user);
                    }
                }
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (result == 1) {
                // Only the first successful fetch creates and installs the adapter; any later one
                // appends through addScores.
                if (scoreAdapter == null) {
                    scoreAdapter = new ScoreAdapter(Top.this, scores);
                    setListAdapter(scoreAdapter);
                } else {
                    scoreAdapter.addScores(scores);
                }
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE)
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                if (findViewById(R.id.linearLayoutListView).getVisibility() == View.GONE)
                    findViewById(R.id.linearLayoutListView).setVisibility(View.VISIBLE);
                // The name and the edit button are revealed only when the server returned a
                // non-empty username.
                if (!username.equalsIgnoreCase("")) {
                    usernameTextView.setText(username);
                    if (usernameTextView.getVisibility() == View.GONE)
                        usernameTextView.setVisibility(View.VISIBLE);
                    if (editButton.getVisibility() == View.GONE)
                        editButton.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * result stays 0 on any failure. message holds the server's text when the reply parsed far
     * enough to read it.
     */
    class ChangeUsernameTask extends AsyncTask<String, Void, String> {
        int result = 0;
        String message = "";

        @Override
        protected String doInBackground(String... urls) {
            String jsonString = "";
            String response = "";
            InputStream inputStream;
            InputStreamReader inputStreamReader;
            BufferedReader bufferedReader;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user_id", userId);
                // The body carries both the stored id and the name validated by the dialog.
                jsonObject.accumulate("new_username", newUsername);
                jsonString = jsonObject.toString();
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://quiz-server.example/logo_quiz/a_change_username.php");
                httpPost.setEntity(new StringEntity(jsonString, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                inputStream = httpResponse.getEntity().getContent();
                inputStreamReader = new InputStreamReader(inputStream, Charset.forName("utf-8"));
                bufferedReader = new BufferedReader(inputStreamReader, 8);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                inputStream.close();
                jsonObject = new JSONObject(response);
                result = jsonObject.getInt("result");
                // If "message" is missing, getString throws after result was set, so a result of 1
                // still leads to the relaunch.
                message = jsonObject.getString("message");
            } catch (JSONException e) {
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A non-empty server message is shown in preference to the generic toast. Failures
            // before parsing leave message empty and fall through to "No internet connection.".
            if (result == 1) {
                // Restart the screen so the list shows the new username.
                Intent intent = new Intent(getApplicationContext(), Top.class);
                startActivity(intent);
                // Replaces the default activity transition with a fade for both the outgoing and
                // the incoming screen.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            } else if (!message.equalsIgnoreCase("")) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Built fresh for each click. It reads Top's username and writes Top's newUsername before
     * starting the task.
     */
    private class ChangeUsernameDialog extends Dialog {

        private EditText usernameInput;
        private Button confirmButton;

        private ChangeUsernameDialog(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to come before setContentView, because Android refuses
            // feature requests once content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_change_username);
            usernameInput = (EditText) findViewById(R.id.editText);
            confirmButton = (Button) findViewById(R.id.button);
            TextView textViewText = (TextView) findViewById(R.id.textViewText);
            // Loads its own copy of the typeface from assets rather than using Top's field.
            Typeface typeface = Typeface.createFromAsset(Top.this.getAssets(), "fonts/Roboto-Light.ttf");
            textViewText.setTypeface(typeface);
            usernameInput.setTypeface(typeface);
            confirmButton.setTypeface(typeface);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newUsername = usernameInput.getText().toString();
                    // On Android the line separator is "\n", so this catches typed or pasted line
                    // breaks.
                    String newLine = System.getProperty("line.separator");
                    boolean containsNewLine = newUsername.contains(newLine);
                    // The character class lets spaces through, so containsSpace is what rejects
                    // them, and the newline check covers line breaks that "." in the pattern
                    // cannot span.
                    boolean containsDisallowedCharacters = newUsername.matches("^.*[^a-zA-Z0-9 ].*$");
                    boolean containsSpace = newUsername.contains(" ");
                    // The checks run in order and only the first failure is shown. "ab" fails the
                    // length rule, while "ab c" has length 4 and fails on the space. Sameness uses
                    // exact case, so "ABCD" passes when the current name is "abcd".
                    if (newUsername.equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), "Enter new username.", Toast.LENGTH_SHORT).show();
                    } else if (newUsername.equals(username)) {
                        Toast.makeText(getApplicationContext(), "New username is same as old username.", Toast.LENGTH_SHORT).show();
                    } else if (newUsername.length() < 3) {
                        Toast.makeText(getApplicationContext(), "Username need to have more than 2 characters.", Toast.LENGTH_SHORT).show();
                    } else if (newUsername.length() > 20) {
                        Toast.makeText(getApplicationContext(), "Username can have a maximum of 20 characters.", Toast.LENGTH_SHORT).show();
                    } else if (containsDisallowedCharacters || containsSpace || containsNewLine) {
                        Toast.makeText(getApplicationContext(), "Username can have only letters and numbers.", Toast.LENGTH_SHORT).show();
                    } else {
                        if (isNetworkAvailable()) {
                            new ChangeUsernameTask().execute();
                        } else {
                            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
                        }
                        // The dialog closes only after valid input, including when no network is
                        // present. Invalid input keeps it open for another try.
                        dismiss();
                    }
                }
            });
        }
    }
}
