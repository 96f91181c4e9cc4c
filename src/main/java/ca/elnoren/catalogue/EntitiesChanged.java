/*
 * Listeners get the full list each time rather than the changed entries, and must accept null.
 */
package ca.elnoren.catalogue;

import ca.elnoren.catalogue.model.Entity;

import java.util.List;

/**
 * Told when the open catalogue's entity list changed (null while none is loaded).
 */
public interface EntitiesChanged {
	void entitiesChanged(List<Entity> entities);
}
