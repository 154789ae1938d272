/*
 * Lets a caller hear when work starts and receive its result and image.
 */
package cfm.bassem.waheed.com.chargeforme.charger;

public interface AsyncTaskInterface {
    public void onPreExecute();
    public void onPostExecute(Object result, Object image);
}
