/*
 * A single callback that hands listeners the changed entity itself.
 */
package ca.elnoren.catalogue;

import ca.elnoren.catalogue.model.Entity;

/**
 * Told when one entity of the open catalogue changed.
 */
public interface EntityChanged {
	void entityChanged(Entity entity);
}
