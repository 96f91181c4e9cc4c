/*
 * Plain holder that ListViewModel fills from a Drive listing and later uses to download that file.
 */
package ca.elnoren.catalogue.model;

import android.accounts.Account;

/** A catalogue file in an account's Drive, as the drawer lists it. */
public class MovieDBFile {
    /** The Drive resource id. */
    public String id;
    public String title;
    public boolean isEditable;
    public Account account;
    public String downloadUrl;
}
