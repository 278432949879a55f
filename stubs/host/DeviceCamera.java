/*
 * Stand-in for the phone's back camera device, over Robolectric's ShadowCamera. The start or a
 * test picks its kind: with hardware zoom and a flash with torch mode, without them, or no camera
 * at all (opening it then fails as on a device without one). takePicture hands back a real JPEG
 * of the picture size, and sendFrame plays one NV21 preview frame of a plain pattern.
 */
package host;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    public enum Kind { ZOOM_TORCH, PLAIN, NONE }

    private static Kind kind = Kind.ZOOM_TORCH;
    private static Camera lastOpened;

    @RealObject private Camera camera;

    /** Puts a camera of this kind on the host; call before the activity starts. */
    public static void install(Kind newKind) {
        kind = newKind;
        lastOpened = null;
        clearCameraInfo();
        if (kind != Kind.NONE) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            addCameraInfo(0, info);
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, kind == Kind.ZOOM_TORCH);
    }

    /** The camera the app opened last, or null. */
    public static Camera lastOpened() {
        return lastOpened;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (kind == Kind.NONE) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera opened = ShadowCamera.open(cameraId);
        Camera.Parameters parameters = opened.getParameters();
        if (kind == Kind.ZOOM_TORCH) {
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "30");
            parameters.set("zoom", "0");
            parameters.set("flash-mode-values", "off,auto,on,torch");
            parameters.set("flash-mode", "off");
        }
        lastOpened = opened;
        return opened;
    }

    /**
     * As a device does: fails unless previewing, stops the preview, and calls back later on the
     * main thread, unless the camera was released meanwhile.
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        if (!isPreviewing()) throw new RuntimeException("takePicture failed");
        camera.stopPreview();
        Camera.Size size = camera.getParameters().getPictureSize();
        byte[] picture = jpeg(size.width, size.height);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isReleased()) return;
            if (shutter != null) shutter.onShutter();
            // The raw callback is never called here, unlike Android, which calls it after the
            // shutter, with null data when no raw buffer was added.
            if (jpeg != null) jpeg.onPictureTaken(picture, camera);
        });
    }

    /** Delivers one preview frame while previewing: NV21 stripes, a colour per quadrant. */
    public void sendFrame() {
        if (!isPreviewing() || isReleased()) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                frame[y * w + x] = (byte) (((x / 32 + y / 32) % 2 == 0) ? 200 : 80);
            }
        }
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w; x += 2) {
                int i = w * h + y * w + x;
                frame[i] = (byte) (y < h / 4 ? 200 : 60);
                frame[i + 1] = (byte) (x < w / 2 ? 200 : 60);
            }
        }
        invokePreviewCallback(frame);
    }

    /** A JPEG picture: left half red, right half blue, so its turn can be seen. */
    static byte[] jpeg(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, x < w / 2 ? Color.RED.getRGB() : Color.BLUE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpeg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
