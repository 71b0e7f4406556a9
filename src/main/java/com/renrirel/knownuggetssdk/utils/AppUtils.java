/*
 * Static helpers that read a video's length, bold search matches in text, pad and format numbers
 * and file sizes, filter user lists by name, activity, role and phone, check whether a service
 * runs, and derive initials. The methods share no state and can be called in any order. Several of
 * them catch failures and return a fallback value (0, the plain text, the raw byte count or an
 * empty string) instead of throwing.
 */
package com.renrirel.knownuggetssdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.renrirel.knownuggetssdk.modelClasses.User;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AppUtils {

    /**
     * Reads the duration metadata, which is in milliseconds, and returns whole seconds with the
     * fraction dropped: 62904 ms gives 62. Any failure gives 0, including a missing duration,
     * because parseLong then throws. The retriever is released in finally on both paths.
     */
    public static long getVideoDurationSeconds(String file) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file);
            //eg 62904
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long time = Long.parseLong(duration);
            //seconds
            return time / 1000;

        } catch (Exception error) {
            return 0;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * @param text the original string
     * @param q    the input string to match
     * @return Charsequence of search text highlighted
     */
    public static SpannableStringBuilder highlightMatch(String text, String q) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // An empty or whitespace-only query returns the text without styling; q must be non-null
        // or length() throws.
        if (q.length() <= 0 || q.trim().equals("")) {
            return sb.append(text);
        }
        // Both strings are lower-cased with the default locale so matching ignores case, while the
        // span is set on the original text. Only the first occurrence is bolded: for text "Banana"
        // and q "an", start is 1 and end is 3.
        String lowerText = text.toLowerCase(Locale.getDefault());
        q = q.toLowerCase(Locale.getDefault());
        int start = lowerText.indexOf(q);
        int end = start + q.length();
        // indexOf gives -1 when there is no match, and that is the case that leaves the text
        // plain.
        if (start < 0 || end < 0) {
            return sb.append(text);
        } else {
            sb.append(text);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
        }
        return sb;
    }

    /**
     * @param text the original string
     * @param q    the input strings to match
     * @return Charsequence of search text highlighted
     */
    public static SpannableStringBuilder highlightMatches(String text, String[] q) {
        // Bolds every occurrence of every term, ignoring case. If the first term is empty, nothing
        // is highlighted, even when later terms are not empty. Spans from different terms may
        // overlap.
        String lowerText = text.toLowerCase(Locale.getDefault());
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        if (!q[0].equals("")) {
            for (String query : q) {
                int qLen = query.length();
                // an empty term would match at the same index forever
                if (qLen == 0) continue;
                int end = 0;
                int start;
                query = query.toLowerCase(Locale.getDefault());
                while (true) {
                    // Each search starts at the end of the previous match, so matches of one term
                    // never overlap: in "aaaa" the term "aa" bolds 0 to 2 and 2 to 4.
                    start = lowerText.indexOf(query, end);
                    if (start < 0) {
                        break;
                    } else {
                        end = start + qLen;
                        sb.setSpan(new StyleSpan(Typeface.BOLD),
                                start,
                                end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }
        }
        return sb;
    }

    /**
     * Adds a leading zero to values below 10: 7 gives "07" and 12 gives "12".
     */
    public static String padTwoDigits(int number) {
        if (number < 10) {
            return "0" + number;
        } else return String.valueOf(number);
    }



    /**
     * Picks the largest 1024-based unit the size reaches and prints at most two fraction digits in
     * the default locale's format: 1536 gives "1.5 KB" and 1048576 gives "1 MB".
     */
    public static String formatFileSize(long fileSizeBytes) {
        NumberFormat numberFormat = new DecimalFormat();
        numberFormat.setMaximumFractionDigits(2);

        String result;
        // The size is held as a double so the divisions below keep their fraction.
        double bytes = fileSizeBytes;
        try {
            if (bytes < 1024) {
                result = numberFormat.format(fileSizeBytes) + " Byte(s)";
            } else if (bytes < 1024 * 1024) {
                result = numberFormat.format(bytes / 1024) + " KB";
            } else if (bytes < 1024 * 1024 * 1024) {
                result = numberFormat.format(bytes / (1024 * 1024)) + " MB";
            } else if (bytes < 1024 * 1024 * 1024 * 1024L) {
                result = numberFormat.format(bytes / (1024 * 1024 * 1024)) + " GB";
            } else {
                result = numberFormat.format(bytes / (1024 * 1024 * 1024 * 1024L)) + " TB";
            }
            return result;
        } catch (Exception e) {
            return fileSizeBytes + " Byte(s)";
        }
    }



    /**
     * Keeps active users with a non-empty first name who either have the phone flag set or hold a
     * non-empty phone string. With ignoreRole true only supervisors pass; with false any role
     * passes. The last name only decides which of two branches runs, and both branches apply the
     * same tests, so a missing last name never excludes a user. getPhone() is only called when the
     * phone flag is false. Null or empty input gives an empty list.
     */
    public static ArrayList<User> filterUsersWithPhone(List<User> users, boolean ignoreRole) {

        ArrayList<User> usersWithPhones = new ArrayList();
        User user;
        if (users != null && !users.isEmpty()) {
            for (int i = 0; i < users.size(); i++) {
                user = users.get(i);
                if (user.getFirstName(false) != null && user.getLastName(false) != null
                        && !user.getFirstName(false).isEmpty() && !user.getLastName(false).isEmpty()) {
                    if (ignoreRole && user.isIsSupervisor()) {
                        if (user.isIsActive() && (user.isHasPhone() || !user.getPhone().isEmpty())) {
                            usersWithPhones.add(user);
                        }
                    } else if (!ignoreRole && user.isIsActive() && (user.isHasPhone() || !user.getPhone().isEmpty())) {
                        usersWithPhones.add(user);
                    }
                } else if (user.getFirstName(false) != null && !user.getFirstName(false).isEmpty()) {
                    if (ignoreRole && user.isIsSupervisor()) {
                        if (user.isIsActive() && (user.isHasPhone() || !user.getPhone().isEmpty())) {
                            usersWithPhones.add(user);
                        }
                    } else if (!ignoreRole && user.isIsActive() && (user.isHasPhone() || !user.getPhone().isEmpty())) {
                        usersWithPhones.add(user);
                    }
                }
            }
        }
        return usersWithPhones;
    }

    /**
     * Compares the fully qualified class name with each running service the ActivityManager
     * reports. On newer Android versions getRunningServices returns only the caller's own
     * services.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on single spaces: "ada lovelace" gives "AL", while a single word gives its first
     * character with its case unchanged, so "ada" gives "a". Null or blank input gives "", and so
     * does any exception. For example, " ada" splits into an empty first part, charAt(0) throws,
     * and the result is "".
     */
    public static String getInitials(String name) {

        if (name == null) return "";

        try {
            if (name.trim().isEmpty()) return "";

            String[] nameParts = name.split(" ");

            if (nameParts.length == 0) return "";

            //If there is only one name, pick the first letter
            if (nameParts.length == 1) return String.valueOf(nameParts[0].charAt(0));

            //In other cases join the first letter of first word and also first letter of second word
            return String.valueOf(nameParts[0].charAt(0)).toUpperCase() + String.valueOf(nameParts[1].charAt(0)).toUpperCase();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Keeps active users with a non-empty first name, in input order. Null or empty input gives an
     * empty list.
     */
    public static ArrayList filterActiveUsers(List<User> users, boolean ignoreRole) {

        ArrayList<User> activeUsers = new ArrayList();
        User user;
        if (users != null && !users.isEmpty()) {
            for (int i = 0; i < users.size(); i++) {
                user = users.get(i);
                if (user.getFirstName(false) != null && !user.getFirstName(false).isEmpty() && user.isIsActive()) {
                    activeUsers.add(user);
                }
            }
        }
        return activeUsers;
    }

}
