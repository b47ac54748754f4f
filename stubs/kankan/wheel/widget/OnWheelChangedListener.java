// Stand-in for the Android wheel widget interface kankan.wheel.widget.OnWheelChangedListener. Own code
// written from the caller (Views/PickerDialog.java), not the wheel library's.
package kankan.wheel.widget;

/**
 * Told each time a wheel's current item changes.
 */
public interface OnWheelChangedListener {
    /**
     * @param wheel the wheel whose item changed
     * @param oldValue the index of the previous current item
     * @param newValue the index of the new current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
