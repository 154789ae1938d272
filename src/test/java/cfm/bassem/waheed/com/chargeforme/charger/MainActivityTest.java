package cfm.bassem.waheed.com.chargeforme.charger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cfm.bassem.waheed.com.chargeforme.R;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import ocrservice.OcrServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Runs the app's jobs through MainActivity, with the real OCRAsyncTask posting to the local OCR
 * service (stubs/ocrservice) and uploads going to a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {MainActivityTest.CardCamera.class, MainActivityTest.PhoneIdIsSubId.class})
public class MainActivityTest {
    private static final String DIGITS = "4815162342";

    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private HttpServer mOcrServer;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /** Plays the camera: takePicture stops the preview and hands over a real JPEG of a card. */
    @Implements(Camera.class)
    public static class CardCamera extends ShadowCamera {
        static Camera sOpened;
        static byte[] sJpeg;
        @RealObject
        private Camera mCamera;

        @Implementation
        protected static Camera open() {
            sOpened = ShadowCamera.open();
            return sOpened;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            stopPreview();
            jpeg.onPictureTaken(sJpeg, mCamera);
        }
    }

    /** Robolectric shadows getPhoneId only up to SDK 28; both SIM name lookups then agree. */
    @Implements(SubscriptionManager.class)
    public static class PhoneIdIsSubId extends ShadowSubscriptionManager {
        @Implementation
        protected static int getPhoneId(int subId) {
            return subId;
        }
    }

    @Before
    public void setUp() throws Exception {
        mOcrServer = OcrServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(mApplication).edit().putString("ocr_url",
                "http://127.0.0.1:" + mOcrServer.getAddress().getPort() + "/parse/image").commit();
        System.setProperty("firebase.storage.root", mStorage.getRoot().getPath());
        CardCamera.sOpened = null;
    }

    @After
    public void tearDown() {
        mOcrServer.stop(0);
    }

    private void start(String simNames, String... granted) {
        ShadowSystemProperties.override("gsm.sim.operator.alpha", simNames);
        shadowOf(mApplication).grantPermissions(granted);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    /** A card whose text, after the app's 90° clockwise turn, lies across the centre band. */
    private static byte[] cardJpeg(String text) {
        Bitmap card = Bitmap.createBitmap(600, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(56);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, 300, 520, paint);
        Matrix turn = new Matrix();
        turn.postRotate(-90);
        Bitmap sensor = Bitmap.createBitmap(card, 0, 0, 600, 1000, turn, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        sensor.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    private void captureCard(String text) throws InterruptedException {
        CardCamera.sJpeg = cardJpeg(text);
        click(R.id.capture_fab);
        assertEquals(View.VISIBLE, view(R.id.loading_framelayout_charger).getVisibility());
        View card = view(R.id.result_cardview);
        for (long end = System.currentTimeMillis() + 30000;
             card.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(View.GONE, view(R.id.loading_framelayout_charger).getVisibility());
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap croppedCard() {
        return ((BitmapDrawable) ((ImageView) view(R.id.image_preview)).getDrawable()).getBitmap();
    }

    private String text(int id) {
        return ((EditText) view(id)).getText().toString();
    }

    private Intent nextCall() {
        ShadowActivity shadow = shadowOf(mActivity);
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private void assertButton(int id, int name, int tint) {
        Button button = (Button) view(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(mActivity.getString(name), button.getText().toString());
        assertEquals(mActivity.getResources().getColor(tint),
                button.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void startShowsTheScreenAndAsksForTheCamera() {
        start("");
        for (int id : new int[]{R.id.adView, R.id.camera_preview_framelayout,
                R.id.capture_rectangle, R.id.capture_fab, R.id.refresh_capture_fab}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals(View.GONE, view(R.id.result_cardview).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSION_CAMERA, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertNull(CardCamera.sOpened);
    }

    @Test
    public void previewRunsInTheFrameFocusesOnTapAndIsReleasedOnPause() {
        start("", Manifest.permission.CAMERA);
        FrameLayout frame = (FrameLayout) view(R.id.camera_preview_framelayout);
        assertTrue(frame.getChildAt(0) instanceof CameraPreview);
        CameraPreview preview = (CameraPreview) frame.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = CardCamera.sOpened;
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        click(R.id.camera_preview_framelayout);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        mController.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void captureReadsTheCardNumberIntoTheResultCard() throws Exception {
        start("", Manifest.permission.CAMERA);
        captureCard(DIGITS);
        assertEquals(DIGITS, text(R.id.ocr_result_edittext));
        Bitmap crop = croppedCard();
        assertEquals(600, crop.getWidth());
        assertEquals(View.VISIBLE, view(R.id.first_button).getVisibility());
    }

    @Test
    public void aCardWithNoTextLeavesTheNumberEmpty() throws Exception {
        start("", Manifest.permission.CAMERA);
        captureCard("");
        assertEquals("", text(R.id.ocr_result_edittext));
    }

    @Test
    public void refreshRestartsThePreviewAndClearsTheResult() throws Exception {
        start("", Manifest.permission.CAMERA);
        captureCard(DIGITS);
        assertFalse(shadowOf(CardCamera.sOpened).isPreviewing());
        click(R.id.refresh_capture_fab);
        assertTrue(shadowOf(CardCamera.sOpened).isPreviewing());
        assertEquals(View.GONE, view(R.id.result_cardview).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.capture_rectangle).getVisibility());
        assertEquals("", text(R.id.ocr_result_edittext));
    }

    @Test
    public void carrierButtonsFollowTheSims() throws Exception {
        start("", Manifest.permission.CAMERA);
        captureCard(DIGITS);
        assertButton(R.id.first_button, R.string.vodafone, R.color.vodafone_tint);
        assertButton(R.id.second_button, R.string.etisalat, R.color.etisalat_tint);
        assertButton(R.id.third_button, R.string.orange, R.color.orange_tint);
        assertButton(R.id.fourth_button, R.string.telecom_eg, R.color.telecom_eg_tint);

        start("vodafone,orange", Manifest.permission.CAMERA);
        captureCard(DIGITS);
        assertButton(R.id.first_button, R.string.vodafone, R.color.vodafone_tint);
        assertButton(R.id.second_button, R.string.orange, R.color.orange_tint);
        assertEquals(View.GONE, view(R.id.third_button).getVisibility());
        assertEquals(View.GONE, view(R.id.fourth_button).getVisibility());
    }

    @Test
    public void chargeAsksForCallPhoneAndDialsTheTypedNumberOnceGranted() throws Exception {
        start("", Manifest.permission.CAMERA);
        captureCard(DIGITS);
        ((EditText) view(R.id.ocr_result_edittext)).setText("1234567890");
        String[] callPhone = {Manifest.permission.CALL_PHONE};

        click(R.id.first_button);
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSION_CHARGE, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        mActivity.onRequestPermissionsResult(MainActivity.PERMISSION_CHARGE, callPhone,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextCall());

        click(R.id.first_button);
        shadowOf(mApplication).grantPermissions(callPhone);
        mActivity.onRequestPermissionsResult(MainActivity.PERMISSION_CHARGE, callPhone,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextCall();
        assertNotNull(call);
        assertEquals("tel:*858*1234567890%23", call.getData().toString());
    }

    @Test
    public void chargeUploadsTheCroppedCardImage() throws Exception {
        start("", Manifest.permission.CAMERA);
        captureCard(DIGITS);
        click(R.id.first_button);
        File[] uploads = new File(mStorage.getRoot(), "ChargerData/vodafone").listFiles();
        assertEquals(1, uploads.length);
        assertTrue(uploads[0].getName(), uploads[0].getName().matches("\\d+-" + DIGITS + "\\.png"));
        byte[] png = Files.readAllBytes(uploads[0].toPath());
        Bitmap uploaded = BitmapFactory.decodeByteArray(png, 0, png.length);
        Bitmap crop = croppedCard();
        assertEquals(crop.getWidth(), uploaded.getWidth());
        assertEquals(crop.getHeight(), uploaded.getHeight());
    }
}
