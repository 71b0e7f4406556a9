/*
 * Fills a RecyclerView with DraftForm rows and lets a search on the form name narrow them. One of
 * three loaders (showHeaderList, showSelectableList or setDraftForms) must run before any row
 * appears. Each loader points both the full list and the shown list at the list it is given, then
 * sets a mode flag. getItemViewType decides whether a row's holder opens a new group, and the
 * flags pick the layout and the holder options. Binding the last row reports to the bottom
 * listener, and filtering replaces only the shown list.
 */
package forms.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import app.forms.DraftFormViewHolder;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditedFormsAdapter extends RecyclerView.Adapter implements Filterable {


    public interface BottomReachedListener{
        void onBottomReached(int position);
    }

    private DraftFormListener listener;

    /**
     * allForms is the full set that every search scans; forms is what the rows show and what
     * positions index into. Both start null, so getItemCount returns 0 until a loader runs.
     */
    private List<DraftForm> allForms;
    private List<DraftForm> forms;
    /**
     * headerMode and selectable are only ever set to true here and never cleared, so once set they
     * stay set through later loads on the same adapter.
     */
    private boolean headerMode = false;
    private boolean selectable = false;
    /**
     * When true, rows use the draftFormItem layout. setDraftForms sets it, and the other two
     * loaders clear it.
     */
    private boolean filtered = false;
    private BottomReachedListener bottomListener;

    // 0 starts a new group of drafts for a form, 1 continues the group of the previous item
    @Override
    public int getItemViewType(int position) {
        // In header mode every row, position 0 included, gets type 1, so no holder is created as a
        // group start.
        if(headerMode){
            return 1;
        }
        else if (position == 0){
            return 0;
        }
        else {
            // Ids are compared ignoring case: "Ab12" after "ab12" gives 1, and "x" after "y" gives
            // 0.
            String currentId = forms.get(position).getFormId();
            String oldId = forms.get(position - 1).getFormId();
            if(!currentId.equalsIgnoreCase("") && !oldId.equalsIgnoreCase("")){
                return currentId.equalsIgnoreCase(oldId) ? 1 : 0;
            }
            else if(!currentId.equalsIgnoreCase("") && !oldId.equalsIgnoreCase("")){
                return 0;
            }
            return forms.get(position).getFormId().equalsIgnoreCase(forms.get(position - 1).getFormId()) ? 1 : 0;
        }
    }


    public void setBottomListener(BottomReachedListener bottomListener){
        this.bottomListener=bottomListener;
    }

    public interface DraftFormListener{

        void onEditFormClicked(DraftForm draftForm);

        void onViewAllClicked(UserForm userForm);

        void onEditFormLongClicked(DraftForm draftForm);
    }

    public EditedFormsAdapter(){

    }

    public void showHeaderList(List<DraftForm> retrievedForms){
        this.forms = retrievedForms;
        this.allForms = retrievedForms;
        headerMode = true;
        filtered = false;
    }

    public void showSelectableList(List<DraftForm> retrievedForms){
        this.forms = retrievedForms;
        this.allForms = retrievedForms;
        selectable = true;
        filtered = false;
    }

    /**
     * The layout is read only when a holder is created, so changing the flag affects only holders
     * created afterwards.
     */
    private int getLayoutId(){
        if(filtered){
            return ResourceIds2.draftFormItem;
        }
        return ResourceIds2.editedFormItem;
    }

    /**
     * Returns null for a missing or empty list; any other position outside 0..size-1 fails in
     * List.get.
     */
    public String getTimeStampAt(int position){
        if(this.forms == null || this.forms.isEmpty()){
            return null;
        }
        return forms.get(position).getTimeStamp();
    }

    // The row's draft for the responses list's click hook; null when the list is empty or missing.
    public DraftForm getItem(int position){
        if(this.forms == null || this.forms.isEmpty()){
            return null;
        }
        return forms.get(position);
    }

    public void bindDraftForm(DraftFormViewHolder holder, int position) {
        // Fires every time the last row is bound and passes the item count: with 20 drafts,
        // binding position 19 sends 20.
        if(position == this.forms.size() - 1){
            if(this.bottomListener != null){
                this.bottomListener.onBottomReached(position+1);
            }
        }

        DraftForm draftForm = this.forms.get(position);

        // The listener is passed as it is, which is null until setListener is called.
        holder.bind(draftForm, this.listener);

    }

    /**
     * Like the other loaders it stores the caller's list without copying it and does not call
     * notifyDataSetChanged, so the caller must refresh the view.
     */
    public void setDraftForms(List<DraftForm> retrievedForms) {
        this.forms = retrievedForms;
        this.allForms = retrievedForms;
        filtered = true;
    }

    public void setListener(DraftFormListener listener){
        this.listener=listener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Android's Filter runs performFiltering on a worker thread and publishResults on the
            // main thread.
            @Override
            protected FilterResults performFiltering(CharSequence constraints) {
                FilterResults results = new FilterResults();
                //If there's nothing to filter on, return the original data for your list
                if(constraints == null || constraints.length() == 0) {
                    // An empty query hands back allForms itself, so forms and allForms become the
                    // same list again.
                    results.values = allForms;
                    results.count = allForms.size();
                }
                else {
                    ArrayList<DraftForm> filterResultsData = new ArrayList<>();
                    for(DraftForm draftForm : allForms) {
                        // This is a case-folded substring test on the form name: "Site Audit"
                        // matches "AUD". Both sides are lowercased with the default locale.
                        if(draftForm.getFormName().toLowerCase(Locale.getDefault()).contains(constraints.toString().toLowerCase())) {
                            filterResultsData.add(draftForm);
                        }
                    }
                    results.values = filterResultsData;
                    results.count = filterResultsData.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if(results.count == 0){
                    // Only forms is replaced; allForms stays whole, so the next query still
                    // searches every draft.
                    forms = (ArrayList<DraftForm>) results.values;
                    notifyDataSetChanged();

                }
                else {
                    forms = (ArrayList<DraftForm>) results.values;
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
    public DraftFormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DraftFormViewHolder holder;
        View view;

            // Type 0 builds the holder with true and type 1 with false as its second argument,
            // along with headerMode and selectable. getItemViewType returns only 0 or 1, so the
            // default branch serves no type it produces.
            switch (viewType) {
                case 0:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(getLayoutId(), parent, false);
                    holder = new DraftFormViewHolder(view, true, headerMode, selectable);
                    break;

                case 1:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(getLayoutId(), parent, false);

                    holder = new DraftFormViewHolder(view, false, headerMode, selectable);
                    break;

                default:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(getLayoutId(), parent, false);
                    holder = new DraftFormViewHolder(view);
            }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds only DraftFormViewHolder instances.
        bindDraftForm((DraftFormViewHolder) holder, position);
    }

}
