package stubserver;

/**
 * A mail the server would send (sign-up PIN or password reset): kept by the mail stand-in and
 * printed on System.out, never delivered.
 */
public final class Mail {

    public final String to;
    public final String subject;
    public final String body;

    Mail(String to, String subject, String body) {
        this.to = to;
        this.subject = subject;
        this.body = body;
    }

    @Override
    public String toString() {
        return "MAIL to " + to + " | " + subject + " | " + body;
    }
}
