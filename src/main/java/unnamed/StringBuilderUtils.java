package unnamed;

public final class StringBuilderUtils {
    private StringBuilderUtils() {
    }

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }
}
