/*
 * Single callback that passes only the tapped position, with no view or group object.
 */
package listeners;

/** Row tap of a selectable group row (groups/GroupViewHolder), with the row's adapter position. */
public interface GroupClickListener {
    void onGroupClick(int position);
}
