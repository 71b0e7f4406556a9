package com.renrirel.knownuggetssdk.views.forms.myresponses;

import android.view.View;

import itemclick.RecyclerItemClickListener;

import forms.adapters.EditedFormsAdapter;

/**
 * Item click hook for the responses list. It asks the owner for its adapter and hands the clicked
 * row back to the owner, and does nothing when the adapter or the clicked row is missing.
 */
class ResponsesDetailListViewItemClickListener implements RecyclerItemClickListener.OnItemClickListener {
    ResponsesDetailListView owner;

    @Override
    public void onClick(View view, int position) {
        EditedFormsAdapter formsAdapter = ResponsesDetailListView.getFormsAdapter(owner);
        if (formsAdapter != null && formsAdapter.getItem(position) != null) {
            owner.onEditFormClicked(formsAdapter.getItem(position));
        }
    }

    @Override
    public void onLongClick(View view, int position) {

    }
}
