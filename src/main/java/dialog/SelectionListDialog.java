/*
 * Builds an AlertDialog whose view is a vertical layout: an optional search EditText above a
 * ListView of item names. The setters must run before the dialog is created, because
 * onCreateDialog reads items, searchable and clearSelectionEnabled at that point. shown and the
 * ArrayAdapter are kept in step: shown holds the visible items, and the adapter holds their names
 * at the same positions, so a tap at position i picks shown.get(i).
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.ServiceCode;
import com.renrirel.knownuggetssdk.modelClasses.ServiceOrders;
import com.renrirel.knownuggetssdk.modelClasses.TaskFilterSelection;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter sheet's pick-one list (locations, sources, sort orders): items shown by name, an
 * optional search field that narrows them, and a Clear button. The listener hears the picked item
 * or the clear.
 */
public class SelectionListDialog extends DialogFragment {

    public interface OnSelectionListener {
        void onClearSelectionClicked();

        void onItemSelected(Object selectedItem);
    }

    /**
     * Filled by setItems. The search always filters from this full list, not from the previous
     * result.
     */
    private final List<Object> items = new ArrayList<>();
    private boolean searchable;
    private boolean clearSelectionEnabled = true;
    private OnSelectionListener listener;

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    /** Whether the dialog offers the Clear button (on by default). */
    public void setClearSelectionEnabled(boolean clearSelectionEnabled) {
        this.clearSelectionEnabled = clearSelectionEnabled;
    }

    public void setItems(List items) {
        // Clears before adding, so a second call keeps only the new list. items must be non-null.
        this.items.clear();
        this.items.addAll(items);
    }

    public void setSelectionListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Picks the display text by type. A User shows its first and last names joined by a space, and
     * ServiceOrders shows its key.
     */
    private static String nameOf(Object item) {
        if (item instanceof ConfigLocation) {
            return ((ConfigLocation) item).getName();
        }
        if (item instanceof TaskFilterSelection) {
            return ((TaskFilterSelection) item).getName();
        }
        if (item instanceof Project) {
            return ((Project) item).getName();
        }
        if (item instanceof User) {
            return ((User) item).getFirstName() + " " + ((User) item).getLastName();
        }
        if (item instanceof ServiceOrders) {
            return ((ServiceOrders) item).getKey();
        }
        if (item instanceof ServiceCode) {
            return ((ServiceCode) item).getServiceCode();
        }
        // Any other type falls back to String.valueOf, so null shows as "null" and other objects
        // show their toString.
        return String.valueOf(item);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // A copy, so narrowing shown never changes items.
        final List<Object> shown = new ArrayList<>(items);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        for (Object item : shown) {
            adapter.add(nameOf(item));
        }
        if (searchable) {
            EditText search = new EditText(requireContext());
            // Fixed ids let these views be found by id and let the framework keep their saved view
            // state.
            search.setId(R.id.selection_search);
            search.setHint(R.string.detail_search);
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Rebuilds both lists together on every text change, so the positions keep
                    // matching.
                    shown.clear();
                    // ArrayAdapter's clear and add notify the ListView themselves, so no explicit
                    // refresh is needed.
                    adapter.clear();
                    // The query is trimmed and lower-cased, then matched as a substring of each
                    // lower-cased name; for example, " lo " matches "Location 2".
                    String query = s.toString().trim().toLowerCase();
                    for (Object item : items) {
                        if (nameOf(item).toLowerCase().contains(query)) {
                            shown.add(item);
                            adapter.add(nameOf(item));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            content.addView(search);
        }
        ListView list = new ListView(requireContext());
        list.setId(R.id.selection_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                // Reads from shown, not items, so the pick is correct while a search narrows the
                // list.
                listener.onItemSelected(shown.get(position));
            }
            // The dialog is dismissed after every tap, whether or not a listener is set.
            dismiss();
        });
        content.addView(list);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setView(content);
        // When disabled, there is no Clear button; the dialog then closes only by tapping an item
        // or by the usual cancel.
        if (clearSelectionEnabled) {
            // AlertDialog closes itself after a button click, so this only informs the listener.
            builder.setNegativeButton(R.string.detail_clear, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClearSelectionClicked();
                    }
                });
        }
        return builder.create();
    }
}
