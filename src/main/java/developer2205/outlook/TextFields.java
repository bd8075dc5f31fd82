package developer2205.outlook;

/**
 * Up to three display text lines for one entry, with a fixed key and changeable flags.
 */
class TextFields {
    String first, second, third, label;
    final String key;
    boolean flagged, locked;

    TextFields(String first, String second, String third, String key, String label) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.key = key;
        this.label = label;
        this.flagged = false;
        this.locked = false;
    }

    /**
     * Throws if any of the three fields is null.
     */
    boolean hasContent() {
        return (first.length() > 0 || second.length() > 0 || third.length() > 0);
    }

    /**
     * Strips bracketed text from all three lines in place; key and label are left unchanged.
     */
    void sanitizeAll() {
        first = sanitize(first);
        second = sanitize(second);
        third = sanitize(third);
    }

    private String sanitize(String in) {
        return (OwaHelper.removeParenthetical(in));
    }
}
