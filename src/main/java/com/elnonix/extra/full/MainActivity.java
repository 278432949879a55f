/*
 * Runs a full-screen back-camera viewfinder with zoom, done either by the camera's own zoom or by
 * cropping preview frames in software. onCreate measures the screen, opens and configures the
 * camera through przygotujKamere, and stacks the Preview surface, an ImageView overlay and the
 * inflated controls in one FrameLayout. Each preview frame reaches onPreviewFrame, which, when
 * software zoom is active, crops it by the slider value, rotates it with the shared matrix, shows
 * it in the overlay and hands the buffer back. Static fields (screen size, overlay size, chosen
 * preview size, rotation, overlay bitmap) are shared with Preview, which fills some of them in
 * when its surface changes. onPause releases the camera and onResume reopens it, so handlers test
 * mCamera for null before use.
 */
package com.elnonix.extra.full;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity
        implements
        PreviewCallback
{
    /**
     * Set from the camera's isZoomSupported; when false, software cropping is the only zoom, the
     * overlay is shown from the start and the preview checkbox is hidden.
     */
    static boolean zoomSupp;
    static Preview mPreview;
    /**
     * True means the shutter calls takePicture on the camera; false means it saves the current
     * overlay bitmap instead. Set in przygotujKamere and flipped by PreviewToggleListener.
     */
    static boolean trybPreview;
    /**
     * Latest software-zoomed frame, already rotated and scaled to prevSzer × prevWys; Preview
     * seeds it with a blank bitmap of that size.
     */
    static Bitmap prevImage;
    /**
     * Display size in pixels, measured in onCreate before the camera is configured because
     * getOptimalPreviewSize matches against it.
     */
    static int canvasSzer;
    static int canvasWys;
    /**
     * Size the overlay bitmap is scaled to, written by Preview.surfaceChanged.
     */
    static int prevSzer;
    static int prevWys;
    static ImageView imageV;

    /**
     * Preview size chosen in ustawRozmiarKamery; it sets the callback buffer size and the layout
     * height in Preview.
     */
    static Size csize;
    /**
     * Display rotation in degrees from ustawOrientacjeKamery, used for the camera, for mtx and by
     * Preview to decide whether width and height swap.
     */
    static int resultRotation;
    /**
     * Cleared when takePicture is issued and set again by the picture callback or by
     * releaseCamera, so only one capture is in flight at a time.
     */
    protected boolean moznaRobicFote = true;

    private Camera mCamera;
    private Rect rect;
    private Resources res;
    /**
     * Rotation by resultRotation, applied to both captured pictures and cropped preview frames so
     * they come out in screen orientation.
     */
    private Matrix mtx;
    Drawable tlo;
    private FrameLayout widok;
    private SeekBar slider;
    Parameters parameters;
    private int maxZoom;
    private CheckBox wlacznik;
    /**
     * Slider progress copied here by ZoomSeekListener; onPreviewFrame turns it into the software
     * crop fraction.
     */
    int wartoscZoom;
    private Camera.ShutterCallback shutterCallback;
    private Camera.PictureCallback mPicture;
    private AudioManager mgr;
    private int volume;
    /**
     * Shared by both decode paths: RGB_565 output with no density scaling.
     */
    BitmapFactory.Options options= new BitmapFactory.Options();
    /**
     * Reused for every frame and reset before each JPEG compress.
     */
    ByteArrayOutputStream outstr= new ByteArrayOutputStream();
    boolean przetworzMono=false;
    private MainActivity activity;

	public MainActivity() {
	}

    /**
     * Never assigned after this, so getOptimalPreviewSize prefers the matching size with the
     * smallest height.
     */
    private int targetHeight = 0;
    public void privacyPopup(View view) {
        MyPolicy.showCoolLinks(this);
    }

    /**
     * The flag defaults to true, so the policy dialog shows on the first launch only; commit
     * writes false synchronously before the dialog opens.
     */
    public void checkFirstRun() {

        String PREFS_NAME = "FirstTimeFile";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings.getBoolean("IsAppOpenedForFirstTime", true)) {

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("IsAppOpenedForFirstTime", false);
            editor.commit();
            MyPolicy.showCoolLinks(this);
        }
    }
    @SuppressLint("WrongConstant")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the screen size must be known before przygotujKamere picks a
        // preview size, the camera must be open before Preview is built with it, and
        // requestWindowFeature must run before setContentView.
        super.onCreate(savedInstanceState);

		res = getResources();
        activity = this;

        checkFirstRun();


		// RGB_565 takes two bytes per pixel instead of four; inMutable is set only above API 10.
		options.inPreferredConfig= Bitmap.Config.RGB_565;
		options.inPurgeable=true;
		options.inScaled=false;
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) options.inMutable=true;

		if(mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Display.getSize exists from API 13; older devices read the same pixel size from
		// DisplayMetrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			canvasSzer = size.x;
			canvasWys = size.y;
		}
		else
		{
			DisplayMetrics dm = new DisplayMetrics();
			Display dspl= getWindowManager().getDefaultDisplay();
			dspl.getMetrics(dm);
			canvasSzer = dm.widthPixels;
			canvasWys = dm.heightPixels;
		}
		przygotujKamere();

		widok= new FrameLayout(this);
		mPreview = new Preview(this, mCamera);

        View controls= LayoutInflater.from(this).inflate(R.layout.activity_main, null);

		widok.addView(mPreview);
		imageV= new ImageView(this);
		widok.addView(imageV,new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Without hardware zoom the overlay is the only zoomed view, so it starts visible;
        // otherwise it starts hidden until the checkbox is ticked.
        if(zoomSupp)imageV.setVisibility(View.INVISIBLE);
        else
        {
            imageV.setVisibility(View.VISIBLE);
        }
		widok.addView(controls);
		setContentView(widok);

		// Reused as the crop rectangle in onPreviewFrame, where its bounds are set again before
		// each use.
		rect= new Rect(0,0,canvasSzer,canvasWys);
        slider= findViewById(R.id.seekBar1);
        slider.setProgress(0);
        slider.setOnSeekBarChangeListener(new ZoomSeekListener());

        wlacznik= findViewById(R.id.checkBox1);
        wlacznik.setChecked(false);
        // With no hardware zoom there is no second mode to switch to, so the checkbox is hidden.
        if(!zoomSupp)wlacznik.setVisibility(View.INVISIBLE);
        wlacznik.setOnCheckedChangeListener(new PreviewToggleListener());

        mPicture = new PictureSaveCallback();

        shutterCallback= new ShutterSoundListener();

        ImageView shutterButton = findViewById(R.id.imageView1);
        shutterButton.setOnClickListener(new CaptureClickListener());

        ImageView galleryButton = findViewById(R.id.imageView2);
        galleryButton.setOnClickListener(new GalleryOpenListener());

        final ImageView torchButton = findViewById(R.id.imageView3);
        // sprawdzamy czy jest  flash   (camera hardware)
        if (getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            if (mCamera != null && mCamera.getParameters().getSupportedFlashModes() != null
                    && !mCamera.getParameters().getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)
                    )
                torchButton.setVisibility(View.GONE);

        } else
            torchButton.setVisibility(View.GONE);

        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mCamera != null) {
                    parameters = mCamera.getParameters();
                    Log.i("ZOOMIN+", "parameters flash mode " + parameters.getFlashMode());
                    // Any mode other than OFF is switched to OFF, so the button toggles between
                    // OFF and TORCH.
                    if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        // zmiana ikony camera na ON
                        torchButton.setImageResource(R.drawable.flash_on);

                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        Log.i("ZOOMIN+", "wlacz flash" + parameters.getFlashMode());
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        torchButton.setImageResource(R.drawable.flash);

                    }
                    // Parameters are applied only when a flash mode is set, and the preview is
                    // restarted afterwards.
                    if (parameters.getFlashMode()!= null) {
                        mCamera.setParameters( parameters);
                    }
                    mCamera.startPreview();
                }
            }
        });

        // The AudioManager plays the click sounds for both capture paths.
        mgr= (AudioManager)getSystemService(AUDIO_SERVICE);
        volume= mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

	}
	/**
	 * With hardware zoom this takes a real picture; while one is in flight the flag ignores the
	 * press until the callback clears it. Otherwise it writes the latest software-zoomed preview
	 * bitmap at full JPEG quality.
	 */
	protected void zrobZdjecie()
	{
		if(trybPreview && mCamera!=null)
		{
            // A press while a picture is in flight is dropped here until PictureSaveCallback sets
            // the flag again.
            if(!moznaRobicFote) return;
            mCamera.takePicture(shutterCallback, null, mPicture);
            moznaRobicFote= false;
        }
		else {

            // Software path: the overlay bitmap already carries the crop, rotation and scaling, so
            // it is written as is.
            File pictureFile = getOutputMediaFile();
            if (pictureFile == null) {
                return;
            }
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                if (prevImage != null)
                    prevImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                // The scan registers the finished file with the media store so galleries list it.
                MediaScannerConnection.scanFile(
                        activity, new String[] { pictureFile.getPath() },
                        new String[] { "image/jpeg" }, null);
                mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
            } catch (IOException e) {
            }
        }
	}

    /**
     * Decodes the camera JPEG, rotates it by mtx so it matches the screen, and writes it at
     * quality 100.
     */
    class PictureSaveCallback implements PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File pictureFile = getOutputMediaFile();
            // If the folder can't be made, the preview is still restarted and the flag cleared so
            // the shutter does not stay locked.
            if (pictureFile == null) {
                camera.startPreview();
                moznaRobicFote= true;
                return;
            }
            try {
                Bitmap btmp= BitmapFactory.decodeByteArray(data, 0,data.length, options);
                Bitmap btmpPrev= Bitmap.createBitmap(btmp,0,0,btmp.getWidth(), btmp.getHeight(),
                        mtx, true);

                FileOutputStream fos = new FileOutputStream(pictureFile);
                btmpPrev.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                MediaScannerConnection.scanFile(
                        activity, new String[] { pictureFile.getPath() },
                        new String[] { "image/jpeg" }, null);
            } catch (IOException e) {
            }
            // takePicture stops the preview, so it must be restarted here, saved or not.
            camera.startPreview();
            moznaRobicFote= true;
        }
    }

    /**
     * Plays the click at the moment the camera captures the picture.
     */
    class ShutterSoundListener implements Camera.ShutterCallback
    {
        @Override
        public void onShutter() {
            mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }

    class CaptureClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v) {
            zrobZdjecie();
        }
    }

    class GalleryOpenListener implements OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_VIEW);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    Log.e("Zoomin", "Can't find activity to handle intent; ignoring", ex);
                }
            }
            else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
                } catch (ActivityNotFoundException ex) {
                    Log.e("Zoomin", "Can't find activity to handle intent; ignoring", ex);
                }
            }
        }
    }

    /**
     * Create a File for saving an image
     */
    private File getOutputMediaFile()
    {
        // Path is DCIM/<app name>/IMG_yyyyMMdd_HHmmss.jpg; null is returned when the folder is
        // missing and can't be created. Two saves in the same second get the same name.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), res.getString(R.string.app_name));

        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        // This broadcast goes out before the file is written; both callers scan again once the
        // file is closed.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(mediaFile);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);

        return mediaFile;
    }


	private void przygotujKamere()
	{
        // Acts only when no camera is held, so the call from onResume after onCreate reuses the
        // camera opened there. On failure the warning dialog is shown and nothing else is set.
        if(mCamera == null)
        {
            mCamera = getCameraInstance(CameraInfo.CAMERA_FACING_BACK);//sprawdź, czy się otworzyła kamera
            if(mCamera == null){
            	pokazOstrzezenie();
                 return;
             }
            parameters   = mCamera.getParameters();
            zoomSupp= parameters.isZoomSupported();
            if(zoomSupp)maxZoom= parameters.getMaxZoom();
            // Hardware capture is the default only when zoom is supported.
            if(zoomSupp)trybPreview=true;
            else trybPreview=false;

            // parametry preview
            if(parameters.getWhiteBalance()!=null)
                parameters.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);

            //focus
            List<String> FocusModes = mCamera.getParameters().getSupportedFocusModes();
            // Continuous-video focus is set only when the camera lists it.
            if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // The preview size must be set and applied before the buffer below is sized from
            // csize.
            ustawRozmiarKamery();
            mCamera.setParameters(parameters);
            mCamera.setPreviewCallbackWithBuffer(this);
            ustawOrientacjeKamery();
            // Buffer holds one frame: a 640×480 preview at 12 bits per pixel needs 640*480*12/8 =
            // 460800 bytes.
            int bufferSize= (int)(csize.height*csize.width * (ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat())/8.0));
            // One buffer is queued; while onPreviewFrame holds it, further frames are dropped
            // until it is handed back.
            for(int i = 0; i < 1; i++){
                byte[] callbackBuffer = new byte[bufferSize];
                mCamera.addCallbackBuffer( callbackBuffer );
            }
        }
	}
	private void ustawRozmiarKamery()
	{
        List<Size> sizes= parameters.getSupportedPreviewSizes();
        if(sizes == null) {
        	pokazOstrzezenie();
        } else {
        	csize = getOptimalPreviewSize(sizes, canvasSzer, canvasWys);
        }
        // When no size matches the screen's aspect, the first listed size is used.
        if(csize==null) csize= sizes.get(0);
        parameters.setPreviewSize(csize.width, csize.height);

        for(Size u: sizes)
        	Log.d("Zoomin","sizes "+u.width+" x "+u.height);
        Log.d("Zoomin","sel size "+csize.width+" x "+csize.height);
	}
    /**
     * Picks a size whose height/width ratio is within 0.1 of the screen's ratio, closest in height
     * to targetHeight. Returns null when none match.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int szer, int wys) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) wys / szer;
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            double ratio = (double) size.height / size.width;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;                   // chcemy najbliższą toleranci wysokość
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            return null;
        }
        return optimalSize;
    }

	
	/**
	 * Example for a back camera with orientation 90: display rotation 0 gives (90-0+360)%360 = 90,
	 * rotation 90 gives 0. The matrix is rebuilt on each call so later frames and pictures use the
	 * new angle.
	 */
	private void ustawOrientacjeKamery()
	{
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(CameraInfo.CAMERA_FACING_BACK, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0: degrees = 0; break;
        case Surface.ROTATION_90: degrees = 90; break;
        case Surface.ROTATION_180: degrees = 180; break;
        case Surface.ROTATION_270: degrees = 270; break;
        }
        resultRotation=0;
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
               resultRotation = (info.orientation + degrees) % 360;
               resultRotation = (360 - resultRotation) % 360;  // compensate the mirror
        } else {  // back-facing
               resultRotation = (info.orientation - degrees + 360) % 360;
        }
        Log.d("MainActivity","orient: "+resultRotation);
        mCamera.setDisplayOrientation(resultRotation);
        mtx=new Matrix();
        mtx.postRotate(resultRotation);
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        //zwolnij kamerę i inne zasoby
        releaseCamera();              
   }
    private void releaseCamera(){
    	
        // stopPreview may throw if the preview was never started, so that is ignored. The frame
        // callback and Preview's surface callback are detached before release so neither reaches a
        // released camera; onResume adds the surface callback back.
        if (mCamera != null){
        	try {
        		mCamera.stopPreview();
        	} catch (Exception e) {
        	}
        	mCamera.setPreviewCallbackWithBuffer(null);
        	mPreview.getHolder().removeCallback(mPreview);
            mCamera.release();        // zwolnij kamerę do innego użycia
            mCamera = null;
            // A picture in flight goes with the released camera, so the shutter is free again.
            moznaRobicFote= true;
        }
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
	}
    
    /**
     * Returns null instead of throwing when the camera can't be opened, for example when it is in
     * use.
     */
    private Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); 
        }
        catch (Exception e){
        }
        return c;
    }
    
    /**
     * Same as above, but opens the camera with the given id.
     */
    public static Camera getCameraInstance(int typ){
        Camera c = null;
        try {
            c = Camera.open(typ); 
        }
        catch (Exception e){
        }
        return c;
    }

    @Override
    protected void onPause() {
    	super.onPause();
	    releaseCamera();              // zwolnij kamerę
	    // mCamera is null after releaseCamera, so this clears Preview's reference too.
	    mPreview.mCamera= mCamera;
    }

    @Override
    protected void onResume(){
    	super.onResume();

    	// Reopens the camera and hands it to Preview. If the surface already exists, no
    	// surfaceChanged will come to start the preview, so it is started here; otherwise
    	// surfaceChanged does it.
    	przygotujKamere();
    	mPreview.mCamera= MainActivity.this.mCamera;
	    mPreview.getHolder().addCallback(mPreview);
	    if(Preview.utworzonoPowierzchnie && mCamera != null)
        {
	    	try {
	    		mCamera.setPreviewDisplay(mPreview.mHolder);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    mCamera.startPreview();
    	}
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    	// Runs the software crop when there is no hardware zoom or when the checkbox is ticked.
    	if(!zoomSupp || ( zoomSupp && wlacznik.isChecked() ) )
    	{
            Camera.Parameters parameters = camera.getParameters();
            int w = parameters.getPreviewSize().width;
            int h = parameters.getPreviewSize().height;

            outstr.reset();
            // Progress 100 trims 45% from each side. Example: progress 50 on 640×480 gives 0.225,
            // so rect (144,108,496,372), a central 352×264 region that is then rotated and scaled
            // up to prevSzer × prevWys.
            float wspozoom= (wartoscZoom/(100f))*0.45f;
            rect.set((int)(0+w*wspozoom),(int)(0+h*wspozoom),(int)(w -w*wspozoom),(int)(h-h*wspozoom));
            // The frame bytes are read as NV21.
            YuvImage img= new YuvImage(data, ImageFormat.NV21, w, h, null);
            boolean result= img.compressToJpeg(rect, 100, outstr);
            if(!result)return;
            byte[] dst = this.outstr.toByteArray();

            prevImage= BitmapFactory.decodeByteArray(dst, 0, dst.length, options);
            prevImage=Bitmap.createBitmap(prevImage, 0, 0, prevImage.getWidth(), prevImage.getHeight(), mtx, true);
            prevImage= Bitmap.createScaledBitmap(prevImage, prevSzer, prevWys, true);

            imageV.setImageBitmap(prevImage);
    	}
        try{
            // With only one buffer queued, handing it back here is what lets the next frame
            // arrive.
            camera.addCallbackBuffer(data);
        }catch(java.lang.Exception e){
            Log.e("MainActivity", "addCallbackBuffer error");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
     * Both zoom modes follow the slider: wartoscZoom feeds the software crop, and with hardware
     * zoom progress maps linearly onto 0..maxZoom, e.g. progress 50 with maxZoom 30 gives zoom 15.
     * It also fires when onKeyDown moves the slider.
     */
    class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener
    {
    	float progressChanged=0f;
	    public void onProgressChanged(SeekBar seekBar, int wartosc, boolean fromUser)
	    {
	        progressChanged = wartosc;
			wartoscZoom= wartosc;
	        if(zoomSupp){
		        parameters.setZoom( (int) (progressChanged/100f*maxZoom) );
	        	if(mCamera !=null){
	        		mCamera.setParameters(parameters);
	        	}
	        }
	    }
	
	    public void onStartTrackingTouch(SeekBar seekBar) {}
	    public void onStopTrackingTouch(SeekBar seekBar) {}
    }

    /**
     * Pokazuj ostrzeżenie, jeśli nie ma kamery w urządzeniu.
     * */
    private void pokazOstrzezenie()
    {
    	AlertDialog.Builder ostrz = new AlertDialog.Builder(this);
    	ostrz.setTitle("Sorry!");
    	ostrz.setCancelable(false);
    	ostrz.setMessage(res.getString(R.string.no_cam));
    	ostrz.setNeutralButton("OK", new OkExitListener());
        ostrz.create().show();
	}

    class ExitListener implements DialogInterface.OnClickListener
	{	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}				
	}
    class OkExitListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.cancel();
            // The camera is released before finish so it is freed even if no later lifecycle call
            // does it.
            if(mCamera!= null ) releaseCamera();
            finish();
        }
    }

    /**
     * Ticked shows the software overlay and makes the shutter save it; unticked hides it and makes
     * the shutter take a hardware picture.
     */
    class PreviewToggleListener implements OnCheckedChangeListener
    {
        @SuppressLint("WrongConstant")
        public void onCheckedChanged(CompoundButton buttonView, boolean zaznaczony)
        {
            if(zaznaczony)
            {
                imageV.setVisibility(View.VISIBLE);
                trybPreview=false;
            }
            else
            {
                imageV.setVisibility(View.INVISIBLE);
                trybPreview=true;
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys move the slider by 20, clamped to 0..max (e.g. 90 becomes 100 when max is
        // 100), and return true so the system volume does not change; the camera key takes a
        // picture.
        int currentVal = slider.getProgress();

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            currentVal -= 20;
            if (currentVal < 0) currentVal = 0;
            slider.setProgress(currentVal);

            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            currentVal += 20;
            if (currentVal > slider.getMax())
                currentVal = slider.getMax();
            slider.setProgress(currentVal);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            zrobZdjecie();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
