/*
 * Binds one incoming chat message to a recycled list row and sends taps and long presses on its
 * parts to the adapter's listener. The constructor finds every child view and registers this
 * holder as its click and long-click handler. bind then hides all media views, shows the one
 * chosen by the message's first non-empty field, fills the reply preview and formats the
 * timestamp. The handlers read the message stored by the latest bind. Audio rows share a static
 * player slot and a static play-request hook on ChatAudioPlayerView, so a new clip pauses the one
 * before it.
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
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.customViews.ChatAudioPlayerView;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.renrirel.knownuggetssdk.utils.UIUtils;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import ui.adapter.BaseViewHolder;
import chat.adapter.ChatMessagesAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements both listener interfaces itself, so a single onClick and a single onLongClick serve
 * every child view and branch on the id of the view that was touched.
 */
public class ReceivedChatMessageViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * All view fields are found once in initViews and reused across binds. bind only changes their
     * text, images and visibility and never replaces them.
     */
    private TextView messageView,  forwardedView, senderNameView ;
    private TextView msgInfoView;
    private TextView timeView  , pdfTitleView , pdfSizeView ,replyTextView;
    private SimpleDraweeView imageView, videoThumbView,replyImageView;
    private RelativeLayout containerLayout;
    private LinearLayout pdfLayout , audioLayout;
    private FrameLayout videoLayout;
    private ChatAudioPlayerView audioPlayerView;
    private ConstraintLayout replyLayout;

    /**
     * May be null. Every click and long-click branch checks it before calling, so a null listener
     * leaves the row displayed but unresponsive.
     */
    private ChatMessagesAdapter.ChatAdapterListener listener;

    /**
     * Set at the start of bind and read by both click handlers, so they always act on the row's
     * current content. It is null until the first bind, and the reply-click branch checks for
     * that.
     */
    private ChatMessage message;
    /**
     * Read only when labelling the author of a replied-to message that was not written by the
     * signed-in user.
     */
    private User user;
    /**
     * Static because only one chat audio player may play at a time across all view holders; it is
     * shared state, not per-row.
     */
    private static ExoPlayer playingPlayer;
    /**
     * Shown only by the deleted branch of bind and hidden again by every non-deleted bind.
     */
    private ImageView iconView;


    /**
     * initViews calls listener setters on the message, image, container, pdf, video, audio, audio
     * player and reply views. Each of those ids must exist in the inflated layout, or construction
     * throws NullPointerException.
     */
    public ReceivedChatMessageViewHolder(View itemView, User user, ChatMessagesAdapter.ChatAdapterListener listener) {
        super(itemView);
        this.listener = listener;
        this.user=user;
        initViews(itemView);
    }
    /**
     * Static accessors for the shared player, called from the play-request listener that bind
     * installs. They read and write no per-holder state.
     */
    static ExoPlayer getCurrentPlayer()
    {
        return playingPlayer;
    }
    static void setCurrentPlayer(ExoPlayer player)
    {
        playingPlayer=player;
    }

    /**
     * Looks up each child by resource id and wires this holder to it. audioLayout, messageView,
     * imageView, pdfLayout, videoLayout and replyLayout get both handlers, while containerLayout
     * and audioPlayerView get only long presses.
     */
    private void initViews(View itemView) {
        messageView = itemView.findViewById(ResourceIds.messageText);
        forwardedView = (TextView) itemView.findViewById(ResourceIds.forwardedLabel);
        timeView = (TextView) itemView.findViewById(ResourceIds.timeText);
        imageView = (SimpleDraweeView) itemView.findViewById(ResourceIds.messageImage);
        containerLayout = (RelativeLayout) itemView.findViewById(ResourceIds.messageContainer);
        pdfLayout=itemView.findViewById(ResourceIds.pdfLayout);
        pdfTitleView=itemView.findViewById(ResourceIds.pdfTitle);
        pdfSizeView=itemView.findViewById(ResourceIds.pdfSize);
        videoLayout=itemView.findViewById(ResourceIds.videoLayout);
        videoThumbView=itemView.findViewById(ResourceIds.videoThumb);
        audioLayout=itemView.findViewById(ResourceIds.audioLayout);
        audioPlayerView=itemView.findViewById(ResourceIds.audioPlayer);
        senderNameView=itemView.findViewById(ResourceIds.replySenderName);
        replyTextView=itemView.findViewById(ResourceIds.replyText);
        replyLayout=itemView.findViewById(ResourceIds.replyLayout);
        replyImageView=itemView.findViewById(ResourceIds.replyImage);
        iconView = (ImageView) itemView.findViewById(ResourceIds.deletedIcon);



        // Must be long-clickable for the long-press listener set below to receive events from the
        // audio player.
        audioPlayerView.setLongClickable(true);

        // audioLayout and messageView also receive taps, but onClick has no branch for their ids,
        // so those taps have no effect.
        audioLayout.setOnClickListener(this);
        audioLayout.setOnLongClickListener(this);

        messageView.setOnLongClickListener(this);
        messageView.setOnClickListener(this);
        replyLayout.setOnClickListener(this);

        imageView.setOnClickListener(this);

        // Only long presses are routed from the outer container. onLongClick uses it to report
        // messages that have no media.
        containerLayout.setOnLongClickListener(this);
        pdfLayout.setOnClickListener(this);
        pdfLayout.setOnLongClickListener(this);
        videoLayout.setOnClickListener(this);
        videoLayout.setOnLongClickListener(this);
        imageView.setOnLongClickListener(this);
        replyLayout.setOnLongClickListener(this);
        audioPlayerView.setOnLongClickListener(this);

    }

    /**
     * Pauses the last-created chat audio player only if it is currently playing, so opening media
     * does not overlap with audio.
     */
    private void pauseAudio()
    {
        if(ChatAudioPlayerView.lastPlayer!=null && ChatAudioPlayerView.lastPlayer.getPlayWhenReady())
        {
            ChatAudioPlayerView.lastPlayer.setPlayWhenReady(false);
        }
    }
    /**
     * Returns without changes when the layout has no sender label. It is given the replied-to
     * message, not the one being bound.
     */
    private void setSenderName(ChatMessage message)
    {
        if(senderNameView!=null)
        {
            // Shows "you" when the replied-to author matches the signed-in user; otherwise falls
            // back to the user passed in at construction, and leaves the label unchanged if that
            // is null.
            if (message.getAuthor() != null && message.getAuthor() instanceof String &&
                    message.getAuthor().equals(Helper.getUserUid(getContext())))
            {
                senderNameView.setText(StringIds.you);

            } else {
                if(user!=null)
                {
                    String name=user.getFirstName()+" "+user.getLastName();
                    senderNameView.setText(name);
                }

            }
        }
    }

    /**
     * Must run before any tap reaches the holder, since the handlers read the message stored here.
     * Both branches fall through to the timestamp, so a deleted message still shows its time.
     */
    public void bind(ChatMessage message) {
        this.message = message;



        // Deleted messages hide every media view and show only the placeholder text and icon,
        // regardless of which URLs the message still carries.
        if (message.isDeleted()) {

            // This branch sets no text colour, so a deleted row keeps the colour from the last
            // non-deleted bind. Only the typeface changes to italic.
            pdfLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            audioLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            forwardedView.setVisibility(View.GONE);
            if(replyLayout!=null)
            {
                replyLayout.setVisibility(View.GONE);
            }
            messageView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            messageView.setText(getContext().getString(StringIds.messageDeleted));
            // A null family with ITALIC selects the platform default typeface in italic. This
            // replaces the regular typeface that live messages set.
            messageView.setTypeface(null, Typeface.ITALIC);

        } else {

            // Always true inside this else branch; the block runs for every non-deleted message.
            if(!message.isDeleted())
            {
                // Views are recycled, so every media view is hidden first and only the one
                // matching this message is shown below; skipping this leaves a previous row's
                // media visible.
                pdfLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                audioLayout.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                // Resets the colour and typeface a deleted message may have left on this recycled
                // view; a failure here is ignored and the text keeps its old style.
                try {
                    messageView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.messageText));
                    messageView.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
                }catch (Exception e)
                {

                }
                if(message.isForwarded())
                {
                    forwardedView.setVisibility(View.VISIBLE);
                }else {
                    forwardedView.setVisibility(View.GONE);
                }


                // Content checks run in a fixed priority: text, video, image, preview, gif, pdf,
                // audio. Only the first non-empty URL or text is shown, and each getter must
                // return non-null or isEmpty() throws.
                if(!this.message.getMessage().isEmpty())
                {
                    imageView.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    // While streaming, the partial text is shown with a trailing ellipsis to mark
                    // it as incomplete.
                    if (message.isIsStreaming()) {

                        // Logs getStreamContent under the STREAMMES tag, while the view shows
                        // getMessage(). The two values are read separately.
                        LogInstrumentation.d("STREAMMES", "" + message.getStreamContent());
                        // For example, a partial message "Hel" appears as "Hel...". The suffix
                        // disappears only when bind runs again with streaming off.
                        messageView.setText(message.getMessage() + "...");
                    } else {
                        messageView.setText(message.getMessage());
                    }

                }else if(!this.message.getVideoURL().isEmpty())
                {
                    imageView.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.VISIBLE);
                    // A video thumbnail loads only when an image URL is present; otherwise the
                    // thumbnail view keeps whatever a recycled row set.
                    if(!this.message.getImgURL().isEmpty())
                    {
                        try {
                            // A load failure is printed and ignored, so the rest of bind,
                            // including the timestamp, still runs.
                            ImageLoaderUtils.loadThumbnail(videoThumbView, this.message.getImgURL());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if(!this.message.getImageURL().isEmpty()) {
                    messageView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    UIUtils.dp2px(getContext().getResources(), 5);
                    try {
                        ImageLoaderUtils.loadImage(imageView, this.message.getImageURL());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
                else if(!this.message.getPreviewURL().isEmpty())
                {
                    messageView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    try {
                        // Preview and gif URLs both go through loadImageMaybeResolved with the
                        // same false flag. They load into the same imageView that static images
                        // use.
                        ImageLoaderUtils.loadImageMaybeResolved(imageView, this.message.getPreviewURL(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(!this.message.getGifURL().isEmpty())
                {
                    messageView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    try {
                        ImageLoaderUtils.loadImageMaybeResolved(imageView, this.message.getGifURL(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if(!this.message.getPdfURL().isEmpty())
                {
                    pdfLayout.setVisibility(View.VISIBLE);
                    // A size of zero means unknown, so the size label is hidden rather than
                    // showing a zero-byte size.
                    if (message.getSize() == 0) {
                        pdfSizeView.setVisibility(View.GONE);
                    } else {
                        pdfSizeView.setVisibility(View.VISIBLE);
                        pdfSizeView.setText(AppUtils.formatFileSize(message.getSize()));
                    }
                    // A null title clears the label, because TextView treats null text as empty.
                    pdfTitleView.setText(message.getPdfTitle());
                    messageView.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);

                }else if(!this.message.getAudioURL().isEmpty())
                {
                    audioLayout.setVisibility(View.VISIBLE);
                    audioPlayerView.loadAudio(message.getAudioURL(),message.getLength(),getContext());

                    // Remembers the player most recently created by any audio view, so a later
                    // play request can stop it before the new one takes over.
                    playingPlayer=ChatAudioPlayerView.lastPlayer;
                    // Stop the player that was playing before another one starts
                    ChatAudioPlayerView.playRequestListener = new ChatAudioPlayerView.PlayRequestListener() {
                        // playRequestListener is one static slot on ChatAudioPlayerView, and
                        // SentChatMessageViewHolder assigns it too. Whichever holder last bound an
                        // audio row decides whose static player is paused on the next play
                        // request.
                        @Override
                        public void onPlayRequested(ExoPlayer player) {
                            // Reads the shared static player, not a per-row one, so at most one
                            // audio stream plays across all rows that route through this listener.
                            Player players = getCurrentPlayer();
                            if(players!=null)
                            {
                                // setPlayWhenReady(false) pauses the old player but does not
                                // release it, so it keeps its position.
                                players.setPlayWhenReady(false);
                            }
                            // Stored after the pause. If the same player is requested twice in a
                            // row, it is paused first and then stored again.
                            setCurrentPlayer(player);


                        }
                    };
                }

                // Reply previews only appear when the replied-to message has a type; an unknown
                // type leaves replyLayout at its previous visibility.
                if (message.getReplyFor() != null && message.getReplyFor().getType() != null) {
                    // Types are matched ignoring case, so "TEXT" or "Text" select this branch as
                    // well.
                    if (message.getReplyFor().getType().equalsIgnoreCase("text")) {
                        replyLayout.setVisibility(View.VISIBLE);
                        replyTextView.setVisibility(View.VISIBLE);
                        this.senderNameView.setVisibility(View.VISIBLE);
                        replyImageView.setVisibility(View.GONE);
                        replyTextView.setText(message.getReplyFor().getMessage());
                    }else if(message.getReplyFor().getType().equalsIgnoreCase("image"))
                    {
                        // The image and gif branches change only the reply text. replyTextView and
                        // senderNameView keep the visibility an earlier bind gave them.
                        replyLayout.setVisibility(View.VISIBLE);
                        replyImageView.setVisibility(View.VISIBLE);
                        // The reply text is a fixed symbol prefix, a space and the localized photo
                        // label.
                        replyTextView.setText("\ud83d\udcf7 "+getContext().getResources().getString(StringIds.photo));
                        // Image replies load getImageURL, gif replies getGifURL, and video and pdf
                        // replies getImgURL.
                        ImageLoaderUtils.loadImage(replyImageView, message.getReplyFor().getImageURL());
                    }else if(message.getReplyFor().getType().equalsIgnoreCase("gif"))
                    {
                        replyLayout.setVisibility(View.VISIBLE);
                        replyImageView.setVisibility(View.VISIBLE);
                        replyTextView.setText("\ud83d\udcf7 "+getContext().getResources().getString(StringIds.gif));
                        ImageLoaderUtils.loadImage(replyImageView, message.getReplyFor().getGifURL());
                    }
                    else if(message.getReplyFor().getType().equalsIgnoreCase("video") && replyLayout!=null && replyTextView!=null && replyImageView!=null)
                    {
                        String timeString = "";
                        replyLayout.setVisibility(View.VISIBLE);
                        replyImageView.setVisibility(View.VISIBLE);

                        if (message.getReplyFor().getLength() != 0) {
                            // Length is in seconds, formatted as mm:ss; for example 125 becomes
                            // "02:05". Lengths of 100 minutes or more print three minute digits.
                            timeString=String.format("%02d:%02d", (int) message.getReplyFor().getLength() / 60, (int) (message.getReplyFor().getLength() % 60));
                        }

                        // The timeString != "" reference comparison works only because an
                        // unchanged timeString is the same literal; a formatted string is always a
                        // different object, so the suffix appears whenever a length was set.
                        replyTextView.setText("\ud83d\udcf9 "+ getContext().getResources().getString(StringIds.video)+ (timeString!=""?"("+timeString+")":""));
                        ImageLoaderUtils.loadImage(replyImageView, message.getReplyFor().getImgURL());

                    }
                    else if(message.getReplyFor().getType().equalsIgnoreCase("audio"))
                    {
                        replyLayout.setVisibility(View.VISIBLE);
                        // Audio replies hide the image and load none. Only the label and optional
                        // duration appear.
                        replyImageView.setVisibility(View.GONE);
                        String timeString = "";
                        // A zero length means unknown, so no duration suffix is added.
                        if (message.getReplyFor().getLength() != 0) {
                            timeString = String.format("%02d:%02d", (int) message.getReplyFor().getLength() / 60, (int) (message.getReplyFor().getLength() % 60));
                        }
                        replyTextView.setText("\ud83c\udfa4 "+ getContext().getResources().getString(StringIds.audio) + (timeString!=""?"("+timeString+")":""));

                    }
                    else if(message.getReplyFor().getType().equalsIgnoreCase("pdf") && replyLayout!=null && replyTextView!=null && replyImageView!=null )
                    {
                        replyLayout.setVisibility(View.VISIBLE);
                        replyImageView.setVisibility(View.GONE);
                        String sizeString = "";
                        // A zero size means unknown, so the size suffix is left off.
                        if (message.getReplyFor().getSize() != 0) {
                            sizeString = AppUtils.formatFileSize(message.getReplyFor().getSize());
                        }
                        if (message.getReplyFor().getPdfTitle() != null) {
                               // The two pdf texts differ in spacing. With a title, size s gives
                               // the prefix, then title + " (" + s + ")". The fallback gives the
                               // document label directly followed by "(" + s + ")".
                               replyTextView.setText("\ud83d\udcc4 "+ message.getReplyFor().getPdfTitle() +  (sizeString!=""?" ("+sizeString+")":""));
                           }
                        else {
                            replyTextView.setText("\ud83d\udcc4 "+ getContext().getResources().getString(StringIds.document) +(sizeString!=""?"("+sizeString+")":""));
                        }
                        // The image loads into a view hidden a few lines above, so it is not seen
                        // unless a later bind shows that view.
                        ImageLoaderUtils.loadImage(replyImageView, message.getReplyFor().getImgURL());
                    }

                    // The sender label is taken from the replied-to message's author, not this
                    // message's.
                    setSenderName(message.getReplyFor());

                } else {
                    // With no reply or no reply type, the preview is hidden. This clears a preview
                    // left by a recycled row.
                    if(replyLayout!=null)
                    {
                        replyLayout.setVisibility(View.GONE);
                    }

                }
            }

        }

        // The timestamp is read as epoch milliseconds; going through a string lets getTimestamp()
        // return any numeric type, but a non-numeric value throws NumberFormatException and aborts
        // the bind.
        long ts = Long.parseLong(message.getTimestamp() + "");
        // The pattern gives a two-digit day, short month name, four-digit year and a 12-hour time
        // with an AM/PM marker. It uses the device's default locale and time zone.
        String fullDate = DateFormat.format("dd MMM yyyy, hh:mm aaa", new Date(ts)).toString();
        timeView.setText(fullDate);


    }

    /**
     * Branches on the id of the tapped view. Every branch that opens media calls pauseAudio after
     * handing the message to the listener.
     */
    @Override
    public void onClick(View v) {
        // The image view serves both static images and gifs; image takes precedence, and the
        // viewer always opens at index 0 of a one-item list.
        if (v.getId() == ResourceIds.messageImage ) {
            if (listener != null) {

                if (this.message.getImageURL() != null && !this.message.getImageURL().isEmpty()) {

                    List<String> medias = new ArrayList<>();
                    medias.add(0, this.message.getImageURL());
                    listener.onImageClicked(this.message, medias, 0);
                    pauseAudio();

                } else if (this.message.getGifURL() != null && !this.message.getGifURL().isEmpty()) {
                    List<String> medias = new ArrayList<>();
                    medias.add(0, this.message.getGifURL());
                    listener.onImageClicked(this.message, medias, 0);
                    pauseAudio();
                }

            }
        }else if (v.getId() == ResourceIds.pdfLayout) {
            // The pdf and video branches pass the whole message rather than a URL, so the listener
            // must read the content fields itself.
            if (listener != null) {
                listener.onItemClicked(this.message);
                pauseAudio();
            }
        }
        else if (v.getId() == ResourceIds.videoLayout) {
            if (listener != null) {

                listener.onItemClicked(this.message);
                pauseAudio();
            }
        }else if (v.getId() == ResourceIds.replyLayout) {
            // replyFor may be null here; the listener receives it as-is.
            if (listener != null && message!=null) {

                listener.onReplyLayoutClicked(this.message.getReplyFor());

            }
        }

    }

    /**
     * Always consumes the long press so a normal click is not also fired afterwards.
     */
    @Override
    public boolean onLongClick(View v) {
        // On the outer container, media messages consume the long press silently; only text-only
        // messages report it, since their media children handle long presses themselves.
        if (v.getId() == ResourceIds.messageContainer) {
            if (listener != null) {

                if (message.getImageURL() != null && !message.getImageURL().isEmpty()) {
                      return  true;
                } else if (message.getVideoURL() != null && !message.getVideoURL().isEmpty()) {
                      return  true;
                }else if(message.getAudioURL() != null && !message.getAudioURL().isEmpty())
                {
                      return true;
                }else if(message.getPdfURL() != null && !message.getPdfURL().isEmpty())
                {
                      return true;
                }
                else {
                    // Reached only when none of the four media URLs is set. The third argument is
                    // false.
                    listener.onItemLongClicked(message, false, false,getAdapterPosition());
                }
            }
        } else if (v.getId() == ResourceIds.messageText) {
            if (listener != null) {
                // Text long presses always pass false as the third argument, whatever other fields
                // the message has.
                listener.onItemLongClicked(message, false, false,getAdapterPosition());
            }
        } else if (v.getId() == ResourceIds.messageImage) {
            if (listener != null) {
                // The image view always reports true as the third argument, whether it shows an
                // image, preview or gif.
                listener.onItemLongClicked(message, false, true,getAdapterPosition());
            }
        }else if (v.getId() == ResourceIds.pdfLayout) {
            if (listener != null) {
                // Passes false, so a pdf message reports false when pressed here but true when
                // pressed on its reply preview through the branch below.
                listener.onItemLongClicked(message, false, false,getAdapterPosition());
            }
        }
        else if ((v.getId() == ResourceIds.videoLayout) || (v.getId() == ResourceIds.audioLayout) || (v.getId()==ResourceIds.audioPlayer) || v.getId() == ResourceIds.replyLayout) {
            if (listener != null) {

                // Checks image, video, audio and pdf URLs in that order. Any one of them makes the
                // third argument true, and only a message with none of them passes false.
                if (message.getImageURL() != null && !message.getImageURL().isEmpty()) {
                    listener.onItemLongClicked(message, false, true,getAdapterPosition());

                } else if (message.getVideoURL() != null && !message.getVideoURL().isEmpty()) {
                    listener.onItemLongClicked(message, false, true,getAdapterPosition());
                }else if(message.getAudioURL() != null && !message.getAudioURL().isEmpty())
                {
                    listener.onItemLongClicked(message, false, true,getAdapterPosition());
                }else if(message.getPdfURL() != null && !message.getPdfURL().isEmpty())
                {
                    listener.onItemLongClicked(message, false, true,getAdapterPosition());
                }
                else {
                    listener.onItemLongClicked(message, false, false,getAdapterPosition());
                }
            }
        }
        // Returned on every path, including ids that match no branch.
        return  true;
    }

}
