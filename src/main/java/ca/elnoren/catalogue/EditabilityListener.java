/*
 * A single callback that carries the catalogue's editable flag to whoever listens.
 */
package ca.elnoren.catalogue;

/**
 * Told whether the open catalogue may be changed.
 */
public interface EditabilityListener {
	void setEditable(boolean editable);
}
