/*
 * Contract for selecting several entities by string id. An implementation starts an action mode,
 * tracks a set of checked ids and one selected id, and keeps a list of observers it notifies.
 */
package ca.elnoren.catalogue;

import java.util.Set;

public interface MultipleEntitiesSelect {
  public void startActionMode();
  public void addObserver(MultipleEntitiesSelectObserver o);
  public void removeObserver(MultipleEntitiesSelectObserver o);
  public Set<String> getCheckedIds();
  public String getSelectedId();
  public void setEntityChecked(String id, boolean checked);
  public void toggleEntityChecked(String id);
  public boolean actionModeStarted();
}
