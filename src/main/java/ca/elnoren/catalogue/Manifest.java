package ca.elnoren.catalogue;

/** Automatically generated manifest constants. */
public final class Manifest {
  /** Manifest constants used for your application package. */
  public static final class permission {
    /** Permission necessary for receiving GCM push notifications. */
    public static final String C2D_MESSAGE = "ca.elnoren.catalogue.permission.C2D_MESSAGE";
  }
}
