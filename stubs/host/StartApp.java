/*
 * Stand-in for the Android host that starts the app: launches MainActivity under Robolectric as a
 * phone does (create, start, resume, the preview surface coming up), with the camera picked by
 * -Dcamera=zoom|plain|none, plays a few preview frames, taps the shutter, then writes a
 * screenshot to target/screen-<camera>.png and prints what the screen holds.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.elnonix.extra.full.MainActivity;
import com.elnonix.extra.full.R;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("camera", "zoom");
        DeviceCamera.install(name.equals("none") ? DeviceCamera.Kind.NONE
                : name.equals("plain") ? DeviceCamera.Kind.PLAIN : DeviceCamera.Kind.ZOOM_TORCH);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (DeviceCamera.lastOpened() != null) {
            DeviceCamera camera = (DeviceCamera) shadowOf(DeviceCamera.lastOpened());
            for (int i = 0; i < 3; i++) camera.sendFrame();
            activity.findViewById(R.id.imageView1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 3; i++) camera.sendFrame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // View.draw paints only the view tree into the bitmap, so what a device composites
        // separately, such as a SurfaceView's own surface, is not captured here.
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f,
                    (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + (message == null ? "" : message.getText()));
        }
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("screen " + root.getWidth() + "x" + root.getHeight()
                + ", activity " + (activity.isFinishing() ? "finishing" : "running"));
        print(root);
        File saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), activity.getString(R.string.app_name));
        File[] files = saved.listFiles();
        for (File file : files == null ? new File[0] : files) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            System.out.println("saved " + file + ": " + file.length() + " bytes, "
                    + options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        boolean overlay = view.getId() == View.NO_ID && view instanceof android.widget.ImageView;
        String kind = view instanceof SurfaceView ? "preview"
                : overlay ? "software-zoom overlay" : view.getClass().getSimpleName();
        if (overlay) {
            System.out.println("zoom: " + (view.getVisibility() == View.VISIBLE ? "software" : "hardware"));
        }
        if (view.getVisibility() == View.VISIBLE && (!id.isEmpty() || view instanceof SurfaceView
                || view instanceof android.widget.ImageView)) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(kind + " " + id + text + " " + view.getWidth() + "x" + view.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
