/*
 * Stand-in for the sign-in library fr.litarvan:openauth, which no registry reachable here serves.
 * Only what the launcher calls: the token pair from the sign-in redirect.
 */
package fr.litarvan.openauth.microsoft;

public class AuthTokens {
    private final String accessToken;
    private final String refreshToken;

    public AuthTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
