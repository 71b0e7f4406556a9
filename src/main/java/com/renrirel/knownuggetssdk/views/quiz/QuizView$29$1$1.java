package com.renrirel.knownuggetssdk.views.quiz;

import hotspot.HotSpotClickListener;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

@Instrumented
class QuizView$29$1$1 implements HotSpotClickListener {
    final QuizView$29$1 this$2;

    QuizView$29$1$1(QuizView$29$1 this$2) {
        this.this$2 = this$2;
    }

    /**
     * Reports a hotspot answer as the string "1" when the tap was inside a region and "0" when
     * outside.
     */
    @Override
    public void onHotSpotClicked(boolean inside) {
        if (inside) {
            this.this$2.this$1.this$0.respond(Integer.toString(1), true);
            LogInstrumentation.d("hotspotclicked", "inside");
        } else {
            this.this$2.this$1.this$0.respond(Integer.toString(0), true);
            LogInstrumentation.d("hotspotclicked", "outside");
        }
    }
}
