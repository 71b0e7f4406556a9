/*
 * Shortens its own text to either a line count or a character count, then appends an ellipsis and
 * a clickable "see more" label. Tapping the label restores the saved full text and appends a
 * clickable "view less" label, and tapping that truncates again. The truncation runs inside a
 * one-shot global-layout listener, because line offsets only exist once layout is done.
 * setShowingLine or setShowingChar starts the cycle through applyTruncation, then addShowMoreSpan,
 * then addShowLessSpan. originalText is the shared state: it is captured once per setShowing call,
 * guarded by textSaved, and restored on expand.
 */
package com.renrirel.knownuggetssdk.customViews;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ColorIds;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

@Instrumented
public class ReadMoreTextView extends TextView {

    private static final String TAG = ReadMoreTextView.class.getName();
    /**
     * Used when byChars is false; setShowingLine only rejects 0.
     */
    private int lineLimit = 1;
    private int charLimit;

    private String showMoreText = "see more";
    private String showLessText = "view less";
    private String ellipsis = "...";
    /**
     * Extra characters removed in line mode so that the ellipsis and label fit on the last kept
     * line.
     */
    private int trimGap = 5;

    private String originalText;
    /**
     * Reset by each setShowing call so the next layout pass re-captures the current text as the
     * full text.
     */
    private boolean textSaved;
    private boolean byChars;
    private int showMoreColor = ColorIds.readMoreTextColor;
    private int showLessColor = ColorIds.readMoreTextColor;

    public ReadMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers a new listener on each call, so the truncation happens on the next layout pass
     * rather than immediately.
     */
    private void applyTruncation() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                try {
                    String text = getText().toString();
                    if (!textSaved) {
                        originalText = getText().toString();
                        textSaved = true;
                    }
                    String tempText = "";
                    if (!byChars) {
                        // When the text already fits in lineLimit lines there is nothing to cut,
                        // so the error is logged, the listener is removed and the text stays as it
                        // is.
                        if (lineLimit >= getLineCount()) {
                            try {
                                throw new Exception("Line Number cannot be exceed total line count");
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogInstrumentation.e(TAG, "Error: " + e.getMessage());
                                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                return;
                            }
                        }
                        int start = 0;
                        // getLineEnd(i) is the exclusive end offset of line i, so joining
                        // start..end for each line rebuilds the first lineLimit lines exactly.
                        for (int i = 0; i < lineLimit; i++) {
                            int end = getLayout().getLineEnd(i);
                            tempText = tempText + text.substring(start, end);
                            start = end;
                        }
                        // With the defaults this removes 3 + 8 + 5 = 16 characters. If the kept
                        // lines are shorter than that, the end index goes negative, substring
                        // throws, and the outer catch skips the update with the listener still
                        // attached.
                        String modifiedStr = tempText.substring(0, tempText.length() - (ellipsis.length() + showMoreText.length() +trimGap));
                        LogInstrumentation.d(TAG, "Text: " + modifiedStr);
                        LogInstrumentation.d(TAG, "Text: " + tempText);

                        setText(modifiedStr + ellipsis + showMoreText);
                    }
                    else {
                        // Only a stack trace is printed here and execution continues. A charLimit
                        // above the text length makes the substring below throw into the outer
                        // catch, while an equal one still appends the label.
                        if (charLimit >= text.length()) {
                            try {
                                throw new Exception("Character count cannot be exceed total line count");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // For example, charLimit 10 gives the first 10 characters followed by
                        // "...see more".
                        String tmpText = text.substring(0, charLimit)+ellipsis+showMoreText;
                        setText(tmpText);
                        LogInstrumentation.d(TAG, "Text: " + tmpText);
                    }

                    addShowMoreSpan();
                    // Removing the listener here keeps later layout passes from truncating the
                    // already shortened text again.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Depends on the current text ending with ellipsis + showMoreText, as both branches of
     * applyTruncation guarantee. The span covers those last 11 characters with the defaults.
     */
    private void addShowMoreSpan() {
        SpannableString spannableString = new SpannableString(getText());
        LogInstrumentation.d(TAG, "Text: " + getText());

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Lifts the cap set by setShowingLine so the restored full text is not clipped.
                setMaxLines(Integer.MAX_VALUE);
                setText(originalText);
                addShowLessSpan();
                LogInstrumentation.d(TAG, "Item clicked: " + originalText);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(clickableSpan, getText().length() - (ellipsis.length() + showMoreText.length()), getText().length(), 0);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.readMoreTextColor)), getText().length() - (ellipsis.length() + showMoreText.length()), getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // ClickableSpan only receives taps when a LinkMovementMethod is installed on the view.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(spannableString, BufferType.SPANNABLE);
    }

    private void addShowLessSpan() {
        // The label is added with a leading space, and only the label itself (not the space)
        // becomes clickable.
        String str = getText() + " " + showLessText;
        SpannableString spannableString = new SpannableString(str);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Puts the line cap back in line mode before re-truncating. textSaved is still
                // true here, so originalText keeps the full text.
                setMaxLines(byChars ? Integer.MAX_VALUE : lineLimit);
                applyTruncation();
                LogInstrumentation.d(TAG, "Item clicked: ");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        spannableString.setSpan(clickableSpan, str.length() - showLessText.length(), str.length(), 0);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.readMoreTextColor)), str.length() - showLessText.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(spannableString, BufferType.SPANNABLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Keeps the XML-supplied text as the full text even before any setShowing call.
        originalText = getText().toString();
    }

    public void setShowLessText(String showLessText) {
        this.showLessText = showLessText;
    }

    public void setShowMoreText(String showMoreText) {
        this.showMoreText = showMoreText;
    }

    public void setShowLessTextColor(int showLessColor) {
        this.showLessColor = showLessColor;
    }

    public void setShowMoreColor(int showMoreColor) {
        this.showMoreColor = showMoreColor;
    }

    /**
     * A value of 0 is rejected with only a printed stack trace; any other value switches to
     * character mode and truncates on the next layout.
     */
    public void setShowingChar(int charLimit) {
        if (charLimit != 0) {
            byChars = true;
            this.charLimit = charLimit;
            textSaved = false;
            applyTruncation();
        } else {
            try {
                throw new Exception("Character length cannot be 0");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * setMaxLines is applied before the truncation pass; a value of 0 is rejected in the same way
     * as in setShowingChar.
     */
    public void setShowingLine(int lineLimit) {
        if (lineLimit != 0) {
            byChars = false;
            this.lineLimit = lineLimit;
            textSaved = false;
            setMaxLines(lineLimit);
            applyTruncation();
        } else {
            try {
                throw new Exception("Line Number cannot be 0");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


}
