/*
 * List row for one form: the constructor finds the name, complete-by and info views once, and bind
 * fills them for a given form and re-attaches the row and info click handlers. The action-on flag,
 * set before binding, decides whether the deadline line can show.
 */
package app.forms;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;

import java.text.DateFormat;
import java.util.Date;

import forms.adapters.FormsAdapter;

/**
 * One form the user can fill, in FormsAdapter's list and ExpandableNewFormAdapter's groups
 * (written from those callers): the form's name, an info button, and in action-on mode the date
 * the form is to be completed by. A compact row has no info button.
 */
public class UserFormViewHolder extends RecyclerView.ViewHolder {

    private final TextView nameText;
    private final TextView completeByText;
    private final View infoButton;
    /**
     * Nothing sets it back to false, so it stays on for the holder's whole life.
     */
    private boolean actionOnMode = false;

    public UserFormViewHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(ResourceIds.userFormName);
        completeByText = itemView.findViewById(ResourceIds.userFormCompleteBy);
        infoButton = itemView.findViewById(ResourceIds.userFormInfo);
    }

    /** Rows of forms that wait for the user's action show their complete-by date. */
    public void setActionOnMode() {
        actionOnMode = true;
    }

    public void bind(final UserForm userForm, final FormsAdapter.UserFormListener listener, boolean compact) {
        nameText.setText(userForm.getName());
        // The deadline is read as epoch milliseconds; 0 or less hides the line, as does action-on
        // mode being off.
        if (actionOnMode && userForm.getRemindCompleteBy() > 0) {
            // Medium date plus short time in the default locale fills the string's placeholder.
            completeByText.setText(itemView.getContext().getString(ResourceIds3.formCompleteBy,
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(userForm.getRemindCompleteBy()))));
            completeByText.setVisibility(View.VISIBLE);
        } else {
            completeByText.setVisibility(View.GONE);
        }
        infoButton.setVisibility(compact ? View.GONE : View.VISIBLE);
        // Listeners are replaced on every bind so they capture the current form; the position is
        // read at click time and may be NO_POSITION (-1) once the row is gone.
        itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFormClicked(userForm, getBindingAdapterPosition());
            }
        });
        infoButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onInfoClicked(userForm, getBindingAdapterPosition());
            }
        });
    }
}
