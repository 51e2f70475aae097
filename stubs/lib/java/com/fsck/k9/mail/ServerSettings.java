/*
 * Stand-in for the mail library's com.fsck.k9.mail.ServerSettings (the library is served by no
 * registry). The app builds one to make an account's store URI; Store and Transport read their
 * URIs back into one.
 */
package com.fsck.k9.mail;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Where and how to reach one mail server: type ("IMAP", "SMTP"), host, port, connection
 * security, authentication type ("PLAIN") and the user's name and password.
 */
public class ServerSettings {

    public final String type;

    public final String host;

    public final int port;

    public final ConnectionSecurity connectionSecurity;

    public final String authenticationType;

    public final String username;

    public final String password;

    public ServerSettings(String type, String host, int port,
            ConnectionSecurity connectionSecurity, String authenticationType, String username,
            String password) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.connectionSecurity = connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
    }

    /**
     * Writes {@code scheme://userInfo@host[:port]} the way the app writes its URIs: the user
     * info is the URL-encoded parts joined by ':' (auth type first when withAuthType), and the
     * URI quotes it once more.
     */
    String toUri(boolean withAuthType) {
        String userInfo = null;
        if (username != null) {
            userInfo = encode(username);
            if (password != null) {
                userInfo += ":" + encode(password);
            }
            if (withAuthType) {
                userInfo = encode(authenticationType) + ":" + userInfo;
            }
        }
        try {
            return new URI(type.toLowerCase(Locale.ROOT), userInfo, host, port, null, null, null)
                    .toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads a URI written by {@link #toUri(boolean)} or by the app (e.g. the transport URI
     * {@code smtp://user:pass@host}, port left out). The type is the upper-cased scheme; a
     * missing port becomes defaultPort.
     */
    static ServerSettings fromUri(String uri, boolean withAuthType, int defaultPort)
            throws MessagingException {
        if (uri == null) {
            throw new MessagingException("No server configured");
        }
        URI parsed;
        try {
            parsed = new URI(uri);
        } catch (URISyntaxException e) {
            throw new MessagingException("Invalid server URI", e);
        }
        if (parsed.getScheme() == null || parsed.getHost() == null) {
            throw new MessagingException("Invalid server URI");
        }
        String authType = null;
        String username = null;
        String password = null;
        String userInfo = parsed.getUserInfo();
        if (userInfo != null) {
            if (withAuthType) {
                int colon = userInfo.indexOf(':');
                if (colon != -1) {
                    authType = decode(userInfo.substring(0, colon));
                    userInfo = userInfo.substring(colon + 1);
                }
            }
            int colon = userInfo.indexOf(':');
            if (colon == -1) {
                username = decode(userInfo);
            } else {
                username = decode(userInfo.substring(0, colon));
                password = decode(userInfo.substring(colon + 1));
            }
        }
        int port = parsed.getPort() == -1 ? defaultPort : parsed.getPort();
        return new ServerSettings(parsed.getScheme().toUpperCase(Locale.ROOT), parsed.getHost(),
                port, ConnectionSecurity.NONE, authType, username, password);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
