/*
 * Stand-in for the sign-in library fr.litarvan:openauth, which no registry reachable here serves.
 * Only the two calls the launcher makes. Both really ask the sign-in service over HTTPS:
 *   POST https://login.live.com/oauth20_token.srf  grant_type=refresh_token&refresh_token=R
 *        -> {"access_token": "...", "refresh_token": "..."}, or 400 when R is refused
 *   GET  https://login.live.com/profile  with "Authorization: Bearer A"
 *        -> {"id": "...", "name": "..."}, or 401 when A is refused
 */
package fr.litarvan.openauth.microsoft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fr.litarvan.openauth.microsoft.model.response.MinecraftProfile;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class MicrosoftAuthenticator {
    private static final String TOKEN_URL = "https://login.live.com/oauth20_token.srf";
    private static final String PROFILE_URL = "https://login.live.com/profile";

    /**
     * Reads the profile that the access token belongs to.
     */
    public MicrosoftAuthResult loginWithTokens(AuthTokens tokens) throws MicrosoftAuthenticationException {
        HttpURLConnection con = open(PROFILE_URL);
        con.setRequestProperty("Authorization", "Bearer " + tokens.getAccessToken());
        JsonObject profile = read(con);
        return new MicrosoftAuthResult(
                new MinecraftProfile(profile.get("id").getAsString(), profile.get("name").getAsString(), null),
                tokens.getAccessToken(), tokens.getRefreshToken());
    }

    /**
     * Trades the refresh token for a new token pair, then reads the profile with it.
     */
    public MicrosoftAuthResult loginWithRefreshToken(String refreshToken) throws MicrosoftAuthenticationException {
        HttpURLConnection con = open(TOKEN_URL);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String body = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, StandardCharsets.UTF_8);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MicrosoftAuthenticationException(e);
        }
        JsonObject tokens = read(con);
        return loginWithTokens(new AuthTokens(tokens.get("access_token").getAsString(), tokens.get("refresh_token").getAsString()));
    }

    private HttpURLConnection open(String url) throws MicrosoftAuthenticationException {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            return con;
        } catch (IOException e) {
            throw new MicrosoftAuthenticationException(e);
        }
    }

    private JsonObject read(HttpURLConnection con) throws MicrosoftAuthenticationException {
        try {
            int status = con.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new MicrosoftAuthenticationException("Sign-in refused (HTTP " + status + ") at " + con.getURL());
            }
            try (Reader in = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new MicrosoftAuthenticationException(e);
        }
    }
}
