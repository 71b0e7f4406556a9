package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.activities.coursedetail.CourseDetailActivity;
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.IssueActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.MediaNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.PDFNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.ScormActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.TextImageNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.TextNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.VerticalNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.VideoNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.YoutubeNuggetIFrameActivity;
import com.renrirel.knownuggetssdk.activities.taskdetailnew.TaskDetailNewActivity;
import com.renrirel.knownuggetssdk.modelClasses.FeedItem;
import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Payload;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.course.CourseDetail;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedDetailActivity;
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.MyCourses;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers that route a nugget type to its detail screen and copy feed model fields into a
 * Nugget. Nothing here is instantiated.
 */
public abstract class NuggetNavigator {

    /**
     * Set while a social feed launch is in flight and cleared two seconds later on the main
     * looper, so repeated taps inside that window start only one screen.
     */
    static boolean socialFeedLaunching = false;  // anti-spam lock

    /**
     * The social feed check runs first. When it takes the nugget, the type switch is skipped
     * entirely. An unknown nuggetType matches no case and opens nothing. A null nuggetType throws,
     * because a switch on a String dereferences it.
     */
    public static void openNugget(Context context,String nuggetType, Bundle bundle) {

        // Returns false when the feed is disabled. A tap while a launch is already in flight
        // returns true and opens nothing.
        if (NuggetNavigator.tryOpenSocialFeed(context, bundle)) {
            return;
        }

        switch (nuggetType) {
            case "incident-video-only":
            case "incident-image-text":
            case "incident-text-only":
            case "incident-audio-only":
                // The "type" extra is written into the caller's bundle before it is copied into
                // the intent, so the caller sees the change too.
                bundle.putString("type", "issue");
                context.startActivity(new Intent(context, IssueActivity.class).putExtras(bundle));
                break;
            case "video-only":
                bundle.putString("type", "VID");
                context.startActivity(new Intent(context, VideoNuggetActivity.class).putExtras(bundle));
                break;
            case "image-text":
                bundle.putString("type", "IMGTXT");
                context.startActivity(new Intent(context, TextImageNuggetActivity.class).putExtras(bundle));
                break;
            case "course":
                NuggetNavigator.openCourse(context, bundle);
                break;
            case "text-only":
                bundle.putString("type", "TXT");
                context.startActivity(new Intent(context, TextNuggetActivity.class).putExtras(bundle));
                break;
            case "shared_task":
                context.startActivity(new Intent(context, TaskDetailNewActivity.class).putExtras(bundle));
                break;
            case "youtube":
                context.startActivity(new Intent(context, YoutubeNuggetIFrameActivity.class).putExtras(bundle));
                break;
            case "pdf-only":
                context.startActivity(new Intent(context, PDFNuggetActivity.class).putExtras(bundle));
                break;
            case "banner-image":
                bundle.putString("type", "banner-image");
                context.startActivity(new Intent(context, VerticalNuggetActivity.class).putExtras(bundle));
                break;
            case "scorm":
                context.startActivity(new Intent(context, ScormActivity.class).putExtras(bundle));
                break;
            case "image-audio":
                bundle.putString("type", "AI");
                context.startActivity(new Intent(context, MediaNuggetActivity.class).putExtras(bundle));
                break;
            case "audio-only":
                bundle.putString("type", "AUD");
                context.startActivity(new Intent(context, MediaNuggetActivity.class).putExtras(bundle));
                break;
            // Both spellings open the same form screen.
            case "form":
            case "forms":
                // Forms and courses build their own intent extras from the "nugget" entry instead
                // of forwarding the bundle.
                openForm(context,bundle);
                break;
            case "playlist":
                context.startActivity(new Intent(context, PlaylistActivity.class).putExtras(bundle));
                break;
        }
    }

    /**
     * Copies ONLY non-empty fields from FeedItem to Nugget object.
     *
     * @param feedItem The FeedItem to copy from
     * @param nugget   The Nugget object that will be populated with non-empty fields only
     */
    public static void copyFeedItemToNugget(FeedItem feedItem, Nugget nugget) {
        // A null source or target is a no-op. Fields that are empty in the source never overwrite
        // existing values in the nugget.
        if (feedItem == null || nugget == null) return;

        // Copy name if not null or empty
        if (feedItem.getName() != null && !feedItem.getName().isEmpty()) {
            nugget.setName(feedItem.getName());
        }

        // Copy payload if not null and contains actual data
        // Payload is important - contains nugget content (video/image/text/etc.)
        if (feedItem.getPayload() != null && hasPayloadContent(feedItem.getPayload())) {
            nugget.setPayload(feedItem.getPayload());
        }

        // Copy pdfAttachment if not null or empty
        if (feedItem.getPdfAttachment() != null && !feedItem.getPdfAttachment().isEmpty()) {
            nugget.setPdfAttachment(feedItem.getPdfAttachment());
        }

        // Copy notes if not null or empty
        if (feedItem.getNotes() != null && !feedItem.getNotes().isEmpty()) {
            nugget.setNotes(feedItem.getNotes());
        }

        // Copy thumbnail if not null or empty
        if (feedItem.getThumbnail() != null && !feedItem.getThumbnail().isEmpty()) {
            nugget.setThumbnail(feedItem.getThumbnail());
        }

        // Copy miniThumbnail if not null or empty
        if (feedItem.getMiniThumbnail() != null && !feedItem.getMiniThumbnail().isEmpty()) {
            nugget.setMiniThumbnail(feedItem.getMiniThumbnail());
        }

        // Copy tags if not null or empty
        if (feedItem.getTags() != null && !feedItem.getTags().isEmpty()) {
            nugget.setTags(feedItem.getTags());
        }
    }

    /**
     * Copies ONLY non-empty fields from FeedItemData to Nugget object.
     *
     * @param feedItemData The FeedItemData to copy from
     * @param nugget       The Nugget object that will be populated with non-empty fields only
     */
    public static void copyFeedItemDataToNugget(FeedItemData feedItemData, Nugget nugget) {
        // Same merge rules as copyFeedItemToNugget: a null argument is a no-op and empty fields
        // are skipped.
        if (feedItemData == null || nugget == null) return;

        // Copy name if not null or empty
        if (feedItemData.getName() != null && !feedItemData.getName().isEmpty()) {
            nugget.setName(feedItemData.getName());
        }

        // Copy payload if not null and contains actual data
        // Payload contains the nugget content (video/image/text/etc.)
        if (feedItemData.getPayload() != null && hasPayloadContent(feedItemData.getPayload())) {
            nugget.setPayload(feedItemData.getPayload());
        }

        // Copy pdfAttachment if not null or empty
        if (feedItemData.getPdfAttachment() != null && !feedItemData.getPdfAttachment().isEmpty()) {
            nugget.setPdfAttachment(feedItemData.getPdfAttachment());
        }

        // Copy notes if not null or empty
        if (feedItemData.getNotes() != null && !feedItemData.getNotes().isEmpty()) {
            nugget.setNotes(feedItemData.getNotes());
        }

        // Copy thumbnail if not null or empty
        if (feedItemData.getThumbnail() != null && !feedItemData.getThumbnail().isEmpty()) {
            nugget.setThumbnail(feedItemData.getThumbnail());
        }

        // Copy miniThumbnail if not null or empty
        if (feedItemData.getMiniThumbnail() != null && !feedItemData.getMiniThumbnail().isEmpty()) {
            nugget.setMiniThumbnail(feedItemData.getMiniThumbnail());
        }

        // Copy tags if not null or empty
        if (feedItemData.getTags() != null && !feedItemData.getTags().isEmpty()) {
            nugget.setTags(feedItemData.getTags());
        }
    }

    /**
     * Copies ONLY non-empty fields from FeedItemModel to Nugget object.
     *
     * @param feedItemModel The FeedItemModel to copy from
     * @param nugget        The Nugget object that will be populated with non-empty fields only
     */
    public static void copyFeedItemModelToNugget(FeedItemModel feedItemModel, Nugget nugget) {
        // Same merge rules as copyFeedItemToNugget: a null argument is a no-op and empty fields
        // are skipped.
        if (feedItemModel == null || nugget == null) return;

        // Copy name if not null or empty
        if (feedItemModel.getName() != null && !feedItemModel.getName().isEmpty()) {
            nugget.setName(feedItemModel.getName());
        }

        // Copy payload if not null and contains actual data
        if (feedItemModel.getPayload() != null && hasPayloadContent(feedItemModel.getPayload())) {
            nugget.setPayload(feedItemModel.getPayload());
        }

        // Copy pdfAttachment if not null or empty
        if (feedItemModel.getPdfAttachment() != null && !feedItemModel.getPdfAttachment().isEmpty()) {
            nugget.setPdfAttachment(feedItemModel.getPdfAttachment());
        }

        // Copy notes if not null or empty
        if (feedItemModel.getNotes() != null && !feedItemModel.getNotes().isEmpty()) {
            nugget.setNotes(feedItemModel.getNotes());
        }

        // Copy thumbnail if not null or empty
        if (feedItemModel.getThumbnail() != null && !feedItemModel.getThumbnail().isEmpty()) {
            nugget.setThumbnail(feedItemModel.getThumbnail());
        }

        // Copy miniThumbnail if not null or empty
        if (feedItemModel.getMiniThumbnail() != null && !feedItemModel.getMiniThumbnail().isEmpty()) {
            nugget.setMiniThumbnail(feedItemModel.getMiniThumbnail());
        }

        // Copy tags if not null or empty
        if (feedItemModel.getTags() != null && !feedItemModel.getTags().isEmpty()) {
            nugget.setTags(feedItemModel.getTags());
        }
    }

    /**
     * Checks if a Payload object contains actual data.
     *
     * @param payload Payload to check
     * @return true if payload has at least one non-null content field
     */
    public static boolean hasPayloadContent(Payload payload) {
        // Only null checks are made. A payload holding an empty list or an empty string still
        // counts as content.
        if (payload == null) {
            return false;
        }

        // Check all payload fields
        return payload.getAudio() != null ||
                payload.getCommands() != null ||
                payload.getComplexTasks() != null ||
                payload.getImages() != null ||
                payload.getNuggetIds() != null ||
                payload.getVideo() != null ||
                payload.getQuestions() != null ||
                payload.getYoutubeItems() != null ||
                payload.getTasks() != null ||
                payload.getSections() != null ||
                payload.getUrl() != null ||
                payload.getFilePath() != null ||
                payload.getLaunchFile() != null ||
                payload.getPdfAttachment() != null;
    }

    // Opens general nuggets in the social feed detail screen when the social feed is enabled
    public static boolean tryOpenSocialFeed(Context context, Bundle bundle) {
        // The social feed is off unless this preference has been set to true.
        boolean knKey = PrefsStore.getBooleanPref(context, "Knownuggets", "kn_social_feed", false);
        try {
            LogInstrumentation.d("SocialTest", "D");

            // A bundle without "classificationType" throws a NullPointerException here. The catch
            // below turns that into a false return.
            if (knKey && bundle.getString("classificationType").equals("general")) {

                // Prevent duplicate consecutive launches
                if (socialFeedLaunching) return true;

                // The lock is taken before the activity starts. If anything below throws, the
                // catch returns false and the reset is never posted, so the lock stays set and
                // later general nuggets skip the social feed.
                socialFeedLaunching = true;

                Feed feed = new Feed();
                feed.setNugget((Nugget) bundle.getSerializable("nugget"));
                feed.setAuthor((User) bundle.getSerializable("author"));
                feed.setLiked(bundle.getBoolean("isLiked"));
                feed.setConsumedAt(bundle.getLong("consumedAt"));

                Intent intent = new Intent(context, SocialFeedDetailActivity.class);
                intent.putExtra("feed", feed);
                intent.putExtra("isConsumed", bundle.getBoolean("isConsumed", false));
                context.startActivity(intent);

                // Reset lock after 2 sec
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> socialFeedLaunching = false, 2000
                );

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Converts the course's nugget map into CourseDetailNugget entries
    private static ArrayList buildCourseNuggets(HashMap hashNuggets) {
        ArrayList courses = new ArrayList();
        for (Object entry : hashNuggets.keySet()) {
            CourseDetailNugget courseNugget = new CourseDetailNugget();
            String key = (String) entry;
            courseNugget.setKey(key);

            // Each field is read in its own try, so a missing or wrongly typed value leaves only
            // that field unset and the rest are still filled in.
            try {
                courseNugget.setClassificationType((String) (((HashMap<String, Object>) hashNuggets.get(key)).get("classificationType")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                courseNugget.setCreatedAt((Long) (((HashMap<String, Object>) hashNuggets.get(key)).get("createdAt")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                courseNugget.setMandatory((Boolean) (((HashMap<String, Object>) hashNuggets.get(key)).get("mandatory")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                courseNugget.setOrder((Long) (((HashMap<String, Object>) hashNuggets.get(key)).get("order")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            courses.add(courseNugget);
        }
        return courses;
    }

    /**
     * Without a "nugget" entry the screen still opens, but with an empty CourseDetail.
     */
    private static void openCourse(Context context, Bundle bundle) {
        Intent intent = new Intent(context, CourseDetailActivity.class);

        CourseDetail courseDetail = new CourseDetail();
        MyCourses myCourses = new MyCourses();
        if (bundle != null && bundle.containsKey("nugget")) {
            Nugget nugget = (Nugget) bundle.get("nugget");
            myCourses.setClassificationType(nugget.getClassificationType());

            // The mini thumbnail wins. The full thumbnail is used only when the mini one is null
            // or empty, and at most one of the two is set.
            if (nugget.getMiniThumbnail() != null && !nugget.getMiniThumbnail().isEmpty()) {
                courseDetail.setMiniThumbnail(nugget.getMiniThumbnail());
                myCourses.setMiniThumbnail(nugget.getMiniThumbnail());
            } else if (nugget.getThumbnail() != null && !nugget.getThumbnail().isEmpty()) {
                courseDetail.setThumbnail(nugget.getThumbnail());
                myCourses.setThumbnail(nugget.getThumbnail());
            }

            myCourses.setKey(nugget.getKey());
            myCourses.setCreatedAt(nugget.getCreatedAt());
            courseDetail.setTitle(nugget.getName());
            courseDetail.setDescription(nugget.getDescription());
            // Assumes the nugget's child map is non-null, since both this line and the next call
            // methods on it.
            courseDetail.setTotalSubCourse(nugget.getNuggets().size());
            courseDetail.setNuggets(buildCourseNuggets(nugget.getNuggets()));
            courseDetail.setCourseId(nugget.getNuggetId());
            courseDetail.setCreatedAt(myCourses.getCreatedAt());

            courseDetail.setIsScorm(nugget.isIsScorm());
            courseDetail.setLanguageEnabled(nugget.isLanguageEnabled());
            courseDetail.setLanguages(nugget.getLanguages());
            courseDetail.setShouldConsumeInSequence(nugget.isShouldConsumeInSequence());
        }
        intent.putExtra("courseDetail", courseDetail);

        intent.putExtra("courseType", "myCourses");

        context.startActivity(intent);
    }

    /**
     * Without a non-null "nugget" entry in the bundle, no form screen is started at all.
     */
    private static void openForm(Context context, Bundle bundle) {
        Intent intent = new Intent(context, FormViewActivity.class);

        if (bundle != null && bundle.containsKey("nugget")) {
            Nugget nugget = (Nugget) bundle.get("nugget");
            if (nugget != null) {
                UserForm userForm = new UserForm();
                userForm.setKey(nugget.getKey());
                userForm.setName(nugget.getName());
                intent.putExtra("form_id", nugget.getKey());
                intent.putExtra("isNew", true);
                intent.putExtra("user_form", userForm);
                context.startActivity(intent);
            }
        }
    }
}
