/*
 * Renders an image to PNG bytes at a requested width, height and resize mode.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__3_0_2;

@PublishedFor__3_0_2
public interface Image {
   @PublishedFor__3_0_2
   public enum ResizeMode {
      CROP
   }
   
   @PublishedFor__3_0_2
   public byte[] toPngByteArray(final int width, final int height, final ResizeMode resizeMode);
}
