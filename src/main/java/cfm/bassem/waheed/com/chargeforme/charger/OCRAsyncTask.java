/*
 * Reads numbers from a bitmap by sending it to a remote text-recognition service on a background
 * thread and handing the result to an AsyncTaskInterface callback. The constructor fixes the
 * endpoint. doInBackground then turns the bitmap into a PNG data URI, posts it as form data, takes
 * the recognized text from the JSON reply and keeps only digits and dots. convertToBase64 also
 * stores a decoded copy of the image, which onPostExecute passes on with the text. The callback
 * gets null when the request fails, an empty string when the reply holds no text, and otherwise
 * the filtered text.
 */
package cfm.bassem.waheed.com.chargeforme.charger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OCRAsyncTask extends AsyncTask<Void, Void, String> {

    private static final String OCR_BASE_URL = "https://api.ocr.space/parse/image";
    private static final String API_KEY_PARAM = "apikey";
    private static final String IMAGE_PARAM = "base64Image";
    /**
     * Data-URI header put before the encoded bytes, matching the PNG format used in
     * convertToBase64.
     */
    private static final String PREFIX = "data:image/png;base64,";

    private static final String COMMA = "'";

    private static final String OCR_API_KEY = "YOUR_OCR_API_KEY";
    private static final String TAG = "DANA_OCR";
    private Context mContext;
    private Bitmap mBitmap;
    private AsyncTaskInterface mAsyncTaskInterface;
    /**
     * Written in convertToBase64 on the background thread and read in onPostExecute; AsyncTask
     * makes background writes visible there.
     */
    private Bitmap decodedImage;
    private String mOcrUrl;

    public OCRAsyncTask(Context context, Bitmap bitmap, AsyncTaskInterface asyncTaskInterface) {
        mContext = context;
        mBitmap = bitmap;
        mAsyncTaskInterface = asyncTaskInterface;
        // A saved "ocr_url" preference overrides the default endpoint; it is read once, so later
        // changes don't affect this task.
        mOcrUrl = PreferenceManager.getDefaultSharedPreferences(mContext).getString("ocr_url", OCR_BASE_URL);
    }

    @Override
    protected void onPreExecute() {
        mAsyncTaskInterface.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.e(TAG, "startnig the OCR asynctask");
        String enhacedText = "";
        String base64Image = convertToBase64(mBitmap);
        Log.e(TAG, base64Image);
        String result = postToOCR(base64Image);
        Log.e(TAG, "Result!!! =  " + result);
        // Null here means the request itself failed, which the callback can tell apart from an
        // empty read.
        if (result == null) {
            return null;
        }
        String textResult = getTextResult(result);
        if (textResult == null) {
            Log.e(TAG, "WE have a NULL result !!!");
            return enhacedText;
        }
        // Example: "Total: 12.50 EGP" becomes "12.50"; every dot survives, so "No. 5" becomes
        // ".5".
        enhacedText = numbersOnly(textResult);
        Log.e(TAG, "TEXTTTTT!!! =  " + textResult);
        Log.e(TAG, "enhanced text result!!! =  " + enhacedText);
        return enhacedText;
    }

    // Keeps only digits and dots from the recognized text
    private String numbersOnly(String str) {
        return str.replaceAll("[^\\d.]", "");
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread, after doInBackground has set decodedImage.
        mAsyncTaskInterface.onPostExecute(result, decodedImage);
    }

    private String convertToBase64(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArrayImage = byteArrayOutputStream.toByteArray();

        String encodedImageString = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        // Base64.DEFAULT breaks output into lines; stripping them keeps the payload one unbroken
        // string.
        encodedImageString = encodedImageString.replace("\n", "");
        byte[] decodedString = Base64.decode(encodedImageString, Base64.DEFAULT);
        // Decodes the same bytes back into a bitmap for the callback; gives null if they can't be
        // decoded.
        decodedImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return PREFIX+encodedImageString;
    }

    private String postToOCR(String base64Image){
        Log.e(TAG, "post booking request !!");
        // Any exception gives null, so a failed post is not taken for a card with no text.
        StringBuffer chaine = new StringBuffer("");
        BufferedReader br = null;
        HttpClient httpclient = new DefaultHttpClient();

        try{
            Log.e(TAG, "Base URL = " + mOcrUrl);
            URI uri = new URI(mOcrUrl);
            HttpPost httppost = new HttpPost();
            httppost.setURI(uri);
            httppost.setHeader("content-type", "multipart/form-data");
            httppost.setHeader("Content-Type","application/x-www-form-urlencoded");
            final List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair(API_KEY_PARAM, OCR_API_KEY));
            nameValuePairs.add(new BasicNameValuePair(IMAGE_PARAM, base64Image));
            // The form entity percent-escapes the '+', '/' and '=' characters of the base64 text.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            Log.e(TAG, "http clint was executed");
            InputStream inputStream = response.getEntity().getContent();
            br = new BufferedReader(new InputStreamReader(inputStream));
            // Reads the whole body, adding "\n" after each line; the JSON parser ignores the
            // trailing newline.
            String tmp = br.readLine();
            while (tmp != null)
            {
                chaine.append(tmp).append("\n");
                tmp = br.readLine();
            }
        }
        catch(Exception e){
            Log.e(TAG, "catch exeption " + e.getMessage());
            return null;
        }
        finally{
            Log.e(TAG, "finally" );
            // br is still null when the failure came before the response was read.
            if (br!=null){
                try
                {br.close();}
                catch (IOException e)
                {}
            }
            // Runs on every path, including after the catch returns null, so connections are
            // always released.
            httpclient.getConnectionManager().shutdown();
        }
        return chaine.toString();
    }

    private String getTextResult(String result){
        // An empty body is treated the same as a reply with no text.
        if (result == null || result.isEmpty()){
            return null;
        }
        String textResult = null;
        try {
            JSONObject result_in_json = new JSONObject(result);
            // Only the first parsed result is used; non-JSON, a missing key or an empty array
            // throws, leaving textResult null.
            textResult = result_in_json.getJSONArray("ParsedResults").
                    getJSONObject(0).getString("ParsedText");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return textResult;
    }
}
