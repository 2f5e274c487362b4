package unnamed;

/** A suspending block with its arity and the completion it resumes. */
public abstract class SuspendBlock {
    public final int arity;
    public final CompletionHandle completion;

    public SuspendBlock(int arity, CompletionHandle completion) {
        this.arity = arity;
        this.completion = completion;
    }
}
