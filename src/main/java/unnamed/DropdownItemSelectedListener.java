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
        // -1 is AdapterView.INVALID_POSITION; only a real position unhides the list selection.
        if (position != -1) {
            DropdownListView popup = this.owner.dropDownList;
            if (popup != null) {
                popup.setListSelectionHidden(false);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
