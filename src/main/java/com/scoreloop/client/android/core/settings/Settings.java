package com.scoreloop.client.android.core.settings;

import java.util.Map;
import java.util.Properties;

public abstract class Settings {

    /**
     * @exclude
     */
    public abstract class Facebook {
    }

    /**
     * @exclude
     */
    public static abstract class Twitter {
        /**
         * Twitter's OAuth address, from the property twitter.url.
         */
        public static String url = null;

        /**
         * The game's consumer key and secret at Twitter, from twitter.consumer_key and twitter.consumer_secret.
         */
        public static String consumerKey = null;
        public static String consumerSecret = null;
    }

    /**
     * @exclude
     */
    public static final Map<String, String> paymentProviders = CommonSettings.Payment.paymentProviders;

    /**
     * Specifies the URL of the default user terms of service.
     * 
     */
    public static String userTermsUrl = "http://terms.example/user_terms"; //$NON-NLS-1$

    /**
     * Name of the security provider for the library's ciphers; null: the default provider.
     */
    public static String cryptoProvider = null;

    /**
     * The game server's URL from the property server.url; null: the client's given URL.
     */
    public static String serverUrl = null;

    /**
     * Reads the settings from the game's properties; the client calls this before it reads them.
     */
    public static void init(final Properties properties) {
        final String url = properties.getProperty("server.url");
        // A missing, empty or whitespace-only value becomes null, and any other value is trimmed,
        // so callers test only for null.
        serverUrl = url == null || url.trim().length() == 0 ? null : url.trim();
        // Unlike the other properties, this one falls back to a default when absent.
        Twitter.url = properties.getProperty("twitter.url", "https://api.twitter.com/");
        // Both Twitter keys stay null when their properties are absent; there is no default.
        Twitter.consumerKey = properties.getProperty("twitter.consumer_key");
        Twitter.consumerSecret = properties.getProperty("twitter.consumer_secret");
    }

}
