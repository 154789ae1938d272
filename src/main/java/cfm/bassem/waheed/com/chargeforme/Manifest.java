package cfm.bassem.waheed.com.chargeforme;

/**
 * Holds permission names as string constants for use in code.
 */
public final class Manifest {
  public static final class permission {
    /** Permission to receive remote push notifications */
    public static final String C2D_MESSAGE="cfm.sample.dev.com.chargeforme.permission.C2D_MESSAGE";
  }
}
