/*
 * Hooks a dropdown's list selection back to its owning popup: when an item at a valid position
 * becomes selected, the popup's list view is told to show its selection highlight again, and
 * losing the selection does nothing.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public class DropdownItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final DropdownPopup owner;

    public DropdownItemSelectedListener(DropdownPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only a real position unhides the list selection.
        if (position != AdapterView.INVALID_POSITION) {
            DropdownListView list = this.owner.dropDownList;
            // The popup's list can be null, in which case the event is dropped.
            if (list != null) {
                list.setListSelectionHidden(false);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
