// Stand-in for the quiz server, a game's server that can't be had here. It answers the app's JSON
// posts over HTTPS on port 443 (a hosts file points quiz-server.example and api.example at this
// machine; the key and certificate are the keystore that the build makes) and serves the logo
// images. Every answer is computed from what it is sent and what it holds: the logos and settings
// of data.json, and the users, votes and scores that it has been sent.
package quizserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuizServer {
    /**
     * Every request path starts with this prefix, since only it is registered; handle strips it to
     * get the endpoint or image name.
     */
    private static final String PATH = "/logo_quiz/";
    private static final String IMAGES = "images/";
    /**
     * The instance outlives stop(), so users, votes and scores survive a stop and a later start;
     * only the listener held in server is replaced.
     */
    private static QuizServer instance;
    private static HttpsServer server;

    private final JSONObject settings;
    private final List<Logo> logos = new ArrayList<>();
    /**
     * Keyed by user_id in first-seen order; that order breaks score ties in the top list.
     */
    private final Map<String, User> users = new LinkedHashMap<>();

    /**
     * id is the 1-based position in data.json; correct and a selected option count from 1 to 4,
     * while votes is indexed from 0.
     */
    private static final class Logo {
        int id;
        String number;
        String image;
        String[] options = new String[4];
        int correct;
        String hint;
        int[] votes = new int[4];
    }

    /**
     * score is right minus wrong and can go below zero; voted holds the ids of logos already
     * answered.
     */
    private static final class User {
        String username;
        int score;
        int right;
        int wrong;
        Set<Integer> voted = new HashSet<>();
    }

    /** Starts the one server of this JVM; later calls find it running. */
    public static synchronized void start() throws IOException {
        if (instance == null) {
            instance = new QuizServer();
        }
        // The instance is built before this check, so the first call loads data.json even if the
        // port turns out to be taken.
        if (server != null) {
            return;
        }
        try {
            server = HttpsServer.create(new InetSocketAddress(443), 0);
        } catch (BindException e) {
            return; // already serving from another class loader of this JVM
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext(PATH, instance::handle);
        server.start();
    }

    /** Stops serving, as a server that can't be reached; start() serves again with what it holds. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    /** TLS with the key of the keystore that the system property quizserver.keystore names. */
    private static SSLContext tls() throws IOException {
        char[] password = System.getProperty("quizserver.keystore.password").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("quizserver.keystore"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            // The server presents the keystore's key; the null trust managers and random source
            // fall back to the JDK defaults.
            tls.init(keys.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException("quizserver.keystore: " + e.getMessage(), e);
        }
    }

    private QuizServer() throws IOException {
        try {
            JSONObject data = new JSONObject(new String(read("data.json"), StandardCharsets.UTF_8));
            settings = data.getJSONObject("settings");
            JSONArray list = data.getJSONArray("logos");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Logo logo = new Logo();
                logo.id = i + 1;
                logo.number = item.getString("number");
                logo.image = item.getString("image");
                for (int o = 0; o < 4; o++) {
                    logo.options[o] = item.getJSONArray("options").getString(o);
                }
                // A missing field or fewer than four options raises JSONException, rethrown as
                // IOException so that start() fails.
                logo.correct = item.getInt("correct");
                logo.hint = item.getString("hint");
                logos.add(logo);
            }
        } catch (JSONException e) {
            throw new IOException("data.json: " + e.getMessage(), e);
        }
    }

    private static byte[] read(String name) throws IOException {
        // The name resolves against the quizserver package; a missing resource gives null, which
        // handle turns into a 404.
        try (InputStream in = QuizServer.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            // images/a.png is read as a resource and sent as PNG; a further slash, as in
            // images/x/a.png, falls through to the JSON branch.
            if (name.startsWith(IMAGES) && name.indexOf('/', IMAGES.length()) < 0) {
                body = read(name);
                type = "image/png";
            } else {
                byte[] request = exchange.getRequestBody().readAllBytes();
                JSONObject answer;
                // Answers are computed one at a time under the instance lock because they read and
                // change the shared users and logos.
                synchronized (this) {
                    answer = answer(name, new JSONObject(new String(request, StandardCharsets.UTF_8)));
                }
                body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            // Double quotes in the message become single quotes so the hand-built JSON string
            // stays closed; a body that isn't JSON or lacks user_id ends here with 400.
            body = ("{\"result\":0,\"message\":\"" + e.getMessage().replace('"', '\'') + "\"}").getBytes(StandardCharsets.UTF_8);
            status = 400;
        }
        // A missing image or an unknown endpoint gives null, sent as 404 with an empty body.
        if (body == null) {
            body = new byte[0];
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String endpoint, JSONObject request) throws JSONException {
        // Every endpoint needs user_id, and an unknown id registers a new user here, even for an
        // unknown endpoint.
        User user = user(request.getString("user_id"));
        JSONObject answer = new JSONObject().put("result", 1);
        switch (endpoint) {
            case "a_get_info.php":
                for (String key : new String[]{"show_i_first", "show_i_every", "show_r_every", "get_nol"}) {
                    answer.put(key, settings.getInt(key));
                }
                return answer;
            case "a_get_multiple_logos.php": {
                // A missing voted_logos splits to one empty string, which matches no id. Logos go
                // in data order up to number, skipping listed ids and ones the user voted on:
                // number 2, voted_logos "1" and voted {2} give logos 3 and 4.
                Set<String> had = new HashSet<>(Arrays.asList(request.optString("voted_logos").split(",")));
                JSONArray list = new JSONArray();
                for (Logo logo : logos) {
                    if (list.length() < request.getInt("number") && !had.contains(String.valueOf(logo.id))
                            && !user.voted.contains(logo.id)) {
                        list.put(fields(logo));
                    }
                }
                return answer.put("position", position(user, user.score)).put("logos", list);
            }
            case "a_vote.php": {
                Logo logo = logo(request.getInt("logo_id"));
                int selected = request.getInt("selected_option");
                // Because of the short-circuit order, add runs only for a valid logo and option,
                // so a rejected request never marks a logo as voted; a second vote on the same
                // logo fails here.
                if (logo == null || selected < 1 || selected > 4 || !user.voted.add(logo.id)) {
                    return answer.put("result", 0);
                }
                // Option 2 counts in votes[1]; a right answer adds 1 to score, a wrong one takes 1
                // away.
                logo.votes[selected - 1]++;
                if (selected == logo.correct) {
                    user.score++;
                    user.right++;
                } else {
                    user.score--;
                    user.wrong++;
                }
                return answer;
            }
            case "a_get_position.php":
                return answer.put("position", position(user, request.getInt("score")));
            case "a_get_logo_by_number.php":
                for (Logo logo : logos) {
                    if (logo.number.equals(request.getString("logo_number"))) {
                        // Built from the logo's fields rather than from answer, so result is set
                        // again; the number must match exactly, case included.
                        return fields(logo).put("result", 1).put("already_voted", user.voted.contains(logo.id) ? 1 : 0);
                    }
                }
                return answer.put("result", 0);
            case "a_get_profile.php":
                // For a new user with one right answer and no one ahead: <b>Player1</b><br>Score:
                // 1<br>Position: #1<br>Answers: 1 (1 right, 0 wrong).
                return answer.put("text", "<b>" + user.username + "</b><br>Score: " + user.score
                        + "<br>Position: #" + position(user, user.score)
                        + "<br>Answers: " + (user.right + user.wrong) + " (" + user.right + " right, " + user.wrong + " wrong)");
            case "a_get_top.php": {
                List<User> ranked = new ArrayList<>(users.values());
                // List.sort is stable, so equal scores keep registration order; number is the row
                // index plus one, so scores 3 and 3 get numbers 1 and 2 although position() gives
                // both 1.
                ranked.sort((a, b) -> b.score - a.score);
                JSONArray list = new JSONArray();
                for (int i = 0; i < ranked.size(); i++) {
                    list.put(new JSONObject().put("number", i + 1).put("username", ranked.get(i).username)
                            .put("score", ranked.get(i).score));
                }
                return answer.put("username", user.username).put("users", list);
            }
            case "a_change_username.php": {
                String wanted = request.getString("new_username");
                // Only uniqueness is checked here, ignoring case; equalsIgnoreCase lets users
                // recase their own name, which taken() would otherwise find.
                if (!wanted.equalsIgnoreCase(user.username) && taken(wanted)) {
                    return answer.put("result", 0).put("message", "Username " + wanted + " is already taken.");
                }
                user.username = wanted;
                return answer.put("message", "");
            }
            default:
                return null;
        }
    }

    private User user(String userId) {
        User user = users.get(userId);
        if (user == null) {
            user = new User();
            // Starts at the user count plus one and counts up past names already taken: with two
            // users, one renamed player3, a new user gets Player4.
            int n = users.size() + 1;
            while (taken("Player" + n)) {
                n++;
            }
            user.username = "Player" + n;
            users.put(userId, user);
        }
        return user;
    }

    private boolean taken(String username) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One plus the number of other users with a strictly higher score, so ties share a rank; the
     * user itself is skipped so its stored score never outranks a sent one.
     */
    private int position(User user, int score) {
        int position = 1;
        for (User other : users.values()) {
            if (other != user && other.score > score) {
                position++;
            }
        }
        return position;
    }

    private Logo logo(int id) {
        return id >= 1 && id <= logos.size() ? logos.get(id - 1) : null;
    }

    private JSONObject fields(Logo logo) throws JSONException {
        // The URL points at this server's image path, so fetching it comes back through handle's
        // image branch; correct_option and each option's vote count go along.
        JSONObject item = new JSONObject().put("logo_id", logo.id).put("logo_number", logo.number)
                .put("logo_url", "https://quiz-server.example" + PATH + IMAGES + logo.image)
                .put("correct_option", logo.correct).put("hint", logo.hint);
        for (int o = 0; o < 4; o++) {
            item.put("option_" + (o + 1), logo.options[o]).put("option_" + (o + 1) + "_votes", logo.votes[o]);
        }
        return item;
    }
}
