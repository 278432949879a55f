/*
 * Drives MainActivity under Robolectric against the DeviceCamera shadow and checks its camera
 * screen: preview start and sizing, the torch and zoom controls, the no-camera and policy dialogs,
 * and where and how pictures are saved. Each test first picks a camera kind with
 * DeviceCamera.install, because the kind and the flash feature must be in place before the
 * activity opens the camera. It then builds the activity through launch, which runs it to resumed
 * and lets the main looper run a simulated second so that posted surface and picture callbacks
 * happen. Tests read outcomes through statics on MainActivity, the DCIM folder and the camera's
 * parameters, so resetStatics clears two statics before every test.
 */
package com.elnonix.extra.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import host.DeviceCamera;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can pause, resume or destroy the same activity and then launch a fresh one;
     * each launch replaces both fields.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before each test because these statics live on the classes, so values set by an earlier
     * test's activity would otherwise reach this one.
     */
    @Before
    public void resetStatics() {
        Preview.utworzonoPowierzchnie = false;
        MainActivity.prevImage = null;
    }

    /**
     * The kind must be installed first, since the camera is already previewing once launch
     * returns.
     */
    private void launch(DeviceCamera.Kind kind) {
        DeviceCamera.install(kind);
        launch();
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The idle afterwards
     * lets callbacks posted during layout, such as the surface coming up, run before a test checks
     * anything. It is also called without a kind to relaunch with whatever camera is already
     * installed.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Advances the paused main looper by one simulated second and runs whatever falls due,
     * including picture callbacks the camera posts and surface updates posted after layout.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static DeviceCamera camera() {
        return (DeviceCamera) shadowOf(DeviceCamera.lastOpened());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Sends a key-down straight to the activity and requires it to report the key as handled, so
     * an ignored key fails the test at once.
     */
    private void key(int code) {
        assertTrue(activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    /**
     * Lists the pictures in the app's folder under the public DCIM directory. A missing folder
     * gives an empty array rather than null, so tests can check for a count of zero.
     */
    private File[] saved() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                activity.getString(R.string.app_name));
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Fails unless exactly one file was saved and its name follows the IMG_ date-time pattern,
     * then decodes it for size and pixel checks.
     */
    private Bitmap onlySavedPicture() {
        File[] files = saved();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        return BitmapFactory.decodeFile(files[0].getPath());
    }

    /**
     * Averages the three channels to a grey level from 0 to 255, so checks can ignore small colour
     * shifts; pure white gives (255+255+255)/3 = 255 and pure red gives 85.
     */
    private static int brightness(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    @Test
    public void opensTheCameraScreen() {
        launch(DeviceCamera.Kind.ZOOM_TORCH);
        assertTrue(camera().isPreviewing());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // 320x240 preview turned by 90 degrees on a 320 px wide screen: 320 * 320 / 240.
        assertEquals(320, MainActivity.mPreview.getWidth());
        assertEquals(426, MainActivity.mPreview.getHeight());
        // With the torch-capable camera, all of these controls must be on screen; isShown also
        // requires every parent to be visible.
        for (int id : new int[] {R.id.seekBar1, R.id.checkBox1, R.id.imageView1, R.id.imageView2,
                R.id.imageView3}) {
            assertTrue(view(id).isShown());
        }
        // imageV shows the software-zoomed frame, so it stays invisible while the camera zooms in
        // hardware.
        assertEquals(View.INVISIBLE, MainActivity.imageV.getVisibility());
    }

    @Test
    public void torchHiddenWithoutFlashOrWithoutTorchMode() {
        launch(DeviceCamera.Kind.PLAIN);
        // PLAIN clears the flash feature, so the torch icon is removed from layout and the
        // checkbox is hidden.
        assertEquals(View.GONE, view(R.id.imageView3).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.checkBox1).getVisibility());
        controller.destroy();

        // Reports a flash without reinstalling, so the camera still lacks torch mode; the torch
        // icon must stay gone, which shows that the feature flag alone does not bring it back.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        launch();
        assertEquals(View.GONE, view(R.id.imageView3).getVisibility());
    }

    @Test
    public void noCameraShowsSorryAndOkEndsTheActivity() {
        launch(DeviceCamera.Kind.NONE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_cam),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Idling after the click lets anything the button posts run before isFinishing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyLinksShowOnFirstRunOnlyAndOnDemand() {
        launch(DeviceCamera.Kind.ZOOM_TORCH);
        // The first launch shows exactly one dialog and records in FirstTimeFile that the app has
        // been opened; reading with a default of true means a missing key fails the check.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(activity.getSharedPreferences("FirstTimeFile", Context.MODE_PRIVATE)
                .getBoolean("IsAppOpenedForFirstTime", true));
        controller.destroy();
        launch();
        // The count is still one because shown dialogs accumulate across activities within a test,
        // so the second run showed no new dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        view(R.id.privacy).performClick();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message carries URLSpans. Clicking the first one must start a VIEW intent for the
        // policy address, which the shadow captures instead of really starting it.
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        links[0].onClick(message);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/privacy"), intent.getData());
    }

    @Test
    public void sliderAndVolumeKeysSetTheHardwareZoom() {
        launch(DeviceCamera.Kind.ZOOM_TORCH);
        SeekBar slider = (SeekBar) view(R.id.seekBar1);
        slider.setProgress(50);
        // Progress 50 out of 100 maps onto the camera's max-zoom of 30 as 50 * 30 / 100 = 15.
        assertEquals(15, DeviceCamera.lastOpened().getParameters().getZoom());

        // Six presses are more than enough to reach the top; progress stops at 100, which is the
        // full zoom of 30.
        for (int i = 0; i < 6; i++) key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(100, slider.getProgress());
        assertEquals(30, DeviceCamera.lastOpened().getParameters().getZoom());
        // Volume-down steps by 20, from 100 to 80. Five more presses would go to -20 but stop at
        // 0, and the zoom returns to 0.
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(80, slider.getProgress());
        for (int i = 0; i < 5; i++) key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, slider.getProgress());
        assertEquals(0, DeviceCamera.lastOpened().getParameters().getZoom());
    }

    @Test
    public void softwareZoomCropsAndTurnsTheFrame() {
        launch(DeviceCamera.Kind.PLAIN);
        assertEquals(View.VISIBLE, MainActivity.imageV.getVisibility());
        ((SeekBar) view(R.id.seekBar1)).setProgress(50);
        // 320x240 frame; at 50 the crop keeps (72,54)-(248,186): its left half white, its right
        // half black, grey outside it.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        // The painted rectangle is 176x132, 55% of each side and centred, so it matches the crop
        // exactly and no grey reaches the shown picture. Only luma is painted, and column 160 is
        // the frame's centre.
        for (int y = 54; y < 186; y++) {
            for (int x = 72; x < 248; x++) frame[y * 320 + x] = (byte) (x < 160 ? 255 : 0);
        }
        // Feeds the frame through the camera's preview callback, as a live frame would arrive.
        camera().invokePreviewCallback(frame);

        Bitmap shown = ((BitmapDrawable) MainActivity.imageV.getDrawable()).getBitmap();
        // The shown bitmap is the very object kept in prevImage, which the shutter later saves in
        // software-zoom mode.
        assertSame(MainActivity.prevImage, shown);
        assertEquals(320, shown.getWidth());
        assertEquals(426, shown.getHeight());
        // Turned by 90 degrees: the left of the crop is on top.
        assertTrue(brightness(shown, 3, 3) > 220);
        assertTrue(brightness(shown, 316, 3) > 220);
        // The thresholds of 220 and 35 allow for scaling blur. The grey surround would read 128,
        // so it would fail both checks.
        assertTrue(brightness(shown, 3, 422) < 35);
        assertTrue(brightness(shown, 316, 422) < 35);
    }

    @Test
    public void checkboxSwitchesBetweenPreviewSaveAndCameraPicture() {
        launch(DeviceCamera.Kind.ZOOM_TORCH);
        CheckBox box = (CheckBox) view(R.id.checkBox1);
        // Ticking the box switches to software zoom even with hardware zoom available. The shutter
        // then saves the shown 320x426 preview at once and the camera keeps previewing.
        box.performClick();
        assertEquals(View.VISIBLE, MainActivity.imageV.getVisibility());
        view(R.id.imageView1).performClick();
        assertTrue(camera().isPreviewing());
        assertEquals(426, onlySavedPicture().getHeight());

        // Unticking goes back to a camera picture. takePicture stops the preview, and nothing is
        // saved until the looper runs the callback.
        box.performClick();
        assertEquals(View.INVISIBLE, MainActivity.imageV.getVisibility());
        view(R.id.imageView1).performClick();
        assertFalse(camera().isPreviewing());
    }

    @Test
    public void shutterTakesOnePictureAtATime() {
        launch(DeviceCamera.Kind.ZOOM_TORCH);
        view(R.id.imageView1).performClick();
        // The camera key while the first picture is pending must be ignored, because a second
        // takePicture on the stopped preview throws in DeviceCamera.
        key(KeyEvent.KEYCODE_CAMERA);
        // Nothing has been written yet, because the picture arrives through a callback posted to
        // the main looper.
        assertEquals(0, saved().length);
        idle();

        Bitmap picture = onlySavedPicture();
        // The 1280x960 picture, left red and right blue, turned by 90 degrees.
        assertEquals(960, picture.getWidth());
        assertEquals(1280, picture.getHeight());
        // x 480 is the centre column. After the turn, the row at y 100 near the top is red and the
        // row at y 1180 near the bottom is blue.
        assertTrue(Color.red(picture.getPixel(480, 100)) > 200);
        assertTrue(Color.blue(picture.getPixel(480, 1180)) > 200);
        // After saving, the picture goes to the media scanner once, the preview runs again and
        // moznaRobicFote is back to true, ready for the next press.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        assertTrue(camera().isPreviewing());
        assertTrue(activity.moznaRobicFote);
    }

    @Test
    public void pictureFollowsTheDisplayAngle() {
        DeviceCamera.install(DeviceCamera.Kind.ZOOM_TORCH);
        // Rotating the display by 90 degrees cancels the sensor's 90 degree mount, so the preview
        // orientation is 90 - 90 = 0 and the saved picture keeps its 1280-wide shape.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        launch();
        assertEquals(0, camera().getDisplayOrientation());
        key(KeyEvent.KEYCODE_CAMERA);
        idle();
        assertEquals(1280, onlySavedPicture().getWidth());
    }

    @Test
    public void noPictureWhenTheFolderCannotBeMade() throws Exception {
        launch(DeviceCamera.Kind.ZOOM_TORCH);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // A plain file where the app folder belongs makes creating that folder fail.
        assertTrue(new File(dcim, activity.getString(R.string.app_name)).createNewFile());
        view(R.id.imageView1).performClick();
        // moznaRobicFote drops to false during the attempt and is true again after idling, so a
        // failed save leaves the shutter usable.
        assertFalse(activity.moznaRobicFote);
        idle();
        assertTrue(activity.moznaRobicFote);
    }

    @Test
    public void shutterSavesTheZoomedPreview() {
        launch(DeviceCamera.Kind.PLAIN);
        // The PLAIN camera means software zoom, so the shutter saves prevImage built from this
        // frame directly, with no idle needed.
        camera().sendFrame();
        key(KeyEvent.KEYCODE_CAMERA);
        Bitmap picture = onlySavedPicture();
        assertEquals(MainActivity.prevImage.getWidth(), picture.getWidth());
        assertEquals(MainActivity.prevImage.getHeight(), picture.getHeight());
        // A tolerance of 16 grey levels allows for JPEG compression of the saved copy.
        assertTrue(Math.abs(brightness(MainActivity.prevImage, 16, 16) - brightness(picture, 16, 16)) < 16);
    }

    @Test
    public void galleryButtonAsksForAnImageViewer() {
        launch(DeviceCamera.Kind.ZOOM_TORCH);
        view(R.id.imageView2).performClick();
        // By default Robolectric accepts any started intent; the gallery request is a VIEW for any
        // image type.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/*", intent.getType());

        // With checkActivities on, an intent that no activity handles makes startActivity throw
        // ActivityNotFoundException. The app must catch it, start nothing and log once under
        // Zoomin.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        view(R.id.imageView2).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowLog.getLogsForTag("Zoomin").stream()
                .filter(log -> log.msg.startsWith("Can't find activity")).count());
    }

    @Test
    public void torchButtonSwitchesTorchAndIcon() {
        launch(DeviceCamera.Kind.ZOOM_TORCH);
        ImageView torch = (ImageView) view(R.id.imageView3);
        torch.performClick();
        // Each click toggles flash-mode between torch and off while the preview keeps running; the
        // icon's centre pixel turns yellow for torch and grey for off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH,
                DeviceCamera.lastOpened().getParameters().getFlashMode());
        Bitmap icon = ((BitmapDrawable) torch.getDrawable()).getBitmap();
        assertEquals(Color.rgb(255, 214, 0), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        assertTrue(camera().isPreviewing());

        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF,
                DeviceCamera.lastOpened().getParameters().getFlashMode());
        icon = ((BitmapDrawable) torch.getDrawable()).getBitmap();
        assertEquals(Color.rgb(128, 128, 128), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    }

    @Test
    public void pauseReleasesAndResumeReopensTheCamera() {
        launch(DeviceCamera.Kind.ZOOM_TORCH);
        Camera first = DeviceCamera.lastOpened();
        // Starts a picture so that one is still in flight when the activity pauses.
        view(R.id.imageView1).performClick();
        controller.pause();
        // Pausing must release the camera. Resuming opens a new one and hands it to the preview,
        // which starts previewing again.
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        Camera second = DeviceCamera.lastOpened();
        assertNotSame(first, second);
        assertTrue(shadowOf(second).isPreviewing());
        assertSame(second, MainActivity.mPreview.mCamera);
        // The picture in flight went with the released camera; the shutter works again.
        idle();
        // DeviceCamera drops the callback posted by the released camera, so the one picture saved
        // comes from this click.
        view(R.id.imageView1).performClick();
        idle();
        onlySavedPicture();
        // A full teardown must release the second camera as well.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(second).isReleased());
    }

    @Test
    public void previewSizeWithinAspectToleranceElseFirst() {
        DeviceCamera.install(DeviceCamera.Kind.PLAIN);
        // The screen is 320x470: 480x720 and 240x360 fit its aspect, the smaller height wins.
        Camera.open(0).getParameters().set("preview-size-values", "800x480,480x720,240x360");
        launch();
        // csize holds the preview size that was chosen.
        assertEquals(240, MainActivity.csize.width);
        assertEquals(360, MainActivity.csize.height);
        controller.destroy();

        // Neither 800x480 nor 640x480 is close to the screen's aspect, so the first listed size is
        // taken and written to the camera's preview-size, and prevImage is still created.
        DeviceCamera.lastOpened().getParameters().set("preview-size-values", "800x480,640x480");
        launch();
        assertEquals(800, MainActivity.csize.width);
        assertEquals("800x480", DeviceCamera.lastOpened().getParameters().get("preview-size"));
        assertNotNull(MainActivity.prevImage);
    }
}
