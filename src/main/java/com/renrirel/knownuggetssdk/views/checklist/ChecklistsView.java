/*
 * Shows the signed-in user's checklists as a sorted, searchable list and forwards the chosen
 * checklist to the hosting Context. The two-argument constructor does all the setup: it shows a
 * loading indicator, requires the Context to implement OnChecklistsInteractionListener, stops if
 * the user isn't authenticated, and otherwise loads checklists asynchronously. When loading
 * succeeds it hides the indicator, sorts the list and attaches the adapter, and only then wires up
 * item clicks and search filtering.
 */
package com.renrirel.knownuggetssdk.views.checklist;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import adapters.ChecklistAdapter;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.modelClasses.Checklist;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import checklists.ChecklistLoader;

public class ChecklistsView extends LinearLayout {

    private ListView listView;
    private OnChecklistsInteractionListener listener;
    private RelativeLayout loadingLayout;
    private EditText searchEditText;

    /**
     * Only calls super: no layout is inflated and no fields are set, so the other members rely on
     * the two-argument constructor.
     */
    public ChecklistsView(Context context) {
        super(context);
    }

    public ChecklistsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(LayoutIds.checklists_view, this, true);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        loadingLayout = findViewById(ResourceIds.checklists_loading);
        loadingLayout.setVisibility(VISIBLE);

        listView = findViewById(ResourceIds.checklists_list);

        searchEditText = findViewById(ResourceIds.checklists_search);


        // The host Context itself is the listener, so the view must be created from a Context that
        // implements the interface; otherwise construction throws.
        if (!(getContext() instanceof OnChecklistsInteractionListener)) {
            throw new RuntimeException(getContext().toString()
                    + " must implement OnFeedInteractionListener");
        } else {
            listener = (OnChecklistsInteractionListener) getContext();
        }

        // An unauthenticated user returns here, leaving the loading indicator visible and the list
        // unpopulated.
        if (!Helper.isAuthenticated(getContext())) {
            return;
        }

        ChecklistLoader.loadChecklists(getContext())

                .onSuccess(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        loadingLayout.setVisibility(GONE);
                        List<Checklist> checklists = (List<Checklist>) task.getResult();
                        // Sorts by the combined "type: name" string, so checklists group by type
                        // first and then by name; for example, "Audit: Fire" comes before "Audit:
                        // Kitchen", which comes before "Safety: Exits".
                        Collections.sort(checklists, new Comparator<Checklist>() {
                            public int compare(Checklist c1, Checklist c2) {
                                return (c1.getType() + ": " + c1.getName()).compareTo(c2.getType() + ": " + c2.getName());
                            }
                        });
                        final ChecklistAdapter adapter = new ChecklistAdapter(getContext(), ResourceIds.checklists_list, checklists);

                        listView.setAdapter(adapter);
                        listView.setVisibility(VISIBLE);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The item is read from the list view so that the position maps to
                                // the adapter's current, possibly filtered, contents.
                                Checklist item = (Checklist) listView.getItemAtPosition(position);
                                listener.checklistSelected(item);
                            }
                        });

                        // The search watcher is attached only after loading, so text typed earlier
                        // has no effect until the next change.
                        searchEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                // Each keystroke refilters the adapter with the whole current
                                // text.
                                adapter.getFilter().filter(charSequence.toString());
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });

                        return null;
                    }
                });
    }

    /**
     * Scrolls the list view's own content offset back to the origin.
     */
    public void scrollToFirst() {
        listView.scrollTo(0, 0);
    }

    public interface OnChecklistsInteractionListener {
        void checklistSelected(Checklist checklist);
    }
}
