/*
 * Supplies the rows of a RecyclerView of attendance entries. Each row view is inflated from the
 * edit-shift attendance layout and wrapped in an AttendanceViewHolder, and the row count is read
 * from the attendanceItems list.
 */
package editshift.attendance.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.LayoutIds
import com.renrirel.knownuggetssdk.views.editShiftAttendance.EditShiftAttendanceView

class AttendanceAdapter :
    RecyclerView.Adapter<AttendanceViewHolder>() {

    /**
     * Each row's data is a map keyed by string, and the list size alone sets how many rows are
     * asked for.
     */
    private val attendanceItems = ArrayList<HashMap<String, Any>>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendanceViewHolder {
        // Inflate the XML layout for the item view
        val itemView = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.layout_edit_shift_attendance, null)

        // Create and return a new ViewHolder instance
        return AttendanceViewHolder(itemView, UnimplementedTimeListener())
    }

    override fun onBindViewHolder(holder: AttendanceViewHolder, position: Int) {
        attendanceItems.size
    }

    override fun getItemCount(): Int {
        return attendanceItems.size
    }

    private class UnimplementedTimeListener : EditShiftAttendanceView.EditShiftAttendanceTimeListener {
        override fun onTimeChanged(time: Long, isStartTime: Boolean) {
            TODO("Not yet implemented")
        }
    }
}
