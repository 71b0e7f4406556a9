/*
 * Records microphone audio into a fixed file as soon as the dialog is constructed, and shows a
 * timer while recording runs. Recording ends in one of three ways: the stop button, the
 * three-minute deadline, or a discard confirmed from the cancel button or the back key. The stop
 * button, when a recorder was running, and the deadline both notify the ConfirmListener before
 * dismissing; a discard deletes the file instead. The timer runnable and stopRecording share the
 * counter fields, and resetState clears them and halts the timer. The file path lives in the
 * static outputPath, so the most recently built dialog sets which path callers read.
 */
package app.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.BrIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import java.io.File;
import java.io.IOException;

public class AudioRecorderDialog extends BottomSheetDialog implements View.OnClickListener {
  /**
   * Assigned on every construction. Each dialog builds the same file name inside the app's
   * external Movies files directory.
   */
  public static String outputPath;
  private MediaRecorder recorder;
  private Context context;
  private TextView timerText;
  private ImageView stopButton;
  private ImageView cancelButton;
  /**
   * The uptime in milliseconds at which recording must end. It stays 0 until recording starts.
   */
  private long deadline = 0L;
  /**
   * The deadline minus the current uptime, recomputed on each timer pass. It starts at 0, so the
   * first pass takes the counting branch.
   */
  private long remainingMs = 0L;
  /**
   * Added to remainingMs to form the displayed total. Within this class it is only ever 0, so the
   * label shows the time left rather than the time recorded.
   */
  private long elapsedMs = 0L;
  private long recordedMs = 0L;
  private int seconds = 0;
  private int minutes = 0;
  private int millis = 0;
  private Handler handler;
  private AudioRecorderDialog.ConfirmListener listener;
  private boolean cancellable;
  private Runnable timerRunnable;

  public AudioRecorderDialog(Context context, int theme) {
	super(context, theme);
	// The handler and the timer runnable must exist before initView, because initView starts
	// recording and posts the runnable immediately.
	this.handler = new Handler();
	this.cancellable = true;
	this.timerRunnable = new Runnable() {
	  @Override
	  public void run() {
		// The branch is chosen from the remainingMs stored by the previous pass, so one pass after
		// the deadline still updates the label before the finish branch runs.
		if(AudioRecorderDialog.getRemainingMs(AudioRecorderDialog.this) >= 0L) {
		  AudioRecorderDialog.setRemainingMs(AudioRecorderDialog.this, AudioRecorderDialog.getDeadline(AudioRecorderDialog.this) - SystemClock.uptimeMillis());
		  // Just after the start, remainingMs is about 180,000, so the label counts down. For
		  // example, 125,400 ms gives 125 s, which is 125 / 60 = 2 minutes and 125 % 60 = 5
		  // seconds, shown as 2:05, with millis at 400.
		  long totalMs = AudioRecorderDialog.getElapsedMs(AudioRecorderDialog.this) + AudioRecorderDialog.getRemainingMs(AudioRecorderDialog.this);
		  AudioRecorderDialog.setRecordedMs(AudioRecorderDialog.this, totalMs);
		  int totalSeconds = (int)(totalMs / 1000L);
		  AudioRecorderDialog.setSeconds(AudioRecorderDialog.this, totalSeconds);
		  AudioRecorderDialog.setMinutes(AudioRecorderDialog.this, totalSeconds / 60);
		  AudioRecorderDialog.setSeconds(AudioRecorderDialog.this, totalSeconds % 60);
		  AudioRecorderDialog.setMillis(AudioRecorderDialog.this, (int)(totalMs % 1000L));
		  AudioRecorderDialog.getTimerText(AudioRecorderDialog.this).setText(AudioRecorderDialog.getMinutes(AudioRecorderDialog.this) + ":" + String.format("%02d", new Object[]{Integer.valueOf(AudioRecorderDialog.getSeconds(AudioRecorderDialog.this))}));
		  // Reposting with no delay refreshes the label on every pass of the looper, until
		  // resetState removes the runnable.
		  AudioRecorderDialog.getHandler(AudioRecorderDialog.this).postDelayed(this, 0L);
		} else {
		  // time is up: finish the recording and confirm it
		  (new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
			  // Runs one second after the deadline pass, on a separate Handler that resetState
			  // does not clear. The else branch does not repost the timer, so the tick loop ends
			  // there.
			  AudioRecorderDialog.finishRecording(AudioRecorderDialog.this);
			  AudioRecorderDialog.ConfirmListener confirmListener = AudioRecorderDialog.getListener(AudioRecorderDialog.this);
			  if(confirmListener != null) {
				confirmListener.onYesClicked();
			  }

			  AudioRecorderDialog.this.dismiss();
			}
		  }, 1000L);
		}

	  }
	};
	this.initView(context);
  }

  static Handler getHandler(AudioRecorderDialog dialog) {
	return dialog.handler;
  }

  static AudioRecorderDialog.ConfirmListener getListener(AudioRecorderDialog dialog) {
	return dialog.listener;
  }

  static void setRemainingMs(AudioRecorderDialog dialog, long value) {
	dialog.remainingMs = value;
  }

  static void setRecordedMs(AudioRecorderDialog dialog, long value) {
	dialog.recordedMs = value;
  }

  static void setSeconds(AudioRecorderDialog dialog, int value) {
	dialog.seconds = value;
  }

  static void setMinutes(AudioRecorderDialog dialog, int value) {
	dialog.minutes = value;
  }

  static void setMillis(AudioRecorderDialog dialog, int value) {
	dialog.millis = value;
  }

  /**
   * Static accessors that the timer runnable and the listeners use to reach private members.
   */
  static void handleBackPressed(AudioRecorderDialog dialog) {
	dialog.showDiscardConfirm();
  }

  static void finishRecording(AudioRecorderDialog dialog) {
	dialog.stopRecording();
  }

  static TextView getTimerText(AudioRecorderDialog dialog) {
	return dialog.timerText;
  }

  static long getDeadline(AudioRecorderDialog dialog) {
	return dialog.deadline;
  }

  static long getRemainingMs(AudioRecorderDialog dialog) {
	return dialog.remainingMs;
  }

  static long getElapsedMs(AudioRecorderDialog dialog) {
	return dialog.elapsedMs;
  }

  static int getSeconds(AudioRecorderDialog dialog) {
	return dialog.seconds;
  }

  static int getMinutes(AudioRecorderDialog dialog) {
	return dialog.minutes;
  }

  /**
   * Asks whether to discard the recording. Cancel leaves recording running. OK stops recording,
   * deletes the file at outputPath and dismisses, without calling the ConfirmListener. Any
   * exception while building or showing the alert is printed and ignored.
   */
  private void showDiscardConfirm() {
	try {
	  Context dialogContext = this.context;
	  int title = StringIds.discardRecordingTitle;
	  int message = StringIds.discardRecordingMessage;
	  int okText = StringIds.dialogOk;
	  int cancelText = StringIds.dialogCancel;
	  AlertDialogHelper.OkCancelListener okCancelListener = new AlertDialogHelper.OkCancelListener() {
		@Override
		public void onCancelClicked() {
		}

		@Override
		public void onOkClicked() {
		  AudioRecorderDialog.finishRecording(AudioRecorderDialog.this);
		  FileUtils.deleteFile(AudioRecorderDialog.outputPath);
		  AudioRecorderDialog.this.dismiss();
		}
	  };
	  AlertDialogHelper.showTitleMessageDialog(dialogContext, title, message, okText, cancelText, true, false, okCancelListener);
	} catch (Exception e) {
	  e.printStackTrace();
	}

  }

  private void initView(Context context) {
	this.context = context;
	StringBuilder pathBuilder = new StringBuilder();
	pathBuilder.append(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString());
	pathBuilder.append(File.separator);
	pathBuilder.append("AudioSample.mp3");
	outputPath = pathBuilder.toString();
	View view = this.getLayoutInflater().inflate(BrIds.dialogAudioRecorder, null);
	this.setContentView(view);
	// Not cancelable, so back presses and outside touches do not close the sheet; the key listener
	// below sends back presses to the discard prompt instead.
	this.setCancelable(false);
	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
	  @Override
	  public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		// Handles only key down and consumes all keys; back asks to discard.
		if(event.getAction() != KeyEvent.ACTION_DOWN) {
		  return true;
		} else {
		  if(keyCode == KeyEvent.KEYCODE_BACK) {
			AudioRecorderDialog.handleBackPressed(AudioRecorderDialog.this);
		  }

		  return true;
		}
	  }
	};
	this.setOnKeyListener(keyListener);
	BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
	// Only logs four sheet states for debugging, and any other state value is ignored.
	BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {
	  @Override
	  public void onSlide(View bottomSheet, float slideOffset) {
	  }

	  @Override
	  public void onStateChanged(View bottomSheet, int newState) {
		if(newState == 4) {
		  LogHelper.logDebug("BS", "Collapsed");
		} else if(newState == 1) {
		  LogHelper.logDebug("BS", "Dragging");
		} else if(newState == 2) {
		  LogHelper.logDebug("BS", "Settling");
		} else if(newState == 5) {
		  LogHelper.logDebug("BS", "Hidden");
		}

	  }
	};
	behavior.addBottomSheetCallback(callback);
	this.timerText = (TextView)view.findViewById(ResourceIds.timerText);
	this.stopButton = (ImageView)view.findViewById(ResourceIds.stopButton);
	this.cancelButton = (ImageView)view.findViewById(ResourceIds.cancelButton);
	this.stopButton.setOnClickListener(this);
	this.cancelButton.setOnClickListener(this);
	// Recording starts while the dialog is still being constructed, before show is called.
	this.startRecording();
  }

  private void resetState() {
	this.deadline = 0L;
	this.remainingMs = 0L;
	this.elapsedMs = 0L;
	this.recordedMs = 0L;
	this.seconds = 0;
	this.minutes = 0;
	this.millis = 0;
	this.handler.removeCallbacks(this.timerRunnable);
  }

  private void startRecording() {
	// A new recorder is created for each start. The source, format, encoder and output file are
	// all set before prepare, in the order MediaRecorder requires.
	this.recorder = new MediaRecorder();
	// The output is MPEG-4 with AAC, whatever the file extension says.
	this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	this.recorder.setOutputFile(outputPath);

	// If prepare or start fails, the error is logged, the recorder is released and the timer never
	// starts.
	try {
	  this.recorder.prepare();
	  this.recorder.start();
	  // The stop button appears only once start succeeds. As an example of the deadline, a
	  // recording started at uptime 50,000 ms must end at 230,000 ms.
	  this.stopButton.setVisibility(View.VISIBLE);
	  // recording is limited to three minutes
	  this.deadline = SystemClock.uptimeMillis() + 180000L;
	  this.handler.postDelayed(this.timerRunnable, 0L);
	} catch (IllegalStateException e) {
	  e.printStackTrace();
	  this.recorder.release();
	  this.recorder = null;
	} catch (IOException e) {
	  e.printStackTrace();
	  this.recorder.release();
	  this.recorder = null;
	}

  }

  private void stopRecording() {
	try {
	  // stop throws if nothing was recorded; the recorder is still released and the state reset.
	  this.recorder.stop();
	} catch (IllegalStateException e) {
	  e.printStackTrace();
	} catch (RuntimeException e) {
	  e.printStackTrace();
	} finally {
	  // recorder is null if start failed or recording has already stopped. In that case stop
	  // throws a NullPointerException, which is caught as a RuntimeException, and release is
	  // skipped.
	  if(this.recorder != null) {
		this.recorder.release();
		this.recorder = null;
	  }
	  this.resetState();
	}

  }

  public void setListener(AudioRecorderDialog.ConfirmListener listener) {
	this.listener = listener;
  }

  public void setCancellable(boolean cancellable) {
	this.cancellable = cancellable;
  }

  @Override
  public void onClick(View view) {
	if(view.getId() == ResourceIds.stopButton) {
	  // Captured before stopRecording nulls the recorder, so the listener hears only about a
	  // recording that actually started.
	  boolean started = this.recorder != null;
	  this.stopRecording();
	  AudioRecorderDialog.ConfirmListener confirmListener = this.listener;
	  if(started && confirmListener != null) {
		confirmListener.onYesClicked();
	  }

	  this.dismiss();
	} else if(view.getId() == ResourceIds.cancelButton) {
	  this.showDiscardConfirm();
	}

  }

  /**
   * Called when a recording ends normally: from the stop button after a successful start, or one
   * second after the time limit passes.
   */
  public interface ConfirmListener {
	void onYesClicked();
  }
}
