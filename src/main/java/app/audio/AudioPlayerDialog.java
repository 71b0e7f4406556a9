/*
 * Plays audio from a URL in a bottom sheet with play and pause icons, a spinner, a seek bar, and
 * position and duration labels. playAudio builds an ExoPlayer for the URL, registers this dialog
 * as its listener and calls setupListeners. setupListeners wires the buttons and the seek bar and
 * starts a polling loop: ProgressUpdater reads the player, then asks PlayerHandler to post it
 * again 100 ms later. Player loading and state callbacks swap between the spinner and the two
 * icons. onStop clears the handler's pending posts and messages, and detaching from the window
 * stops and releases the player.
 */
package app.audio;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.BrIds;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AudioPlayerDialog extends BottomSheetDialog implements Player.Listener {
  /**
   * Both loop objects are built during field initialization, before the constructor body runs, and
   * they hold the dialog only through weak references, so queued posts do not keep a closed dialog
   * reachable.
   */
  private final AudioPlayerDialog.PlayerHandler handler = new AudioPlayerDialog.PlayerHandler(this);
  private final AudioPlayerDialog.ProgressUpdater updateRunnable = new AudioPlayerDialog.ProgressUpdater(this);
  private ProgressBar progressBar;
  /**
   * Null until playAudio runs, and null again after the dialog detaches from the window. The
   * updater and the seek listener check it for null.
   */
  private ExoPlayer player;
  private ImageView playButton;
  private ImageView pauseButton;
  private SeekBar seekBar;
  private TextView durationText;
  private TextView positionText;

  public AudioPlayerDialog(Context context, int theme) {
	super(context, theme);
	this.initView(context);
  }

  /**
   * Static accessors through which the nested and anonymous classes below reach this dialog's
   * private members.
   */
  static void callShowPauseButton(AudioPlayerDialog dialog) {
	dialog.showPauseButton();
  }

  static void callShowPlayButton(AudioPlayerDialog dialog) {
	dialog.showPlayButton();
  }

  public static AudioPlayerDialog create(Context context, int theme) {
	return new AudioPlayerDialog(context, theme);
  }

  private void showPauseButton() {
	// INVISIBLE rather than GONE, so the buttons swap without shifting the layout.
	this.playButton.setVisibility(View.INVISIBLE);
	this.pauseButton.setVisibility(View.VISIBLE);
	this.progressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * The layout is set as content before the sheet behavior is looked up, because the behavior is
   * taken from the view's parent, and an inflated view with no root has no parent until
   * setContentView attaches it.
   */
  private void initView(Context context) {
	View view = this.getLayoutInflater().inflate(BrIds.dialogAudioPlayer, null);
	this.setContentView(view);
	BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
	AudioPlayerDialog.SheetCallback callback = new AudioPlayerDialog.SheetCallback();
	behavior.addBottomSheetCallback(callback);
	this.bindViews(view);
  }

  static void callShowLoading(AudioPlayerDialog dialog) {
	dialog.showLoading();
  }

  private void bindViews(View view) {
	this.progressBar = (ProgressBar) view.findViewById(ResourceIds.progressBar);
	this.playButton = (ImageView) view.findViewById(ResourceIds.playButton);
	this.pauseButton = (ImageView) view.findViewById(ResourceIds.pauseButton);
	this.seekBar = (SeekBar) view.findViewById(ResourceIds.seekBar);
	this.durationText = (TextView) view.findViewById(ResourceIds.durationText);
	this.positionText = (TextView) view.findViewById(ResourceIds.positionText);
  }

  static SeekBar getSeekBar(AudioPlayerDialog dialog) {
	return dialog.seekBar;
  }

  private void showPlayButton() {
	this.playButton.setVisibility(View.VISIBLE);
	this.pauseButton.setVisibility(View.INVISIBLE);
	this.progressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Shows the spinner without hiding whichever play or pause icon is currently visible.
   */
  private void showLoading() {
	this.progressBar.setVisibility(View.VISIBLE);
  }

  static TextView getDurationText(AudioPlayerDialog dialog) {
	return dialog.durationText;
  }

  static TextView getPositionText(AudioPlayerDialog dialog) {
	return dialog.positionText;
  }

  static ExoPlayer getPlayer(AudioPlayerDialog dialog) {
	return dialog.player;
  }

  static AudioPlayerDialog.PlayerHandler getHandler(AudioPlayerDialog dialog) {
	return dialog.handler;
  }

  static AudioPlayerDialog.ProgressUpdater getUpdateRunnable(AudioPlayerDialog dialog) {
	return dialog.updateRunnable;
  }

  /**
   * When loading stops, the icon follows playWhenReady: pause while playback is wanted, play
   * otherwise. The spinner is then removed with GONE rather than INVISIBLE. When loading starts,
   * only the spinner is shown.
   */
  @Override
  public void onIsLoadingChanged(boolean loading) {
	if(!loading) {
	  if(this.player.getPlayWhenReady()) {
		this.showPauseButton();
	  } else {
		this.showPlayButton();
	  }

	  this.progressBar.setVisibility(View.GONE);
	} else {
	  this.showLoading();
	}

  }

  /**
   * Does nothing for a null or empty URL. Otherwise the URL first passes through MediaUrlResolver,
   * the spinner replaces the play button, and a new player prepares a progressive media source for
   * it. The duration label shows the caller's duration value until the first play click overwrites
   * it with the player's own duration.
   */
  public void playAudio(String url, double duration) {
	if(url != null && !url.isEmpty()) {
	  url = MediaUrlResolver.INSTANCE.rewriteUrl(url);
	  this.progressBar.setVisibility(View.VISIBLE);
	  this.playButton.setVisibility(View.GONE);
	  ExoPlayer exoPlayer = new SimpleExoPlayer.Builder(this.getContext()).build();
	  this.player = exoPlayer;
	  exoPlayer.setSeekParameters(null);
	  Context context = this.getContext();
	  String userAgent = Util.getUserAgent(this.getContext(), "KnowNuggetsSDK");
	  DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
	  MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
	  ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
	  this.player.prepare(mediaSource);
	  this.player.addListener(this);
	  this.durationText.setText(TimeAgo.getDuration(duration));
	  this.setupListeners();
	}

  }

  /**
   * Must run after playAudio has set the player, because the play click reads the player without a
   * null check. It also posts the first progress update 100 ms out, which starts the polling loop.
   */
  public void setupListeners() {
	this.playButton.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(View clicked) {
		long durationMs = AudioPlayerDialog.getPlayer(AudioPlayerDialog.this).getDuration();
		long checkMs = AudioPlayerDialog.getPlayer(AudioPlayerDialog.this).getDuration();
		long timeMs = AudioPlayerDialog.getPlayer(AudioPlayerDialog.this).getDuration();
		if((checkMs / 1000L + 1L) % 60L >= 0L) {
		  AudioPlayerDialog.callShowLoading(AudioPlayerDialog.this);
		  // The label uses minutes and seconds and drops whole hours. For example, 185,000 ms is
		  // 185 s; 185 % 3600 / 60 = 3 minutes and 185 % 60 = 5 seconds, so the label reads 03:05.
		  String durationLabel = String.format("%02d:%02d", new Object[]{Long.valueOf(durationMs / 1000L % 3600L / 60L), Long.valueOf(timeMs / 1000L % 60L)});
		  // Seek bar units are milliseconds, matching the position the updater writes and the
		  // value the seek listener passes to seekTo.
		  AudioPlayerDialog.getSeekBar(AudioPlayerDialog.this).setMax((int)AudioPlayerDialog.getPlayer(AudioPlayerDialog.this).getDuration());
		  AudioPlayerDialog.getDurationText(AudioPlayerDialog.this).setText(durationLabel);
		  AudioPlayerDialog.callShowPauseButton(AudioPlayerDialog.this);
		  // Positions are compared in 100 ms steps. A position of 59,950 and a duration of 59,980
		  // both give 599, so playback restarts from 0.
		  timeMs = AudioPlayerDialog.getPlayer(AudioPlayerDialog.this).getCurrentPosition();
		  durationMs = AudioPlayerDialog.getPlayer(AudioPlayerDialog.this).getDuration();
		  // restart from the beginning when playback already reached the end
		  if((int)timeMs / 100 == durationMs / 100L) {
			AudioPlayerDialog.getPlayer(AudioPlayerDialog.this).seekTo(0L);
		  }

		  AudioPlayerDialog.getPlayer(AudioPlayerDialog.this).setPlayWhenReady(true);
		}

	  }
	});
	this.pauseButton.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(View clicked) {
		// The icons swap first. Once playWhenReady is false, the updater stops moving the seek bar
		// and the position label.
		AudioPlayerDialog.callShowPlayButton(AudioPlayerDialog.this);
		AudioPlayerDialog.getPlayer(AudioPlayerDialog.this).setPlayWhenReady(false);
	  }
	});
	this.handler.postDelayed(this.updateRunnable, 100L);
	this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	  @Override
	  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		Player current = AudioPlayerDialog.getPlayer(AudioPlayerDialog.this);
		if(current != null && fromUser) {
		  current.seekTo((long)progress);
		}

	  }

	  @Override
	  public void onStartTrackingTouch(SeekBar bar) {
	  }

	  @Override
	  public void onStopTrackingTouch(SeekBar bar) {
	  }
	});
  }

  /**
   * Errors are only logged, and the icons stay as they were.
   */
  @Override
  public void onPlayerError(ExoPlaybackException error) {
	LogHelper.logError("AudioPlayerDialog", error.getMessage());
  }

  /**
   * READY hides the spinner and shows the icon that matches playWhenReady, and BUFFERING shows the
   * spinner. Other states change nothing here, so the end of playback is caught by the updater's
   * position check instead.
   */
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int state) {
	if(state == Player.STATE_READY) {
	  this.progressBar.setVisibility(View.GONE);
	  if(this.player.getPlayWhenReady()) {
		this.showPauseButton();
	  } else {
		this.showPlayButton();
	  }
	} else if(state == Player.STATE_BUFFERING) {
	  this.showLoading();
	}

  }

  /**
   * Stops the player, removes this listener and releases the player, then nulls the field so that
   * later updater ticks and seek events find no player.
   */
  @Override
  public void onDetachedFromWindow() {
	super.onDetachedFromWindow();
	Player current = this.player;
	if(current != null) {
	  current.stop();
	  this.player.removeListener(this);
	  this.player.release();
	  this.player = null;
	}

  }

  /**
   * Removes every pending post and message on the handler, which breaks the 100 ms update loop.
   */
  @Override
  protected void onStop() {
	super.onStop();
	this.handler.removeCallbacksAndMessages(null);
  }

  /**
   * Posts the updater again whenever any message arrives, unless the dialog has already been
   * collected. The message's content is never read.
   */
  private static final class PlayerHandler extends Handler {
	private WeakReference activity;

	public PlayerHandler(AudioPlayerDialog dialog) {
	  this.activity = new WeakReference(dialog);
	}

	@Override
	public void handleMessage(Message message) {
	  super.handleMessage(message);
	  AudioPlayerDialog dialog = (AudioPlayerDialog)this.activity.get();
	  if(dialog == null) {
		return;
	  }

	  this.post(AudioPlayerDialog.getUpdateRunnable(dialog));
	}
  }

  /**
   * One polling tick. While playback is wanted, it writes the position text and seek bar progress
   * and detects the end of playback. Whatever path it takes, the finally block schedules the next
   * tick 100 ms later through the handler.
   */
  private static final class ProgressUpdater implements Runnable {
	private WeakReference activity;

	public ProgressUpdater(AudioPlayerDialog dialog) {
	  this.activity = new WeakReference(dialog);
	}

	@Override
	public void run() {
	  AudioPlayerDialog dialog = (AudioPlayerDialog)this.activity.get();
	  if(dialog != null) {
		try {
		  ExoPlayer current = AudioPlayerDialog.getPlayer(dialog);
		  if(current != null) {
			SeekBar bar = AudioPlayerDialog.getSeekBar(dialog);
			if(bar != null) {
			  // While paused, a tick changes nothing but still reschedules itself.
			  if(AudioPlayerDialog.getPlayer(dialog).getPlayWhenReady()) {
				long minutes = AudioPlayerDialog.getPlayer(dialog).getCurrentPosition();
				// Whole hours are dropped. For example, 3,725,000 ms is 3725 s; 3725 % 3600 = 125,
				// and 125 / 60 = 2 minutes, while 3725 % 60 = 5 seconds, giving 02:05. When the
				// seconds part is zero, the label is set to 00:00 directly.
				minutes = minutes / 1000L % 3600L / 60L;
				long seconds = AudioPlayerDialog.getPlayer(dialog).getCurrentPosition() / 1000L % 60L;
				if(seconds > 0L) {
				  String positionLabel = String.format(Locale.getDefault(), "%02d:%02d", new Object[]{Long.valueOf(minutes), Long.valueOf(seconds)});
				  AudioPlayerDialog.getPositionText(dialog).setText(positionLabel);
				} else {
				  AudioPlayerDialog.getPositionText(dialog).setText("00:00");
				}

				AudioPlayerDialog.getSeekBar(dialog).setProgress((int)AudioPlayerDialog.getPlayer(dialog).getCurrentPosition());
				// The pause icon is forced on every tick during playback, which also hides the
				// spinner.
				AudioPlayerDialog.callShowPauseButton(dialog);
				long positionMs = AudioPlayerDialog.getPlayer(dialog).getCurrentPosition();
				// This uses the same 100 ms comparison as the play click. Once the end is reached,
				// playWhenReady is cleared, so the next play click seeks back to 0.
				long durationMs = AudioPlayerDialog.getPlayer(dialog).getDuration();
				// playback finished: switch back to the play button
				if((int)positionMs / 100 == durationMs / 100L) {
				  AudioPlayerDialog.callShowPlayButton(dialog);
				  AudioPlayerDialog.getPlayer(dialog).setPlayWhenReady(false);
				}
			  }
			}
		  }
		} catch (IllegalStateException e) {
		  // An IllegalStateException from any call in the tick is printed, and the loop still
		  // continues through the finally block.
		  e.printStackTrace();
		} finally {
		  AudioPlayerDialog.getHandler(dialog).sendEmptyMessageDelayed(1, 100L);
		}

	  }
	}
  }

  /**
   * Both callbacks are empty, so sheet slides and state changes trigger nothing in this dialog.
   */
  private class SheetCallback extends BottomSheetBehavior.BottomSheetCallback {
	@Override
	public void onSlide(View bottomSheet, float slideOffset) {
	}

	@Override
	public void onStateChanged(View bottomSheet, int newState) {
	}
  }
}
