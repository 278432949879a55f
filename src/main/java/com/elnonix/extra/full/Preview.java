/*
 * Hosts the live camera preview on a SurfaceView. When the surface changes it restarts the preview
 * on its holder, reattaches the activity as the buffered frame callback, and sizes both itself and
 * the overlay to the screen width with the aspect of the chosen preview size.
 * utworzonoPowierzchnie records whether a surface exists so MainActivity.onResume can start the
 * preview itself. It reads and writes MainActivity's static fields, so csize, canvasSzer and
 * resultRotation must be set before the surface changes.
 */
package com.elnonix.extra.full;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

class Preview extends SurfaceView implements
        SurfaceHolder.Callback {
    SurfaceHolder mHolder;
    Camera mCamera;
    Context parentContext;
    static boolean utworzonoPowierzchnie;
    /**
     * The context must be the MainActivity, because surfaceChanged casts it to a preview callback.
     */
    public Preview(Context context, Camera camera) {
        super(context);
        parentContext= context;
        mCamera = camera;
        mHolder = getHolder();
        mHolder.addCallback(this);
        // deprecated setting, but required on Android versions prior to 3.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        	mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder)  {
    }
    public void surfaceDestroyed(SurfaceHolder holder) {
                   utworzonoPowierzchnie= false;
    }
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	//Przygotowuj kamerę do użycia
        if (mHolder.getSurface() == null)
              return;
        utworzonoPowierzchnie= true;
        FrameLayout.LayoutParams parameters= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The preview is stopped first because it may already be running on the old surface size.
        if(mCamera != null){
        	try {
        		mCamera.stopPreview();
        	} catch (Exception e){
        		// podgląd mógł nie być uruchomiony
        	}
          //Uruchom/wystartuj podgląd ze nowego rozmiaru.
        	try {

            mCamera.setPreviewCallbackWithBuffer((Camera.PreviewCallback) parentContext);

          mCamera.setPreviewDisplay(mHolder);
          mCamera.startPreview();
        } catch (Exception e){
            Log.d("MainActivity", "Error starting camera preview: " + e.getMessage());
        }
        // At 90 or 270 degrees the preview's width runs down the screen. Example: csize 1280×720
        // on a 1080-wide screen gives height 1280*1080/720 = 1920; unrotated it gives
        // 720*1080/1280 = 607.
        if(MainActivity.resultRotation==90 || MainActivity.resultRotation==270)
        {
        	parameters.height= (int) (MainActivity.csize.width*((float)MainActivity.canvasSzer/MainActivity.csize.height));
        	parameters.width= FrameLayout.LayoutParams.MATCH_PARENT;
        	MainActivity.prevSzer= MainActivity.canvasSzer;
        	MainActivity.prevWys=parameters.height;
        }
        else {
        parameters.height= (int) (MainActivity.csize.height*((float)MainActivity.canvasSzer/MainActivity.csize.width));
        parameters.width= FrameLayout.LayoutParams.MATCH_PARENT;
        MainActivity.prevSzer= MainActivity.canvasSzer;
    	MainActivity.prevWys=parameters.height;
        }
        parameters.gravity= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        MainActivity.mPreview.setLayoutParams(parameters);
        // Blank overlay bitmap of the final size, so the overlay has a valid image before the
        // first frame arrives.
        MainActivity.prevImage= Bitmap.createBitmap(MainActivity.canvasSzer, parameters.height, Bitmap.Config.RGB_565);
        MainActivity.imageV.setLayoutParams(parameters);
    	}
        Log.i("MainActivity", "surface changed "+w+" x "+h);
    }
}
