/*
 * Declares an empty interface that has no methods to implement.
 */
package cfm.bassem.waheed.com.chargeforme.charger;

public interface ChargerCallback {
}
