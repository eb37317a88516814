/*
 * Runs a Microsoft sign-in in an embedded browser and turns the resulting tokens into a
 * MicrosoftAuthResult. showLoginWindow returns a future at once while the window is built on the
 * JavaFX thread. A location listener watches for the redirect page, and the token exchange runs on
 * a separate thread that completes the future. The future fails if the redirect carries an error
 * or if the user closes the window.
 */
package party.komas19.microclient.launcher;

import fr.litarvan.openauth.microsoft.AuthTokens;
import fr.litarvan.openauth.microsoft.MicrosoftAuthResult;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticator;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class MicrosoftLoginWindow {
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";
    private static final String SCOPE = "service::user.auth.xboxlive.com::MBI_SSL";

    public CompletableFuture<MicrosoftAuthResult> showLoginWindow() {
        // Installs a process-wide CookieManager only when no cookie handler exists, so repeated
        // calls keep using the same one.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }

        CompletableFuture<MicrosoftAuthResult> future = new CompletableFuture<>();

        // A one-element array lets the lambda flip the flag, because captured locals must be
        // effectively final.
        final boolean[] exchanged = {false}; // Ensures the tokens are exchanged only once

        Platform.runLater(() -> {
            Stage stage = new Stage();
            stage.setTitle("Microsoft Login");
            stage.setWidth(500);
            stage.setHeight(600);

            WebView webView = new WebView();
            webView.getEngine().locationProperty().addListener((observable, oldValue, newValue) -> {
                // Only redirect pages matter; the pages of the sign-in flow itself pass through
                // untouched.
                if (newValue.startsWith(REDIRECT_URI)) {
                    if (newValue.contains("access_token=")) {
                        if (!exchanged[0]) {
                            exchanged[0] = true;

                            webView.getEngine().load(null);
                            stage.close();
                            System.gc();

                            // The exchange makes network calls, so it runs off the JavaFX thread.
                            // Dependents attached with the future's non-async methods also run on
                            // this thread.
                            new Thread(() -> {
                                try {
                                    String accessToken = extractValue(newValue, "access_token");
                                    String refreshToken = extractValue(newValue, "refresh_token");

                                    MicrosoftAuthenticator authenticator = new MicrosoftAuthenticator();
                                    MicrosoftAuthResult result = authenticator.loginWithTokens(new AuthTokens(accessToken, refreshToken));
                                    future.complete(result);
                                } catch (Exception e) {
                                    future.completeExceptionally(e);
                                }
                            }).start();
                        }
                    } else if (newValue.contains("error=")) {
                        webView.getEngine().load(null);
                        stage.close();
                        System.gc();
                        future.completeExceptionally(new RuntimeException("Login error: " + newValue));
                    }
                }
            });

            // response_type=token asks for the tokens in the redirect URL itself, and extractValue
            // reads them from the location string.
            String url = "https://login.live.com/oauth20_authorize.srf" +
                    "?client_id=" + CLIENT_ID +
                    "&response_type=token" +
                    "&scope=" + URLEncoder.encode(SCOPE, StandardCharsets.UTF_8) +
                    "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8);

            webView.getEngine().load(url);

            Scene scene = new Scene(webView);
            stage.setScene(scene);

            // This handler runs only when the user closes the window, not for the stage.close()
            // calls in the listener. The isDone check leaves an already completed future alone.
            stage.setOnCloseRequest(e -> {
                webView.getEngine().load(null);
                System.gc();
                if (!future.isDone()) {
                    future.completeExceptionally(new RuntimeException("Login window closed"));
                }
            });

            stage.show();
        });

        return future;
    }

    /**
     * Takes the first key= match and URL-decodes it, so access_token=abc%3D&... gives "abc=". A
     * missing key throws, and the exchange thread turns that into a failed future.
     */
    private String extractValue(String url, String key) throws Exception {
        Matcher matcher = Pattern.compile(key + "=([^&]*)").matcher(url);
        if (matcher.find()) {
            return URLDecoder.decode(matcher.group(1), "UTF-8");
        }
        throw new RuntimeException("Missing " + key + " in URL");
    }
}
