/*
 * Creates model entities by kind name and caches registered ones by identifier. createEntity first
 * returns any cached entity with the same identifier. Otherwise it builds a new User, Game,
 * GameItem or Payment. It does not cache what it builds; only registerEntity adds to the cache.
 */
package com.scoreloop.client.android.core.model;

import java.util.HashMap;
import java.util.Map;

public class SimpleEntityFactory implements EntityFactory {
	private final Map<String, Entity> entityCache = new HashMap<String, Entity>();

	@Override
	public Entity createEntity(final String entityName, final String identifier) {
		Entity entity;

		// Both arguments are checked before the cache is read, so a null identifier never reaches
		// the map.
		if ((entityName == null) || (identifier == null)) {
			throw new IllegalArgumentException("argumentsmust not be null");
		}
		// The lookup uses the identifier alone, so a cached entity is returned whatever entityName
		// was asked for.
		entity = entityCache.get(identifier);
		if (entity != null) {
			return entity;
		}
		if (User.ENTITY_NAME.equals(entityName)) {
			entity = new User(identifier);
		}
		else if (Game.ENTITY_NAME.equals(entityName)) {
			entity = new Game(identifier);
		}
		else if (GameItem.ENTITY_NAME.equals(entityName)) {
			entity = new GameItem(identifier);
		}
		else if (Payment.kindName.equals(entityName)) {
			entity = new Payment(identifier);
		}
		else {
			// Unknown kind names fail here only on a cache miss.
			throw new IllegalArgumentException("unsupported entity named: " + entityName);
		}
		return entity;
	}

	@Override
	public final void registerEntity(final Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("entity must not be null");
		}
		final String identifier = entity.getIdentifier();
		// Entities without an identifier are accepted but not cached, so they cannot be looked up
		// later.
		if (identifier != null) {
			entityCache.put(identifier, entity);
		}
	}
}
