/*
 * Resolves Android data binding lookups for this module's layouts. getDataBinder turns a layout
 * resource id into a small index through a static SparseIntArray, checks that the root view's tag
 * names the matching layout, and builds that layout's binding class. getLayoutId works the other
 * way: it turns a tag string such as "layout/survey_nps_0" back into its R.layout id through a
 * HashMap. The index table, the switch cases and the tag map describe the same layouts and must
 * stay in step. collectDependencies and convertBrIdToString answer the remaining DataBinderMapper
 * questions from fixed tables.
 */
package com.renrirel.knownuggetssdk;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import databinding.ActivityAnnouncementV2Binding;
import app.databinding.TextRecyclerImplBinding;
import app.databinding.SocialFeedItemImplBinding;
import app.databinding.ImageProgressImplBinding;
import app.databinding.FeedCardImplBinding;
import app.databinding.YoutubePlayerImplBinding;
import app.databinding.EmptyRecyclerImplBinding;
import app.databinding.ActivityStoriesBinding;
import app.databinding.ViewCertificatelistItemV2Binding;
import app.databinding.NuggetAttributesLayoutBinding;
import app.databinding.LmsAudioCustomViewBinding;
import app.databinding.ViewCommentsItemBinding;
import app.databinding.LmsAudioProgressBorderViewBinding;
import app.databinding.FragmentImageAnnouncementBinding;
import app.databinding.NuggetAttributesLayoutNewBinding;
import app.databinding.ViewSocialItemViewBinding;
import app.databinding.ViewCourseLibraryBinding;
import app.databinding.LmsAudioProgressCustomViewBinding;
import app.databinding.FragmentPdfAnnouncementBinding;
import app.databinding.NuggetAttributesPinnedLayoutBinding;
import app.databinding.ViewCourseLibraryItemBinding;
import app.databinding.ViewSocialPollsBinding;
import app.databinding.LmsQuizDragNDropItemViewBinding;
import app.databinding.LmsQuizDragNMatchViewBinding;
import app.databinding.CardListBindingImpl;
import app.databinding.ContentListBindingImpl;
import app.databinding.SegmentedStoryBindingImpl;
import app.databinding.RadioBindingImpl;
import app.databinding.VideoPlayerBindingImpl;
import app.databinding.DottedPointsBindingImpl;
import app.databinding.PlayerBinding;
import app.databinding.RecyclerTextBindingImpl;
import app.databinding.LmsQuizTextOptionListItemBinding;
import app.databinding.ActivityCertificateViewBinding;
import app.databinding.FrameLayoutBindingImpl;
import app.databinding.ActivityOnboardingTransitionBinding;
import app.databinding.FragmentTextAnnouncementBinding;
import app.databinding.PlayerLayoutBindingImpl;
import app.databinding.ItemDayViewBinding;
import app.databinding.AvatarTextBindingImpl;
import app.databinding.RecyclerListBinding;
import app.databinding.KnDayViewBinding;
import app.databinding.RecyclerBindingImpl;
import app.databinding.KnViewHorizontalItemBinding;
import app.databinding.KnViewPdfListBinding;
import app.databinding.CarouselVideoBinding;
import app.databinding.LmsQuizMatchItemViewBinding;
import app.databinding.ButtonGridBindingImpl;
import app.databinding.ScrollFormBinding;
import app.databinding.SurveyNpsBinding;
import app.databinding.FormBindingImpl;
import app.databinding.SurveyTitleDescriptionQuestionBinding;
import app.databinding.TextListItemBinderBindingImpl;
import app.databinding.CheckBoxBindingImpl;
import app.databinding.ConstraintRecyclerBindingImpl;
import app.databinding.CardTextBindingImpl;
import app.databinding.ViewMediaDetailViewBinding;
import app.databinding.ViewInstructionPagerViewBinding;
import app.databinding.GuidelineBinding;
import app.databinding.ViewSocialDescriptionBinding;
import app.databinding.ViewSocialFeedViewBinding;
import app.databinding.InteractionPollBindingImpl;
import app.databinding.RecyclerCardBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no instance state. Each method reads only static tables that are filled in class
 * initialisers, and Java finishes a class's static initialisation before that class's fields are
 * read, so the tables are complete by the first lookup.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  // Maps each layout resource id to its internal index (1..62) used by getDataBinder
  private static final SparseIntArray BR_ID_TO_LAYOUT_ID;

  static {
    // Values start at 1, not 0, because SparseIntArray.get returns 0 for a key it does not hold,
    // and getDataBinder treats 0 as "not one of this module's layouts". An entry mapped to 0 would
    // never reach its case. The constructor argument only presizes the storage.
    BR_ID_TO_LAYOUT_ID = new SparseIntArray(62);
    // Each index here must equal the case label in getDataBinder that builds the binding for the
    // same layout. For example, R.layout.survey_nps maps to 42, and case 42 checks for the tag
    // "layout/survey_nps_0" and builds SurveyNpsBinding. A new layout needs an entry here, a case
    // with the same number and a matching tag entry in InnerLayoutIdLookup.
    BR_ID_TO_LAYOUT_ID.put(R.layout.activity_announcement_v2, 1);
    BR_ID_TO_LAYOUT_ID.put(R.layout.activity_certificate_view, 2);
    BR_ID_TO_LAYOUT_ID.put(R.layout.activity_form_list, 3);
    BR_ID_TO_LAYOUT_ID.put(R.layout.activity_onboarding_transition, 4);
    BR_ID_TO_LAYOUT_ID.put(R.layout.activity_social_details, 5);
    BR_ID_TO_LAYOUT_ID.put(R.layout.activity_stories, 6);
    BR_ID_TO_LAYOUT_ID.put(R.layout.fragment_image_announcement, 7);
    BR_ID_TO_LAYOUT_ID.put(R.layout.fragment_pdf_announcement, 8);
    BR_ID_TO_LAYOUT_ID.put(R.layout.fragment_stories, 9);
    BR_ID_TO_LAYOUT_ID.put(R.layout.fragment_stories_cards, 10);
    BR_ID_TO_LAYOUT_ID.put(R.layout.fragment_text_announcement, 11);
    BR_ID_TO_LAYOUT_ID.put(R.layout.fragment_video_announcement, 12);
    BR_ID_TO_LAYOUT_ID.put(R.layout.item_day_view, 13);
    BR_ID_TO_LAYOUT_ID.put(R.layout.kn_categoties_item, 14);
    BR_ID_TO_LAYOUT_ID.put(R.layout.kn_categoties_view, 15);
    BR_ID_TO_LAYOUT_ID.put(R.layout.kn_day_view, 16);
    BR_ID_TO_LAYOUT_ID.put(R.layout.kn_view_horizontal_image, 17);
    BR_ID_TO_LAYOUT_ID.put(R.layout.kn_view_horizontal_item, 18);
    BR_ID_TO_LAYOUT_ID.put(R.layout.kn_view_pdf_list, 19);
    BR_ID_TO_LAYOUT_ID.put(R.layout.kn_view_social_multimedia, 20);
    BR_ID_TO_LAYOUT_ID.put(R.layout.kn_view_youtube_layout, 21);
    BR_ID_TO_LAYOUT_ID.put(R.layout.lms_audio_custom_view, 22);
    BR_ID_TO_LAYOUT_ID.put(R.layout.lms_audio_progress_border_view, 23);
    BR_ID_TO_LAYOUT_ID.put(R.layout.lms_audio_progress_custom_view, 24);
    BR_ID_TO_LAYOUT_ID.put(R.layout.lms_quiz_drag_n_drop_item_view, 25);
    BR_ID_TO_LAYOUT_ID.put(R.layout.lms_quiz_drag_n_match_view, 26);
    BR_ID_TO_LAYOUT_ID.put(R.layout.lms_quiz_hotspot_view, 27);
    BR_ID_TO_LAYOUT_ID.put(R.layout.lms_quiz_match_item_view, 28);
    BR_ID_TO_LAYOUT_ID.put(R.layout.lms_quiz_multiselect_view, 29);
    BR_ID_TO_LAYOUT_ID.put(R.layout.lms_quiz_text_option_list_item, 30);
    BR_ID_TO_LAYOUT_ID.put(R.layout.lms_view_certificate, 31);
    BR_ID_TO_LAYOUT_ID.put(R.layout.nugget_attributes_layout, 32);
    BR_ID_TO_LAYOUT_ID.put(R.layout.nugget_attributes_layout_new, 33);
    BR_ID_TO_LAYOUT_ID.put(R.layout.nugget_attributes_pinned_layout, 34);
    BR_ID_TO_LAYOUT_ID.put(R.layout.radio_item_row_view, 35);
    BR_ID_TO_LAYOUT_ID.put(R.layout.roles_list_item_view, 36);
    BR_ID_TO_LAYOUT_ID.put(R.layout.roles_list_view, 37);
    BR_ID_TO_LAYOUT_ID.put(R.layout.stories_polls_mcq_item, 38);
    BR_ID_TO_LAYOUT_ID.put(R.layout.stories_polls_popup, 39);
    BR_ID_TO_LAYOUT_ID.put(R.layout.survey_image, 40);
    BR_ID_TO_LAYOUT_ID.put(R.layout.survey_mcq_question, 41);
    BR_ID_TO_LAYOUT_ID.put(R.layout.survey_nps, 42);
    BR_ID_TO_LAYOUT_ID.put(R.layout.survey_text_question, 43);
    BR_ID_TO_LAYOUT_ID.put(R.layout.survey_title_description_question, 44);
    BR_ID_TO_LAYOUT_ID.put(R.layout.text_list_item_binder, 45);
    BR_ID_TO_LAYOUT_ID.put(R.layout.users_list, 46);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_certificate, 47);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_certificatelist_item_v2, 48);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_comments_item, 49);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_course_library, 50);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_course_library_item, 51);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_course_library_section, 52);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_instruction_item_view, 53);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_instruction_pager_view, 54);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_media_detail_view, 55);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_social_description, 56);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_social_feed_attr, 57);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_social_feed_view, 58);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_social_item_view, 59);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_social_polls, 60);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_story_item_view, 61);
    BR_ID_TO_LAYOUT_ID.put(R.layout.view_story_list_view, 62);
    // The values run from 1 through 63 with no gaps, and their order follows the case order in
    // getDataBinder rather than resource id order.
    BR_ID_TO_LAYOUT_ID.put(R.layout.interaction_poll, 63);
  }

  /**
   * Builds the binding object for a single inflated root view. It returns null when layoutId is
   * not in the index table, which means this mapper has no binding for that id. It throws when the
   * layout is known but the view's tag is missing or names a different layout.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For an id that is not registered here, get yields 0. The test below then fails and the
    // method goes straight to the final return null without reading the view.
    int localizedLayoutId = BR_ID_TO_LAYOUT_ID.get(layoutId);
    // All stored indices are positive, so this single comparison separates registered ids from
    // misses.
    if(localizedLayoutId > 0) {
      // The tag is read only after the id is found in the table, so an unregistered layout with an
      // untagged view still returns null instead of throwing.
      final Object tag = view.getTag();
      // A view with no tag cannot match any case, so every registered layout fails here before the
      // switch. This path throws a plain RuntimeException, whereas a tag that is present but wrong
      // throws IllegalArgumentException inside its case.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case from 1 to 63 follows one pattern. It compares the tag with the fixed string
      // "layout/<name>_0" for that index, builds the binding from the component and view on a
      // match, and otherwise throws IllegalArgumentException quoting the received tag. There is no
      // default branch, and the table only produces values that have a case.
      switch(localizedLayoutId) {
        case  1: {
          // The string literal is the receiver of equals, so a tag that is not a String, or a
          // String naming another layout, simply fails the test and reaches the throw below rather
          // than causing a ClassCastException.
          if ("layout/activity_announcement_v2_0".equals(tag)) {
            return new ActivityAnnouncementV2Binding(component, view);
          }
          // The received tag is concatenated into the message. For example, a view tagged
          // "layout/activity_stories_0" passed with R.layout.activity_announcement_v2 produces a
          // message naming activity_stories, which shows which layout the view actually came from.
          throw new IllegalArgumentException("The tag for activity_announcement_v2 is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_certificate_view_0".equals(tag)) {
            return new ActivityCertificateViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_certificate_view is invalid. Received: " + tag);
        }
        // The class built need not share its layout's name. Index 3, activity_form_list, builds
        // FrameLayoutBindingImpl, and this case is where the two are linked, so renaming that
        // binding class means editing this line.
        case  3: {
          if ("layout/activity_form_list_0".equals(tag)) {
            return new FrameLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_form_list is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/activity_onboarding_transition_0".equals(tag)) {
            return new ActivityOnboardingTransitionBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_onboarding_transition is invalid. Received: " + tag);
        }
        // Here too the names differ: activity_social_details builds SocialFeedItemImplBinding, and
        // the tag test still uses the layout's name, not the class name.
        case  5: {
          if ("layout/activity_social_details_0".equals(tag)) {
            return new SocialFeedItemImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_social_details is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/activity_stories_0".equals(tag)) {
            return new ActivityStoriesBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_stories is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/fragment_image_announcement_0".equals(tag)) {
            return new FragmentImageAnnouncementBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_image_announcement is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/fragment_pdf_announcement_0".equals(tag)) {
            return new FragmentPdfAnnouncementBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_pdf_announcement is invalid. Received: " + tag);
        }
        // fragment_stories at index 9 builds SegmentedStoryBindingImpl, and the neighbouring
        // fragment_stories_cards at index 10 builds PlayerBinding. The tag decides which of the
        // two applies even though the layout names share a prefix, because equals compares the
        // whole string.
        case  9: {
          if ("layout/fragment_stories_0".equals(tag)) {
            return new SegmentedStoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_stories is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/fragment_stories_cards_0".equals(tag)) {
            return new PlayerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_stories_cards is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/fragment_text_announcement_0".equals(tag)) {
            return new FragmentTextAnnouncementBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_text_announcement is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/fragment_video_announcement_0".equals(tag)) {
            return new PlayerLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_video_announcement is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/item_day_view_0".equals(tag)) {
            return new ItemDayViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_day_view is invalid. Received: " + tag);
        }
        case  14: {
          if ("layout/kn_categoties_item_0".equals(tag)) {
            return new AvatarTextBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for kn_categoties_item is invalid. Received: " + tag);
        }
        case  15: {
          if ("layout/kn_categoties_view_0".equals(tag)) {
            return new RecyclerListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for kn_categoties_view is invalid. Received: " + tag);
        }
        case  16: {
          if ("layout/kn_day_view_0".equals(tag)) {
            return new KnDayViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for kn_day_view is invalid. Received: " + tag);
        }
        case  17: {
          if ("layout/kn_view_horizontal_image_0".equals(tag)) {
            return new RecyclerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for kn_view_horizontal_image is invalid. Received: " + tag);
        }
        case  18: {
          if ("layout/kn_view_horizontal_item_0".equals(tag)) {
            return new KnViewHorizontalItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for kn_view_horizontal_item is invalid. Received: " + tag);
        }
        case  19: {
          if ("layout/kn_view_pdf_list_0".equals(tag)) {
            return new KnViewPdfListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for kn_view_pdf_list is invalid. Received: " + tag);
        }
        case  20: {
          if ("layout/kn_view_social_multimedia_0".equals(tag)) {
            return new CarouselVideoBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for kn_view_social_multimedia is invalid. Received: " + tag);
        }
        case  21: {
          if ("layout/kn_view_youtube_layout_0".equals(tag)) {
            return new YoutubePlayerImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for kn_view_youtube_layout is invalid. Received: " + tag);
        }
        case  22: {
          if ("layout/lms_audio_custom_view_0".equals(tag)) {
            return new LmsAudioCustomViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for lms_audio_custom_view is invalid. Received: " + tag);
        }
        case  23: {
          if ("layout/lms_audio_progress_border_view_0".equals(tag)) {
            return new LmsAudioProgressBorderViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for lms_audio_progress_border_view is invalid. Received: " + tag);
        }
        case  24: {
          if ("layout/lms_audio_progress_custom_view_0".equals(tag)) {
            return new LmsAudioProgressCustomViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for lms_audio_progress_custom_view is invalid. Received: " + tag);
        }
        case  25: {
          if ("layout/lms_quiz_drag_n_drop_item_view_0".equals(tag)) {
            return new LmsQuizDragNDropItemViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for lms_quiz_drag_n_drop_item_view is invalid. Received: " + tag);
        }
        case  26: {
          if ("layout/lms_quiz_drag_n_match_view_0".equals(tag)) {
            return new LmsQuizDragNMatchViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for lms_quiz_drag_n_match_view is invalid. Received: " + tag);
        }
        case  27: {
          if ("layout/lms_quiz_hotspot_view_0".equals(tag)) {
            return new DottedPointsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for lms_quiz_hotspot_view is invalid. Received: " + tag);
        }
        case  28: {
          if ("layout/lms_quiz_match_item_view_0".equals(tag)) {
            return new LmsQuizMatchItemViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for lms_quiz_match_item_view is invalid. Received: " + tag);
        }
        case  29: {
          if ("layout/lms_quiz_multiselect_view_0".equals(tag)) {
            return new RecyclerTextBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for lms_quiz_multiselect_view is invalid. Received: " + tag);
        }
        case  30: {
          if ("layout/lms_quiz_text_option_list_item_0".equals(tag)) {
            return new LmsQuizTextOptionListItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for lms_quiz_text_option_list_item is invalid. Received: " + tag);
        }
        case  31: {
          if ("layout/lms_view_certificate_0".equals(tag)) {
            return new ImageProgressImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for lms_view_certificate is invalid. Received: " + tag);
        }
        case  32: {
          if ("layout/nugget_attributes_layout_0".equals(tag)) {
            return new NuggetAttributesLayoutBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for nugget_attributes_layout is invalid. Received: " + tag);
        }
        case  33: {
          if ("layout/nugget_attributes_layout_new_0".equals(tag)) {
            return new NuggetAttributesLayoutNewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for nugget_attributes_layout_new is invalid. Received: " + tag);
        }
        case  34: {
          if ("layout/nugget_attributes_pinned_layout_0".equals(tag)) {
            return new NuggetAttributesPinnedLayoutBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for nugget_attributes_pinned_layout is invalid. Received: " + tag);
        }
        case  35: {
          if ("layout/radio_item_row_view_0".equals(tag)) {
            return new RadioBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for radio_item_row_view is invalid. Received: " + tag);
        }
        case  36: {
          if ("layout/roles_list_item_view_0".equals(tag)) {
            return new CheckBoxBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for roles_list_item_view is invalid. Received: " + tag);
        }
        case  37: {
          if ("layout/roles_list_view_0".equals(tag)) {
            return new ConstraintRecyclerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for roles_list_view is invalid. Received: " + tag);
        }
        case  38: {
          if ("layout/stories_polls_mcq_item_0".equals(tag)) {
            return new CardTextBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for stories_polls_mcq_item is invalid. Received: " + tag);
        }
        case  39: {
          if ("layout/stories_polls_popup_0".equals(tag)) {
            return new CardListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for stories_polls_popup is invalid. Received: " + tag);
        }
        case  40: {
          if ("layout/survey_image_0".equals(tag)) {
            return new ButtonGridBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for survey_image is invalid. Received: " + tag);
        }
        case  41: {
          if ("layout/survey_mcq_question_0".equals(tag)) {
            return new ScrollFormBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for survey_mcq_question is invalid. Received: " + tag);
        }
        // This case lines up with the example in the index table: R.layout.survey_nps maps to 42,
        // the tag must be exactly "layout/survey_nps_0", and the result is a SurveyNpsBinding.
        case  42: {
          if ("layout/survey_nps_0".equals(tag)) {
            return new SurveyNpsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for survey_nps is invalid. Received: " + tag);
        }
        case  43: {
          if ("layout/survey_text_question_0".equals(tag)) {
            return new FormBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for survey_text_question is invalid. Received: " + tag);
        }
        case  44: {
          if ("layout/survey_title_description_question_0".equals(tag)) {
            return new SurveyTitleDescriptionQuestionBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for survey_title_description_question is invalid. Received: " + tag);
        }
        case  45: {
          if ("layout/text_list_item_binder_0".equals(tag)) {
            return new TextListItemBinderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for text_list_item_binder is invalid. Received: " + tag);
        }
        // users_list builds TextRecyclerImplBinding. As in the other cases, the view and component
        // pass straight to the binding's constructor without further checks here.
        case  46: {
          if ("layout/users_list_0".equals(tag)) {
            return new TextRecyclerImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for users_list is invalid. Received: " + tag);
        }
        case  47: {
          if ("layout/view_certificate_0".equals(tag)) {
            return new EmptyRecyclerImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_certificate is invalid. Received: " + tag);
        }
        case  48: {
          if ("layout/view_certificatelist_item_v2_0".equals(tag)) {
            return new ViewCertificatelistItemV2Binding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_certificatelist_item_v2 is invalid. Received: " + tag);
        }
        case  49: {
          if ("layout/view_comments_item_0".equals(tag)) {
            return new ViewCommentsItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_comments_item is invalid. Received: " + tag);
        }
        case  50: {
          if ("layout/view_course_library_0".equals(tag)) {
            return new ViewCourseLibraryBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_course_library is invalid. Received: " + tag);
        }
        case  51: {
          if ("layout/view_course_library_item_0".equals(tag)) {
            return new ViewCourseLibraryItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_course_library_item is invalid. Received: " + tag);
        }
        case  52: {
          if ("layout/view_course_library_section_0".equals(tag)) {
            return new ContentListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_course_library_section is invalid. Received: " + tag);
        }
        case  53: {
          if ("layout/view_instruction_item_view_0".equals(tag)) {
            return new GuidelineBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_instruction_item_view is invalid. Received: " + tag);
        }
        case  54: {
          if ("layout/view_instruction_pager_view_0".equals(tag)) {
            return new ViewInstructionPagerViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_instruction_pager_view is invalid. Received: " + tag);
        }
        case  55: {
          if ("layout/view_media_detail_view_0".equals(tag)) {
            return new ViewMediaDetailViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_media_detail_view is invalid. Received: " + tag);
        }
        case  56: {
          if ("layout/view_social_description_0".equals(tag)) {
            return new ViewSocialDescriptionBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_social_description is invalid. Received: " + tag);
        }
        case  57: {
          if ("layout/view_social_feed_attr_0".equals(tag)) {
            return new FeedCardImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_social_feed_attr is invalid. Received: " + tag);
        }
        case  58: {
          if ("layout/view_social_feed_view_0".equals(tag)) {
            return new ViewSocialFeedViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_social_feed_view is invalid. Received: " + tag);
        }
        case  59: {
          if ("layout/view_social_item_view_0".equals(tag)) {
            return new ViewSocialItemViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_social_item_view is invalid. Received: " + tag);
        }
        case  60: {
          if ("layout/view_social_polls_0".equals(tag)) {
            return new ViewSocialPollsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_social_polls is invalid. Received: " + tag);
        }
        case  61: {
          if ("layout/view_story_item_view_0".equals(tag)) {
            return new VideoPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_story_item_view is invalid. Received: " + tag);
        }
        case  62: {
          if ("layout/view_story_list_view_0".equals(tag)) {
            return new RecyclerCardBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_story_list_view is invalid. Received: " + tag);
        }
        // This is the last case and pairs with the final put into BR_ID_TO_LAYOUT_ID and the final
        // entry in InnerLayoutIdLookup. A layout added after it would need index 64 in all three
        // places.
        case  63: {
          if ("layout/interaction_poll_0".equals(tag)) {
            return new InteractionPollBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for interaction_poll is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when layoutId is absent from the index table. Every registered index either
    // returns a binding or throws inside its case, so a null result always means "unknown layout".
    return null;
  }

  /**
   * Overload for bindings that span several root views. It returns null for a null or empty array.
   * For any other array, it requires the first view to have a tag when the layout id is
   * registered, and throws if it does not.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // The length test comes before views[0] is read, so an empty array cannot cause an index
    // error. A null array also returns before the table lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    // This is the same lookup as in the single-view overload, again with 0 meaning an unregistered
    // layout that skips the tag check.
    int localizedLayoutId = BR_ID_TO_LAYOUT_ID.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first element is examined; the other views in the array are not read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // Every path through this overload that does not throw ends here with null, whether or not the
    // layout id is registered.
    return null;
  }

  /**
   * Returns a new single-element list on each call. The list holds the base adapters mapper from
   * the androidx data binding library, which the data binding runtime consults alongside this
   * mapper.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 1 matches the single add below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Converts a BR field id back to its name. Only id 0 has an entry, mapped to "_all".
   * SparseArray.get returns null for any key it lacks, so every other id yields null.
   */
  @Override
  public String convertBrIdToString(int id) {
    return InnerBrLookup.sKeys.get(id);
  }

  /**
   * Reverses the tag check in getDataBinder by turning a tag string back into its R.layout id. It
   * returns 0 for a null tag and for a tag not in the map, the same "not found" value the index
   * table relies on. For example, "layout/users_list_0" gives R.layout.users_list, while
   * "layout/users_list_1" gives 0 because only the "_0" form is stored.
   */
  @Override
  public int getLayoutId(String tag) {
    // Returns 0 for a null tag without consulting the map, so null and unknown tags produce the
    // same result.
    if (tag == null) {
      return 0;
    }
    Integer layoutId = InnerLayoutIdLookup.sKeys.get(tag);
    // HashMap.get returns null for an absent key. Returning that Integer directly would throw
    // NullPointerException when it is auto-unboxed to the int return type.
    if (layoutId == null) {
      return 0;
    }
    // Unboxing cannot meet null here because the absent-key case has already returned 0.
    return layoutId;
  }

  /**
   * A holder class whose static block runs the first time sKeys is read, which happens in
   * convertBrIdToString, so the BR name table is only built once a name is first requested. Being
   * abstract, it is never instantiated.
   */
  private abstract static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      // Id 0 is the only BR id registered in this mapper, so it is the only id convertBrIdToString
      // can name.
      sKeys.put(0, "_all");
    }
  }

  /**
   * Holds the tag-to-layout map, which is built on the first getLayoutId call. Its keys are the
   * same strings the switch in getDataBinder compares against. Each value is the layout id whose
   * index in BR_ID_TO_LAYOUT_ID leads to the case testing that key. A tag changed in one place but
   * not the other would make getLayoutId and getDataBinder disagree about the same view.
   */
  private abstract static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(62);

    static {
      // Keys follow the pattern "layout/" plus the layout file name plus "_0", the form
      // getDataBinder expects in the root view's tag. For example, "layout/activity_stories_0"
      // maps to R.layout.activity_stories, whose index 6 leads to the case that builds
      // ActivityStoriesBinding.
      sKeys.put("layout/activity_announcement_v2_0", R.layout.activity_announcement_v2);
      sKeys.put("layout/activity_certificate_view_0", R.layout.activity_certificate_view);
      sKeys.put("layout/activity_form_list_0", R.layout.activity_form_list);
      sKeys.put("layout/activity_onboarding_transition_0", R.layout.activity_onboarding_transition);
      sKeys.put("layout/activity_social_details_0", R.layout.activity_social_details);
      sKeys.put("layout/activity_stories_0", R.layout.activity_stories);
      sKeys.put("layout/fragment_image_announcement_0", R.layout.fragment_image_announcement);
      sKeys.put("layout/fragment_pdf_announcement_0", R.layout.fragment_pdf_announcement);
      sKeys.put("layout/fragment_stories_0", R.layout.fragment_stories);
      sKeys.put("layout/fragment_stories_cards_0", R.layout.fragment_stories_cards);
      sKeys.put("layout/fragment_text_announcement_0", R.layout.fragment_text_announcement);
      sKeys.put("layout/fragment_video_announcement_0", R.layout.fragment_video_announcement);
      sKeys.put("layout/item_day_view_0", R.layout.item_day_view);
      sKeys.put("layout/kn_categoties_item_0", R.layout.kn_categoties_item);
      sKeys.put("layout/kn_categoties_view_0", R.layout.kn_categoties_view);
      sKeys.put("layout/kn_day_view_0", R.layout.kn_day_view);
      sKeys.put("layout/kn_view_horizontal_image_0", R.layout.kn_view_horizontal_image);
      sKeys.put("layout/kn_view_horizontal_item_0", R.layout.kn_view_horizontal_item);
      sKeys.put("layout/kn_view_pdf_list_0", R.layout.kn_view_pdf_list);
      sKeys.put("layout/kn_view_social_multimedia_0", R.layout.kn_view_social_multimedia);
      sKeys.put("layout/kn_view_youtube_layout_0", R.layout.kn_view_youtube_layout);
      sKeys.put("layout/lms_audio_custom_view_0", R.layout.lms_audio_custom_view);
      sKeys.put("layout/lms_audio_progress_border_view_0", R.layout.lms_audio_progress_border_view);
      sKeys.put("layout/lms_audio_progress_custom_view_0", R.layout.lms_audio_progress_custom_view);
      sKeys.put("layout/lms_quiz_drag_n_drop_item_view_0", R.layout.lms_quiz_drag_n_drop_item_view);
      sKeys.put("layout/lms_quiz_drag_n_match_view_0", R.layout.lms_quiz_drag_n_match_view);
      sKeys.put("layout/lms_quiz_hotspot_view_0", R.layout.lms_quiz_hotspot_view);
      sKeys.put("layout/lms_quiz_match_item_view_0", R.layout.lms_quiz_match_item_view);
      sKeys.put("layout/lms_quiz_multiselect_view_0", R.layout.lms_quiz_multiselect_view);
      sKeys.put("layout/lms_quiz_text_option_list_item_0", R.layout.lms_quiz_text_option_list_item);
      sKeys.put("layout/lms_view_certificate_0", R.layout.lms_view_certificate);
      sKeys.put("layout/nugget_attributes_layout_0", R.layout.nugget_attributes_layout);
      sKeys.put("layout/nugget_attributes_layout_new_0", R.layout.nugget_attributes_layout_new);
      sKeys.put("layout/nugget_attributes_pinned_layout_0", R.layout.nugget_attributes_pinned_layout);
      sKeys.put("layout/radio_item_row_view_0", R.layout.radio_item_row_view);
      sKeys.put("layout/roles_list_item_view_0", R.layout.roles_list_item_view);
      sKeys.put("layout/roles_list_view_0", R.layout.roles_list_view);
      sKeys.put("layout/stories_polls_mcq_item_0", R.layout.stories_polls_mcq_item);
      sKeys.put("layout/stories_polls_popup_0", R.layout.stories_polls_popup);
      sKeys.put("layout/survey_image_0", R.layout.survey_image);
      sKeys.put("layout/survey_mcq_question_0", R.layout.survey_mcq_question);
      sKeys.put("layout/survey_nps_0", R.layout.survey_nps);
      sKeys.put("layout/survey_text_question_0", R.layout.survey_text_question);
      sKeys.put("layout/survey_title_description_question_0", R.layout.survey_title_description_question);
      sKeys.put("layout/text_list_item_binder_0", R.layout.text_list_item_binder);
      sKeys.put("layout/users_list_0", R.layout.users_list);
      sKeys.put("layout/view_certificate_0", R.layout.view_certificate);
      sKeys.put("layout/view_certificatelist_item_v2_0", R.layout.view_certificatelist_item_v2);
      sKeys.put("layout/view_comments_item_0", R.layout.view_comments_item);
      sKeys.put("layout/view_course_library_0", R.layout.view_course_library);
      sKeys.put("layout/view_course_library_item_0", R.layout.view_course_library_item);
      sKeys.put("layout/view_course_library_section_0", R.layout.view_course_library_section);
      sKeys.put("layout/view_instruction_item_view_0", R.layout.view_instruction_item_view);
      sKeys.put("layout/view_instruction_pager_view_0", R.layout.view_instruction_pager_view);
      sKeys.put("layout/view_media_detail_view_0", R.layout.view_media_detail_view);
      sKeys.put("layout/view_social_description_0", R.layout.view_social_description);
      sKeys.put("layout/view_social_feed_attr_0", R.layout.view_social_feed_attr);
      sKeys.put("layout/view_social_feed_view_0", R.layout.view_social_feed_view);
      sKeys.put("layout/view_social_item_view_0", R.layout.view_social_item_view);
      sKeys.put("layout/view_social_polls_0", R.layout.view_social_polls);
      sKeys.put("layout/view_story_item_view_0", R.layout.view_story_item_view);
      sKeys.put("layout/view_story_list_view_0", R.layout.view_story_list_view);
      // This is the last entry, matching index 63 and case 63. HashMap keeps one value per key, so
      // repeating a key here would silently replace the earlier value instead of adding a second
      // one.
      sKeys.put("layout/interaction_poll_0", R.layout.interaction_poll);
    }
  }
}
