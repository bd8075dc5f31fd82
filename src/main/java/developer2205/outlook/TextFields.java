package developer2205.outlook;

/**
 * The recipients, subject and body of one mail, with its importance flags.
 */
class TextFields {
    String to, cc, bcc, body;
    final String subject;
    boolean important, notImportant;

    TextFields(String to, String cc, String bcc, String subject, String body) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
        this.important = false;
        this.notImportant = false;
    }

    /**
     * Throws if any of the three recipient fields is null.
     */
    boolean hasContent() {
        return (to.length() > 0 || cc.length() > 0 || bcc.length() > 0);
    }

    /**
     * Strips bracketed text from the three recipient fields in place; subject and body are left unchanged.
     */
    void sanitizeAll() {
        to = sanitize(to);
        cc = sanitize(cc);
        bcc = sanitize(bcc);
    }

    private String sanitize(String in) {
        return (OwaHelper.removeParenthetical(in));
    }
}
