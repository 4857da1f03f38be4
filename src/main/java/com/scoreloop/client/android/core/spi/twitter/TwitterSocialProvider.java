/*
 * Provider descriptor that pairs TwitterSocialProviderController with the fixed identifier
 * com.twitter.v1.
 */
package com.scoreloop.client.android.core.spi.twitter;

import com.scoreloop.client.android.core.model.SocialProvider;

public class TwitterSocialProvider extends SocialProvider {
	@Override
	public Class<?> getControllerClass() {
		return TwitterSocialProviderController.class;
	}

	@Override
	public String getIdentifier() {
		return "com.twitter.v1";
	}
}
