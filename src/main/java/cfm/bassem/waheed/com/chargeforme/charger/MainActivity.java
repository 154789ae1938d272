/*
 * Lets the user photograph a prepaid card number, read it by OCR and dial the carrier's recharge
 * code with it. onCreate finds the views, asks for camera permission, wires the listeners and
 * reads which carriers the SIM slots report. onResume opens the camera and onPause releases it and
 * resets the screen. Pressing the capture button takes a picture; its callback rotates the
 * picture, crops the strip under the on-screen rectangle and hands it to OCRAsyncTask.
 * onPostExecute then shows the text and lays out carrier buttons whose codes sit in mButtonNetwork
 * in button order, and a carrier button dials its code and uploads the cropped image to Firebase
 * Storage.
 */
package cfm.bassem.waheed.com.chargeforme.charger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cfm.bassem.waheed.com.chargeforme.R;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements AsyncTaskInterface {
    /**
     * Request codes passed to requestPermissions; onPermissionResults switches on them to tell the
     * camera request from the call request.
     */
    public static final int PERMISSION_CAMERA = 1;
    public static final int PERMISSION_CHARGE = 2;
    /**
     * Carrier codes.
     */
    private static final int UNKNOWN = 0;
    /**
     * Carrier codes kept in mButtonNetwork and mRequiredCarrier and switched on by setButton,
     * adjustButtonStyle, charge and uploadToFirebaseStorage; UNKNOWN (0) means no button and no
     * dial prefix.
     */
    private static final int VODAFONE = 1;
    private static final int ETISALAT = 2;
    private static final int ORANGE = 3;
    private static final int TELECOM_EG = 4;

    /**
     * Lower-case names matched against SIM operator names in getNetworkCarrier and used as folder
     * names under ChargerData in Firebase Storage.
     */
    private static final String VODAFONE_STRING = "vodafone";
    private static final String ETISALAT_STRING = "etisalat";
    private static final String ORANGE_STRING = "orange";
    private static final String TELECOM_EG_STRING = "telecom";
    private static final String UNKNOWN_STRING = "UNKNOWN";
    private static final String TAG = "CARD_OCR";

    /**
     * Two carrier codes, SIM slot 1 then slot 2, filled by getNetworkOperators in onCreate and
     * read by adjustLayout after each OCR result.
     */
    private ArrayList<Integer> mNetworkOperatorsArrayList;

    private FrameLayout mLoadingFrameLayout;
    private Camera mCamera;
    private CameraPreview mPreview;
    private FrameLayout mPreviewFrameLayout;
    private Camera.PictureCallback mPictureCallback;
    private Camera.ShutterCallback mShutterCallback;
    private CardView mResultCardView;
    private ImageView mImagePreview;
    private FloatingActionButton mCaptureFAB;
    private FloatingActionButton mRefreshCaptureFAB;
    private ImageView mCaptureRectangle;
    private Button mButton1;
    private Button mButton2;
    private Button mButton3;
    private Button mButton4;
    /**
     * Carrier code for each filled carrier button, in button order, so index 0 belongs to mButton1
     * and so on. Each button listener checks the size before reading its index, and resetViews
     * clears the list.
     */
    private ArrayList<Integer> mButtonNetwork;

    /**
     * Carrier of the last charge attempt, kept so that onPermissionResults can retry the call once
     * CALL_PHONE is granted.
     */
    private int mRequiredCarrier = UNKNOWN;
    private ChargerCallback mChargerCallback;
    private EditText mPreviewEditText;
    private Bitmap mPreviewBitmap;
    private AdRequest mAdRequest;
    private AdView mAdView;
    /**
     * Card number used for dialing and in the upload file name: "0" until an OCR result arrives,
     * then the OCR text, then whatever the edit text holds when a carrier button is pressed.
     */
    private String mCardNumber;

    private StorageReference mStorageRef;
    /**
     * True from the moment a picture is taken until refresh, onResume or onPause; while it is true
     * the capture button takes no new picture.
     */
    private boolean mIsCaptured = false;
    /**
     * Set when the capture button is pressed. onPostExecute fills the result views only while it
     * is true, and resetViews clears it, so an OCR result arriving after a refresh or pause is
     * dropped.
     */
    private boolean mIsEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_charger);
        MobileAds.initialize(this, getString(R.string.app_ad_mob_id));

        Log.e(TAG, "On Create view is called");
        // Views must be found before setListeners attaches listeners to them; the camera itself is
        // opened later, in onResume.
        initVariables();
        checkCameraPermissions();
        setListeners();
        // Replaces the empty list made in initVariables with the two detected carrier codes.
        mNetworkOperatorsArrayList = getNetworkOperators();
    }

    /**
     * Stores the cropped picture as a PNG under ChargerData/<carrier name>/<millis>-<card
     * number>.png. For example, ETISALAT with card "1234" at millis 1000 gives
     * ChargerData/etisalat/1000-1234.png. It needs mPreviewBitmap, which the picture callback
     * sets, and the upload runs asynchronously with listeners that only log.
     */
    private void uploadToFirebaseStorage(int network) {
        String networkString;
        switch (network) {
            case UNKNOWN:
                networkString = UNKNOWN_STRING;
                break;
            case VODAFONE:
                networkString = VODAFONE_STRING;
                break;
            case ETISALAT:
                networkString = ETISALAT_STRING;
                break;
            case ORANGE:
                networkString = ORANGE_STRING;
                break;
            case TELECOM_EG:
                networkString = TELECOM_EG_STRING;
                break;
            default:
                networkString = UNKNOWN_STRING;
                break;
        }

        // The current time in milliseconds makes the names of repeated uploads of the same card
        // number differ.
        String uniqueId = Long.toString(System.currentTimeMillis());
        StorageReference chargerDataRef = mStorageRef.child("ChargerData");
        StorageReference networkDataRef = chargerDataRef.child(networkString);
        StorageReference chargerImageRef = networkDataRef.child(uniqueId + '-' + mCardNumber
                + ".png");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        mPreviewBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] data = baos.toByteArray();

        UploadTask uploadTask = chargerImageRef.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "failed to upload image :(");
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.e(TAG, "image uploaded successfully");
            }
        });
    }

    /**
     * On Lollipop and later the carrier's color state list tints the background; earlier versions
     * replace the background with a plain color. Vodafone and Telecom Egypt also get white text,
     * and UNKNOWN leaves the button unchanged.
     */
    private void adjustButtonStyle(Button button, int network) {
        switch (network) {
            case UNKNOWN:
                break;
            case VODAFONE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    button.setBackgroundTintList(getResources().getColorStateList(R.color.vodafone_tint));
                else
                    button.setBackgroundResource(R.color.vodafone_color);
                button.setTextColor(Color.WHITE);
                break;
            case ETISALAT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    button.setBackgroundTintList(getResources().getColorStateList(R.color.etisalat_tint));
                else
                    button.setBackgroundResource(R.color.etisalat_color);
                break;
            case ORANGE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    button.setBackgroundTintList(getResources().getColorStateList(R.color.orange_tint));
                else
                    button.setBackgroundResource(R.color.orange_color);
                break;
            case TELECOM_EG:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    button.setBackgroundTintList(getResources().getColorStateList(R.color.telecom_eg_tint));
                else
                    button.setBackgroundResource(R.color.telecom_eg_color);
                button.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * When slot 1 is UNKNOWN, all four carriers go to the four buttons in the fixed order
     * Vodafone, Etisalat, Orange, Telecom Egypt. Otherwise slot 1's carrier takes button 1. Below
     * API 22 slot 2 is always UNKNOWN, so buttons 2 to 4 get the other three carriers; for
     * example, Orange on slot 1 gives Orange, Vodafone, Etisalat, Telecom Egypt. From API 22
     * button 2 gets slot 2's carrier.
     */
    private void adjustLayout(ArrayList<Integer> networks) {
        // Needs at least two entries; getNetworkOperators always returns exactly two.
        int sim1 = networks.get(0);
        int sim2 = networks.get(1);

        ArrayList<Integer> availableNetworks = new ArrayList<>();
        availableNetworks.add(VODAFONE);
        availableNetworks.add(ETISALAT);
        availableNetworks.add(ORANGE);
        availableNetworks.add(TELECOM_EG);

        // setButton returns false only for UNKNOWN, which picks between the fixed list and the
        // detected carriers.
        boolean sim1Status = setButton(mButton1, sim1);
        if (!sim1Status) {
            setButton(mButton1, availableNetworks.get(0));
            adjustButtonStyle(mButton1, availableNetworks.get(0));
            mButtonNetwork.add(availableNetworks.get(0));

            setButton(mButton2, availableNetworks.get(1));
            adjustButtonStyle(mButton2, availableNetworks.get(1));
            mButtonNetwork.add(availableNetworks.get(1));

            setButton(mButton3, availableNetworks.get(2));
            adjustButtonStyle(mButton3, availableNetworks.get(2));
            mButtonNetwork.add(availableNetworks.get(2));

            setButton(mButton4, availableNetworks.get(3));
            adjustButtonStyle(mButton4, availableNetworks.get(3));
            mButtonNetwork.add(availableNetworks.get(3));

        } else {
            // mButtonNetwork is only appended to, so its indices match the buttons only if
            // resetViews emptied it before this layout.
            mButtonNetwork.add(sim1);
            adjustButtonStyle(mButton1, sim1);

            boolean sim2Status = setButton(mButton2, sim2);
            if (!sim2Status && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The cast to Integer makes remove drop the value sim1 rather than the element at
                // index sim1.
                availableNetworks.remove((Integer) sim1);
                setButton(mButton2, availableNetworks.get(0));
                adjustButtonStyle(mButton2, availableNetworks.get(0));
                mButtonNetwork.add(availableNetworks.get(0));

                setButton(mButton3, availableNetworks.get(1));
                adjustButtonStyle(mButton3, availableNetworks.get(1));
                mButtonNetwork.add(availableNetworks.get(1));

                setButton(mButton4, availableNetworks.get(2));
                adjustButtonStyle(mButton4, availableNetworks.get(2));
                mButtonNetwork.add(availableNetworks.get(2));

            } else {
                // On API 22 and later this branch also runs when slot 2 is UNKNOWN; setButton then
                // left button 2 untouched, but the code 0 is still appended at index 1.
                mButtonNetwork.add(sim2);
                adjustButtonStyle(mButton2, sim2);
            }

        }
    }

    /**
     * For a known carrier it shows the button with that carrier's label and returns true. UNKNOWN
     * returns false without touching the button, and any other code returns true with the button
     * unchanged.
     */
    private boolean setButton(Button button, int network) {
        switch (network) {
            case UNKNOWN:
                return false;
            case VODAFONE:
                button.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.vodafone));
                break;
            case ETISALAT:
                button.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.etisalat));
                break;
            case ORANGE:
                button.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.orange));
                break;
            case TELECOM_EG:
                button.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.telecom_eg));
                break;
        }

        return true;
    }

    /**
     * Returns [slot 1 code, slot 2 code]. From API 22 both slots are read through a
     * TelephonyManager method whose name contains "SimOperatorName" and that takes a slot index.
     * Earlier versions read only the network operator name into slot 1 and leave slot 2 null,
     * which maps to UNKNOWN.
     */
    private ArrayList<Integer> getNetworkOperators() {
        String carrier1 = null;
        String carrier2 = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            carrier1 = getOutput(this, "SimOperatorName", 0);
            carrier2 = getOutput(this, "SimOperatorName", 1);
            Log.e(TAG, "carrier 1 = " + carrier1);
            Log.e(TAG, "carrier 2 = " + carrier2);
        } else {
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (manager != null) {
                carrier1 = manager.getNetworkOperatorName();
                Log.e(TAG, "Less than API22 " + carrier1);
            }
        }

        int resultSim1 = getNetworkCarrier(carrier1);
        int resultSim2 = getNetworkCarrier(carrier2);
        ArrayList<Integer> result = new ArrayList<>();
        result.add(resultSim1);
        result.add(resultSim2);

        return result;
    }

    /**
     * Checks Vodafone, Etisalat, Orange and Telecom Egypt in that order, and the first match wins.
     * contains is case-sensitive, while equalsIgnoreCase matches only the whole name, so "vodafone
     * eg" and "VODAFONE" give VODAFONE but "Vodafone EG" gives UNKNOWN. Null or empty input also
     * gives UNKNOWN.
     */
    private int getNetworkCarrier(String retrievedCarrier) {
        int carrier = UNKNOWN;

        if (retrievedCarrier == null || retrievedCarrier.isEmpty())
            return carrier;
        else if (retrievedCarrier.contains(VODAFONE_STRING) || retrievedCarrier.equalsIgnoreCase(VODAFONE_STRING))
            carrier = VODAFONE;
        else if (retrievedCarrier.contains(ETISALAT_STRING) || retrievedCarrier.equalsIgnoreCase(ETISALAT_STRING))
            carrier = ETISALAT;
        else if (retrievedCarrier.contains(ORANGE_STRING) || retrievedCarrier.equalsIgnoreCase(ORANGE_STRING))
            carrier = ORANGE;
        else if (retrievedCarrier.contains(TELECOM_EG_STRING) || retrievedCarrier.equalsIgnoreCase(TELECOM_EG_STRING))
            carrier = TELECOM_EG;

        return carrier;
    }

    /**
     * Finds a public method of the service's class whose name contains methodName and takes one
     * int; if several match, the last one in getMethods order wins. It invokes that method with
     * slotID and returns the result as a string, or null when no method fits or the call fails.
     */
    private static String getOutput(Context context, String methodName, int slotID) {
        String output = null; // <-- Return a single value from the found methods
        String reflectionMethod = null; // <-- Found suitable method

        TelephonyManager telephony = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        Class<?> telephonyClass;
        try {
            // Resolves the concrete runtime class of the service, so the methods it declares
            // beyond TelephonyManager are searched too.
            telephonyClass = Class.forName(telephony.getClass().getName());

            for (Method method : telephonyClass.getMethods()) {
                String name = method.getName();
                if (name.contains(methodName)) {
                    Class<?>[] params = method.getParameterTypes();

                    // Only methods with a single int parameter qualify, because getOpByReflection
                    // passes the slot index as the sole argument.
                    if (params.length == 1
                            && (params[0].getName().equals("int"))) {
                        // Found something, getOpByReflection can use this method:
                        reflectionMethod = name;
                    }
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Output is either null if cannot find correct method, or the value
        // of the request
        if (reflectionMethod != null) {
            try {
                output = getOpByReflection(telephony, reflectionMethod,
                        slotID, false);
                if (output != null)
                    return output;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return output;
    }

    /**
     * Runs predictedMethodName on telephony, as a no-argument method when slotID is -1 and
     * otherwise with slotID as its one int argument. isPrivate switches to getDeclaredMethod,
     * which also finds non-public methods declared on that class. Any reflection or invocation
     * exception, or a null result, gives null; otherwise it returns the result's toString.
     */
    private static String getOpByReflection(TelephonyManager telephony,
                                            String predictedMethodName, int slotID, boolean isPrivate) {
        try {
            Class<?> telephonyClass = Class.forName(telephony.getClass()
                    .getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimID;

            if (slotID != -1) {
                if (isPrivate) {
                    getSimID = telephonyClass.getDeclaredMethod(
                            predictedMethodName, parameter);
                } else {
                    getSimID = telephonyClass.getMethod(predictedMethodName,
                            parameter);
                }
            } else {
                if (isPrivate) {
                    getSimID = telephonyClass
                            .getDeclaredMethod(predictedMethodName);
                } else {
                    getSimID = telephonyClass.getMethod(predictedMethodName);
                }
            }

            Object[] obParameter = new Object[1];
            // Boxed into an Object array for Method.invoke; it is not used when slotID is -1.
            obParameter[0] = slotID;

            Object ob_phone;
            if (getSimID != null) {
                if (slotID != -1) {
                    ob_phone = getSimID.invoke(telephony, obParameter);
                } else {
                    ob_phone = getSimID.invoke(telephony);
                }

                if (ob_phone != null) {
                    return ob_phone.toString();
                }
            }

        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it starts the asynchronous
     * request and returns false, so the tap that called it does nothing and the user must tap
     * again after granting.
     */
    private boolean checkCameraPermissions() {
        boolean granted = false;
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);

        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            //HAS NO PERMISSION
            Log.e(TAG, "we don't have permissions for the camera!");
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_CAMERA);
        } else {
            Log.e(TAG, "we have permissions for the camera !");
            granted = true;
        }

        return granted;
    }

    /**
     * Uses the same pattern for CALL_PHONE, under PERMISSION_CHARGE, so that onPermissionResults
     * can replay the charge once the permission is granted.
     */
    private boolean checkCallPermission() {
        boolean granted = false;
        int hasCallPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE);

        if (hasCallPermission != PackageManager.PERMISSION_GRANTED) {
            //HAS NO PERMISSION
            Log.e(TAG, "we don't have permissions for the call phone !");
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, PERMISSION_CHARGE);

        } else {
            granted = true;
        }

        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onPermissionResults(this, requestCode, permissions, grantResults);
    }

    public void onPermissionResults(Context context, int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionResult");
        switch (requestCode) {
            case PERMISSION_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //if user allow camera permission
                } else {
                    // If user Denies Camera permission
                }
            }
            break;
            // Replays the charge from the stored mRequiredCarrier and mCardNumber, which charge
            // and the button listener set before the request was made.
            case PERMISSION_CHARGE: {
                Log.e(TAG, "request code is permission charger");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //if user gave call permission
                    Log.e(TAG, "onPermissionResults: phone call permission was granted");
                    charge(mRequiredCarrier, mCardNumber);
                } else {
                    //user denied the permission
                }
            }
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; for example, 75 dp at 480 dpi is 75 × 3 =
     * 225 px.
     */
    public float convertDpToPixel(float dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    private void setListeners() {
        // Receives the JPEG from takePicture, decodes it, rotates it and crops out the strip
        // matching the on-screen capture rectangle: the full frame width and 75 dp high. The crop
        // is then sent to OCRAsyncTask.
        mPictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Marked first, so that capture taps made while decoding and OCR run are ignored.
                mIsCaptured = true;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix mat = new Matrix();
                // cropImage measures the crop against this rotated bitmap, so the rotation must
                // come before it.
                mat.postRotate(90);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

                //// Get the dimensions of the View
                int rectWidthPX = mPreviewFrameLayout.getWidth();
                int rectHeightDP = 75;
                Bitmap croppedBitmap = cropImage(camera, mPreviewFrameLayout, rotatedBitmap, rectWidthPX, rectHeightDP);
                Log.e(TAG, "height = " + mImagePreview.getHeight() + "   ---   width = " + mImagePreview.getWidth());
                // The same cropped bitmap is read by OCR and kept for the result preview and the
                // upload.
                mPreviewBitmap = croppedBitmap;
                // Placeholder until onPostExecute stores the OCR text.
                mCardNumber = "0";
                new OCRAsyncTask(MainActivity.this, croppedBitmap, MainActivity.this).execute();
            }
        };
        // A tap on the preview starts autofocus when the permission is held and the camera
        // supports FOCUS_MODE_AUTO. A null or failing camera throws inside the try block, and the
        // exception is only logged.
        mPreviewFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isGranted = checkCameraPermissions();

                if (isGranted) {
                    try {
                        if (hasAutoFocus(mCamera)) {
                            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        });

        mShutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {

            }
        };
        mCaptureFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isGranted = checkCameraPermissions();

                // mIsCaptured stops a second takePicture before the current picture has been
                // handled.
                if (isGranted && !mIsCaptured) {
                    try {
                        mCamera.takePicture(mShutterCallback, null, mPictureCallback);
                    } catch (Exception ex) {
                        Toast.makeText(MainActivity.this, "حدث خطأ!", Toast.LENGTH_SHORT).show();
                        Crashlytics.log(ex.getMessage());
                    }
                    // Set even when takePicture threw, which lets the next onPostExecute fill the
                    // result views.
                    mIsEnabled = true;
                }
            }
        });
        mRefreshCaptureFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isGranted = checkCameraPermissions();
                if (isGranted) {
                    // Restarts the camera preview, then clears the result state so that a new
                    // capture is allowed.
                    mPreview.startPreview();
                    resetViews();
                    mCardNumber = "0";
                }

            }
        });
        // Each carrier button reads its carrier at its own index in mButtonNetwork and takes the
        // card number from the edit text, so the user's corrections to the OCR text are used. It
        // then dials and uploads the image; the upload runs even when charge only requested the
        // call permission.
        mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonNetwork.size() > 0) {
                    int network = mButtonNetwork.get(0);
                    mCardNumber = mPreviewEditText.getText().toString();
                    charge(network, mCardNumber);
                    uploadToFirebaseStorage(network);
                }
            }
        });
        mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonNetwork.size() > 1) {
                    int network = mButtonNetwork.get(1);
                    mCardNumber = mPreviewEditText.getText().toString();
                    charge(network, mCardNumber);
                    uploadToFirebaseStorage(network);
                }
            }
        });
        mButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonNetwork.size() > 2) {
                    int network = mButtonNetwork.get(2);
                    mCardNumber = mPreviewEditText.getText().toString();
                    charge(network, mCardNumber);
                    uploadToFirebaseStorage(network);
                }
            }
        });
        mButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonNetwork.size() > 3) {
                    int network = mButtonNetwork.get(3);
                    mCardNumber = mPreviewEditText.getText().toString();
                    charge(network, mCardNumber);
                    uploadToFirebaseStorage(network);
                }
            }
        });
    }

    /**
     * getParameters throws when camera is null; the click listener that calls this catches it.
     */
    private boolean hasAutoFocus(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        List<String> autoFocusModes = params.getSupportedFocusModes();

        return ((autoFocusModes != null) && (autoFocusModes.size() > 0)
                && autoFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO));
    }

    /**
     * Builds a tel: URI from the carrier's prefix, the card number and its suffix, and starts a
     * direct call. For example, VODAFONE with "123456" dials tel:*858*123456%23, while UNKNOWN
     * keeps a single space on each side. When CALL_PHONE is missing, the permission is requested
     * instead and the carrier stays in mRequiredCarrier for onPermissionResults.
     */
    private void charge(int requiredCarrier, String cardNumber) {
        Log.e(TAG, "charge is called");
        String codeStart = " ";
        String codeEnd = " ";
        mRequiredCarrier = requiredCarrier;
        boolean isGranted = checkCallPermission();

        if (isGranted) {
            switch (requiredCarrier) {
                case UNKNOWN:
                    break;

                case VODAFONE:
                    codeStart = "*858*";
                    // "#" is encoded as %23 because in a URI it would start a fragment and be cut
                    // from the dialed number.
                    codeEnd = Uri.encode("#");
                    break;

                case ETISALAT:
                    codeStart = "*556*";
                    codeEnd = Uri.encode("#");
                    break;

                case ORANGE:
                    // Orange's prefix also starts with "#", so it is encoded the same way.
                    codeStart = Uri.encode("#") + "102*";
                    codeEnd = Uri.encode("#");
                    break;

                case TELECOM_EG: // WE
                    codeStart = "*555*";
                    codeEnd = Uri.encode("#");
                    break;

            }
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + codeStart + cardNumber + codeEnd));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // ACTION_CALL needs CALL_PHONE, so the permission is checked again right before
            // starting the call.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED)
                startActivity(callIntent);
        }
    }

    /**
     * Maps the on-screen rectangle into bitmap pixels by scaling its width by
     * imageWidth/frameWidth and its height by imageHeight/frameHeight, then centres it. Example: a
     * 1080×1500 frame, 225 px rect height and a 1080×1920 bitmap give 1080 × 1080 / 1080 = 1080
     * wide, 225 × 1920 / 1500 = 288 high, and x = 540 − 540 = 0, y = 960 − 144 = 816.
     */
    private Bitmap cropImage(Camera camera, FrameLayout frameLayout, Bitmap bitmap,
                             int rectWidthPX, int rectHeightDIP) {
        Camera.Parameters params = camera.getParameters();
        Camera.Size previewSize = params.getPreviewSize();

        int frameWidth = frameLayout.getWidth();
        int frameHeight = frameLayout.getHeight();

        // Width and height are swapped from the camera's preview size; like frameNewWidth and
        // frameNewHeight, these values are only logged.
        int previewWidth = previewSize.height;
        int previewHeight = previewSize.width;

        // Rect PX (width) is same as was passed
        int rectHeightPX = (int) convertDpToPixel(rectHeightDIP);

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        int frameNewWidth = previewHeight * frameWidth / frameHeight;
        int frameNewHeight = previewHeight;

        // Multiplying before dividing keeps integer precision in the scaled sizes.
        int rectWidthNew = rectWidthPX * imageWidth / frameWidth;
        int rectHeightNew = rectHeightPX * imageHeight / frameHeight;

        int x = imageWidth / 2 - rectWidthNew / 2;
        int y = imageHeight / 2 - rectHeightNew / 2;

        Log.e(TAG, "frame width = " + frameWidth + "  frame height = " + frameHeight);
        Log.e(TAG, "frame NEW width = " + frameNewWidth + "  frame NEW height = " + frameNewHeight);
        Log.e(TAG, "preview width = " + previewWidth + "  preview height = " + previewHeight);
        Log.e(TAG, "rect width DIP = N/A  rect height DIP = " + rectHeightDIP);
        Log.e(TAG, "rect width PX = " + rectWidthPX + "  rect height PX = " + rectHeightPX);
        Log.e(TAG, "Raw Image width PX = " + imageWidth + "  Raw Image height = " + imageHeight);
        Log.e(TAG, "Rect new width = " + rectWidthNew + "  Rect new height = " + rectHeightNew);
        Log.e(TAG, "X = " + x + "  Y = " + y);

        // createBitmap throws IllegalArgumentException unless the rectangle lies inside the
        // bitmap, with x and y at least 0.
        return Bitmap.createBitmap(bitmap, x, y, rectWidthNew, rectHeightNew);
    }

    private void initVariables() {
        //Get a reference to FireBaseStorage
        mStorageRef = FirebaseStorage.getInstance().getReference();
        mButtonNetwork = new ArrayList<>();
        mNetworkOperatorsArrayList = new ArrayList<>();
        mAdView = findViewById(R.id.adView);
        mCaptureFAB = findViewById(R.id.capture_fab);
        mRefreshCaptureFAB = findViewById(R.id.refresh_capture_fab);
        mImagePreview = findViewById(R.id.image_preview);
        mPreviewEditText = findViewById(R.id.ocr_result_edittext);
        mPreviewFrameLayout = findViewById(R.id.camera_preview_framelayout);
        mResultCardView = findViewById(R.id.result_cardview);
        mLoadingFrameLayout = findViewById(R.id.loading_framelayout_charger);
        mButton1 = findViewById(R.id.first_button);
        mButton2 = findViewById(R.id.second_button);
        mButton3 = findViewById(R.id.third_button);
        mButton4 = findViewById(R.id.fourth_button);
        mCaptureRectangle = findViewById(R.id.capture_rectangle);

        // Ads are requested only on Lollipop and later; on earlier versions the ad view is removed
        // from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAdRequest = new AdRequest.Builder().build();
            mAdView.loadAd(mAdRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        // mCamera is still null here; initCamera later hands the opened camera to the preview
        // through setCamera.
        mPreview = new CameraPreview(this, mCamera);
    }

    /**
     * getCameraInstance may return null, and that value is passed on as is. onPause removes the
     * preview view, which lets this method add it again on each resume.
     */
    private void initCamera() {
        mCamera = getCameraInstance();
        mPreviewFrameLayout.addView(mPreview);
        mPreview.setCamera(mCamera);
    }

    public void setChargerCallback(ChargerCallback chargerCallback) {
        mChargerCallback = chargerCallback;
    }

    /**
     * Runs while OCR is in progress: the loading overlay is shown and the capture rectangle is
     * hidden.
     */
    @Override
    public void onPreExecute() {
        mLoadingFrameLayout.setVisibility(View.VISIBLE);
        mCaptureRectangle.setVisibility(View.GONE);
    }

    @Override
    public void onPostExecute(Object result, Object image) {
        if (mIsEnabled) {
            mLoadingFrameLayout.setVisibility(View.GONE);
            mResultCardView.setVisibility(View.VISIBLE);
            mImagePreview.setImageBitmap(mPreviewBitmap);
            adjustLayout(mNetworkOperatorsArrayList);
            if (result == null){
                mPreviewEditText.setText(getString(R.string.ocr_no_result));
                mCardNumber = "0";
            }
            else {
                // The cast requires a non-null result to be a String.
                String s = (String) result;
                mPreviewEditText.setText(s);
                mCardNumber = s;
            }
        }
    }

    /**
     * Returns to the capture state: a new picture is allowed, mButtonNetwork is emptied so the
     * next adjustLayout starts at index 0, the results and buttons are hidden, and mIsEnabled is
     * cleared.
     */
    private void resetViews() {
        mIsCaptured = false;
        mButtonNetwork.clear();
        mResultCardView.setVisibility(View.GONE);
        mPreviewEditText.setText("");
        mImagePreview.setImageBitmap(null);
        mCaptureRectangle.setVisibility(View.VISIBLE);
        mButton1.setVisibility(View.GONE);
        mButton2.setVisibility(View.GONE);
        mButton3.setVisibility(View.GONE);
        mButton4.setVisibility(View.GONE);
        mLoadingFrameLayout.setVisibility(View.GONE);
        mIsEnabled = false;
    }

    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Camera.open() opens the first back-facing camera. Any failure yields null, which
     * hasAutoFocus and takePicture then hit as exceptions inside their callers' try blocks.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }

        return c; // returns null if camera is unavailable
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsCaptured = false;
        Log.e(TAG, "on Resume");
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);

        // The camera is opened only when none is held and CAMERA is granted; the camera branch of
        // onPermissionResults does not open it, so only this call does.
        if (mCamera == null && hasCameraPermission == PackageManager.PERMISSION_GRANTED)
            initCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsCaptured = false;
        // The preview is detached and removed before the camera is released; removing it lets
        // initCamera add it again on the next resume.
        if (mPreview != null) {
            mPreview.setCamera(null);
            mPreviewFrameLayout.removeView(mPreview);
        }
        Log.e(TAG, "on Pause");
        if (mCamera != null) {
            mCamera.release();
            // Nulling the field lets the null check in onResume open a fresh camera.
            mCamera = null;
        }
        // Discards the current result and clears mIsEnabled, so an OCR task that finishes while
        // paused leaves the views alone.
        resetViews();
    }
}
