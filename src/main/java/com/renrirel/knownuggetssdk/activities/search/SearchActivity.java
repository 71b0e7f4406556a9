package com.renrirel.knownuggetssdk.activities.search;

import android.os.Bundle;

import base.BaseActivity;

import com.renrirel.knownuggetssdk.views.search.SearchView;

/**
 * The screen the super-home's search bar opens (written from its caller, SuperHomeView): it shows
 * a SearchView, which runs the search and opens the chosen result itself.
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new SearchView(this));
    }
}
