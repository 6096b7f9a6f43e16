package net.openvpn.openvpn;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

/**
 * Spinners that show a list of names.
 */
public class SpinUtil {
    /**
     * Shows items in the spinner. A spinner that already shows the same items keeps its adapter:
     * a new one would report a selection again, and the client answers each with a UI reset.
     */
    public static void show_spinner(Context context, Spinner spinner, String[] items) {
        // Same length and the same text at every position leave the adapter and the selection as
        // they are.
        if (get_spinner_count(spinner) == items.length) {
            int i = 0;
            while (i < items.length && items[i].equals(get_spinner_list_item(spinner, i)))
                i++;
            if (i == items.length)
                return;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public static String get_spinner_selected_item(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        // Null when there is no adapter or nothing is selected.
        return item != null ? item.toString() : null;
    }

    public static String get_spinner_list_item(Spinner spinner, int position) {
        // position must be below get_spinner_count.
        return spinner.getItemAtPosition(position).toString();
    }

    public static int get_spinner_count(Spinner spinner) {
        SpinnerAdapter adapter = spinner.getAdapter();
        return adapter != null ? adapter.getCount() : 0;
    }

    public static void set_spinner_selected_item(Spinner spinner, String item) {
        // The first item with exactly this text is chosen. Text not in the list changes nothing.
        for (int i = 0; i < get_spinner_count(spinner); i++) {
            if (get_spinner_list_item(spinner, i).equals(item)) {
                // setSelection is called only when the position actually changes.
                if (spinner.getSelectedItemPosition() != i)
                    spinner.setSelection(i);
                return;
            }
        }
    }
}
