/*
 * Declares the poll's question text and option list as final fields and offers inflate overloads
 * that build the concrete binding from interaction_poll.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;

/**
 * Holds the views of the interaction_poll layout: a poll laid over a story card (PollsView), its
 * question and the list of options.
 */
public abstract class InteractionPollBinding extends ViewDataBinding {
  public final TextView questionText;

  public final RecyclerView optionsRecycler;

  protected InteractionPollBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView questionText, RecyclerView optionsRecycler) {
    super(_bindingComponent, _root, _localFieldCount);
    this.questionText = questionText;
    this.optionsRecycler = optionsRecycler;
  }

  /**
   * Passes a null parent and no attach, so the root's XML layout params are not resolved against
   * any parent and the caller must add the view itself.
   */
  public static InteractionPollBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a non-null root and attachToRoot true, the inflated view is added to root before the
   * binding returns.
   */
  public static InteractionPollBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return ViewDataBinding.<InteractionPollBinding>inflateInternal(inflater,
        R.layout.interaction_poll, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
