/*
 * Builds the screen shown before a quiz starts. populate inflates quiz_instruction_detail into
 * this layout and fills in the nugget's name, description and instruction text. From the nugget's
 * counts it shows or hides the timer row, the attempts-left text, the deadline row and the start
 * button, and it reports a start tap to the listener it was given. The instruction text is the
 * nugget's own instruction followed by a paragraph from buildInstruction, which combines the
 * deadline, the allowed attempts and the duration that totalTimeInSec sums over the questions. An
 * attempt limit of zero counts as unlimited throughout.
 */
package com.renrirel.knownuggetssdk.views.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import java.util.Date;

public class QuizInstructionView extends LinearLayout {
    public QuizInstructionView(Context context) {
        super(context);
    }

    public QuizInstructionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizInstructionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds up getTimeInSec over the non-null questions; a missing nugget, payload or question list
     * gives 0. For example, questions of 30 s, 45 s and a null entry give 75.
     */
    private long totalTimeInSec(Nugget nugget) {
        long total = 0;
        if (nugget != null && nugget.getPayload() != null && nugget.getPayload().getQuestions() != null) {
            for (int i = 0; i < nugget.getPayload().getQuestions().size(); i++) {
                if (nugget.getPayload().getQuestions().get(i) != null) {
                    total += nugget.getPayload().getQuestions().get(i).getTimeInSec();
                }
            }
        }
        return total;
    }

    /**
     * deadline is passed to new Date, so it is epoch milliseconds, and 0 means no expiry sentence.
     * If formatting throws, deadlineString stays empty.
     */
    private String buildInstruction(long deadline, long attempts, String formatSecondsDuration, Nugget nugget) {

        String deadlineString = "";
        String attemptText = "";
        String quizInstruction = "";

        try {
            deadlineString = DateTimeUtils.formatDateWithPattern(new Date(deadline), "dd MMM yy");
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Example: attempts 3 gives "a total of 3 times". A negative count matches no branch and
        // leaves attemptText empty.
        if (attempts == 1) {
            attemptText = "You can attempt this quiz only once to pass";
        } else if (attempts > 1) {
            attemptText = "You can attempt this quiz a total of " + attempts + " times to pass";
        } else if (attempts == 0) {
            attemptText = "You can attempt this quiz any number of times to pass";
        }


        // Four variants come from timed or untimed combined with having a deadline or not; only
        // the timed ones include formatSecondsDuration.
        if (nugget.isIsTimer()) {

            if (deadline != 0) {
                quizInstruction =
                        "This quiz expires on " + deadlineString + ".\n"
                                + attemptText + ". This is a timed quiz and must be completed within "
                                + formatSecondsDuration + " .Please start the quiz only when you will be uninterrupted.";
            } else {
                quizInstruction =
                        attemptText + ". This is a timed quiz and must be completed within "
                                + formatSecondsDuration + " .Please start the quiz only when you will be uninterrupted.";
            }

        } else {
            if (deadline != 0) {
                quizInstruction =
                        "This quiz expires on " + deadlineString + ".\n"
                                + attemptText + ". There is no time limit to complete the quiz";
            } else {
                quizInstruction = attemptText + ". There is no time limit to complete the quiz";
            }
        }


        return quizInstruction;
    }

    protected void populate(final Nugget nugget, final QuizView.OnStarQuizListener starQuizListener) {

        View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.quiz_instruction_detail, this, true);

        TextView tvQuecount = view.findViewById(ResourceIds.tv_qui_count_det);
        TextView tvDescription = view.findViewById(ResourceIds.tv_desc_detail);
        TextView tvInstruction = view.findViewById(ResourceIds.tv_instruction);
        TextView tvTimer = view.findViewById(ResourceIds.tv_timer);
        TextView tvAttemts = view.findViewById(ResourceIds.tv_attempts);
        TextView tvDeadline = view.findViewById(ResourceIds.tv_deadline);

        LinearLayout llDate = view.findViewById(ResourceIds.ll_date);
        LinearLayout llTimer = view.findViewById(ResourceIds.ll_timer);

        tvQuecount.setText(nugget.getName());
        tvDescription.setText(nugget.getDescription());
        // The generated paragraph is joined to getInstruction() with no separator. totalTimeInSec
        // runs here and again for the timer text.
        tvInstruction.setText(nugget.getInstruction() + buildInstruction(nugget.getDeadline(), nugget.getAttempts(), DateTimeUtils.formatSecondsDuration(totalTimeInSec(nugget)), nugget));

        if (nugget.isIsTimer()) {

            llTimer.setVisibility(View.VISIBLE);

            tvTimer.setText(view.getContext().getString(ResourceIds3.quiz_duration)
                    + " " + DateTimeUtils.formatSecondsDuration(totalTimeInSec(nugget)));
        } else {
            llTimer.setVisibility(GONE);
        }

        String attempts = "";

        // Remaining attempts are attempts minus attempted. For 3 and 2 the result is 1, giving the
        // one_attemt_left string; for 3 and 1 it is 2, giving "2 " plus attempts_left. A limit of
        // 0 gives zero or less, so unlimited quizzes show no count.
        if ((nugget.getAttempts() - nugget.getAttempted()) == 1) {
            attempts = view.getContext().getString(ResourceIds3.one_attemt_left);
        } else if (nugget.getAttempts() - nugget.getAttempted() > 1) {
            attempts = nugget.getAttempts() - nugget.getAttempted() + " " + view.getContext().getString(ResourceIds3.attempts_left);
        } else {
            attempts = "";
        }

        if (!attempts.isEmpty()) {
            tvAttemts.setVisibility(View.VISIBLE);
            tvAttemts.setText(attempts);
        } else {
            // INVISIBLE keeps the row's space in the layout, whereas the timer row above uses
            // GONE.
            tvAttemts.setVisibility(INVISIBLE);
        }

        if (nugget.getDeadline() != 0) {
            llDate.setVisibility(View.VISIBLE);
            // Shows a four-digit year, unlike the two-digit year in the instruction text, and this
            // call has no try/catch around it.
            tvDeadline.setText(view.getContext().getString(ResourceIds3.quiz_due_on) + " " + DateTimeUtils.formatDateWithPattern(new Date(nugget.getDeadline()), "dd MMM yyyy"));
        } else {
            llDate.setVisibility(INVISIBLE);
        }

        Button btnStart = view.findViewById(ResourceIds.btn_start_quiz);

        // Zero attempts means unlimited attempts
        if (nugget.getAttempts() == 0) {
            btnStart.setVisibility(VISIBLE);
        } else if ((nugget.getAttempts() - nugget.getAttempted()) > 0) {
            btnStart.setVisibility(VISIBLE);
        } else {
            btnStart.setVisibility(GONE);
        }
        // When no listener is given, the button can still show but a tap does nothing.
        btnStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (starQuizListener != null) {
                    starQuizListener.onStartQuizClicked();
                }
            }
        });
    }
}
