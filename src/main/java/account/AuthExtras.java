package account;

/**
 * Names shared by the sign-in screens and the service's token calls.
 */
public abstract class AuthExtras {
    /** The account a provider token is exchanged for: one signed in with the service's own token. */
    public static final String AUTH_TYPE = "evvonix_auth";

    /** Intent extra with the error message an OAuth activity returns. */
    public static final String ERROR_EXTRA = "ErrorMessage";

    /** This app's client id at the sign-in service. */
    public static final String clientId = "YOUR_AUTH_CLIENT_ID";
}
