/*
 * Final provider descriptor that pairs OAuthFacebookSocialProviderController with the fixed
 * identifier com.facebook.v1.
 */
package com.scoreloop.client.android.core.spi.oauthfacebook;

import com.scoreloop.client.android.core.model.SocialProvider;

public final class OAuthFacebookSocialProvider extends SocialProvider {
	@Override
	public Class<?> getControllerClass() {
		return OAuthFacebookSocialProviderController.class;
	}

	@Override
	public String getIdentifier() {
		return "com.facebook.v1";
	}
}
