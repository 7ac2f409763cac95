/*
 * Stand-in for the app's web API, which cannot be had here: the data and the endpoints behind
 * ApiServer (the seed format is in ApiServer's header). Records are the seed's JSON objects, changed
 * in place. Every call but login, sign-up and the short-link request needs a valid access_token.
 * Rules: 10 feed items (follow-ups, answered questions, tips; the open questions come whole in every
 * feed response) or topics a page; answers 20 to 1000 characters, 10 a day per doctor; points = 10
 * per answer + 1 per like received; performance = answers with at least one like. Question state
 * for the asking doctor: "3" answered, "1" claimed by another doctor, else "2" (open, or claimed by
 * the asker).
 */
package apiserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

class ApiStore {

    interface Endpoint {
        JSONObject call(JSONObject me, Map<String, String> p) throws Exception;
    }

    private static final int PAGE_SIZE = 10, DAILY_ANSWERS = 10, MIN_LEN = 20, MAX_LEN = 1000;

    private final List<JSONObject> doctors, questions, tips, topics, notifications;
    private final JSONObject names;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final Map<String, String> shortLinks = new HashMap<>();
    private int nextId = 1000;

    ApiStore(JSONObject seed) throws JSONException {
        doctors = list(seed.optJSONArray("doctors"));
        questions = list(seed.optJSONArray("questions"));
        tips = list(seed.optJSONArray("tips"));
        topics = list(seed.optJSONArray("topics"));
        notifications = list(seed.optJSONArray("notifications"));
        names = seed.has("names") ? seed.getJSONObject("names") : new JSONObject();
        for (JSONObject t : topics) {
            if (!t.has("posts")) {
                t.put("posts", new JSONArray());
            }
            for (JSONObject post : list(t.getJSONArray("posts"))) {
                if (!post.has("id")) {
                    post.put("id", nextId++);
                }
            }
        }
        for (JSONObject q : questions) {
            if (q.has("answer") && !q.getJSONObject("answer").has("id")) {
                q.getJSONObject("answer").put("id", String.valueOf(nextId++));
            }
        }
        route("POST /2/user/login", this::login);
        route("POST /2/doctors/sign-up", this::signUp);
        route("POST /2/user/logout", (me, p) -> { tokens.remove(p.get("access_token")); return ok("You have been logged out"); });
        route("POST /2/user/refresh-token", (me, p) -> { me.put("fcm_token", p.get("fcm_token")); return ok("Token updated"); });
        route("POST /2/user/reset", this::resetPassword);
        route("GET /2/user", this::publicProfile);
        route("POST /2/doctors/profile", (me, p) -> copy(me, p, "Profile updated", "first_name", "last_name",
                "phone_number", "marital_status", "no_of_children", "mdcn", "country"));
        route("POST /2/doctors/profile-dp", this::updatePicture);
        route("GET /2/doctors/education", this::education);
        route("POST /2/doctors/education", this::updateEducation);
        route("GET /2/doctors/work", this::work);
        route("POST /2/doctors/work", (me, p) -> copy(me, p, "Work details updated", "hospital_name", "hospital_address_1",
                "hospital_address_2", "hospital_town", "hospital_country", "hospital_state", "specialty_id", "position_id"));
        route("GET /2/doctors/bank-details", this::bank);
        route("POST /2/doctors/bank-details", (me, p) -> copy(me, p, "Bank details updated",
                "bank_id", "account_name", "account_number", "account_type_id"));
        route("GET /2/doctors/leader-board", this::leaderBoard);
        route("GET /2/doctors/rank", (me, p) -> ok(null).put("rank", String.valueOf(ranked().indexOf(me) + 1))
                .put("points", String.valueOf(points(me))));
        route("GET /2/feed", this::feed);
        route("POST /2/questions/reject", this::reject);
        route("GET /2/questions/state", (me, p) -> withQuestion(p.get("question_id"),
                q -> ok(null).put("question_state_id", state(q, me))));
        route("POST /2/questions/state", this::updateState);
        route("GET /2/questions", this::thread);
        route("POST /2/questions/answer", this::answer);
        route("POST /2/questions/review-answer", this::review);
        route("GET /2/questions/answered", this::answered);
        route("GET /2/tip", (me, p) -> withItem(tips, p.get("id"), "Tip", t -> {
            t.put("views", t.optInt("views") + 1);
            return ok(null).put("tip", tip(t));
        }));
        route("POST /2/tip/share", (me, p) -> withItem(tips, p.get("tip_id"), "Tip", t -> {
            t.put("shares", t.optInt("shares") + 1);
            return ok("Tip shared");
        }));
        route("GET /2/lounge", this::lounge);
        route("POST /2/lounge/search", this::search);
        route("GET /2/lounge/topic", this::topic);
        route("POST /2/lounge/post", this::post);
        route("GET /2/notifications", this::notifications);
        route("POST /v1/shortLinks", this::shortLink);
    }

    boolean knows(String route) {
        return routes.containsKey(route);
    }

    synchronized JSONObject handle(String route, Map<String, String> p) throws Exception {
        JSONObject me = tokens.get(p.get("access_token"));
        if (me == null && !route.equals("POST /2/user/login") && !route.equals("POST /2/doctors/sign-up")
                && !route.equals("POST /v1/shortLinks")) {
            return error("Your session has expired. Please sign in again");
        }
        return routes.get(route).call(me, p);
    }

    // ---------------------------------------------------------------- accounts and profiles

    private JSONObject login(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject d = find(doctors, "email", p.get("email"));
        if (d == null || !d.optString("password").equals(p.get("password"))) {
            return error("Invalid email or password");
        }
        return ok(null).put("details", details(d));
    }

    private JSONObject signUp(JSONObject me, Map<String, String> p) throws JSONException {
        String email = p.containsKey("email") ? p.get("email").trim() : "";
        if (email.isEmpty() || !p.containsKey("password") || p.get("password").isEmpty()) {
            return error("Email and password are required");
        }
        if (find(doctors, "email", email) != null) {
            return error("An account with this email already exists");
        }
        JSONObject d = new JSONObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().startsWith("@")) {
                d.put(e.getKey(), e.getValue());
            }
        }
        String id = String.valueOf(nextId++);
        d.put("id", id).put("email", email).put("referral_code", "DR" + id);
        if (p.containsKey("@profile_display_picture")) {
            d.put("display_picture_path", "http://files.example/uploads/dp-" + id + ".jpg");
        }
        doctors.add(d);
        return ok("Your account has been created").put("details", details(d));
    }

    /** The keys User.setupUser reads, with a new access token. */
    private JSONObject details(JSONObject d) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, d);
        return new JSONObject().put("user_id", d.optString("id")).put("user_email", d.optString("email"))
                .put("age_range_id", d.optString("age_range_id")).put("date_of_birth", d.optString("date_of_birth"))
                .put("sex", d.optString("sex")).put("referral_code", d.optString("referral_code"))
                .put("user_first_name", d.optString("first_name")).put("user_last_name", d.optString("last_name"))
                .put("phone_number", d.optString("phone_number")).put("marital_status", d.optString("marital_status"))
                .put("display_picture_path", d.optString("display_picture_path")).put("no_of_children", d.optString("no_of_children"))
                .put("access_token", token).put("mdcn", d.optString("mdcn")).put("country", d.optString("country"));
    }

    private JSONObject resetPassword(JSONObject me, Map<String, String> p) throws JSONException {
        if (!me.optString("password").equals(p.get("current_password"))) {
            return error("Your current password is incorrect");
        }
        if (p.get("new_password") == null || p.get("new_password").isEmpty()) {
            return error("The new password cannot be empty");
        }
        me.put("password", p.get("new_password"));
        return ok("Your password has been changed");
    }

    private JSONObject publicProfile(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject d = find(doctors, "id", p.get("id"));
        if (d == null) {
            return error("Doctor not found");
        }
        int useful = 0;
        for (JSONObject q : answersBy(d)) {
            useful += likes(q) > 0 ? 1 : 0;
        }
        StringBuilder address = new StringBuilder();
        for (String key : new String[]{"hospital_address_1", "hospital_address_2", "hospital_town", "hospital_state", "hospital_country"}) {
            if (!d.optString(key).isEmpty()) {
                address.append(address.length() > 0 ? ", " : "").append(d.optString(key));
            }
        }
        JSONArray degrees = new JSONArray();
        if (d.has("undergrad_degree_id")) {
            degrees.put(name("undergrad_degree", d.optString("undergrad_degree_id")));
        }
        for (int i = 1; i <= d.optInt("post_grad_degree_count"); i++) {
            if (d.has("post_grad_degree_id_" + i)) {
                degrees.put(name("post_grad_degree", d.optString("post_grad_degree_id_" + i)));
            }
        }
        return ok(null).put("details", new JSONObject().put("user_id", d.optString("id"))
                .put("user_first_name", d.optString("first_name")).put("user_last_name", d.optString("last_name"))
                .put("specialty", name("specialty", d.optString("specialty_id"))).put("performance", String.valueOf(useful))
                .put("display_picture_path", d.optString("display_picture_path")).put("hospital", d.optString("hospital_name"))
                .put("address", address.toString()).put("degrees", degrees));
    }

    private JSONObject updatePicture(JSONObject me, Map<String, String> p) throws JSONException {
        if (!p.containsKey("@profile_display_picture")) {
            return error("No picture was sent");
        }
        me.put("display_picture_path", "http://files.example/uploads/dp-" + me.optString("id") + ".jpg");
        return ok("Picture updated");
    }

    private JSONObject education(JSONObject me, Map<String, String> p) throws JSONException {
        if (!me.has("undergrad_degree_id")) {
            return error("No education details saved yet");
        }
        JSONArray post = new JSONArray();
        for (int i = 1; i <= me.optInt("post_grad_degree_count"); i++) {
            if (me.has("post_grad_degree_id_" + i)) {
                post.put(new JSONObject().put("degreeID", Integer.parseInt(me.getString("post_grad_degree_id_" + i).trim()))
                        .put("year", me.optString("post_grad_degree_" + i + "_year")));
            }
        }
        return ok(null).put("under_graduate", new JSONObject().put("university", me.optString("undergrad_degree_uni_name"))
                .put("year", Integer.parseInt(me.optString("undergrad_degree_year").trim()))
                .put("degreeID", Integer.parseInt(me.getString("undergrad_degree_id").trim())))
                .put("post_graduate", post);
    }

    private JSONObject updateEducation(JSONObject me, Map<String, String> p) throws JSONException {
        List<String> old = new ArrayList<>();
        for (Iterator<String> keys = me.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("post_grad_degree_")) {
                old.add(key);
            }
        }
        for (String key : old) {
            me.remove(key);
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().startsWith("undergrad_degree_") || e.getKey().startsWith("post_grad_degree_")) {
                me.put(e.getKey(), e.getValue());
            }
        }
        return ok("Education details updated");
    }

    private JSONObject work(JSONObject me, Map<String, String> p) throws JSONException {
        if (!me.has("hospital_name")) {
            return error("No work details saved yet");
        }
        return ok(null).put("work_details", new JSONObject().put("hospital_name", me.optString("hospital_name"))
                .put("address", me.optString("hospital_address_1") + "|" + me.optString("hospital_address_2"))
                .put("town", me.optString("hospital_town")).put("state", me.optString("hospital_state"))
                .put("country", me.optString("hospital_country"))
                .put("specialty", name("specialty", me.optString("specialty_id")))
                .put("position", name("position", me.optString("position_id"))));
    }

    private JSONObject bank(JSONObject me, Map<String, String> p) throws JSONException {
        if (!me.has("bank_id")) {
            return error("No bank details saved yet");
        }
        return ok(null).put("bank_details", new JSONObject().put("bank_id", Integer.parseInt(me.getString("bank_id").trim()))
                .put("bank_account_name", me.optString("account_name")).put("bank_account_number", me.optString("account_number"))
                .put("bank_account_type_id", Integer.parseInt(me.optString("account_type_id").trim())));
    }

    private JSONObject leaderBoard(JSONObject me, Map<String, String> p) throws JSONException {
        JSONArray board = new JSONArray();
        for (JSONObject d : ranked()) {
            board.put(new JSONObject().put("doctorID", d.optString("id"))
                    .put("name", d.optString("first_name") + " " + d.optString("last_name"))
                    .put("points", String.valueOf(points(d))).put("dp", d.optString("display_picture_path")));
        }
        return ok(null).put("leader_board", board);
    }

    private List<JSONObject> ranked() {
        List<JSONObject> list = new ArrayList<>(doctors);
        Collections.sort(list, (a, b) -> points(b) - points(a));
        return list;
    }

    private int points(JSONObject d) {
        int points = 0;
        for (JSONObject q : answersBy(d)) {
            points += 10 + likes(q);
        }
        return points;
    }

    // ---------------------------------------------------------------- questions

    private JSONObject feed(JSONObject me, Map<String, String> p) throws JSONException {
        String myId = me.optString("id");
        List<JSONObject> followUps = new ArrayList<>(), open = new ArrayList<>(), done = new ArrayList<>();
        for (JSONObject q : newestFirst(questions, null)) {
            if (q.has("rejected_by") && q.getJSONObject("rejected_by").has(myId)) {
                continue;
            }
            String target = q.optString("target_doctor_id", "0");
            if (q.has("answer")) {
                done.add(q);
            } else if (q.has("follow_up_for")) {
                if (q.optString("follow_up_for").equals(myId)) {
                    followUps.add(q);
                }
            } else if (target.isEmpty() || target.equals("0") || target.equals(myId)) {
                open.add(q);
            }
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject q : followUps) {
            items.add(item("follow_up_question", q.optString("created_at"), content(q, false)));
        }
        for (JSONObject q : newestFirst(done, "answer")) {
            items.add(item("answered_question", q.getJSONObject("answer").optString("created_at"), content(q, true)));
        }
        for (JSONObject t : newestFirst(tips, null)) {
            items.add(item("tip", t.optString("created_at"), new JSONObject().put("tip", tip(t))));
        }
        JSONArray feed = pageOrNewer(items, p);
        for (JSONObject q : open) {
            feed.put(item("initial_question", q.optString("created_at"), content(q, false)));
        }
        return ok(null).put("count", feed.length()).put("feed", feed);
    }

    private JSONObject item(String type, String time, JSONObject content) throws JSONException {
        return new JSONObject().put("type", type).put("content", content).put("created_at", time);
    }

    private JSONObject reject(JSONObject me, Map<String, String> p) throws Exception {
        return withQuestion(p.get("question_id"), q -> {
            if (!q.has("rejected_by")) {
                q.put("rejected_by", new JSONObject());
            }
            q.getJSONObject("rejected_by").put(me.optString("id"), true);
            return ok("The question has been removed from your feed");
        });
    }

    private String state(JSONObject q, JSONObject me) {
        String holder = q.optString("holder");
        return q.has("answer") ? "3" : !holder.isEmpty() && !holder.equals(me.optString("id")) ? "1" : "2";
    }

    private JSONObject updateState(JSONObject me, Map<String, String> p) throws Exception {
        return withQuestion(p.get("question_id"), q -> {
            String wanted = String.valueOf(p.get("current_state_id"));
            String holder = q.optString("holder");
            if (q.has("answer")) {
                return error("Sorry this question has already been answered");
            } else if (wanted.equals("1")) {
                if (!holder.isEmpty() && !holder.equals(me.optString("id"))) {
                    return error("Sorry this question is already being answered by another doctor");
                }
                q.put("holder", me.optString("id"));
                return ok("You can now answer this question");
            } else if (wanted.equals("2")) {
                if (!holder.equals(me.optString("id"))) {
                    return error("You are not answering this question");
                }
                q.remove("holder");
                return ok("The question is open to other doctors again");
            }
            return error("Invalid question state");
        });
    }

    /** The thread: the earlier questions this one follows up (follow_up_of), then the question. */
    private JSONObject thread(JSONObject me, Map<String, String> p) throws Exception {
        return withQuestion(p.get("id"), q -> {
            LinkedList<JSONObject> chain = new LinkedList<>();
            for (JSONObject x = q; x != null && chain.size() < 50; x = find(questions, "id", x.optString("follow_up_of", null))) {
                chain.addFirst(x);
            }
            JSONArray entries = new JSONArray();
            for (JSONObject x : chain) {
                entries.put(content(x, true));
            }
            boolean liked = q.has("answer") && q.getJSONObject("answer").optJSONObject("reviews") != null
                    && q.getJSONObject("answer").getJSONObject("reviews").optBoolean(me.optString("id"));
            return ok(null).put("questions", entries).put("remaining_daily_answers", remainingAnswers(me))
                    .put("no_of_likes", likes(q)).put("has_liked", liked);
        });
    }

    private JSONObject answer(JSONObject me, Map<String, String> p) throws Exception {
        return withQuestion(p.get("question_id"), q -> {
            String text = p.containsKey("answer") ? p.get("answer").trim() : "";
            String holder = q.optString("holder"), forDoctor = q.optString("follow_up_for");
            if (q.has("answer")) {
                return error("Sorry this question has already been answered");
            } else if (!holder.isEmpty() && !holder.equals(me.optString("id"))) {
                return error("Sorry this question is being answered by another doctor");
            } else if (!forDoctor.isEmpty() && !forDoctor.equals(me.optString("id"))) {
                return error("This follow-up question is for another doctor");
            } else if (text.length() < MIN_LEN || text.length() > MAX_LEN) {
                return error("An answer must be " + MIN_LEN + " to " + MAX_LEN + " characters long");
            } else if (remainingAnswers(me) <= 0) {
                return error("You have reached the maximum number of answers for today");
            }
            q.put("answer", new JSONObject().put("id", String.valueOf(nextId++)).put("doctor_id", me.optString("id"))
                    .put("content", text).put("created_at", now()).put("reviews", new JSONObject()));
            q.remove("holder");
            return ok("Thank you! Your answer has been sent to the patient");
        });
    }

    private JSONObject review(JSONObject me, Map<String, String> p) throws Exception {
        return withQuestion(p.get("question_thread_id"), q -> {
            if (!q.has("answer")) {
                return error("This question has no answer to review");
            }
            JSONObject answer = q.getJSONObject("answer");
            if (!answer.has("reviews")) {
                answer.put("reviews", new JSONObject());
            }
            if (answer.getJSONObject("reviews").has(me.optString("id"))) {
                return error("You have already reviewed this answer");
            }
            boolean like = "true".equalsIgnoreCase(p.get("is_liked"));
            answer.getJSONObject("reviews").put(me.optString("id"), like);
            return ok(like ? "Answer liked" : "Answer flagged");
        });
    }

    private JSONObject answered(JSONObject me, Map<String, String> p) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject q : newestFirst(answersBy(me), "answer")) {
            JSONObject content = content(q, true);
            items.add(content.put("created_at", q.getJSONObject("answer").optString("created_at")));
        }
        JSONArray answers = pageOrNewer(items, p);
        return ok(null).put("count", answers.length()).put("answers", answers);
    }

    /** {question, patient, files, answer}: the answer is {active_status: 0} while there is none. */
    private JSONObject content(JSONObject q, boolean withAnswer) throws JSONException {
        String id = q.optString("id"), created = q.optString("created_at");
        JSONObject patient = q.has("patient") ? q.getJSONObject("patient") : new JSONObject();
        JSONArray files = new JSONArray(), urls = q.optJSONArray("files");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            files.put(new JSONObject().put("file_id", id + "-" + (i + 1)).put("file_question_id", id)
                    .put("file_path", urls.getString(i)).put("created_at", created));
        }
        JSONObject answer = new JSONObject().put("active_status", 0);
        if (withAnswer && q.has("answer")) {
            JSONObject a = q.getJSONObject("answer");
            answer.put("active_status", 1).put("answer_id", a.optString("id")).put("question_id", id)
                    .put("answer_content", a.optString("content")).put("created_at", a.optString("created_at"))
                    .put("doctor", doctorRef(a.optString("doctor_id")));
        }
        return new JSONObject().put("question", new JSONObject().put("question_id", id).put("question_thread_id", id)
                .put("question_content", q.optString("content")).put("created_at", created)
                .put("no_of_likes", String.valueOf(likes(q))).put("question_point", q.optString("point", "0"))
                .put("question_target_doctor_id", q.optString("target_doctor_id", "0"))
                .put("answer_max_char_len", MAX_LEN).put("answer_min_char_len", MIN_LEN))
                .put("patient", new JSONObject().put("user_id", patient.optString("id"))
                        .put("sex", patient.optString("sex")).put("date_of_birth", patient.optString("date_of_birth")))
                .put("files", files).put("answer", answer);
    }

    private List<JSONObject> answersBy(JSONObject d) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject q : questions) {
            if (q.has("answer") && q.optJSONObject("answer").optString("doctor_id").equals(d.optString("id"))) {
                list.add(q);
            }
        }
        return list;
    }

    private int remainingAnswers(JSONObject d) {
        int today = 0;
        for (JSONObject q : answersBy(d)) {
            today += q.optJSONObject("answer").optString("created_at").startsWith(now().substring(0, 10)) ? 1 : 0;
        }
        return Math.max(0, DAILY_ANSWERS - today);
    }

    private int likes(JSONObject q) {
        JSONObject reviews = q.has("answer") ? q.optJSONObject("answer").optJSONObject("reviews") : null;
        int likes = 0;
        for (Iterator<String> keys = reviews == null ? Collections.<String>emptyIterator() : reviews.keys(); keys.hasNext(); ) {
            likes += reviews.optBoolean(keys.next()) ? 1 : 0;
        }
        return likes;
    }

    // ---------------------------------------------------------------- tips, lounge, notifications

    private JSONObject tip(JSONObject t) throws JSONException {
        return new JSONObject().put("tip_id", t.optString("id")).put("tip_title", t.optString("title"))
                .put("tip_content", t.optString("content")).put("tip_share_url", t.optString("share_url"))
                .put("tip_image_url", t.optString("image_url")).put("created_at", t.optString("created_at"))
                .put("tip_no_of_views", String.valueOf(t.optInt("views")))
                .put("tip_no_of_shares", String.valueOf(t.optInt("shares")));
    }

    private JSONObject lounge(JSONObject me, Map<String, String> p) throws JSONException {
        List<JSONObject> popular = newestFirst(topics, null);
        Collections.sort(popular, (a, b) -> b.optInt("views") - a.optInt("views"));
        return ok(null).put("latest_topics", topicPage(newestFirst(topics, null), p)).put("popular_topics", topicPage(popular, p));
    }

    private JSONObject search(JSONObject me, Map<String, String> p) throws JSONException {
        String query = String.valueOf(p.get("query")).toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : newestFirst(topics, null)) {
            if ((t.optString("title") + "\n" + t.optString("description")).toLowerCase(Locale.ROOT).contains(query)) {
                found.add(t);
            }
        }
        return ok(null).put("search_results", topicPage(found, p));
    }

    private JSONArray topicPage(List<JSONObject> list, Map<String, String> p) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject t : list) {
            items.add(topicDetails(t, false));
        }
        return pageOrNewer(items, p);
    }

    private JSONObject topicDetails(JSONObject t, boolean countsAsInts) throws JSONException {
        JSONObject author = find(doctors, "id", t.optString("author_id"));
        int posts = t.getJSONArray("posts").length(), views = t.optInt("views");
        return new JSONObject().put("lounge_topic_id", t.optString("id")).put("lounge_topic_title", t.optString("title"))
                .put("lounge_topic_author_name", author == null ? "" : author.optString("first_name") + " " + author.optString("last_name"))
                .put("lounge_topic_description", t.optString("description")).put("created_at", t.optString("created_at"))
                .put("no_of_posts", countsAsInts ? (Object) posts : String.valueOf(posts))
                .put("no_of_views", countsAsInts ? (Object) views : String.valueOf(views));
    }

    /** A page of posts, oldest first, of `limit` posts (default 10); counts a view. */
    private JSONObject topic(JSONObject me, Map<String, String> p) throws Exception {
        return withItem(topics, p.get("lounge_topic_id"), "Topic", t -> {
            t.put("views", t.optInt("views") + 1);
            int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : PAGE_SIZE;
            int from = (pageNumber(p) - 1) * limit;
            JSONArray all = t.getJSONArray("posts"), posts = new JSONArray();
            for (int i = Math.max(0, from); i < Math.min(all.length(), from + limit); i++) {
                JSONObject post = all.getJSONObject(i);
                posts.put(new JSONObject().put("lounge_post_id", post.getInt("id")).put("lounge_post_content", post.optString("content"))
                        .put("created_at", post.optString("created_at")).put("author", doctorRef(post.optString("author_id"))));
            }
            return ok(null).put("topic_details", topicDetails(t, true)).put("posts", posts);
        });
    }

    private JSONObject post(JSONObject me, Map<String, String> p) throws Exception {
        return withItem(topics, p.get("lounge_topic_id"), "Topic", t -> {
            String text = p.containsKey("post_content") ? p.get("post_content").trim() : "";
            if (text.isEmpty()) {
                return error("A post cannot be empty");
            }
            t.getJSONArray("posts").put(new JSONObject().put("id", nextId++).put("author_id", me.optString("id"))
                    .put("content", text).put("created_at", now()));
            return ok("Your post has been added to the topic");
        });
    }

    private JSONObject notifications(JSONObject me, Map<String, String> p) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject n : newestFirst(notifications, null)) {
            if (!n.has("doctor_id") || n.optString("doctor_id").equals(me.optString("id"))) {
                JSONObject item = new JSONObject().put("notification_id", n.optString("id"))
                        .put("notification_title", n.optString("title")).put("notification_content", n.optString("content"))
                        .put("created_at", n.optString("created_at"));
                list.put(n.has("image_url") ? item.put("notification_image_url", n.optString("image_url")) : item);
            }
        }
        return ok(null).put("notifications", list);
    }

    // ---------------------------------------------------------------- short links

    /**
     * The link-shortening service TipActivity asks (no key check): the JSON body's longDynamicLink
     * gets a short link on the long link's host, the same one each time it is sent.
     */
    private JSONObject shortLink(JSONObject me, Map<String, String> p) throws JSONException {
        String longLink = new JSONObject(p.get("")).getString("longDynamicLink");
        if (!shortLinks.containsKey(longLink)) {
            URI uri = URI.create(longLink);
            // This stub numbers short links in request order on the long link's scheme and host.
            // The first long link it sees gets /s1, which is the link TipTest expects. The real
            // short-link service does not hand out sequential paths.
            shortLinks.put(longLink, uri.getScheme() + "://" + uri.getHost() + "/s" + (shortLinks.size() + 1));
        }
        // The reply carries only shortLink, whereas the real service's reply also includes a
        // previewLink.
        return new JSONObject().put("shortLink", shortLinks.get(longLink));
    }

    // ---------------------------------------------------------------- helpers

    private void route(String route, Endpoint endpoint) {
        routes.put(route, endpoint);
    }

    interface Action {
        JSONObject on(JSONObject item) throws Exception;
    }

    private JSONObject withQuestion(String id, Action action) throws Exception {
        return withItem(questions, id, "Question", action);
    }

    private JSONObject withItem(List<JSONObject> list, String id, String what, Action action) throws Exception {
        JSONObject item = find(list, "id", id);
        return item == null ? error(what + " not found") : action.on(item);
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) {
            if (value != null && o.optString(key).equalsIgnoreCase(value.trim())) {
                return o;
            }
        }
        return null;
    }

    /** Items in the order given: those created after last_date_time, else page `page` (from 1). */
    private static JSONArray pageOrNewer(List<JSONObject> items, Map<String, String> p) {
        JSONArray out = new JSONArray();
        String after = p.get("last_date_time");
        int from = (pageNumber(p) - 1) * PAGE_SIZE;
        for (int i = 0; i < items.size(); i++) {
            if (after != null ? items.get(i).optString("created_at").compareTo(after) > 0 : i >= from && i < from + PAGE_SIZE) {
                out.put(items.get(i));
            }
        }
        return out;
    }

    private static int pageNumber(Map<String, String> p) {
        return p.containsKey("page") ? Integer.parseInt(p.get("page").trim()) : 1;
    }

    /** Newest first by created_at (of the object under `key` if given); later entries first on ties. */
    private static List<JSONObject> newestFirst(List<JSONObject> list, String key) {
        List<JSONObject> sorted = new ArrayList<>(list);
        Collections.reverse(sorted);
        Collections.sort(sorted, Comparator.comparing((JSONObject o) ->
                (key == null ? o : o.optJSONObject(key)).optString("created_at")).reversed());
        return sorted;
    }

    /** A doctor as units.Doctor reads it. */
    private JSONObject doctorRef(String id) throws JSONException {
        JSONObject d = find(doctors, "id", id);
        d = d == null ? new JSONObject() : d;
        return new JSONObject().put("doctor_id", id).put("first_name", d.optString("first_name"))
                .put("last_name", d.optString("last_name")).put("display_picture_path", d.optString("display_picture_path"));
    }

    private String name(String kind, String id) {
        JSONObject table = names.optJSONObject(kind);
        return table == null ? id : table.optString(id, id);
    }

    private static JSONObject copy(JSONObject me, Map<String, String> p, String msg, String... keys) throws JSONException {
        for (String key : keys) {
            if (p.containsKey(key)) {
                me.put(key, p.get(key));
            }
        }
        return ok(msg);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject ok(String msg) throws JSONException {
        JSONObject o = new JSONObject().put("status", true);
        return msg == null ? o : o.put("msg", msg);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", false).put("error", message);
    }
}
