/*
 * Wraps one inflated item_quiz_multi_type view and exposes its QuizTextOptionView as quizView,
 * giving callers a plain ViewBinding with no data-binding bookkeeping.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard.QuizTextOptionView;

/**
 * View binding of layout/item_quiz_multi_type.xml: one answer choice of a quiz question.
 */
public final class ItemQuizMultiTypeBinding implements ViewBinding {
  @NonNull
  private final View rootView;
  @NonNull
  public final QuizTextOptionView quizView;

  private ItemQuizMultiTypeBinding(@NonNull View rootView) {
    this.rootView = rootView;
    // Looked up once here; a layout with no R.id.quizView leaves this field null.
    this.quizView = rootView.findViewById(R.id.quizView);
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizMultiTypeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so parent only lends layout params; the view is added below only
    // when attachToParent asks, and that path needs a non-null parent.
    View root = inflater.inflate(R.layout.item_quiz_multi_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ItemQuizMultiTypeBinding(root);
  }
}
