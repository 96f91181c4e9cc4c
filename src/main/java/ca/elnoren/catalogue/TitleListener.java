/*
 * Receives the current page's title whenever the pager makes a page primary.
 */
package ca.elnoren.catalogue;

public interface TitleListener {
	public void titleChanged(String s);
}
