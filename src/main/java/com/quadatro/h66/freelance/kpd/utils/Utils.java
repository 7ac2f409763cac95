/*
 * Gathers static helpers used across the app: fetching or creating the single stored user through
 * Sugar ORM, turning server times, counts, positions and sex codes into display text, choosing
 * avatar drawables, and building share intents and dynamic-link strings. The Firebase Cloud
 * Messaging topic helpers keep every subscribe and unsubscribe in step with a set kept in a
 * separate preferences file, so getFCMTopics() can report them later. Every topic method reads
 * that set as a copy, changes the copy and writes it back.
 */
package com.quadatro.h66.freelance.kpd.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.orm.SugarApp;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.models.User;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class Utils {

    // Subscribed topics are kept in their own preferences file: logout clears the default
    // preferences before it asks getFCMTopics() which topics to leave.
    private static final String TOPICS_PREFS = "fcm_topics";
    private static final String TOPICS_KEY = "topics";

    /**
     * The one stored User. A blank one is created and saved when none exists yet.
     */
    public static synchronized User getUserRecord() {
        // listAll loads every row, but only the first is used; any further rows are ignored.
        List<User> users = User.listAll(User.class);
        if (!users.isEmpty()) {
            return users.get(0);
        }
        // Because the method is synchronized, two calls of it cannot both find an empty table and
        // each save a blank user.
        User user = new User();
        user.save();
        return user;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in UTC, as the server sends it, to "5 minutes ago". Other text is
     * returned as given.
     */
    public static String getRelativeTime(String time) {
        if (time == null) return time;
        // Locale.US keeps parsing independent of the device language, and the UTC zone matches the
        // server's times; without setTimeZone the text would be read in the device zone and be off
        // by its offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = format.parse(time);
        } catch (ParseException e) {
            return time;
        }
        // A time in the future gives a negative difference, which falls into the "just now"
        // branch. Example: 5400 s gives 90 minutes, 1 hour and 0 days, so "1 hour ago".
        long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (minutes < 1) {
            return "just now";
        } else if (hours < 1) {
            return ago(minutes, "minute");
        } else if (days < 1) {
            return ago(hours, "hour");
        } else if (days < 30) {
            return ago(days, "day");
        } else if (days < 365) {
            // Months are 30-day blocks and years 365-day blocks, rounded down: 45 days gives "1
            // month ago", 400 days gives "1 year ago".
            return ago(days / 30, "month");
        }
        return ago(days / 365, "year");
    }

    private static String ago(long n, String unit) {
        // Only a count of exactly 1 drops the plural s: 1 gives "1 day ago", and 3 gives "3 days
        // ago".
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }

    public static String getReadableDateFromLong(long time) {
        return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(new Date(time));
    }

    public static String getLikeNumber(String n) {
        // Null or empty text shows as "0 Likes". Other text is used as given, so "1" reads "1
        // Likes".
        if (TextUtils.isEmpty(n)) n = "0";
        return n + " Likes";
    }

    public static String getFullSex(String sex) {
        if ("m".equalsIgnoreCase(sex)) return "male";
        if ("f".equalsIgnoreCase(sex)) return "female";
        // Any other value, null included, is returned unchanged.
        return sex;
    }

    /**
     * A patient avatar by sex and age (under 18 is a child). Age is taken from the year of
     * "yyyy-MM-dd", 25 when it cannot be read.
     */
    public static int getPhoto(String dob, String sex) {
        int age = 25;
        try {
            // Only the year counts, so a birthday still to come this year is already counted.
            // Null, text without a year part, or a non-number lands in the catch and keeps 25.
            // Example: a birth year 12 years before the current one gives 12, which is a child.
            age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(dob.split("-")[0]);
        } catch (Exception e) {}
        // Anything but m or M, null included, picks the girl or female picture.
        boolean male = "m".equalsIgnoreCase(sex);
        if (age < 18) {
            return male ? R.drawable.patient_boy : R.drawable.patient_girl;
        }
        return male ? R.drawable.patient_male : R.drawable.patient_female;
    }

    /**
     * "1" to "1st", "12" to "12th", "22" to "22nd". Other text is returned as given.
     */
    public static String getRelativePosition(String position) {
        int n;
        try {
            n = Integer.parseInt(position.trim());
        } catch (Exception e) {
            return position;
        }
        String suffix = "th";
        // Numbers ending in 11, 12 or 13 take "th" although their last digit is 1, 2 or 3. For
        // example, 112 % 100 is 12, giving "112th", while 122 % 100 is 22, ending in 2, giving
        // "122nd".
        if (n % 100 < 11 || n % 100 > 13) {
            switch (n % 10) {
                case 1: suffix = "st"; break;
                case 2: suffix = "nd"; break;
                case 3: suffix = "rd"; break;
            }
        }
        return n + suffix;
    }

    public static String truncateText(String text) {
        return truncateText(100, text);
    }

    public static String truncateText(int length, String text) {
        // Longer text is cut at length characters and "..." is added, so the result is length + 3
        // characters long. Null and text within length come back unchanged.
        if (text == null || text.length() <= length) return text;
        return text.substring(0, length) + "...";
    }

    public static boolean isNull(String s) {
        // The literal four-letter text "null" counts as missing, along with null and the empty
        // string.
        return s == null || s.equals("") || s.equals("null");
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Index of element in array, 0 when it is not there.
     */
    public static int getElementPositionInArray(String[] array, String element) {
        // The 0 returned when nothing matches is the same value as a match at the first index.
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(element)) return i;
        }
        return 0;
    }

    /**
     * Spinner position of a marital status given by its label or first letter: the spinner lists
     * a prompt, Single, Married, Divorced, Widowed.
     */
    public static int getMaritalStatusId(String status) {
        if (isNull(status)) return 0;
        // Only the first character is read, upper-cased, so "married" and "M" both give 2. Any
        // other letter gives the prompt position 0.
        switch (Character.toUpperCase(status.charAt(0))) {
            case 'S': return 1;
            case 'M': return 2;
            case 'D': return 3;
            case 'W': return 4;
        }
        return 0;
    }

    public static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs creates the public Pictures folder when it is absent, because createTempFile
        // needs an existing folder. createTempFile puts a unique part between the prefix and
        // ".jpg", so two calls in the same second still get different files.
        storageDir.mkdirs();
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    public static Intent shareUrl(String text, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
        // Wrapped in a chooser titled "Share via", so the user picks the target app each time.
        return Intent.createChooser(intent, "Share via");
    }

    public static Intent shareUrl(String title, String text, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The title is sent as the subject and again as the first line of the body, followed by
        // the text and the url on their own lines.
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + text + "\n" + url);
        return Intent.createChooser(intent, "Share via");
    }

    /**
     * The long dynamic link for url, to be shortened by the dynamic links API.
     */
    public static String buildDeepLink(Context context, String url, String campaign) {
        String link;
        try {
            // Percent-encoding keeps the target url's own ? and & from splitting the outer query.
            // The package name and campaign are appended as they are.
            link = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            link = url;
        }
        return "https://example.page.link/?link=" + link
                + "&apn=" + context.getPackageName()
                + "&utm_source=android&utm_medium=share&utm_campaign=" + campaign;
    }

    public static FirebaseAnalytics initAnalytics(Context context) {
        return FirebaseAnalytics.getInstance(context);
    }

    /* ------ FCM topics ------ */

    private static SharedPreferences topicPrefs(Context context) {
        // Goes through the application context, so any context a caller passes reaches the same
        // file.
        return context.getApplicationContext().getSharedPreferences(TOPICS_PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> storedTopics(Context context) {
        // The set is copied because the set returned by getStringSet must not be modified. Callers
        // change the copy and write it back, and an absent key gives an empty set.
        return new HashSet<>(topicPrefs(context).getStringSet(TOPICS_KEY, new HashSet<String>()));
    }

    private static void subscribe(String topic, Context context) {
        // The topic is recorded as soon as the request is made; the Task returned by
        // subscribeToTopic is not awaited.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        Set<String> topics = storedTopics(context);
        topics.add(topic);
        // apply writes to disk in the background, but the in-memory preferences hold the new set
        // at once, so an immediate checkIfSubscribedToTopic sees it.
        topicPrefs(context).edit().putStringSet(TOPICS_KEY, topics).apply();
    }

    private static String loungeTopic(String topicId) {
        return "lounge_" + topicId;
    }

    private static String countryTopic(String country) {
        return "country_" + country;
    }

    public static void subscribeToLoungeTopic(String topicId, Context context) {
        subscribe(loungeTopic(topicId), context);
    }

    public static void unsubscribeFromLoungeTopic(String topicId, Context context) {
        List<String> topics = new ArrayList<>();
        // Goes through the list path so the stored set is updated together with Firebase.
        topics.add(loungeTopic(topicId));
        unsubscribeTopics(topics, context);
    }

    public static boolean checkIfSubscribedToTopic(String topicId, Context context) {
        return storedTopics(context).contains(loungeTopic(topicId));
    }

    /**
     * Every topic subscribed to.
     */
    public static List<String> getFCMTopics() {
        // Sugar's application context stands in for a caller's context. The result is a new list,
        // so changing it leaves the stored set alone.
        return new ArrayList<>(storedTopics(SugarApp.getSugarContext()));
    }

    public static void unsubscribeTopics(List<String> topics) {
        unsubscribeTopics(topics, SugarApp.getSugarContext());
    }

    private static void unsubscribeTopics(List<String> topics, Context context) {
        // The set is read once. Each topic is dropped from Firebase and from the copy, and the
        // copy is written back in one edit. Topics that were never stored are still sent to
        // Firebase.
        Set<String> stored = storedTopics(context);
        for (String topic : topics) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            stored.remove(topic);
        }
        topicPrefs(context).edit().putStringSet(TOPICS_KEY, stored).apply();
    }

    /**
     * Moves the country topic from oldCountry to newCountry.
     */
    public static void updateSubscription(String oldCountry, String newCountry) {
        Context context = SugarApp.getSugarContext();
        // Each side is skipped when it is null, empty or "null", so a first country only
        // subscribes and a cleared one only unsubscribes. Equal old and new values unsubscribe and
        // then subscribe again.
        if (!isNull(oldCountry)) {
            List<String> topics = new ArrayList<>();
            topics.add(countryTopic(oldCountry));
            unsubscribeTopics(topics, context);
        }
        if (!isNull(newCountry)) {
            subscribe(countryTopic(newCountry), context);
        }
    }
}
