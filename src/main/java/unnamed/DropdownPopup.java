package unnamed;

/** Dropdown popup; holds the list it shows, once built. */
public class DropdownPopup {
    /**
     * May be null until the popup has built its list.
     */
    public DropdownListView dropDownList;
}
