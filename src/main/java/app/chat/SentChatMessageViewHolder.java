/*
 * Binds one outgoing chat message to a recycled list row and sends taps and long presses to the
 * adapter's listener. The constructor caches the child views and registers this holder for their
 * events. bind resets every media view, shows the one picked by the first non-empty content field,
 * fills the reply preview and writes the timestamp. The click handlers act on the message from the
 * latest bind. Audio rows keep a static current player and install a play-request hook on
 * ChatAudioPlayerView, so starting a new clip pauses the previous one.
 */
package app.chat;

import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.customViews.ChatAudioPlayerView;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.renrirel.knownuggetssdk.utils.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import chat.adapter.ChatMessagesAdapter;
import ui.adapter.BaseViewHolder;

/**
 * Every long-press callback from this holder passes true as its second argument, while
 * ReceivedChatMessageViewHolder passes false in the same position.
 */
public class SentChatMessageViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Found once in bindViews and reused for every message. bind only changes their content and
     * visibility.
     */
    private TextView messageText, timeText, pdfTitleText, sizeText,forwardedText;
    private SimpleDraweeView imageView, videoThumbView,replyImageView;
    private RelativeLayout bubbleLayout;
    private LinearLayout pdfLayout, audioLayout;

    /**
     * May be null. Each click and long-click branch checks it first, so a null listener makes the
     * row display-only.
     */
    private ChatMessagesAdapter.ChatAdapterListener listener;
    private FrameLayout videoLayout;
    private ChatAudioPlayerView audioPlayerView;
    private ConstraintLayout replyLayout;
    private TextView replyAuthorText,replyText;
    /**
     * Written at the start of bind and read by both handlers. It is null until the first bind.
     */
    private ChatMessage message;
    private ImageView deletedIcon;
    /**
     * Used only to name the author of a replied-to message not written by this device's user.
     */
    private User user;

    // Player shared by all holders so that starting one audio pauses the previous one
    private static ExoPlayer currentPlayer;

    /**
     * Static accessors used by the play-request listener. Any instance of this class can reach the
     * shared player through them.
     */
    static ExoPlayer getCurrentPlayer() {
        return SentChatMessageViewHolder.currentPlayer;
    }

    static void setCurrentPlayer(ExoPlayer player) {
        SentChatMessageViewHolder.currentPlayer = player;
    }

    /**
     * bindViews calls listener setters on most of the views it finds. Each of those ids must exist
     * in the layout, or construction throws NullPointerException.
     */
    public SentChatMessageViewHolder(View view, User user, ChatMessagesAdapter.ChatAdapterListener listener) {
        super(view);
        this.listener = listener;
        this.user = user;
        bindViews(view);
    }

    /**
     * messageText gets only a long-press handler, so taps on the text produce no callback.
     * audioLayout, pdfLayout, videoLayout, imageView and replyLayout get both handlers, while
     * bubbleLayout and audioPlayerView get only long presses.
     */
    private void bindViews(View view) {
        messageText = view.findViewById(ResourceIds.tvMessage);
        forwardedText = view.findViewById(ResourceIds.tvForwarded);
        timeText = view.findViewById(ResourceIds.tvTime);
        imageView = view.findViewById(ResourceIds.ivImage);
        bubbleLayout = view.findViewById(ResourceIds.rlBubble);
        pdfLayout = view.findViewById(ResourceIds.llPdf);
        pdfTitleText = view.findViewById(ResourceIds.tvPdfTitle);
        sizeText = view.findViewById(ResourceIds.tvSize);
        videoLayout = view.findViewById(ResourceIds.flVideo);
        audioLayout = view.findViewById(ResourceIds.llAudio);
        videoThumbView = view.findViewById(ResourceIds.ivVideoThumb);
        audioPlayerView = view.findViewById(ResourceIds.audioPlayerView);
        replyAuthorText = view.findViewById(ResourceIds.tvReplyAuthor);
        replyText = view.findViewById(ResourceIds.tvReplyText);
        replyLayout = view.findViewById(ResourceIds.clReply);
        replyImageView = view.findViewById(ResourceIds.ivReplyImage);
        deletedIcon = view.findViewById(ResourceIds.ivDeleted);

        // The player view is made long-clickable so that a long press on it reaches onLongClick,
        // like the rest of the bubble.
        audioPlayerView.setLongClickable(true);

        messageText.setOnLongClickListener(this);
        imageView.setOnLongClickListener(this);
        audioLayout.setOnClickListener(this);
        audioLayout.setOnLongClickListener(this);
        imageView.setOnClickListener(this);
        bubbleLayout.setOnLongClickListener(this);
        pdfLayout.setOnClickListener(this);
        replyLayout.setOnClickListener(this);
        pdfLayout.setOnLongClickListener(this);
        videoLayout.setOnClickListener(this);
        videoLayout.setOnLongClickListener(this);
        audioPlayerView.setOnLongClickListener(this);
        replyLayout.setOnLongClickListener(this);
    }

    /**
     * Calls setPlayWhenReady(false) on ChatAudioPlayerView.lastPlayer only when it exists and getPlayWhenReady() is true. This
     * runs before leaving the chat to open an image, pdf or video, but not for audio clicks.
     */
    private void stopAudioPlayback() {
        Player player = ChatAudioPlayerView.lastPlayer;
        if (player != null && player.getPlayWhenReady()) {
            ChatAudioPlayerView.lastPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Given the replied-to message, so the author checked is that message's author, not the sender
     * of the current one.
     */
    private void bindReplyAuthor(ChatMessage replyRef) {

        // The reply author is "you" only when the author is a String equal to this device's user
        // id. Otherwise the name of the user passed to the constructor is shown. If that user is
        // null, the text from an earlier bind stays.
        if (replyAuthorText == null) return;

        if (replyRef.getAuthor() != null && replyRef.getAuthor() instanceof String && replyRef.getAuthor().equals(Helper.getUserUid(getContext()))) {
            replyAuthorText.setText(ResourceIds3.you);
        } else {
            if (user != null) {
                // First name A and last name B give "A B". A null part is printed as "null" by
                // string concatenation.
                replyAuthorText.setText(user.getFirstName() + " " + user.getLastName());
            }
        }

    }

    /**
     * Every visibility used by the layout is reset on each bind, because the holder is reused for
     * other messages. The content branches are checked in a fixed order, so only the first
     * non-empty field decides the layout: text, video, image, preview, gif, pdf, then audio. These
     * getters are called without a null check, so they are expected to return empty strings rather
     * than null.
     */
    public void bind(ChatMessage m) {


        message = m;


        // A deleted message shows only the icon and an italic placeholder text. The reply area and
        // the forwarded label are hidden.
        if (m.isDeleted()) {

            pdfLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            replyLayout.setVisibility(View.GONE);
            forwardedText.setVisibility(View.GONE);

            deletedIcon.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);

            messageText.setText(getContext().getString(ResourceIds3.messageDeleted));
            messageText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.deletedMessageColor));
            // A null family with ITALIC selects the platform default typeface in italic. The live
            // branch replaces it with the regular typeface.
            messageText.setTypeface(null, Typeface.ITALIC);

        } else if (!m.isDeleted()) {

            pdfLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            audioLayout.setVisibility(View.GONE);
            deletedIcon.setVisibility(View.GONE);

            // The colour and typeface are reset here because the deleted branch may have turned
            // this reused view grey and italic. A failure is ignored, and the text then keeps its
            // previous look.
            try {
                messageText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.messageTextColor));
                messageText.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
            } catch (Exception e) {
            }

            if (m.isForwarded()) {
                forwardedText.setVisibility(View.VISIBLE);
            } else {
                forwardedText.setVisibility(View.GONE);
            }
            // Text is shown exactly as stored. This holder reads no streaming state, so partial
            // messages get no suffix.
            if (!m.getMessage().isEmpty()) {
                imageView.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(m.getMessage());
            } else if (!m.getVideoURL().isEmpty()) {
                imageView.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                if (!m.getImgURL().isEmpty()) {
                    try {
                        // A thumbnail failure is printed and ignored, so the remaining steps of
                        // bind still run.
                        ImageLoaderUtils.loadThumbnail(videoThumbView, m.getImgURL());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            } else if (!m.getImageURL().isEmpty()) {
                messageText.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                UIUtils.dp2px(this.getContext().getResources(), 5f);
                try {
                    ImageLoaderUtils.loadImage(imageView, m.getImageURL());
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (!m.getPreviewURL().isEmpty()) {
                messageText.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                try {
                    // Preview and gif URLs both load through loadImageMaybeResolved with the flag
                    // false, into the same view used for static images.
                    ImageLoaderUtils.loadImageMaybeResolved(imageView, m.getPreviewURL(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }



            } else if (!m.getGifURL().isEmpty()) {
                messageText.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                try {
                    ImageLoaderUtils.loadImageMaybeResolved(imageView, m.getGifURL(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (!m.getPdfURL().isEmpty()) {
                pdfLayout.setVisibility(View.VISIBLE);
                // A zero size is taken to mean unknown, and the size label is hidden instead of
                // showing a formatted zero.
                if (m.getSize() == 0)
                    sizeText.setVisibility(View.GONE);
                else {
                    sizeText.setVisibility(View.VISIBLE);

                    sizeText.setText(AppUtils.formatFileSize(m.getSize()));

                }
                // A null title clears the label, because TextView treats null text as empty.
                pdfTitleText.setText(m.getPdfTitle());
                messageText.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            } else if (!m.getAudioURL().isEmpty()) {
                audioLayout.setVisibility(View.VISIBLE);
                // The URL, the message length and the context are handed to the player view. bind
                // itself starts no playback.
                audioPlayerView.loadAudio(m.getAudioURL(), m.getLength(), getContext());

                // Records the player from the most recent loadAudio call as the shared current
                // one. A later play request then calls setPlayWhenReady(false) on it before switching to the
                // requested player.
                currentPlayer = ChatAudioPlayerView.lastPlayer;

                // Pause whichever player was active before switching to the requested one
                ChatAudioPlayerView.playRequestListener = new ChatAudioPlayerView.PlayRequestListener() {
                    // playRequestListener is one static slot on ChatAudioPlayerView, and
                    // ReceivedChatMessageViewHolder assigns it as well. The holder that bound an
                    // audio row last decides which class's static player is paused.
                    @Override
                    public void onPlayRequested(ExoPlayer player) {
                        // Reads the shared static player, not a field of this holder, so the
                        // previous player is reached even when it belongs to a holder that has
                        // been recycled.
                        Player currentPlayer = getCurrentPlayer();
                        if (currentPlayer != null) {
                            // setPlayWhenReady(false) pauses the earlier player without releasing
                            // it, so it keeps its position.
                            currentPlayer.setPlayWhenReady(false);
                        }
                        // Stored only after the old player has been handled, so the newly
                        // requested player is never the one stopped.
                        setCurrentPlayer(player);
                    }
                };
            }

            // Only the types listed below fill the reply area. Any other non-null type leaves the
            // reply views as they were, but bindReplyAuthor still runs.
            if (m.getReplyFor() != null && m.getReplyFor().getType() != null) {
                // Types are compared ignoring case, so "Image" or "PDF" match their branches.
                if (m.getReplyFor().getType().equalsIgnoreCase("text")) {
                    replyLayout.setVisibility(View.VISIBLE);
                    replyText.setVisibility(View.VISIBLE);
                    replyAuthorText.setVisibility(View.VISIBLE);
                    replyImageView.setVisibility(View.GONE);

                    replyText.setText(m.getReplyFor().getMessage());
                } else if (m.getReplyFor().getType().equalsIgnoreCase("image")) {
                    replyLayout.setVisibility(View.VISIBLE);
                    replyImageView.setVisibility(View.VISIBLE);

                    // Image and gif replies only set the reply text. The text view's visibility is
                    // left as an earlier bind set it.
                    replyText.setText("📷 " + getContext().getResources().getString(ResourceIds3.photo));

                    // Image replies load getImageURL, gif replies getGifURL, and video and pdf
                    // replies getImgURL.
                    ImageLoaderUtils.loadImage(replyImageView, m.getReplyFor().getImageURL());

                } else if (m.getReplyFor().getType().equalsIgnoreCase("gif")) {
                    replyLayout.setVisibility(View.VISIBLE);
                    replyImageView.setVisibility(View.VISIBLE);

                    replyText.setText("📷 " + getContext().getResources().getString(ResourceIds3.gif));

                    ImageLoaderUtils.loadImage(replyImageView, m.getReplyFor().getGifURL());

                } else if (m.getReplyFor().getType().equalsIgnoreCase("video")) {

                    // The video and pdf branches check for missing views before use, while the
                    // other branches do not.
                    if (replyLayout != null && replyText != null && replyImageView != null) {

                        replyLayout.setVisibility(View.VISIBLE);
                        replyImageView.setVisibility(View.VISIBLE);

                        String time = "";

                        if (m.getReplyFor().getLength() != 0) {
                            // Converts the reply's length to minutes and seconds, e.g. 125 gives
                            // "02:05". The cast applies before the division, so the minutes come
                            // from integer division. A zero length leaves time empty, so no
                            // bracket is added.
                            time = String.format("%02d:%02d", (int) m.getReplyFor().getLength() / 60, (int) (m.getReplyFor().getLength() % 60));
                        }

                        // The != test compares references. An untouched time is the same ""
                        // literal and fails it, while String.format returns a new object. For
                        // example, length 125 appends "(02:05)" with no space before the bracket.
                        replyText.setText("📹 " + getContext().getResources().getString(ResourceIds3.video) + (time != "" ? "(" + time + ")" : ""));

                        ImageLoaderUtils.loadImage(replyImageView, m.getReplyFor().getImgURL());


                    }
                } else if (m.getReplyFor().getType().equalsIgnoreCase("audio")) {

                    replyLayout.setVisibility(View.VISIBLE);
                    replyImageView.setVisibility(View.GONE);

                    String time = "";

                    if (m.getReplyFor().getLength() != 0) {
                        // Same minutes-and-seconds format as the video reply, e.g. 59 gives
                        // "00:59". Minutes are not capped at 59, so 3600 gives "60:00".
                        time = String.format("%02d:%02d", (int) m.getReplyFor().getLength() / 60, (int) (m.getReplyFor().getLength() % 60));
                    }

                    // Audio replies load no image. The text is a fixed symbol, the localized audio
                    // label and the optional duration.
                    replyText.setText("🎤 " + getContext().getResources().getString(ResourceIds3.audio) + (time != "" ? "(" + time + ")" : ""));
                } else if (m.getReplyFor().getType().equalsIgnoreCase("pdf")) {

                    if (replyLayout != null && replyText != null && replyImageView != null) {

                        replyLayout.setVisibility(View.VISIBLE);
                        replyImageView.setVisibility(View.GONE);

                        String size = "";

                        // A zero size leaves size empty, and the size bracket is then left out of
                        // the reply text.
                        if (m.getReplyFor().getSize() != 0) {
                            size = AppUtils.formatFileSize(m.getReplyFor().getSize());
                        }

                        // With a title, size s gives title + " (" + s + ")". The fallback label is
                        // followed directly by "(" + s + ")" with no space.
                        if (m.getReplyFor().getPdfTitle() != null)
                            replyText.setText("📄 " + m.getReplyFor().getPdfTitle() + (size != "" ? " (" + size + ")" : ""));
                        else
                            replyText.setText("📄 " + getContext().getResources().getString(ResourceIds3.document) + (size != "" ? "(" + size + ")" : ""));

                        // The image loads into replyImageView even though it was hidden above, so
                        // it stays unseen until a later bind shows it.
                        ImageLoaderUtils.loadImage(replyImageView, m.getReplyFor().getImgURL());


                    }
                }
                bindReplyAuthor(m.getReplyFor());
            } else {
                // Hides a preview that a recycled row may have left when this message has no reply
                // or no reply type.
                if (replyLayout != null)
                    replyLayout.setVisibility(View.GONE);
            }
        }

        // The timestamp is turned into text and parsed as a long. It is used as epoch milliseconds
        // for Date. A value that is not a plain integer makes parseLong throw.
        long timestamp = Long.parseLong(String.valueOf(m.getTimestamp()));
        // Day, abbreviated month, four-digit year, then a 12-hour clock time with an AM/PM marker,
        // formatted in the device's default locale and time zone.
        String date = DateFormat.format("dd MMM yyyy, hh:mm aaa", new Date(timestamp)).toString();
        // Written on both branches, so a deleted message still shows its time.
        timeText.setText(date);
    }

    /**
     * Image, pdf and video taps call stopAudioPlayback after notifying the listener. An audio tap
     * only notifies it.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.ivImage) {
            if (listener != null) {
                // The image URL takes precedence over the gif URL, because both are shown in the
                // same image view. The viewer always gets a single-item list starting at index 0.
                if (message.getImageURL() != null && !message.getImageURL().isEmpty()) {

                    List<String> list = new ArrayList<>();
                    list.add(0, message.getImageURL());
                    listener.onImageClicked(message, list, 0);

                    stopAudioPlayback();
                } else if (message.getGifURL() != null && !message.getGifURL().isEmpty()) {

                    List<String> list = new ArrayList<>();
                    list.add(0, message.getGifURL());
                    listener.onImageClicked(message, list, 0);
                    stopAudioPlayback();
                }
            }
        } else if (view.getId() == ResourceIds.llPdf) {
            if (listener != null) {
                // The pdf and video branches pass the whole message, so the listener reads the
                // content fields itself.
                listener.onItemClicked(message);
                stopAudioPlayback();
            }
        } else if (view.getId() == ResourceIds.flVideo) {
            if (listener != null) {
                listener.onItemClicked(message);
                stopAudioPlayback();
            }
        } else if (view.getId() == ResourceIds.llAudio) {
            if (listener != null) {
                // Audio taps call onItemClicked without pausing, so a clip already playing keeps
                // playing.
                listener.onItemClicked(message);
            }
        } else if (view.getId() == ResourceIds.clReply) {
            // The message is checked here because a reply click can arrive before the first bind.
            if (listener != null && message != null) {
                listener.onReplyLayoutClicked(message.getReplyFor());
            }

        }

    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == ResourceIds.tvMessage) {
            if (listener != null) {
                // Text long presses pass false as the fourth argument, whatever media fields the
                // message also has.
                listener.onItemLongClicked(message, true, false, getAdapterPosition());
            }
        } else if (view.getId() == ResourceIds.rlBubble) {
            if (listener != null) {
                // The fourth argument is true only for messages with an image or video URL. Long
                // presses on text, pdf and the rest pass false.
                if (message.getImageURL() != null && !message.getImageURL().isEmpty() || message.getVideoURL() != null && !message.getVideoURL().isEmpty())
                    listener.onItemLongClicked(message, true, true, getAdapterPosition());
                else
                    listener.onItemLongClicked(message, true, false, getAdapterPosition());
            }
        } else if (view.getId() == ResourceIds.ivImage) {
            if (listener != null) {
                // The image view always passes true, whether it is showing an image, preview or
                // gif.
                listener.onItemLongClicked(message, true, true, getAdapterPosition());
            }
        } else if (view.getId() == ResourceIds.llPdf) {
            if (listener != null) {
                // In this holder a pdf or audio message passes false from every view, because only
                // image and video URLs set the flag.
                listener.onItemLongClicked(message, true, false, getAdapterPosition());
            }
        } else if (view.getId() == ResourceIds.flVideo || view.getId() == ResourceIds.llAudio || view.getId() == ResourceIds.audioPlayerView || view.getId() == ResourceIds.clReply) {
            if (listener != null) {
                // && binds tighter than ||, so this reads as image non-empty or video non-empty,
                // the same test as the bubble branch.
                if (message.getImageURL() != null && !message.getImageURL().isEmpty() || message.getVideoURL() != null && !message.getVideoURL().isEmpty())
                    listener.onItemLongClicked(message, true, true, getAdapterPosition());
                else
                    listener.onItemLongClicked(message, true, false, getAdapterPosition());
            }
        }

        // Returned on every path, so every long press is consumed, including ones from ids that
        // match no branch.
        return true;
    }
}
