package com.scoreloop.client.android.core.settings;

import java.util.Map;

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

}
