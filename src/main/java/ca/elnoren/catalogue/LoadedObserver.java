/*
 * Declares one no-argument callback, loaded, for objects notified when loading completes.
 */
package ca.elnoren.catalogue;

public interface LoadedObserver {
  void loaded();
}
