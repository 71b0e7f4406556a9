/*
 * Builds the day view item binding by finding 29 views by id once, at construction, and handing
 * them to the base class; the root is not itself one of them. There are no variables or observed
 * fields, so the overrides only refuse variables, report no pending work and request an empty
 * rebind.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;

import com.renrirel.knownuggetssdk.R;

/**
 * Binding of layout/item_day_view.xml (the SDK mapper's entry for that layout): the day view item's sections, avatar, texts, icons and times.
 */
public class ItemDayViewBinding extends DetailLayoutBinding {

  public ItemDayViewBinding(DataBindingComponent component, View root) {
    // Argument order must match the base constructor's parameters. findViewById's generic result
    // is cast to each parameter type, so a view of the wrong type throws ClassCastException here,
    // while two same-typed TextViews in swapped order compile and show each other's text. An id
    // absent from the layout yields null in its field.
    super(component, root, 0, root.findViewById(R.id.top_layout), root.findViewById(R.id.middle_layout), root.findViewById(R.id.bottom_layout), root.findViewById(R.id.footer_layout), root.findViewById(R.id.content_layout), root.findViewById(R.id.start_guideline), root.findViewById(R.id.end_guideline), root.findViewById(R.id.avatar_image), root.findViewById(R.id.info_layout), root.findViewById(R.id.divider), root.findViewById(R.id.title_text), root.findViewById(R.id.subtitle_text), root.findViewById(R.id.date_text), root.findViewById(R.id.author_text), root.findViewById(R.id.price_text), root.findViewById(R.id.count_text), root.findViewById(R.id.status_text), root.findViewById(R.id.tag_text), root.findViewById(R.id.label_text), root.findViewById(R.id.badge_text), root.findViewById(R.id.badge_sub_text), root.findViewById(R.id.footer_text), root.findViewById(R.id.left_icon), root.findViewById(R.id.right_icon), root.findViewById(R.id.tv_start_time), root.findViewById(R.id.tv_end_time), root.findViewById(R.id.tv_rem_time), root.findViewById(R.id.tv_exp_time), root.findViewById(R.id.tv_time_balance));
    root.setTag(null);
    setRootTag(root);
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public void invalidateAll() {
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }
}
