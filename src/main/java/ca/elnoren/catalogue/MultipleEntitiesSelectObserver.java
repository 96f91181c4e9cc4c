/*
 * Callbacks for the mode starting or ending, a new selected id, and a changed set of checked ids.
 */
package ca.elnoren.catalogue;

import java.util.Set;

public interface MultipleEntitiesSelectObserver {
  public void onModeChange(boolean startMode);
  public void onSelectedChange(String id);
  public void onCheckedChange(Set<String> ids);
}
