package holder;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskLaborType;

/**
 * A labor type row of the task labor list: the type's name and a count field. What the user types
 * is written back into the bound type's count (empty or unreadable text counts as 0), which is
 * what LaborTypeAdapter.getTypesWithCount later reads.
 */
public class LaborTypeViewHolder extends RecyclerView.ViewHolder {
    private final TextView nameText;
    private final EditText countInput;
    private TaskLaborType laborType;

    public LaborTypeViewHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(ResourceIds.labor_type_name);
        countInput = itemView.findViewById(ResourceIds.labor_type_count);
        countInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (laborType == null) {
                    return;
                }
                int value = 0;
                try {
                    value = Integer.parseInt(s.toString().trim());
                } catch (NumberFormatException e) {
                    value = 0;
                }
                laborType.setCount(value);
            }
        });
    }

    public void bindLaborType(TaskLaborType type) {
        laborType = null;
        nameText.setText(type.getLaborType());
        countInput.setText(type.getCount() == null ? "" : String.valueOf(type.getCount()));
        laborType = type;
    }
}
