/*
 * Adapts a set of live beacon entries to a RecyclerView, showing each entry's name and department
 * in an inflated item row. setBeaconLiveHashSet copies the set into a list, and that list's index
 * order drives binding. The adapter does not notify itself, so the caller must notify it after
 * replacing the data.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconLive;

import java.util.ArrayList;
import java.util.HashSet;

public class BeaconUserAdapter extends RecyclerView.Adapter<BeaconUserAdapter.MyViewHolder> {

    /**
     * Raw list of BeaconLive entries. It stays null until the first setBeaconLiveHashSet call,
     * which is why getItemCount guards it.
     */
    private ArrayList beaconLives;

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, departmentText;

        public MyViewHolder(View view) {
            super(view);
            nameText = view.findViewById(ResourceIds.beaconNameText);
            departmentText = view.findViewById(ResourceIds.beaconDepartmentText);
        }

    }

    @Override
    public void onBindViewHolder(BeaconUserAdapter.MyViewHolder holder, int position) {
        holder.nameText.setText(((BeaconLive) beaconLives.get(position)).getBeacon_name());
        holder.departmentText.setText(((BeaconLive) beaconLives.get(position)).getBeacon_department());
    }

    @Override
    public BeaconUserAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.beaconUserItem, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        if (beaconLives == null) {
            return 0;
        }

        return beaconLives.size();
    }

    public void setBeaconLiveHashSet(HashSet<BeaconLive> beaconLiveHashSet) {
        // Copies the set, so row order follows the set's iteration order, which a HashSet leaves
        // unspecified. Later changes to the passed set don't reach the adapter.
        beaconLives = new ArrayList(beaconLiveHashSet);
    }
}
