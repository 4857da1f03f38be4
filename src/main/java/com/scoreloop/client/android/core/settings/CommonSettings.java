/*
 * Holds fixed lookup data for payment providers, social providers and terms-of-service managers as
 * static members of nested abstract classes. Payment maps provider keys to fully qualified class
 * names and is filled once in a static block when the class loads. Settings exposes that same map
 * object as its own paymentProviders field. Social lists provider class names as strings, while
 * TermsOfService holds direct Class references, and the remaining nested classes are empty.
 */
package com.scoreloop.client.android.core.settings;

import com.scoreloop.client.android.core.controller.NullTermsOfServiceManager;
import com.scoreloop.client.android.core.controller.StandardTermsOfServiceManager;

import java.util.HashMap;
import java.util.Map;

public abstract class CommonSettings {
    public static abstract class Payment {
        /**
         * The map is package-private and mutable, and the static initializer below is its only
         * writer in this file; entries hold class names as strings, not loaded classes.
         */
        static final Map<String, String> paymentProviders = new HashMap<String, String>();
        static {
            paymentProviders.put("google_checkout", "com.scoreloop.client.android.core.paymentprovider.web.WebPaymentProvider");
            paymentProviders.put("google_market", "com.scoreloop.client.android.core.paymentprovider.googlemarket.GoogleMarketPaymentProvider");
            paymentProviders.put("boku", "com.scoreloop.client.android.core.paymentprovider.boku.BokuPaymentProvider");
            // credit_card maps to the same class as google_checkout, so two keys share one
            // provider class.
            paymentProviders.put("credit_card", "com.scoreloop.client.android.core.paymentprovider.web.WebPaymentProvider");
            paymentProviders.put("game_currency", "com.scoreloop.client.android.core.paymentprovider.virtualcurrency.SLVirtualCurrencyPaymentProvider");
            paymentProviders.put("paypal_mobile", "com.scoreloop.client.android.core.paymentprovider.paypalx.PayPalXPaymentProvider");
            paymentProviders.put("zong", "com.scoreloop.client.android.core.paymentprovider.zong.ZongPaymentProvider");
            paymentProviders.put("fortumo", "com.scoreloop.client.android.core.paymentprovider.fortumo.FortumoPaymentProvider");
        }


        public static abstract class GoogleCheckoutPayment {
        }

        public static abstract class BokuPayment {
        }

        public static abstract class CreditCardPayment {
        }

        public static abstract class SLVirtualCurrencyPayment {
        }

        public static abstract class PayPalPayment {
        }

        public static abstract class PayPalXPayment {
        }

        public static abstract class ZongPayment {
        }

        public static abstract class GoogleMarketPayment {
        }

        public static abstract class FortumoPayment {
        }

    }

    public static abstract class Social {
        public static final String[] socialProviders = { "com.scoreloop.client.android.core.spi.oauthfacebook.OAuthFacebookSocialProvider", "com.scoreloop.client.android.core.spi.twitter.TwitterSocialProvider" };

        public static abstract class Facebook {
        }

        public static abstract class Twitter {
        }
    }

    public static abstract class TermsOfService {
        /**
         * Unlike the name strings above, these class literals tie the two manager types to this
         * class at compile time.
         */
        public static final Class<?> nullTermsOfServiceManagerClass = NullTermsOfServiceManager.class;
        public static final Class<?> standardTermsOfServiceManagerClass = StandardTermsOfServiceManager.class;
    }
}
