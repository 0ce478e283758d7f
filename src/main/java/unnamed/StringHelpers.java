package unnamed;

/**
 * String join used when a JS function name is turned into a call, e.g. "onDone" and "()" give
 * "onDone()".
 */
public final class StringHelpers {

    private StringHelpers() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
