/*
 * Publish authorization is the only real decision made here. Statistics are only logged at debug
 * level. The LOCAL and GLOBAL types look the credentials up in maps keyed by user name or token.
 * The REQUEST type sends the stream key, client IP and credentials to an HTTP endpoint and lets
 * its status code decide.
 */
package com.nordara.storm.streaming.applications;

import com.nordara.storm.AuthPublish;
import com.nordara.storm.configs.PublishAuthItem;
import com.nordara.storm.configs.app.ApplicationSettings;
import com.nordara.storm.configs.app.rtmp.RTMPAuthSettings;
import com.nordara.storm.streaming.applications.statistics.IStatPackage;
import com.nordara.storm.streaming.authorization.AuthData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;


/**
 * An application for live streams: encoders publish to it over RTMP, viewers play its streams.
 * Its stats timer runs from creation until delete.
 */
public class LiveApplication extends AbstractApplication implements IApplication {

    public LiveApplication(ApplicationSettings settings) {
        super(settings, ApplicationType.LIVE);
        logger.info("Live application \"" + name + "\" has been created");
        // The stats timer is started in the constructor, so it runs for the whole life of the
        // object.
        startTimer();
    }

    @Override
    public void pushStatData(IStatPackage statPackage) {
        // Nothing is forwarded; the package is only written to the debug log.
        logger.debug("Stats for \"" + name + "\": " + statPackage);
    }

    /**
     * True while Authorization is off. Otherwise the credentials are checked against the
     * application's own list (LOCAL), auth_publish.xml (GLOBAL) or RequestURL (REQUEST). A null
     * stream key checks the connection alone.
     */
    @Override
    public boolean makePublishAuthorization(AuthData authData, String streamKey, String ipAddress) {
        RTMPAuthSettings authSettings = getRTMPControllerSettings().getAuthSettings();
        if (!authSettings.getIfEnabled())
            return true;
        // With authorization on, a client that sent no auth data is always refused.
        if (authData == null)
            return false;

        switch (authSettings.getType()) {
            case LOCAL:
                return isAuthorized(authSettings.getAuthUserItems(), authSettings.getAuthUserItems(), authData);
            case GLOBAL:
                return isAuthorized(AuthPublish.getAuthUserItems(), AuthPublish.getAuthTokenItems(), authData);
            case REQUEST:
                return requestAuthorization(authSettings, authData, streamKey, ipAddress);
            default:
                // Any other type is refused rather than let through.
                logger.warn("Authorization type " + authSettings.getType() + " is not handled by \"" + name + "\"");
                return false;
        }
    }

    private boolean isAuthorized(HashMap<String, PublishAuthItem> users, HashMap<String, PublishAuthItem> tokens, AuthData authData) {
        PublishAuthItem item;
        switch (authData.getAuthMethod()) {
            case TOKEN:
                item = tokens.get(authData.getToken());
                // The token must map to an item that has a token and is not expired.
                return item != null && item.getToken() != null && !item.isExpired();
            case CREDENTIALS:
                item = users.get(authData.getUsername());
                // A plain equals comparison; a user stored without a password is always refused.
                return item != null && item.getPassword() != null && item.getPassword().equals(authData.getPassword());
            case ADOBE:
                // The response is md5(md5(user + salt + password) + opaque + challenge), so the
                // stored password is needed to compute it.
                item = users.get(authData.getUsername());
                if (item == null || item.getPassword() == null || authData.getSalt() == null)
                    return false;
                // The stored password is written into authData, which then computes the expected
                // response. A missing user, password or salt is refused before this point.
                authData.setPassword(item.getPassword());
                return authData.getCalculatedResponse().equals(authData.getPureResponse());
            default:
                return false;
        }
    }

    /**
     * Asks RequestURL with a GET; an answer of 200 authorizes.
     */
    private boolean requestAuthorization(RTMPAuthSettings authSettings, AuthData authData, String streamKey, String ipAddress) {
        // Each value is form-encoded, and null becomes an empty value; for example, "a b" becomes
        // "a+b".
        String query = "secret=" + encode(authSettings.getSecret()) + "&streamKey=" + encode(streamKey) + "&ip=" + encode(ipAddress)
                + "&token=" + encode(authData.getToken()) + "&username=" + encode(authData.getUsername()) + "&password=" + encode(authData.getPassword());
        String requestURL = authSettings.getRequestURL();
        try {
            // The query is joined with "&" when RequestURL already has one. For example,
            // "auth?x=1" becomes "auth?x=1&secret=...".
            HttpURLConnection connection = (HttpURLConnection) new URL(requestURL + (requestURL.indexOf('?') >= 0 ? "&" : "?") + query).openConnection();
            // Five-second limits on connecting and reading, so a slow endpoint holds up a publish
            // for a bounded time.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Only 200 authorizes; any other code, such as 204, refuses.
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException | RuntimeException e) {
            logger.error("Authorization request to \"" + requestURL + "\" failed: " + e.getMessage());
            return false;
        }
    }

    private static String encode(String value) {
        // Form encoding in UTF-8, the form URLEncoder uses for query values.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

}
