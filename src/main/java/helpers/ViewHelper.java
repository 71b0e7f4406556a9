package helpers;

/** Type of ShiftAttendanceView's viewHelper field. */
public class ViewHelper {
}
