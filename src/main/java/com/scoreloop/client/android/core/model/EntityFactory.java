/*
 * Contract for building an entity from a type name and identifier, and for registering an existing
 * entity instance.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;

public interface EntityFactory {
	@PublishedFor__3_0_0
	Entity createEntity(final String type, final String identifier);
	
	void registerEntity(final Entity entity);
}
