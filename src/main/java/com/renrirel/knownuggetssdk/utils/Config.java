/*
 * Shared static constants and small UI helpers: font resource ids, thumbnail image locations and
 * content type strings. It also checks for the four incident types, shows or hides the soft
 * keyboard, and applies a title font to text. Nothing here needs an instance.
 */
package com.renrirel.knownuggetssdk.utils;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.inputmethod.InputMethodManager;

import com.renrirel.knownuggetssdk.ViewIds;

public class Config {
    /**
     * Unlike the other constants these two are not final, so any code may reassign them; they
     * start from the ids in ViewIds.
     */
    public static int FONT_LIGHT = ViewIds.fontLight;
    public static int FONT_REGULAR = ViewIds.fontRegular;


    /**
     * The full-size and mini announcement thumbnails use the same value, as do the two task
     * thumbnails.
     */
    public static final String ANNOUNCEMENT_MINI_THUMBNAIL = "https://firebasestorage.googleapis.com/v0/b/media-bucket.example/o/asset%2FAnnouncements.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_1%E2%80%9C";
    public static final String ANNOUNCEMENT_THUMBNAIL = "https://firebasestorage.googleapis.com/v0/b/media-bucket.example/o/asset%2FAnnouncements.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_1%E2%80%9C";

    public static final String TASK_MINI_THUMBNAIL = "https://firebasestorage.googleapis.com/v0/b/media-bucket.example/o/asset%2FTasks.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_2%22";
    public static final String TASK_THUMBNAIL = "https://firebasestorage.googleapis.com/v0/b/media-bucket.example/o/asset%2FTasks.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_2%22";

    public static final String QUIZ_MINI_THUMBNAIL = "https://firebasestorage.googleapis.com/v0/b/media-bucket.example/o/asset%2FQuiz.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_2%22";

    public static final String ATTENDANCE_FAILURE_URL = "https://firebasestorage.googleapis.com/v0/b/media-bucket.example/o/asset%2FPhotofailed.png?alt=media&token=YOUR_DOWNLOAD_TOKEN_3";

    /**
     * toggleSoftInput flips the keyboard's state, so calling this while the keyboard is already
     * showing can hide it instead. Nothing happens when the input service is unavailable.
     */
    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static void dismissKeyboard(Activity activity) {
        // Hiding needs the window token of the focused view, so with no focused view this does
        // nothing.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public static final String TYPE_QUIZ = "quiz";
    public static final String TYPE_SURVEY = "survey";
    public static final String TYPE_COURSE = "course";
    /**
     * TYPE_FORM and TYPE_FORMS are distinct strings, as are TYPE_TASKLIST and TYPE_TASKS, so
     * neither value of a pair matches the other.
     */
    public static final String TYPE_FORM = "form";
    public static final String TYPE_FORMS = "forms";
    public static final String TYPE_PLAYLIST = "playlist";
    public static final String TYPE_TASKLIST_SHARED = "tasklist_shared";
    public static final String TYPE_TASKLIST = "tasklist";
    public static final String TYPE_TASKS = "tasks";

    public static final String TYPE_ISSUE = "issue";

    public static final String TYPE_TEXT = "text-only";
    public static final String TYPE_TEXT_IMAGE = "image-text";
    public static final String TYPE_AUDIO = "audio-only";
    public static final String TYPE_AUDIO_IMAGE = "image-audio";
    public static final String TYPE_PDF = "pdf-only";
    public static final String TYPE_YOUTUBE = "youtube";

    public static final String TYPE_POSTER_IMAGE = "banner-image";
    public static final String TYPE_VIDEO = "video-only";

    public static final String TYPE_SCORM = "scorm";

    //incident types
    public static final String TYPE_INCIDENT_VIDEO = "incident-video-only";
    public static final String TYPE_INCIDENT_TEXT = "incident-text-only";
    public static final String TYPE_INCIDENT_IMAGE = "incident-image-text";
    public static final String TYPE_INCIDENT_AUDIO = "incident-audio-only";
    /**
     * Although it sits in this group, isIncidentType returns false for this value.
     */
    public static final String TYPE_SHARED_TASKLIST = "shared_task";

    public static final String TYPE_GUIDES = "sop";

    /**
     * Returns true only for the four incident-prefixed strings, so "text-only" gives false. A
     * switch on a String throws NullPointerException for null, so type must be non-null.
     */
    public static boolean isIncidentType(String type) {
        switch (type){
            case TYPE_INCIDENT_VIDEO:
                return true;

            case TYPE_INCIDENT_TEXT:
                return true;

            case TYPE_INCIDENT_IMAGE:
                return true;

            case TYPE_INCIDENT_AUDIO:
                return true;
        }
        return false;
    }

    public static SpannableString setTitleFont(Context context, String text) {
        SpannableString s = new SpannableString(text);
        // The span runs from 0 to the text's length, so every character gets the font. The
        // exclusive bounds mean text inserted later at either end is not styled.
        s.setSpan(new CustomTypefaceSpan(context, "montserrat_regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

}
