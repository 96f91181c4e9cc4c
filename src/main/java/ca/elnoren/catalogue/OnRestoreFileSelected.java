/*
 * Callback that receives the id of the file chosen for a restore.
 */
package ca.elnoren.catalogue;

public interface OnRestoreFileSelected {
  public void onRestoreFileSelected(String fileId);
}
