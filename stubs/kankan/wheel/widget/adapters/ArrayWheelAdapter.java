// Stand-in for the Android wheel widget class kankan.wheel.widget.adapters.ArrayWheelAdapter. Own code
// written from the caller (Views/PickerDialog.java), not the wheel library's: holds the items shown by a
// kankan.wheel.widget.WheelView and the text size they are shown with.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {
    /** Text size used when setTextSize is not called, in scaled pixels. */
    private static final int DEFAULT_TEXT_SIZE = 24;

    private final T[] items;
    private int textSize = DEFAULT_TEXT_SIZE;

    /**
     * The context is not needed: the wheel draws the texts itself.
     */
    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    /**
     * Sets the item text size in scaled pixels (sp).
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    /**
     * Text shown for the item at index, or null when the index is outside the items. A null item
     * shows as an empty string.
     */
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        T item = items[index];
        return item == null ? "" : item.toString();
    }
}
