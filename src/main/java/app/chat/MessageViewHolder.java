/*
 * Binds one chat message to a list row and forwards the row's taps and long presses to the
 * adapter's listener. bind first hides every content view, then shows at most one content kind,
 * picked by a fixed priority, along with an optional quoted-reply preview, the sender name and a
 * formatted timestamp. The click handlers route by view id and pass along the message stored by
 * the latest bind, so bind must run before any click arrives. A static ExoPlayer reference, shared
 * by all holders, works with ChatAudioPlayerView's static play-request listener so that starting
 * one audio message pauses the one that was playing.
 */
package app.chat;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import chat.adapter.MessageAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ExoPlayer;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.customViews.ChatAudioPlayerView;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.UIUtils;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import ui.adapter.BaseViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One holder serves as both the tap and long-press listener for all of its subviews, and
 * dispatches on the clicked view's id.
 */
public class MessageViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * May be null; every handler checks it before forwarding an event.
     */
    private MessageAdapter.MessageClickListener itemListener;
    private TextView senderName;
    private TextView messageText;
    private TextView timeText;
    private SimpleDraweeView mainImage;
    private RelativeLayout messageBubble;
    private LinearLayout pdfLayout;
    private TextView pdfTitle;
    private TextView pdfSize;
    private FrameLayout videoLayout;
    private SimpleDraweeView videoThumbnail;
    private TextView replySenderText;
    private TextView replyText;
    private ConstraintLayout replyLayout;
    private SimpleDraweeView replyImage;
    private LinearLayout audioLayout;
    private ChatAudioPlayerView audioPlayerView;
    private ImageView deletedIcon;
    private TextView forwardedText;
    /**
     * Replaced on each bind, so in a recycled holder the click handlers always refer to the most
     * recently bound message.
     */
    private ChatMessage message;

    /**
     * Static, so one value is shared by every holder; it holds the player that was last allowed to
     * play.
     */
    private static ExoPlayer currentAudioPlayer;

    public MessageViewHolder(View itemView, MessageAdapter.MessageClickListener clickListener) {
        super(itemView);
        itemListener = clickListener;

        bindViews(itemView);
    }

    /**
     * Package-private accessors, used by the play-request listener that bind installs.
     */
    static ExoPlayer getCurrentAudioPlayer() {
        return currentAudioPlayer;
    }

    static void setCurrentAudioPlayer(ExoPlayer currentAudioPlayer) {
        MessageViewHolder.currentAudioPlayer = currentAudioPlayer;
    }

    /**
     * Scans the whole list without stopping early, so if several users share a key, the last one's
     * "first last" name wins. It returns null when no user matches, and it expects a non-null
     * list.
     */
    private String getUserFullName(String key, ArrayList<User> users) {
        String name = null;

        for (User user : users) {
            if (user.getKey().equals(key)) {
                name = user.getFirstName() + " " + user.getLastName();
            }
        }
        return name;
    }

    /**
     * Runs once from the constructor; bind depends on every field resolved here. More views get
     * long-press listeners than tap listeners: the bubble, the message text and the audio player
     * view get only long presses.
     */
    private void bindViews(View itemView) {
        senderName = itemView.findViewById(ResourceIds.sender_name);
        forwardedText = itemView.findViewById(ResourceIds.forwarded_text);
        messageText = itemView.findViewById(ResourceIds.message_text);
        timeText = itemView.findViewById(ResourceIds.time_text);
        mainImage = itemView.findViewById(ResourceIds.main_image);
        messageBubble = itemView.findViewById(ResourceIds.message_bubble);
        pdfLayout = itemView.findViewById(ResourceIds.pdf_layout);
        pdfTitle = itemView.findViewById(ResourceIds.pdf_title);
        pdfSize = itemView.findViewById(ResourceIds.pdf_size);
        videoLayout = itemView.findViewById(ResourceIds.video_layout);
        audioLayout = itemView.findViewById(ResourceIds.audio_layout);
        videoThumbnail = itemView.findViewById(ResourceIds.video_thumbnail);
        replySenderText = itemView.findViewById(ResourceIds.reply_sender_text);
        replyText = itemView.findViewById(ResourceIds.reply_text);
        replyLayout = itemView.findViewById(ResourceIds.reply_layout);
        replyImage = itemView.findViewById(ResourceIds.reply_image);
        audioPlayerView = itemView.findViewById(ResourceIds.audio_player_view);
        deletedIcon = itemView.findViewById(ResourceIds.deleted_icon);
        mainImage.setOnLongClickListener(this);
        messageText.setOnLongClickListener(this);
        audioLayout.setOnLongClickListener(this);
        audioLayout.setOnClickListener(this);
        mainImage.setOnClickListener(this);
        messageBubble.setOnLongClickListener(this);
        pdfLayout.setOnClickListener(this);
        replyLayout.setOnClickListener(this);
        pdfLayout.setOnLongClickListener(this);
        videoLayout.setOnClickListener(this);
        videoLayout.setOnLongClickListener(this);
        audioPlayerView.setOnLongClickListener(this);
        replyLayout.setOnLongClickListener(this);
    }

    /**
     * Pauses ChatAudioPlayerView's static last player only when it is set to play, so opening an
     * item does not leave audio running behind it.
     */
    private void pauseAudio() {
        if (ChatAudioPlayerView.lastPlayer != null && ChatAudioPlayerView.lastPlayer.getPlayWhenReady()) {
            ChatAudioPlayerView.lastPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * The message passed in is the quoted message, not the one being bound. If its author equals
     * the current user's uid, it shows the "self" label; otherwise it shows the name looked up in
     * users. If the author is not a String or users is null, the text keeps whatever it held
     * before.
     */
    private void bindReplySender(ChatMessage message, ArrayList<User> users) {
        if(replySenderText == null){
            return;
        }else if(message != null && message.getAuthor() != null && message.getAuthor() instanceof String && message.getAuthor().equals(Helper.getUserUid(getContext()))){
            replySenderText.setText(StringIds.reply_author_self);
        }else if(message != null && message.getAuthor() instanceof String && users != null){
            replySenderText.setText(getUserFullName((String) message.getAuthor(), users));
        }

    }

    /**
     * The order is: store the message, hide the sender name, then take either the deleted branch
     * or the content-and-reply branch, and finally fill in the sender name and the time in both
     * cases.
     */
    public void bind(ChatMessage message, ArrayList<User> users) {
        // Bind message
        this.message = message;

        senderName.setVisibility(View.GONE);

        // A deleted message shows only the placeholder text and icon; its reply and forwarded
        // views are hidden so a reused holder does not keep them from a previous bind.
        if (message.isDeleted()) {
            replyLayout.setVisibility(View.GONE);
            forwardedText.setVisibility(View.GONE);
            pdfLayout.setVisibility(View.GONE);
            mainImage.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            audioLayout.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            deletedIcon.setVisibility(View.VISIBLE);
            // The italic style and deleted color set here stay on the reused TextView until the
            // non-deleted branch resets them.
            messageText.setText(getContext().getString(StringIds.message_deleted));
            messageText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.deleted_message_text));
            messageText.setTypeface(null, Typeface.ITALIC);
        } else {
            if (!message.isDeleted()) {
                // Hides every content view first, so only the branch chosen below makes one
                // visible again.
                pdfLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.GONE);
                mainImage.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                audioLayout.setVisibility(View.GONE);
                deletedIcon.setVisibility(View.GONE);
                try {
                    // Restores the normal color and regular typeface that an earlier
                    // deleted-message bind may have changed. If this throws, the previous style
                    // stays in place.
                    messageText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.message_text));
                    messageText.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
                } catch (Exception e) {
                }

                if (message.isForwarded()) {
                    forwardedText.setVisibility(View.VISIBLE);
                } else {
                    forwardedText.setVisibility(View.GONE);
                }

                // The first non-empty field wins, in this order: text, video, image, preview, gif,
                // pdf, audio. For example, a message with both text and an image URL shows only
                // its text. Each getter here is called with isEmpty directly, so it must return a
                // non-null value.
                if (!message.getMessage().isEmpty()) {
                    mainImage.setVisibility(View.GONE);
                    messageText.setVisibility(View.VISIBLE);
                    if (message.getMentions() != null && !message.getMentions().isEmpty()) {
                        // Colors each mention inside the message text, using the position map
                        // stored under the "range" key of each mention entry.
                        SpannableString messageLinks = new SpannableString(message.getMessage());
                        for (HashMap<String, Object> singleLink : message.getMentions()) {
                            if (singleLink != null && singleLink.containsKey("range") && singleLink.get("range") instanceof HashMap) {
                                HashMap<String, Object> range = (HashMap<String, Object>) singleLink.get("range");
                                // Only Long values for "loc" and "len" are accepted. For example,
                                // loc 6 and len 5 color the characters at indices 6 to 10, because
                                // the span end of 11 is exclusive.
                                if (range != null && range.get("len") != null && range.get("len") instanceof Long && range.get("loc") != null && range.get("loc") instanceof Long) {
                                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorIds.mention_text));
                                    long len = (long) range.get("len");
                                    long loc = (long) range.get("loc");
                                    try {
                                        // A range outside the text makes setSpan throw. The
                                        // exception is caught, so only that mention is left
                                        // uncolored and the others still apply.
                                        messageLinks.setSpan(foregroundColorSpan, (int) loc, (int) (len + loc), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        messageText.setText(messageLinks);
                    } else {
                        messageText.setText(message.getMessage());
                    }
                } else if (!message.getVideoURL().isEmpty()) {
                    mainImage.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.VISIBLE);
                    // The thumbnail comes from getImgURL, which is a different field from
                    // getImageURL. If it is empty, the thumbnail view keeps whatever image it held
                    // before.
                    if (!message.getImgURL().isEmpty()) {
                        try {
                            ImageLoaderUtils.loadWithQualityLogNoFade(videoThumbnail, message.getImgURL());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!message.getImageURL().isEmpty()) {
                    messageText.setVisibility(View.GONE);
                    mainImage.setVisibility(View.VISIBLE);
                    UIUtils.dp2px(getContext().getResources(), 5);
                    try {
                        ImageLoaderUtils.loadResolvedImage(mainImage, message.getImageURL());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!message.getPreviewURL().isEmpty()) {
                    messageText.setVisibility(View.GONE);
                    mainImage.setVisibility(View.VISIBLE);
                    try {
                        ImageLoaderUtils.loadImageMaybeResolved(mainImage, message.getPreviewURL(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!message.getGifURL().isEmpty()) {
                    messageText.setVisibility(View.GONE);
                    mainImage.setVisibility(View.VISIBLE);
                    try {
                        ImageLoaderUtils.loadImageMaybeResolved(mainImage, message.getGifURL(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!message.getPdfURL().isEmpty()) {
                    pdfLayout.setVisibility(View.VISIBLE);
                    // A size of 0 hides the size label, so no "0" is shown.
                    if (message.getSize() == 0) {
                        pdfSize.setVisibility(View.GONE);
                    } else {
                        pdfSize.setVisibility(View.VISIBLE);
                        pdfSize.setText(AppUtils.formatFileSize(message.getSize()));
                    }
                    pdfTitle.setText(message.getPdfTitle());
                    messageText.setVisibility(View.GONE);
                    mainImage.setVisibility(View.GONE);
                } else if (!message.getAudioURL().isEmpty()) {
                    audioLayout.setVisibility(View.VISIBLE);
                    audioPlayerView.loadAudio(message.getAudioURL(), message.getLength(), getContext());
                    // Right after loadAudio, records ChatAudioPlayerView's static last player as
                    // the current player.
                    currentAudioPlayer = ChatAudioPlayerView.lastPlayer;
                    // Stops the previously playing player before another one starts
                    ChatAudioPlayerView.playRequestListener = new ChatAudioPlayerView.PlayRequestListener() {
                        @Override
                        public void onPlayRequested(ExoPlayer player) {
                            // The listener lives in a static field on ChatAudioPlayerView, so each
                            // audio bind replaces the one before it. Every copy does the same
                            // thing: pause the stored player, then store the player that asked to
                            // play.
                            ExoPlayer lastPlayer = getCurrentAudioPlayer();
                            if (lastPlayer != null) {
                                lastPlayer.setPlayWhenReady(false);
                            }
                            setCurrentAudioPlayer(player);
                        }
                    };
                }
                // replyFor view
                if (message.getReplyFor() != null && message.getReplyFor().getType() != null) {
                    if (message.getReplyFor().getType().equalsIgnoreCase("text")) {
                        replyLayout.setVisibility(View.VISIBLE);
                        // Only the text branch explicitly makes the reply text and reply sender
                        // views visible; the other branches rely on their visibility from earlier
                        // binds.
                        replyText.setVisibility(View.VISIBLE);
                        replySenderText.setVisibility(View.VISIBLE);
                        replyImage.setVisibility(View.GONE);
                        replyText.setText(message.getReplyFor().getMessage());
                    } else if (message.getReplyFor().getType().equalsIgnoreCase("image")) {
                        replyLayout.setVisibility(View.VISIBLE);
                        replyImage.setVisibility(View.VISIBLE);
                        replyText.setText("📷 " + getContext().getResources().getString(StringIds.reply_image));
                        ImageLoaderUtils.loadResolvedImage(replyImage, message.getReplyFor().getImageURL());
                    } else if (message.getReplyFor().getType().equalsIgnoreCase("gif")) {
                        replyLayout.setVisibility(View.VISIBLE);
                        replyImage.setVisibility(View.VISIBLE);
                        replyText.setText("📷 " + getContext().getResources().getString(StringIds.reply_gif));
                        ImageLoaderUtils.loadResolvedImage(replyImage, message.getReplyFor().getGifURL());
                    } else if (message.getReplyFor().getType().equalsIgnoreCase("video")) {
                        if (replyLayout != null && replyText != null && replyImage != null) {
                            replyLayout.setVisibility(View.VISIBLE);
                            replyImage.setVisibility(View.VISIBLE);
                            String formattedLength = "";
                            if (message.getReplyFor().getLength() != 0) {
                                // Treats the length as seconds and formats it as minutes and
                                // seconds. For example, 125 becomes "02:05" (125 / 60 = 2, 125 %
                                // 60 = 5). A length of 0 leaves the duration out.
                                formattedLength = String.format("%02d:%02d", (int) message.getReplyFor().getLength() / 60, message.getReplyFor().getLength() % 60);
                            }
                            // Appends the duration in parentheses right after the label, for
                            // example "📹 <label>(02:05)"; with no duration only the label is
                            // shown.
                            replyText.setText("📹 " + getContext().getResources().getString(StringIds.reply_video) + (formattedLength != "" ? "(" + formattedLength + ")" : ""));
                            ImageLoaderUtils.loadResolvedImage(replyImage, message.getReplyFor().getImgURL());
                        }
                    } else if (message.getReplyFor().getType().equalsIgnoreCase("audio")) {
                        replyLayout.setVisibility(View.VISIBLE);
                        replyImage.setVisibility(View.GONE);
                        String formattedLength = "";
                        if (message.getReplyFor().getLength() != 0) {
                            formattedLength = String.format("%02d:%02d", (int) message.getReplyFor().getLength() / 60, message.getReplyFor().getLength() % 60);
                        }
                        replyText.setText("🎤 " + getContext().getResources().getString(StringIds.reply_audio) + (formattedLength != "" ? "(" + formattedLength + ")" : ""));
                    } else if (message.getReplyFor().getType().equalsIgnoreCase("pdf")) {
                        if (replyLayout != null && replyText != null && replyImage != null) {
                            replyLayout.setVisibility(View.VISIBLE);
                            replyImage.setVisibility(View.GONE);
                            String formattedSize = "";
                            if (message.getReplyFor().getSize() != 0) {
                                // A size of 0 leaves the size suffix off.
                                formattedSize = AppUtils.formatFileSize(message.getReplyFor().getSize());
                            }
                            // Prefers the document's own title; the generic document label is used
                            // only when the title is null.
                            if (message.getReplyFor().getPdfTitle() != null) {
                                replyText.setText("📄 " + message.getReplyFor().getPdfTitle() + (formattedSize != "" ? " (" + formattedSize + ")" : ""));
                            } else {
                                replyText.setText("📄 " + getContext().getResources().getString(StringIds.reply_document) + (formattedSize != "" ? "(" + formattedSize + ")" : ""));
                            }
                            ImageLoaderUtils.loadResolvedImage(replyImage, message.getReplyFor().getImgURL());
                        }
                    }
                    // Fills the "replying to" sender line from the quoted message's author.
                    bindReplySender(message.getReplyFor(), users);
                } else {
                    // A message with no reply, or a reply with no type, hides the reply block that
                    // a previous bind may have shown.
                    if (replyLayout != null) {
                        replyLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        senderName.setText(getUserFullName(message.getFrom(), users));

        // The timestamp goes through its string form to get a long, which Date treats as
        // milliseconds since the epoch. The pattern gives day, abbreviated month, year, then
        // 12-hour time with an AM/PM marker.
        long theTimeStamp = Long.parseLong(String.valueOf(message.getTimestamp()));
        String text = DateFormat.format("dd MMM yyyy, hh:mm aaa", new Date(theTimeStamp)).toString();
        timeText.setText(text);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.main_image) {
            if (itemListener != null) {
                // An image URL takes precedence over a gif URL. Either way the listener gets a
                // one-item list and index 0. With neither URL set, the tap does nothing.
                if (message.getImageURL() != null && !message.getImageURL().isEmpty()) {
                    List<String> images = new ArrayList<>();
                    images.add(0, message.getImageURL());
                    itemListener.onImageClicked(message, images, 0);
                    pauseAudio();
                } else if (message.getGifURL() != null && !message.getGifURL().isEmpty()) {
                    List<String> images = new ArrayList<>();
                    images.add(0, message.getGifURL());
                    itemListener.onImageClicked(message, images, 0);
                    pauseAudio();
                }
            }
        } else if (v.getId() == ResourceIds.message_text) {
            if (itemListener != null) {
                itemListener.onItemClicked(message);
                pauseAudio();
            }
        } else if (v.getId() == ResourceIds.pdf_layout) {
            if (itemListener != null) {
                itemListener.onItemClicked(message);
                pauseAudio();
            }
        } else if (v.getId() == ResourceIds.video_layout || v.getId() == ResourceIds.audio_layout) {
            if (itemListener != null) {
                itemListener.onItemClicked(message);
                pauseAudio();
            }
        } else if (v.getId() == ResourceIds.reply_layout) {
            // Passes the quoted message, not the bound one, and does not pause audio, unlike the
            // other tap branches.
            if (itemListener != null && message != null) {
                itemListener.onReplyLayoutClicked(message.getReplyFor());
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The second flag is always true. The third is true only when the message has a non-empty
        // image or video URL, or when the main image itself was pressed.
        if (v.getId() == ResourceIds.message_text) {
            if (itemListener != null) {
                itemListener.onItemLongClicked(message, true, false, getAdapterPosition());
            }
        } else if (v.getId() == ResourceIds.message_bubble) {
            if (itemListener != null) {
                if ((message.getImageURL() == null || message.getImageURL().isEmpty()) && (message.getVideoURL() == null || message.getVideoURL().isEmpty())) {
                    itemListener.onItemLongClicked(message, true, false, getAdapterPosition());
                } else {
                    itemListener.onItemLongClicked(message, true, true, getAdapterPosition());
                }
            }
        } else if (v.getId() == ResourceIds.main_image) {
            if (itemListener != null) {
                // A press on the main image always reports the media flag as true, without
                // checking any URLs.
                itemListener.onItemLongClicked(message, true, true, getAdapterPosition());
            }
        } else if (v.getId() == ResourceIds.pdf_layout) {
            if (itemListener != null) {
                itemListener.onItemLongClicked(message, true, false, getAdapterPosition());
            }
        } else if (v.getId() == ResourceIds.video_layout || v.getId() == ResourceIds.audio_layout || v.getId() == ResourceIds.audio_player_view || v.getId() == ResourceIds.reply_layout) {
            // Media, audio and reply long presses use the same image-or-video test as the bubble
            // to set the third flag.
            if (itemListener != null) {
                if ((message.getImageURL() == null || message.getImageURL().isEmpty()) && (message.getVideoURL() == null || message.getVideoURL().isEmpty())) {
                    itemListener.onItemLongClicked(message, true, false, getAdapterPosition());
                } else {
                    itemListener.onItemLongClicked(message, true, true, getAdapterPosition());
                }
            }
        }
        // Returns true so the long press is reported as consumed.
        return true;
    }
}
