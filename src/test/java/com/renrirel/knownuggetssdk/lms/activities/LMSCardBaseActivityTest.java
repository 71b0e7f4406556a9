/*
 * Robolectric tests that drive the course card player through whole lessons and check what reaches
 * the user's progress in the database. Before each test, `signIn` signs a user into org "orgK3".
 * Each test then builds plain map cards. `openLesson` places them in module "m1` through
 * `ModuleHolder`, starts `LMSCardBaseActivity` with course "c1" and share "s1", and drains the
 * main looper. Assertions read back paths shaped progressLMS/<uid>/c1/s1/m1 or
 * progressQuizLMS/<uid>/c1/s1/m1 through `SignedIn.read`. `pickOption` and `find` tap quiz options
 * inside whatever card view is in the container.
 */
package com.renrirel.knownuggetssdk.lms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.VideoNuggetActivityTest;
import com.renrirel.knownuggetssdk.lms.views.coursecards.AudioImageCardView;
import com.renrirel.knownuggetssdk.lms.views.coursecards.VideoOverlayCardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** The course card player shows a lesson's cards and writes a seen card to the user's progress. */
@RunWith(RobolectricTestRunner.class)
public class LMSCardBaseActivityTest {

    /**
     * Context for `SignedIn` calls and for building intents, created fresh before every test.
     */
    private AppCompatActivity host;
    /**
     * The id `SignedIn.user` returns for the signed-in user, used as the <uid> segment of every
     * progress path.
     */
    private String uid;
    /**
     * Set by `openLesson`, or directly by the overlay and recreate tests, and stays null if a test
     * never opens a player, which `removeCard` checks.
     */
    private LMSCardBaseActivity player;

    @Before
    public void signIn() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // "orgK3" here is the org segment of every clientOrganizations path these tests read.
        uid = SignedIn.user(host, "orgK3", "emp-k3");
    }

    /** Takes the card off the screen, as the player does between cards, so it leaves EventBus. */
    @After
    public void removeCard() {
        if (player != null) ((FrameLayout) player.findViewById(R.id.fl_lms_card_container)).removeAllViews();
    }

    /** An image card whose carousel has shown its last image is written consumed, and with it the lesson. */
    @Test
    public void seenImageCardIsWrittenToProgress() {
        // An image card's media sits under payload.images as a list of maps, each holding a "url".
        HashMap<String, Object> image = new HashMap<>();
        image.put("url", "https://media.example/hands.png");
        ArrayList<HashMap<String, Object>> images = new ArrayList<>();
        images.add(image);
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("images", images);
        HashMap<String, Object> card = new HashMap<>();
        card.put("type", "image");
        card.put("title", "Wash your hands");
        card.put("payload", payload);

        // `open` stores the card under key "card1" in module "m1", which gives the
        // cardProgress/card1 paths below.
        open(card);

        // The lesson path joins the user id with the intent's courseId "c1", shareId "s1" and the
        // module key "m1".
        String lesson = "clientOrganizations/orgK3/progressLMS/" + uid + "/c1/s1/m1";
        assertNotNull(SignedIn.read(host, lesson + "/cardProgress/card1/consumedAt"));
        assertNotNull(SignedIn.read(host, lesson + "/consumedAt"));
    }

    /** Another card's carousel reaching its last image does not mark this card's images seen. */
    @Test
    public void anotherCardsLastImageLeavesThisCardUnseen() {
        HashMap<String, Object> card = new HashMap<>();
        card.put("type", "image");
        // The second image is added so that opening card7 alone leaves its carousel short of its
        // last image.
        HashMap<String, Object> payload = payload("images", "https://media.example/hands.png");
        HashMap<String, Object> soap = new HashMap<>();
        soap.put("url", "https://media.example/soap.png");
        ((ArrayList<Object>) payload.get("images")).add(soap);
        card.put("payload", payload);
        // Uses `openLesson` directly so the card's key is "card7" rather than the "card1" that
        // `open` would give.
        openLesson(new HashMap<>(Collections.singletonMap("card7", card)));

        // "card2" has a single image, so its own carousel starts at its last image, in the same
        // player and container as card7.
        HashMap<String, Object> other = new HashMap<>();
        other.put("key", "card2");
        other.put("payload", payload("images", "https://media.example/gloves.png"));
        AudioImageCardView otherView = new AudioImageCardView(player);
        ((FrameLayout) player.findViewById(R.id.fl_lms_card_container)).addView(otherView);
        otherView.setCardData(other);
        // Runs whatever the extra view posted, so any report from it lands before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(SignedIn.read(host, "clientOrganizations/orgK3/progressLMS/" + uid + "/c1/s1/m1/cardProgress/card7/consumedAt"));
    }

    /** A card without images opens with its text in the sheet that takes the whole card. */
    @Test
    public void textCardWithoutImagesOpens() {
        // No payload at all, so there is no images list.
        HashMap<String, Object> card = new HashMap<>();
        card.put("type", "image");
        card.put("title", "Store below 5 degrees");

        open(card);

        assertEquals("Store below 5 degrees", ((TextView) player.findViewById(R.id.tvTitle)).getText().toString());
    }

    /** A quiz card's answer and attempt are written under the course and its share (progressQuizLMS/<uid>/c1/s1). */
    @Test
    public void quizCardAnswerIsSavedUnderTheCourseShare() {
        // Position 1 in `pickOption` is option "B", the answer "2" in the quiz's 1-based
        // numbering.
        HashMap<String, Object> card = quizCard();
        card.put("disableInstruction", true);

        open(card);
        pickOption(1);
        // Advances the looper clock by 2 s so work delayed after the answer runs before the reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        String quiz = "clientOrganizations/orgK3/progressQuizLMS/" + uid + "/c1/s1/m1/cardProgress/card1";
        // res/0/r holds the first question's response as the chosen 1-based option, and s is the
        // score, "1/1" for one scored question answered right out of one.
        assertEquals("2", SignedIn.read(host, quiz + "/res/0/r"));
        assertEquals("1/1", SignedIn.read(host, quiz + "/s"));
        // Answering the quiz also marks the card consumed in the ordinary lesson progress.
        assertNotNull(SignedIn.read(host, "clientOrganizations/orgK3/progressLMS/" + uid + "/c1/s1/m1/cardProgress/card1/consumedAt"));
    }

    /** A quiz that a video card overlays is answered at once, without instructions, and nothing of it is saved. */
    @Test
    public void overlayQuizIsAnsweredAtOnceAndNotSaved() {
        HashMap<String, Object> card = quizCard();
        card.put("key", "ov1");
        // The overlay activity takes its quiz from this static holder, not from `ModuleHolder`.
        VideoOverlayCardView.OverlayDataHolder.Companion.setTabData(card);
        Intent intent = new Intent(host, LMSOverlayActivity.class).putExtra("isOverlay", true)
                .putExtra("courseId", "c1").putExtra("moduleId", "m1").putExtra("shareId", "s1");
        player = Robolectric.buildActivity(LMSOverlayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(player.findViewById(R.id.tvQuestionTitle).isShown());
        pickOption(1);
        player.findViewById(R.id.tvNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Being consumed is checked on the activity itself, because nothing is written for an
        // overlay.
        assertTrue(player.isConsumed());
        assertNull(SignedIn.read(host, "clientOrganizations/orgK3/progressQuizLMS/" + uid + "/c1/s1/m1/cardProgress/ov1"));
    }

    /** A survey card opens on its start screen (its title shown) in the player. */
    @Test
    public void surveyCardOpensOnItsStartScreen() {
        // A survey payload names its first section by key in "initSection", and that key must
        // match a key in "sections".
        HashMap<String, Object> question = new HashMap<>();
        question.put("type", "text");
        question.put("text", "Any comments?");
        question.put("options", new ArrayList<>());
        HashMap<String, Object> section = new HashMap<>();
        section.put("name", "Feedback");
        section.put("questions", new ArrayList<>(Arrays.asList(question)));
        HashMap<String, Object> sections = new HashMap<>();
        sections.put("sec1", section);
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("initSection", "sec1");
        payload.put("sections", sections);
        HashMap<String, Object> card = new HashMap<>();
        card.put("type", "survey");
        card.put("title", "Store feedback");
        card.put("payload", payload);

        open(card);

        // The title is asserted on the view with id `Bk`.
        assertEquals("Store feedback", ((TextView) player.findViewById(R.id.Bk)).getText().toString());
    }

    /** An audio card (here with an image) plays its audio, and one played to its end is written consumed. */
    @Test
    public void audioCardPlayedToItsEndIsWrittenToProgress() throws Exception {
        // The audio url is a file uri to a wav made in the cache directory by another test's
        // helper.
        String wav = android.net.Uri.fromFile(VideoNuggetActivityTest.silentWav(host.getCacheDir(), 1)).toString();
        HashMap<String, Object> card = new HashMap<>();
        card.put("type", "audio");
        card.put("title", "Listen: greeting guests");
        card.put("payload", payload("images", "https://media.example/guests.png", "audio", wav));

        open(card);
        assertTrue(player.findViewById(R.id.audio_layout).isShown());
        String consumed = "clientOrganizations/orgK3/progressLMS/" + uid + "/c1/s1/m1/cardProgress/card1/consumedAt";
        // At most 300 rounds of 100 ms looper time plus 20 ms real sleep, about 30 s of looper
        // time, and the loop stops once consumedAt appears.
        for (int i = 0; i < 300 && SignedIn.read(host, consumed) == null; i++) {
            // `i % 20` clicks at rounds 0, 20, 40 and so on, i.e. every 2 s of looper time.
            if (i % 20 == 0) player.findViewById(R.id.play_image).performClick(); // plays once the player is ready
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives playback running off the main looper time to advance.
            Thread.sleep(20);
        }
        assertNotNull(SignedIn.read(host, consumed));
    }

    /** A lesson of an image, a quiz, a video and an audio card (without an image) is gone through to its end. */
    @Test
    public void lessonOfImageQuizVideoAndAudioCardsCompletes() {
        HashMap<String, Object> image = new HashMap<>();
        image.put("type", "image");
        image.put("seq", 3L); // SeqComparator: highest seq first
        image.put("payload", payload("images", "https://media.example/hands.png"));
        HashMap<String, Object> quiz = quizCard();
        quiz.put("disableInstruction", true);
        // Quiz seq 2 and video seq 1 put them second and third. The audio card has no seq, and the
        // test expects it in fourth place.
        quiz.put("seq", 2L);
        HashMap<String, Object> video = new HashMap<>();
        video.put("type", "video");
        video.put("seq", 1L);
        video.put("payload", payload("video", "https://media.example/clip.mp4"));
        HashMap<String, Object> audio = new HashMap<>();
        audio.put("type", "audio");
        audio.put("payload", payload("audio", "https://media.example/greeting.mp3"));
        HashMap<String, Object> cards = new HashMap<>();
        cards.put("image1", image);
        cards.put("quiz1", quiz);
        cards.put("video1", video);
        cards.put("audio1", audio);

        // Trace: the image card opens first ("1 / 4"). Next goes to the quiz (2). Answering moves
        // on to the video (3). Next goes to the audio ("4 / 4"). Next on the last card finishes
        // the activity.
        openLesson(cards);
        player.findViewById(R.id.btn_lms_card_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickOption(1); // a passed quiz goes on to the next card itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        player.findViewById(R.id.btn_lms_card_next).performClick();
        assertEquals("4 / 4", ((TextView) player.findViewById(R.id.tv_lms_card_position)).getText().toString());
        player.findViewById(R.id.btn_lms_card_next).performClick();

        assertTrue(player.isFinishing());
    }

    /** The player recreated (as on rotation) still shows the lesson's cards. */
    @Test
    public void recreatedPlayerStillShowsTheLesson() {
        HashMap<String, Object> image = new HashMap<>();
        image.put("type", "image");
        image.put("payload", payload("images", "https://media.example/hands.png"));
        // The first player's card is removed by hand, since `player` is reassigned below and
        // `removeCard` only empties the new one.
        LMSCardBaseActivity first = open(image);
        ((FrameLayout) first.findViewById(R.id.fl_lms_card_container)).removeAllViews();
        // Same intent, so the rebuilt player reads the same course, module and share, and
        // `recreate()` then runs it through a configuration-change restart.
        player = Robolectric.buildActivity(LMSCardBaseActivity.class, first.getIntent()).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, player.getCards().size());
        assertEquals("1 / 1", ((TextView) player.findViewById(R.id.tv_lms_card_position)).getText().toString());
    }

    /** A card whose payload holds an empty audio list opens without it. */
    @Test
    public void cardWithAnEmptyAudioListOpens() {
        HashMap<String, Object> image = new HashMap<>();
        image.put("type", "image");
        HashMap<String, Object> payload = payload("images", "https://media.example/hands.png");
        // An empty audio list sits next to a valid images list.
        payload.put("audio", new ArrayList<>());
        image.put("payload", payload);
        open(image);
        // Exactly one card view in the container means the card was built and added.
        assertEquals(1, ((ViewGroup) player.findViewById(R.id.fl_lms_card_container)).getChildCount());
    }

    /** A card payload: each kind of media ("images", "audio", "video") with a list of one url. */
    private static HashMap<String, Object> payload(String... kindAndUrl) {
        // Arguments come in kind/url pairs. For example, ("images", "a", "audio", "b") gives
        // {images: [{url: a}], audio: [{url: b}]}. An odd count would index past the end at i + 1.
        HashMap<String, Object> payload = new HashMap<>();
        for (int i = 0; i < kindAndUrl.length; i += 2) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("url", kindAndUrl[i + 1]);
            payload.put(kindAndUrl[i], new ArrayList<>(Arrays.asList(item)));
        }
        return payload;
    }

    /** A quiz card of one multiple-choice question whose answer is the second option. */
    private static HashMap<String, Object> quizCard() {
        HashMap<String, Object> question = new HashMap<>();
        question.put("type", "mcq");
        question.put("text", "Where is the exit?");
        question.put("options", new ArrayList<>(Arrays.asList("A", "B")));
        // The answer is the option's 1-based number as a string.
        question.put("answer", "2");
        question.put("scored", true);
        ArrayList<HashMap<String, Object>> questions = new ArrayList<>();
        questions.add(question);
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("questions", questions);
        HashMap<String, Object> card = new HashMap<>();
        card.put("type", "quiz");
        card.put("title", "Exit quiz");
        // With one scored question, a pass mark of 1 needs that question right.
        card.put("passMark", 1L);
        card.put("payload", payload);
        return card;
    }

    /**
     * Finds the first `RecyclerView` in the card and taps the `quizView` of the item at the given
     * adapter position.
     */
    private void pickOption(int position) {
        RecyclerView options = find(player.findViewById(R.id.fl_lms_card_container), RecyclerView.class);
        // Measure and layout are forced so view holders exist. `measure(0, 0)` passes UNSPECIFIED
        // specs, and layout gives 1000 × 1000.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 1000);
        options.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.quizView).performClick();
    }

    /**
     * Depth-first, pre-order search returning the first view of the type, the root included, or
     * null when none matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Wraps a single card as "card1" of the lesson.
     */
    private LMSCardBaseActivity open(HashMap<String, Object> card) {
        HashMap<String, Object> cards = new HashMap<>();
        cards.put("card1", card);
        return openLesson(cards);
    }

    private LMSCardBaseActivity openLesson(HashMap<String, Object> cards) {
        HashMap<String, Object> module = new HashMap<>();
        module.put("key", "m1");
        module.put("cards", cards);
        // The activity gets its module from this holder, so it is set before the activity is
        // built.
        LMSCardBaseActivity.ModuleHolder.INSTANCE.setModule(module);
        Intent intent = new Intent(host, LMSCardBaseActivity.class)
                .putExtra("courseId", "c1").putExtra("moduleId", "m1").putExtra("shareId", "s1");
        player = Robolectric.buildActivity(LMSCardBaseActivity.class, intent).setup().get();
        // Drains posted work so the first card is on screen when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }
}
