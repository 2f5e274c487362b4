package unnamed;

/** Receives the dialog (or other source) whose result is ready. */
public interface Listener<T> {
    /**
     * Called once the result is ready; GenericDialogFragment passes itself.
     */
    void onResult(T result);
}
