package unnamed;

import android.content.Context;
import android.widget.ListView;

/** The list of a DropdownPopup; its selection can be hidden, e.g. while the user types. */
public class DropdownListView extends ListView {
    /** While set the list reports touch mode, so its selection is not drawn. */
    public boolean listSelectionHidden;

    public DropdownListView(Context context) {
        super(context);
    }

    public void setListSelectionHidden(boolean hidden) {
        listSelectionHidden = hidden;
    }

    @Override
    public boolean isInTouchMode() {
        // ListView draws no selection in touch mode, so reporting touch mode hides the selection
        // without clearing it.
        return listSelectionHidden || super.isInTouchMode();
    }
}
