/*
 * Contact picker layout with a search field above a list. Typing filters the adapter, and tapping
 * a row hands that position's user to the hosting context. Clicking the search field clears it and
 * re-sorts userList by first name. The constructor does all the wiring and requires the context to
 * implement OnContactSelectedListener.
 */
package com.renrirel.knownuggetssdk.views.chat;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.User;

import adapters.ContactAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import listeners.RecyclerTouchListener;

public class ContactListView extends RelativeLayout {

    private FrameLayout container;
    private EditText searchEditText;
    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    /**
     * Tap positions from the touch listener index into this list, so it must hold a User at every
     * position that can be clicked.
     */
    private List contactList = new ArrayList();
    /**
     * Sorted in place on each search-field click. Its elements must be User objects with non-null
     * first names, or the comparator throws.
     */
    private List userList = new ArrayList();

    private OnContactSelectedListener listener;

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(ResourceIds2.contact_list_view, this, true);
        // Must run first, because the setup calls after it use the views it assigns.
        bindViews(view);
        setupSearchFilter();
        setupRecyclerView();
        showContainer();
        searchEditText.setOnClickListener(v -> {
            // Clearing the text fires afterTextChanged, which filters the adapter with an empty
            // string.
            searchEditText.setText("");

            Collections.sort(userList, new Comparator<User>() {
                @Override
                public int compare(User lhs, User rhs) {
                    return lhs.getFirstName().compareTo(rhs.getFirstName());
                }
            });
            adapter.notifyDataSetChanged();
        });

        // Throws ClassCastException when the hosting context does not implement
        // OnContactSelectedListener.
        listener = (OnContactSelectedListener) context;
    }

    private void setupRecyclerView() {
        adapter = new ContactAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // row click listener
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {

            @Override
            public void onClick(View view, int position) {
                if (listener != null) {
                    listener.OnContactSelected((User) contactList.get(position));
                }
            }

            @Override
            public void onLongClick(View view, final int position) {

            }
        }));
    }

    private void bindViews(View view) {
        container = view.findViewById(ResourceIds.contact_list_container);
        recyclerView = view.findViewById(ResourceIds.contact_list_recycler);
        searchEditText = view.findViewById(ResourceIds.contact_search);
    }

    private void setupSearchFilter() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                // Reads the field itself rather than s and lowercases it with the default locale,
                // so typing "Ann" filters with "ann".
                final String text = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                final ContactAdapter forumFeedListAdapter = adapter;
                // The watcher is added before setupRecyclerView creates the adapter, so a text
                // change before that point filters nothing.
                if (forumFeedListAdapter != null) {
                    forumFeedListAdapter.getFilter().filter(text);
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });
    }

    private void showContainer() {
        container.setVisibility(View.VISIBLE);
    }

    public interface OnContactSelectedListener {
        void OnContactSelected(User contact);
    }

}
