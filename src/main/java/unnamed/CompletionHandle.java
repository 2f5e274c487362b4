package unnamed;

/** The completion a SuspendBlock resumes when it ends. */
public interface CompletionHandle {
}
