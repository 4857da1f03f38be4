/*
 * Provider descriptor that pairs MySpaceSocialProviderController with the fixed identifier
 * com.myspace.v1.
 */
package com.scoreloop.client.android.core.spi.myspace;

import com.scoreloop.client.android.core.model.SocialProvider;

public class MySpaceSocialProvider extends SocialProvider {
	@Override
	public Class<?> getControllerClass() {
		return MySpaceSocialProviderController.class;
	}

	@Override
	public String getIdentifier() {
		return "com.myspace.v1";
	}
}
