/*
 * Binds one chat message to a recycled list row and turns taps on that row into callbacks.
 * bindMessage first hides every content view, then shows at most one content kind, picked by the
 * first non-empty media or text field. It then fills the quoted reply strip, the sender name and
 * the timestamp, and stores the message. onClick and onLongClick, registered on the sub-views in
 * bindViews, pass that stored message to the MessageClickListener. Audio rows share static player
 * state held on ChatAudioPlayerView, so starting one clip pauses the one playing before, and
 * opening other content from a message pauses any playing audio.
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

import androidx.annotation.ColorInt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ExoPlayer;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.customViews.ChatAudioPlayerView;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;

import ui.adapter.BaseViewHolder;
import chat.adapter.MessageAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * ViewHolder for MessageAdapter
 * Represents a single chat message.
 * It displays message depending on type of message i.e. either text, image, gif,
 * PDF, audio, or video thumbnail, together with the message it replies to.
 */
public class ChatMessageViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Root of the message bubble; only a long-click listener is attached to it, and onLongClick
     * filters those presses by message type.
     */
    private RelativeLayout container;
    private TextView senderName, messageText, timeText, fileSize, pdfTitle, forwardedLabel;
    private SimpleDraweeView imageView;
    private MessageAdapter.MessageClickListener listener;
    private LinearLayout pdfLayout, audioLayout;
    /**
     * The message from the latest bindMessage call; the click handlers read it, so a tap always
     * acts on whatever message the recycled row shows now.
     */
    private ChatMessage message;
    private FrameLayout videoLayout;
    private SimpleDraweeView videoThumb;
    private ConstraintLayout replyLayout;
    private TextView replySender;
    private TextView replyText;
    private SimpleDraweeView replyImage;
    private ChatAudioPlayerView audioPlayer;
    /**
     * Player this row treats as the one currently playing; it starts as the shared last player
     * when audio is bound and is replaced on each play request.
     */
    private ExoPlayer currentPlayer;
    private ImageView deletedIcon;

    /**
     * Default constructor
     *
     * @param v        view reference of the message item
     * @param listener a click listener for the message views
     */
    public ChatMessageViewHolder(View v, MessageAdapter.MessageClickListener listener) {
        super(v);
        this.listener = listener;
        // Views are looked up once per holder and reused for every message the row is later bound
        // to.
        bindViews(v);
    }

    /**
     * Looks up the views of the item and registers the click listeners.
     *
     * @param v view reference
     */
    private void bindViews(View v) {
        senderName = (TextView) v.findViewById(ResourceIds.sender_name);
        forwardedLabel = (TextView) v.findViewById(ResourceIds.forwarded_label);
        messageText = (TextView) v.findViewById(ResourceIds.message_text);
        timeText = (TextView) v.findViewById(ResourceIds.time_text);
        imageView = (SimpleDraweeView) v.findViewById(ResourceIds.message_image);
        container = (RelativeLayout) v.findViewById(ResourceIds.message_container);
        pdfLayout = (LinearLayout) v.findViewById(ResourceIds.pdf_layout);
        pdfTitle = (TextView) v.findViewById(ResourceIds.pdf_title);
        fileSize = (TextView) v.findViewById(ResourceIds.file_size);
        videoLayout = (FrameLayout) v.findViewById(ResourceIds.video_layout);
        videoThumb = (SimpleDraweeView) v.findViewById(ResourceIds.video_thumb);
        audioLayout = (LinearLayout) v.findViewById(ResourceIds.audio_layout);
        audioPlayer = (ChatAudioPlayerView) v.findViewById(ResourceIds.audio_player);
        replySender = (TextView) v.findViewById(ResourceIds.reply_sender);
        replyText = (TextView) v.findViewById(ResourceIds.reply_text);
        replyLayout = (ConstraintLayout) v.findViewById(ResourceIds.reply_layout);
        replyImage = (SimpleDraweeView) v.findViewById(ResourceIds.reply_image);
        deletedIcon = (ImageView) v.findViewById(ResourceIds.deleted_icon);

        audioPlayer.setLongClickable(true);

        // Most content views get both listeners, so a tap opens content and a long press raises
        // the message menu.
        audioLayout.setOnLongClickListener(this);
        audioLayout.setOnClickListener(this);
        replyLayout.setOnClickListener(this);

        messageText.setOnLongClickListener(this);
        messageText.setOnClickListener(this);

        imageView.setOnClickListener(this);
        // The container gets no tap listener, so a tap on bare bubble space triggers nothing.
        container.setOnLongClickListener(this);

        pdfLayout.setOnClickListener(this);
        pdfLayout.setOnLongClickListener(this);

        videoLayout.setOnClickListener(this);
        videoLayout.setOnLongClickListener(this);

        imageView.setOnLongClickListener(this);
        replyLayout.setOnLongClickListener(this);
        audioPlayer.setOnLongClickListener(this);

    }

    /**
     * Shows who wrote the replied-to message: the localized "you" string when the author id equals
     * the signed-in user's id, otherwise the name found in userList. If no user matches,
     * findUserName returns null and the label is cleared.
     */
    private void bindReplyAuthor(ChatMessage message, ArrayList<User> userList) {
        if (replySender != null) {
            // The instanceof String checks guard the cast below; an author of any other type
            // leaves the label with whatever text it had before.
            if (message != null && message.getAuthor() != null && message.getAuthor() instanceof String && message.getAuthor().equals(Helper.getUserUid(getContext()))) {
                replySender.setText(StringIds.you);
            } else if (message != null && message.getAuthor() instanceof String && userList != null) {
                String name = findUserName((String) message.getAuthor(), userList);
                replySender.setText(name);
            }
        }
    }

    /**
     * Any audio that is still playing is paused (setPlayWhenReady(false)) when the user opens other content from this
     * message.
     */
    private void stopAudioPlayback() {
        // lastPlayer is static, so this pauses audio started from any row, not just this one.
        if (ChatAudioPlayerView.lastPlayer != null && ChatAudioPlayerView.lastPlayer.getPlayWhenReady())
            ChatAudioPlayerView.lastPlayer.setPlayWhenReady(false);
    }

    /**
     * Handles all the binding of data to the views
     *
     * @param m                message as a chat object
     * @param users            users used to look up the names of the sender and of the replied message's author
     * @param senderVisibility true hides the sender name
     */
    public void bindMessage(ChatMessage m, final ArrayList<User> users, boolean senderVisibility) {
        // Sender visibility is set before the deleted check so that it applies to deleted messages
        // too.
        if (senderVisibility) senderName.setVisibility(View.GONE);
        else senderName.setVisibility(View.VISIBLE);
        // Stored first so the click handlers see this message even if a later step throws.
        message = m;
        // A deleted message hides all media, the reply strip and the forwarded label, and shows
        // only a localized placeholder in italics with the deleted icon.
        if (m.isDeleted()) {
            pdfLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
            deletedIcon.setVisibility(View.VISIBLE);
            replyLayout.setVisibility(View.GONE);
            forwardedLabel.setVisibility(View.GONE);
            messageText.setText(getContext().getString(StringIds.message_deleted));
            messageText.setTypeface(null, Typeface.ITALIC); // Apply italic style directly

            @ColorInt int color = ContextCompat.getColor(getContext(), ColorIds.chat_text);
            messageText.setTextColor(color);

            messageText.setTypeface(null, Typeface.ITALIC);

        } else if (!m.isDeleted()) {

            // Rows are recycled, so every content view is hidden first; otherwise media from the
            // message previously shown in this row would stay visible.
            pdfLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            audioLayout.setVisibility(View.GONE);
            deletedIcon.setVisibility(View.GONE);

            // Restores the normal colour and regular typeface in case the row last showed an
            // italic deleted placeholder; if this throws, the previous style is kept.
            try {
                @ColorInt int color = ContextCompat.getColor(getContext(), ColorIds.chat_text);
                messageText.setTextColor(color);
                messageText.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
            } catch (Exception e) {
            }

            // forwarding or unforwarding visibility
            if (m.isForwarded()) {
                forwardedLabel.setVisibility(View.VISIBLE);
            } else {
                forwardedLabel.setVisibility(View.GONE);
            }
            // The content kinds are tried in a fixed order: text, video, image, preview, gif, pdf,
            // audio. Only the first non-empty one is shown. Each getter must return non-null,
            // since isEmpty is called on it directly.
            if (!m.getMessage().isEmpty()) {
                imageView.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                if (m.getMentions() != null && !m.getMentions().isEmpty()) {
                    // Each mention entry holds a "range" map with "loc" (start offset) and "len"
                    // (length). Only entries whose values are Long are coloured; all others are
                    // skipped.
                    Spannable wordtoSpan = new SpannableString(m.getMessage());

                    // Colour every mentioned range of the text
                    for (HashMap<String, Object> mentionObj : m.getMentions()) {
                        if (mentionObj != null && mentionObj.containsKey("range") && mentionObj.get("range") instanceof HashMap) {
                            HashMap<String, Object> rangeObj = (HashMap<String, Object>) mentionObj.get("range");

                            if (rangeObj != null && rangeObj.get("len") != null && rangeObj.get("len") instanceof Long && rangeObj.get("loc") != null && rangeObj.get("loc") instanceof Long) {
                                ForegroundColorSpan fcsRed = new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorIds.mention));
                                long len = ((Long) rangeObj.get("len"));
                                long startIndexLong = ((Long) rangeObj.get("loc"));
                                int startIndex = (int) startIndexLong;
                                // End is exclusive: loc 6 and len 5 colour characters 6 to 10, so
                                // the span is set from 6 to 11.
                                int endIndex = (int) (len + startIndexLong);
                                try {
                                    // setSpan throws when the range runs past the text length;
                                    // that mention is left uncoloured and the rest are still
                                    // applied.
                                    wordtoSpan.setSpan(fcsRed, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }


                    messageText.setText(wordtoSpan);
                } else {
                    messageText.setText(m.getMessage());
                }
            } else if (!m.getVideoURL().isEmpty()) {
                imageView.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                // The video row shows only a thumbnail from the separate image URL; the video
                // itself is opened through onItemClicked.
                if (!m.getImgURL().isEmpty()) {
                    try {
                        ImageLoaderUtils.loadWithQualityLogNoFade(videoThumb, m.getImgURL());


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (!m.getImageURL().isEmpty()) {
                messageText.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                try {
                    ImageLoaderUtils.loadResolvedImage(imageView, m.getImageURL());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (!m.getPreviewURL().isEmpty()) {
                messageText.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                try {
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
                // A size of 0 means the size is unknown, so the label is hidden rather than
                // showing a zero size.
                if (m.getSize() == 0) {
                    this.fileSize.setVisibility(View.GONE);
                } else {
                    this.fileSize.setVisibility(View.VISIBLE);
                    this.fileSize.setText(AppUtils.formatFileSize(m.getSize()));
                }
                pdfTitle.setText(m.getPdfTitle());
                messageText.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            } else if (!m.getAudioURL().isEmpty()) {
                audioLayout.setVisibility(View.VISIBLE);
                // loadAudio may create a player and set the static lastPlayer; that value is
                // captured right after, as this row's current player.
                audioPlayer.loadAudio(m.getAudioURL(), m.getLength(), getContext());
                currentPlayer = ChatAudioPlayerView.lastPlayer;
                // Pause the previous player when another one is started
                ChatAudioPlayerView.playRequestListener = new ChatAudioPlayerView.PlayRequestListener() {
                    @Override
                    public void onPlayRequested(ExoPlayer player) {
                        if (currentPlayer != null) {
                            currentPlayer.setPlayWhenReady(false);
                        }
                        currentPlayer = player;
                    }
                };
            }

            // The reply strip is chosen by a case-insensitive type string; for a type none of the
            // branches match, the strip's visibility is left as the recycled row had it.
            if (m.getReplyFor() != null && m.getReplyFor().getType() != null) {
                if (m.getReplyFor().getType().equalsIgnoreCase("text")) {
                    replyLayout.setVisibility(View.VISIBLE);
                    replyText.setVisibility(View.VISIBLE);
                    replySender.setVisibility(View.VISIBLE);
                    replyImage.setVisibility(View.GONE);

                    replyText.setText(m.getReplyFor().getMessage());

                } else if (m.getReplyFor().getType().equalsIgnoreCase("image")) {
                    replyLayout.setVisibility(View.VISIBLE);
                    replyImage.setVisibility(View.VISIBLE);

                    // The image, gif and video reply branches load a thumbnail into replyImage;
                    // the audio and text branches hide it.
                    replyText.setText("📷 " + getContext().getResources().getString(StringIds.photo));

                    ImageLoaderUtils.loadResolvedImage(replyImage, m.getReplyFor().getImageURL());
                } else if (m.getReplyFor().getType().equalsIgnoreCase("gif")) {
                    replyLayout.setVisibility(View.VISIBLE);
                    replyImage.setVisibility(View.VISIBLE);

                    replyText.setText("📷 " + getContext().getResources().getString(StringIds.gif));

                    ImageLoaderUtils.loadResolvedImage(replyImage, m.getReplyFor().getGifURL());
                } else if ((m.getReplyFor().getType().equalsIgnoreCase("video")) && replyLayout != null && replyText != null && replyImage != null) {
                    replyLayout.setVisibility(View.VISIBLE);
                    replyImage.setVisibility(View.VISIBLE);

                    String duration = "";
                    if (m.getReplyFor().getLength() != 0) {
                        // The length is treated as seconds: a length of 125 gives 125 / 60 = 2 and
                        // 125 % 60 = 5, so the text ends in "(02:05)". A length of 0 adds no
                        // duration.
                        int seconds = (int) m.getReplyFor().getLength();

                        duration = String.format("%02d:%02d",
                                seconds / 60,
                                (int) (m.getReplyFor().getLength() % 60));
                    }
                    replyText.setText("📹 " + getContext().getResources().getString(StringIds.video) + (duration != "" ? "(" + duration + ")" : ""));
                    ImageLoaderUtils.loadResolvedImage(replyImage, m.getReplyFor().getImgURL());
                } else if (m.getReplyFor().getType().equalsIgnoreCase("audio")) {

                    replyLayout.setVisibility(View.VISIBLE);
                    replyImage.setVisibility(View.GONE);

                    String duration = "";
                    if (m.getReplyFor().getLength() != 0) {
                        // Same minutes-and-seconds formatting as the video branch, e.g. 59 becomes
                        // "(00:59)".
                        int seconds = (int) m.getReplyFor().getLength();

                        duration = String.format("%02d:%02d",
                                seconds / 60,
                                (int) (m.getReplyFor().getLength() % 60));
                    }
                    replyText.setText("🎤 " + getContext().getResources().getString(StringIds.audio) + (duration != "" ? "(" + duration + ")" : ""));
                } else if ((m.getReplyFor().getType().equalsIgnoreCase("pdf")) && replyLayout != null && replyText != null && replyImage != null) {

                    replyLayout.setVisibility(View.VISIBLE);
                    replyImage.setVisibility(View.GONE);

                    String size = "";
                    // The size suffix is added only for a non-zero size, in the form used for the
                    // main pdf row.
                    if (m.getReplyFor().getSize() != 0) {
                        size = AppUtils.formatFileSize(m.getReplyFor().getSize());
                    }
                    // A null title falls back to the generic localized "document" label.
                    if (m.getReplyFor().getPdfTitle() != null) {
                        replyText.setText("📄 " + m.getReplyFor().getPdfTitle() + (size != "" ? " (" + size + ")" : ""));
                    } else {
                        replyText.setText("📄  " + getContext().getResources().getString(StringIds.document) + (size != "" ? "(" + size + ")" : ""));
                    }

                    ImageLoaderUtils.loadResolvedImage(replyImage, m.getReplyFor().getImgURL());
                }
                // Runs for any non-null reply type, including unmatched ones, so the author label
                // is refreshed whenever a reply is present.
                bindReplyAuthor(m.getReplyFor(), users);
            } else if (replyLayout != null) {
                replyLayout.setVisibility(View.GONE);
            }

        }
        // Runs for deleted messages too; users must be non-null, since findUserName iterates it
        // directly.
        senderName.setText(findUserName(m.getFrom(), users));
        // The timestamp is parsed from its string form as milliseconds since the epoch, which is
        // what Date expects.
        long when = Long.parseLong(String.valueOf(m.getTimestamp()));
        // Day, short month name, year, then a 12-hour time with an AM/PM marker, in the device
        // locale.
        String formatted = DateFormat.format("dd MMM yyyy, hh:mm aaa", new Date(when)).toString();
        timeText.setText(formatted);
    }


    /**
     * Linear scan by user key. If several users share a key, the last one wins; with no match the
     * result is null. The name is first and last name joined by a space.
     */
    private String findUserName(String key, ArrayList<User> users) {
        String name = null;
        for (User u : users) {
            if (u.getKey().equals(key)) {
                name = u.getFirstName() + " " + u.getLastName();
            }
        }
        return name;
    }

    /**
     * Click listener for any view
     * Forwards the click to the MessageClickListener of this adapter
     *
     * @param v clicked view
     */
    @Override
    public void onClick(View v) {
        // An image tap opens a one-item viewer list at index 0. The image URL is preferred over
        // the gif URL; a message with only a preview URL opens nothing.
        if (v.getId() == ResourceIds.message_image) {
            if (listener != null) {
                if (message.getImageURL() != null && !message.getImageURL().isEmpty()) {
                    List<String> images = new ArrayList<>();
                    images.add(0, message.getImageURL());
                    listener.onImageClicked(message, images, 0);
                    // Audio is paused after the listener is told, so the viewer opens even if
                    // pausing fails.
                    stopAudioPlayback();
                } else if (message.getGifURL() != null && !message.getGifURL().isEmpty()) {
                    List<String> images = new ArrayList<>();
                    images.add(0, message.getGifURL());
                    listener.onImageClicked(message, images, 0);
                    stopAudioPlayback();
                }
            }

        } else if (v.getId() == ResourceIds.pdf_layout) {
            // Pdf, video and audio taps all hand the whole message to onItemClicked, which decides
            // how to open it.
            if (listener != null) {
                listener.onItemClicked(message);
                stopAudioPlayback();
            }
        } else if (v.getId() == ResourceIds.video_layout || v.getId() == ResourceIds.audio_layout) {
            if (listener != null) {
                listener.onItemClicked(message);
                stopAudioPlayback();
            }
        } else if (v.getId() == ResourceIds.reply_layout && listener != null && message != null) {
            // Passes the quoted message, not the current one, so the listener can act on the
            // original, e.g. scroll to it.
            listener.onReplyLayoutClicked(message.getReplyFor());
        }
    }

    /**
     * Long Click listener for any view
     * Forwards the long click to the MessageClickListener of this adapter
     *
     * @param v clicked view
     */
    @Override
    public boolean onLongClick(View v) {
        // A long press on the bubble background is consumed without a callback for image, video,
        // audio or pdf messages. Those kinds raise the menu through their own views instead.
        if (v.getId() == ResourceIds.message_container) {
            if (listener != null) {
                if ((message.getImageURL() != null && !message.getImageURL().isEmpty()) ||
                        (message.getVideoURL() != null && !message.getVideoURL().isEmpty()) ||
                        (message.getAudioURL() != null && !message.getAudioURL().isEmpty()) ||
                        (message.getPdfURL() != null && !message.getPdfURL().isEmpty())
                ) {
                    return true;
                }
                listener.onItemLongClicked(message, false, false, getAdapterPosition());
            }
        } else if (v.getId() == ResourceIds.message_text) {
            if (listener != null) {
                listener.onItemLongClicked(message, false, false, getAdapterPosition());
            }
        } else if (v.getId() == ResourceIds.message_image) {
            if (listener != null) {
                // The third argument is true for long presses on the image view, and false for
                // text and pdf views.
                listener.onItemLongClicked(message, false, true, getAdapterPosition());
            }
        } else if (v.getId() == ResourceIds.pdf_layout) {
            if (listener != null) {
                listener.onItemLongClicked(message, false, false, getAdapterPosition());
            }
        } else if (v.getId() == ResourceIds.video_layout || v.getId() == ResourceIds.audio_layout || v.getId() == ResourceIds.audio_player || v.getId() == ResourceIds.reply_layout) {
            if (listener != null) {
                // For these views, the third argument is true when the message carries any of the
                // listed media URLs. Example: a long press on the reply strip of a plain text
                // message passes false.
                if ((message.getImageURL() != null && !message.getImageURL().isEmpty()) ||
                        (message.getVideoURL() != null && !message.getVideoURL().isEmpty()) ||
                        (message.getAudioURL() != null && !message.getAudioURL().isEmpty()) ||
                        (message.getPdfURL() != null && !message.getPdfURL().isEmpty())
                ) {
                    listener.onItemLongClicked(message, false, true, getAdapterPosition());
                } else {
                    listener.onItemLongClicked(message, false, false, getAdapterPosition());
                }
            }
        }
        // Every forwarded long press returns true, so the view treats it as consumed.
        return true;
    }
}
