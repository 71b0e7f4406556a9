/*
 * Shows a map of media items decoded from the JSON extra "media_list_map", as a vertical list when
 * opened from a grid click and a horizontal strip otherwise. In grid mode, each remove click
 * deletes the item's key from mediaMap, records its id and refreshes the adapter. Back and the up
 * button return the modified map as JSON, plus any removed ids, with RESULT_OK. When nothing
 * changed, back behaves normally and no result is set. In the horizontal mode a click only records
 * the selected media.
 */
package com.renrirel.knownuggetssdk.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.Media;
import com.renrirel.knownuggetssdk.utils.GsonUtils;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import base.BaseActivity;

import adapters.MediaAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaListActivity extends BaseActivity implements MediaAdapter.Listener, View.OnClickListener {
    /**
     * The adapter position scrolled to after setup; it indexes the HashMap's value order.
     */
    private int initialPosition;
    private RecyclerView mediaList;
    private MediaAdapter mediaAdapter;
    private boolean isFromGridClick;
    private boolean isModified;
    private String selectedPath;
    /**
     * Keys are Uri paths or media URLs, which is how removal finds entries.
     */
    private HashMap mediaMap;
    private Media selectedMedia;
    /**
     * Ids of removed media, returned under "removed_media_id" when the list is not empty.
     */
    private ArrayList removedMediaIds = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow(getWindow());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final Intent i = getIntent();
        if (i != null) {
            initialPosition = i.getIntExtra("item_position", 0);
            isFromGridClick = i.getBooleanExtra("is_from_media_grid_click", false);
            String mediaListMapStr = i.getStringExtra("media_list_map");
            // Gson returns null for a missing JSON string, and setupAdapter then skips building
            // the list.
            mediaMap = (HashMap) GsonInstrumentation.fromJson(GsonWrapper.createGson(), mediaListMapStr, new TypeToken<HashMap<String, Media>>() { }.getType());
            // The layout must be set before bindRecyclerView, and both layouts are expected to
            // contain media_recycler_view.
            if (isFromGridClick)
                setContentView(ResourceIds2.activity_media_grid_list);
            else
                setContentView(ResourceIds2.activity_media_list);
            bindRecyclerView();
            setupAdapter();
        }
    }

    private void bindRecyclerView() {

        mediaList = findViewById(ResourceIds.media_recycler_view);
    }

    private void setupAdapter() {
        if (mediaMap != null && !mediaMap.isEmpty()) {
            mediaAdapter = new MediaAdapter();
            mediaAdapter.setListener(this);
            // Item order is the HashMap's iteration order, not the order of the original JSON.
            ArrayList<Media> mediaList = new ArrayList<Media>(mediaMap.values());
            mediaAdapter.setItems(mediaList);
            if (isFromGridClick) {
                mediaAdapter.setVerticalLayout(true);
                this.mediaList.setLayoutManager(new LinearLayoutManager(this));
            } else {
                mediaAdapter.setHorizontalLayout(true);
                this.mediaList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                // LinearLayout params center the strip vertically within its parent.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                this.mediaList.setLayoutParams(params);
            }
            this.mediaList.setAdapter(mediaAdapter);
            this.mediaList.scrollToPosition(this.initialPosition);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void finishWithChanges() {
        // Without changes no result is set, so the caller sees the default cancelled result.
        if (isModified) {
            Intent data = new Intent();
            data.putExtra("media_list_map", GsonUtils.toJson(mediaMap));
            if (removedMediaIds != null && !removedMediaIds.isEmpty()) {
                data.putIntegerArrayListExtra("removed_media_id", removedMediaIds);
            }
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onBackPressed() {
        finishWithChanges();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow returns the same result as the back button.
            case android.R.id.home:
                finishWithChanges();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMediaRemoveEditClicked(final Media m, final int position) {
        // The flag is set in both modes, so leaving the horizontal view also returns the map even
        // when it is unchanged.
        isModified = true;
        if (isFromGridClick) {
            if (m.getId() != null) {
                removedMediaIds.add(m.getId());
            }
            if (mediaMap != null && !mediaMap.isEmpty()) {
                // The Uri path is preferred as the key, and the media URL is the fallback,
                // matching how the keys are expected to be built.
                if (m.getUri() != null)
                    mediaMap.remove(m.getUri().getPath());
                else if (m.getMediaUrl() != null)
                    mediaMap.remove(m.getMediaUrl());
                if (mediaAdapter != null) {
                    // The adapter gets the remaining values and then animates the removal at
                    // position.
                    mediaAdapter.setItems(new ArrayList<Media>(mediaMap.values()));
                    mediaAdapter.notifyItemRemoved(position);
                    // Removing the only item finishes at once with the now-empty map, and no
                    // removed ids are attached.
                    if (position == 0 && mediaAdapter.getItemCount() == 0) {
                        Intent data = new Intent();
                        data.putExtra("media_list_map", GsonUtils.toJson(mediaMap));
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        } else {
            // Outside grid mode a click only records the selection and its key; nothing is
            // removed.
            selectedPath = m.getUri() != null ? m.getUri().getPath() : m.getMediaUrl();
            selectedMedia = m;
        }

    }

    @Override
    public void onMediaItemClicked(final Media m, final int position) {

    }
}
