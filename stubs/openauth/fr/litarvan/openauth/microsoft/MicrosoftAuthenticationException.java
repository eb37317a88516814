/*
 * Stand-in for the sign-in library fr.litarvan:openauth, which no registry reachable here serves.
 * Thrown when the sign-in service refuses a token or cannot be reached; in the second case the
 * network error is the cause.
 */
package fr.litarvan.openauth.microsoft;

public class MicrosoftAuthenticationException extends Exception {
    public MicrosoftAuthenticationException(String message) {
        super(message);
    }

    public MicrosoftAuthenticationException(Throwable cause) {
        super(cause);
    }
}
