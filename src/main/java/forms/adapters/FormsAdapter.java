/*
 * Fills a RecyclerView with UserForm rows and lets a case-insensitive search on the name narrow
 * them. setUserForms points both the full list and the shown list at the list it is given. The
 * filter then replaces only the shown list, so later searches still cover every form. Each row is
 * inflated from one of two layouts chosen by the compact flag and bound to a UserFormViewHolder
 * together with the click listener.
 */
package forms.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import app.forms.UserFormViewHolder;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FormsAdapter extends RecyclerView.Adapter implements Filterable {

    public interface UserFormListener {
        void onInfoClicked(UserForm userForm, int position);

        void onFormClicked(UserForm userForm, int position);
    }

    private UserFormListener listener;

    /**
     * Both lists start empty, so before setUserForms the adapter shows zero rows and filtering
     * runs over an empty list.
     */
    private List<UserForm> allForms = new ArrayList<>();
    private List<UserForm> forms = new ArrayList<>();
    private boolean compact = false;

    @Override
    public int getItemViewType(int position) {
        return compact ? 1 : 1;
    }

    public FormsAdapter() {

    }

    private int getLayoutId() {
        return compact ? ResourceIds2.compactFormItem : ResourceIds2.formItem;
    }

    /**
     * Returns null for a missing or empty list or for -1 (RecyclerView.NO_POSITION); other
     * out-of-range positions fail in List.get.
     */
    public UserForm getUserForm(int position) {
        if(this.forms == null || this.forms.isEmpty() || position == -1){
            return null;
        }
        return this.forms.get(position);
    }


    /**
     * The caller's list is stored without a copy and notifyDataSetChanged is not called, so the
     * caller must trigger the refresh.
     */
    public void setUserForms(List<UserForm> userForms) {
        this.allForms = userForms;
        this.forms = userForms;

    }

    public void setListener(UserFormListener listener) {
        this.listener = listener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraints) {
                FilterResults results = new FilterResults();
                //If there's nothing to filter on, return the original data for your list
                if (constraints == null || constraints.length() == 0) {
                    // An empty query returns allForms itself, which restores the full list.
                    results.values = allForms;
                    results.count = allForms.size();
                } else {
                    ArrayList<UserForm> filterResultsData = new ArrayList<>();
                    for (UserForm userForm : allForms
                    ) {
                        // Both sides are lowercased with the default locale, so "Safety Check"
                        // matches "CHECK".
                        if (userForm.getName().toLowerCase(Locale.getDefault()).contains(constraints.toString().toLowerCase()))
                            filterResultsData.add(userForm);
                    }
                    results.values = filterResultsData;
                    results.count = filterResultsData.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if(results.count == 0){
                    // Only forms changes, so allForms keeps the complete set for later queries.
                    forms = (ArrayList<UserForm>)results.values;
                    notifyDataSetChanged();

                }
                else {
                    forms = (ArrayList<UserForm>)results.values;
                    notifyDataSetChanged();
                }
            }
        };
    }


    @Override
    public int getItemCount() {
        return this.forms != null ? forms.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.forms.size();
        // compact goes to bind with the listener, which is null until setListener is called.
        UserForm userForm = this.forms.get(position);
        ((UserFormViewHolder) holder).bind(userForm, this.listener, compact);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // compact is read when the holder is created, so a change to it affects only holders
        // inflated afterwards.
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        return new UserFormViewHolder(view);
    }

}
