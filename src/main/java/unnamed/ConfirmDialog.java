package unnamed;

/** Message dialog; with showNegativeButton set it asks for a confirmation. */
public class ConfirmDialog extends GenericDialogFragment<ConfirmDialog> {

    /**
     * Without showNegativeButton only the positive button is shown.
     */
    public static ConfirmDialog newInstance(String title, String message) {
        ConfirmDialog dlg = new ConfirmDialog();
        dlg.title = title;
        dlg.message = message;
        return dlg;
    }
}
