/*
 * Names an image source, and provides two constant sources as anonymous implementations whose
 * getName each returns a fixed string.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__2_0_0;

public interface ImageSource {
	public String getName();
	
	@PublishedFor__2_0_0
	public static final ImageSource IMAGE_SOURCE_SCORELOOP = new ImageSource() {
		@Override
		public final String getName() {
			return "scoreloop";
		}
	};
	
	@PublishedFor__2_0_0
	public static final ImageSource IMAGE_SOURCE_DEFAULT = new ImageSource() {
		@Override
		public final String getName() {
			return "";
		}
	};
}
