/*
 * Runs a selfie camera screen that uses the display as a flash: the window brightness is forced to
 * full and a flash overlay is shown, and one second later a photo is taken. The camera is opened
 * and configured in przygotujKamere from onCreate and onResume, and released in onPause and
 * onDestroy. The capture path depends on zoom support, which sets trybPreview. With zoom, the JPEG
 * from the picture callback is decoded, transformed by mtx and saved in the background. Without
 * zoom, each preview frame is cropped into imageV by CropPreviewFrame, and CameraUtils.zrobZdjecie
 * takes the shot from that view. The storage and settings permissions read in onResume decide
 * whether saving and the brightness change happen.
 */
package com.renteno.selfieflash;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Also acts as the camera's preview callback: frames arrive in the single buffer added in
 * przygotujKamere and must be handed back in onPreviewFrame.
 */
@SuppressWarnings("deprecation") public class Selfie extends Activity implements PreviewCallback{

	/**
	 * Static, so the values outlive a single activity instance; updateSizes later overwrites
	 * canvasSize with the full screen resolution.
	 */
	static Point 			canvasSize = new Point(), rotatedCanvasSize = new Point() ; //rozmiar płótna pomalowanego widokiem kamery
	static int 				cameraID = CameraInfo.CAMERA_FACING_FRONT;
	/**
	 * Preview size chosen in ustawRozmiarKamery; it must be set before przygotujKamere sizes the
	 * callback buffer from it.
	 */
	static Camera.Size 		csize;
	/**
	 * Used both as the camera display orientation and as the rotation in mtx, so the preview and
	 * saved images are turned by the same angle.
	 */
	static int 			 	resultRotation; // stopnie obrotu obrazu
	private final ByteArrayOutputStream outstr = new ByteArrayOutputStream();

	private Camera 			mCamera;
	private Preview 		mPreview;
	private FrameLayout 	widok;
	private Resources 		res;
	private Selfie 			activity;
	private BitmapFactory.Options options = new BitmapFactory.Options();
	private static boolean	zoomSupp;
	private Parameters 		parameters;
	private int 			wartoscZoom, maxZoom;
	private Rect 			rect;
	/**
	 * moznaRobicFote blocks a second capture while one is pending and is set back to true by the
	 * shutter or picture callback; flash_wl is toggled by the third button.
	 */
	private boolean 		moznaRobicFote = true, flash_wl= true, uprawnieniaZapis, uprawnieniaJasnosc;
	private FrameLayout 	frameFlash;
	private PictureCallback mPicture;
	private ShutterCallback shutterCallback;
	/**
	 * Brightness mode read when the flash turns on, or -1 if it could not be read; the restore
	 * step skips -1.
	 */
	private int 			trybAutoJasnosci;
	/**
	 * Copied from zoomSupp, so the capture path is fixed each time przygotujKamere runs.
	 */
	private static boolean 	trybPreview;
	/**
	 * Mirror-then-rotate transform, passed both to the frame cropper and to the decoder that saves
	 * photos.
	 */
	private Matrix 			mtx;
	View.OnSystemUiVisibilityChangeListener listenerUI;
	/**
	 * Holds the latest crop task so onPreviewFrame starts a new one only when the previous one is
	 * not running.
	 */
	AsyncTask 				cropFrameTask;

	//Base Method of the Activity, called by the Android API when the activity (or the app) is created
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		activity = this;
		options = App.setUpBitmapOptions();

	// Create an instance of Camera, set its parameters and preview callbacks and create our Preview view
		CameraUtils.releaseAndNull(mCamera);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		App.hideSystemUI(getWindow(),listenerUI);
		
	// Pobrać rozmiar okna
		canvasSize = App.getWindowResolution(this);
		// Crop and zoom region spanning the whole window, passed to UpdateZoomRegion and to each
		// CropPreviewFrame run.
		rect = new Rect(0, 0, canvasSize.x, canvasSize.y);

		// Must come before prepareContentView, because Preview is built with mCamera and zoomSupp
		// decides whether imageV is shown.
		przygotujKamere();
		
	// Create our Preview view and set it as the content of our activity.
		widok = prepareContentView(widok);
		setContentView(widok);
		// Created but not executed, so the status check in onPreviewFrame has a non-null task the
		// first time.
		cropFrameTask = new CropPreviewFrame(mPreview.imageV);			//AsyncTask

		
		App.showAdWhenLoaded(this);		// add the ad to the view
		initViews();	//Custom method
		
	    listenerUI = new View.OnSystemUiVisibilityChangeListener() {
	         @Override public void onSystemUiVisibilityChange(int visibility) {updateSizes();}
	     };
		}    

	/**
	 * The argument is ignored and a new layout is always built. Children are added in drawing
	 * order: camera surface, then imageV, then the inflated controls on top. imageV is visible
	 * only without zoom support, matching the cropped-frame capture path.
	 */
	FrameLayout prepareContentView(FrameLayout widok){
		widok = new FrameLayout(this);
		mPreview = new Preview(this,mCamera);
		View view = LayoutInflater.from(this).inflate(R.layout.surface_zoomer, null);
		widok.removeAllViews();
		widok.addView(mPreview);
		widok.addView(mPreview.imageV);
		mPreview.SetImageViewVisibility(!zoomSupp);
		widok.addView(view);
		return widok;
	}

	/**
	 * The return value becomes moznaRobicFote, so a started capture blocks the next one. Without
	 * storage permission, it requests permission with code 102, which onRequestPermissionsResult
	 * handles.
	 */
	private void zrobZdjecie(){
		if (uprawnieniaZapis) {
			moznaRobicFote = CameraUtils.zrobZdjecie(mCamera,trybPreview,moznaRobicFote,shutterCallback,mPicture,mPreview.imageV,activity);
		} else App.zapytajOuprawnienia(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
	}
	
	/**
	 * Turns the flash on first and only then schedules the capture one second later, so the bright
	 * screen and overlay are up when the shot is taken. Nothing happens without storage
	 * permission, without a camera, or while a capture is pending.
	 */
	protected void zrobZdjecieScreenFlash() {if (!uprawnieniaZapis) {Toast.makeText(this, R.string.toast_denied_saving, Toast.LENGTH_LONG).show();
	} else					{
		if (mCamera != null)	{
			if (moznaRobicFote) {
				frontFlashSetActive(true); // +wl flash
				new Handler().postDelayed(new Runnable() {public void run() {zrobZdjecie();}}, 1000L);// Z opóźnieniem 1000 ms
			}}}}

	@Override		// OD SYSTEMU, BY UŻYTKOWIK ODPOWIEDZIAŁ NA DYNAMICZNIE PODANE UPRWNIENIA
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) 
		{switch (requestCode) 
		{case 101:	// Jeżeli jest anulowane, wyniki są puste.
			return;			
			// There is no break, so a denied storage request runs this case and then case 103 too,
			// showing both rationales. The boolean given to showRationale is true when the system
			// would no longer show its own rationale.
			case 102: // Jeżeli szukanie "WRITE_EXTERNAL_STORAGE"
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (!shouldShowRequestPermissionRationale(permissions[0])) {
						App.showRationale(activity,permissions[0], R.string.permission_denied_storage, true, R.string.grant_manually);
					} else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
						App.showRationale(activity,permissions[0], R.string.permission_denied_storage, false, R.string.grant_manually); } }
				// dalej także komunikat o ustawieniach
			case 103:
				// The same check with the settings message; its else branch fires only when the
				// denied permission is WRITE_EXTERNAL_STORAGE.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {				if (!shouldShowRequestPermissionRationale(permissions[0])) {
						App.showRationale(activity,permissions[0], R.string.permission_denied_settings, true, R.string.grant_manually);
					} else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
						App.showRationale(activity,	permissions[0], R.string.permission_denied_settings, false,	R.string.grant_manually);
						} } break;
					default: // Jeżeli requestCode nie jest obsługiwany
						return; }}
	
	/**
	 * Must run after setContentView, because it looks views up in the current content; onResume
	 * calls it again after rebuilding the layout, which rebinds the listeners and callbacks.
	 */
	void initViews(){	
		frameFlash = findViewById(R.id.screenflash);
	
 // Call back zdjęcia
	mPicture = new PictureCallback() 
		{@Override public void onPictureTaken(byte[] data, Camera camera)	{
			// The flash goes off in both cases. When trybPreview is false, the photo was already
			// written from imageV, so the picture data is dropped and only the preview is restarted.
			frontFlashSetActive(false);
			if(!trybPreview) {	moznaRobicFote = true; camera.startPreview();return;	}			
			File plik = App.getOutputMediaFile(activity,res.getString(R.string.app_name));
			if (plik == null) {moznaRobicFote = true; camera.startPreview(); }
			// Decoding, applying mtx and writing the file run off the UI thread; the preview
			// restarts right away without waiting for the save.
			new DecodeCompressAndSendToFile(activity).execute(plik,data,mtx,options);
			camera.startPreview();	moznaRobicFote = true;	}};
	
// 	Call back migawki
	shutterCallback = new ShutterCallback() 
		{@Override public void onShutter()	{  if(!trybPreview) moznaRobicFote = true;	}};

		final ImageView iv1 = this.findViewById(R.id.imageView1); iv1.setOnClickListener(
				new View.OnClickListener() {@Override public void onClick(View v) {zrobZdjecieScreenFlash();}});
		final ImageView iv2 = this.findViewById(R.id.imageView2); iv2.setOnClickListener(
				new View.OnClickListener() {@Override public void onClick(View v) {
					App.OpenGallery(activity); 
				}});
		final ImageView iv3 = this.findViewById(R.id.imageView3); iv3.setOnClickListener( 
				new View.OnClickListener() {@Override public void onClick(View v) {flash_wl = !flash_wl;
					if (flash_wl) iv3.setImageResource(R.drawable.flash_on);	
					else iv3.setImageResource(R.drawable.flash);}});		}

	
	/**
	 * Called with true before a capture and with false from the picture callback. Without the
	 * settings permission, only a toast is shown and the overlay still toggles.
	 */
	private void frontFlashSetActive(boolean active) {
		if (!flash_wl) return;
		if (uprawnieniaJasnosc) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// The user's brightness mode is saved when the flash goes on (-1 where it can't be read), to be restored below.
			if (active) trybAutoJasnosci = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
			try { if (!active) {
				// The saved mode is written back only if it was readable and differs from the
				// current mode.
				if ((trybAutoJasnosci != Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE))&&(trybAutoJasnosci != -1))
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							trybAutoJasnosci);  } } catch (Exception e) { 	e.printStackTrace(); }
			// While the flash is active, automatic brightness is switched to manual.
			// The line above restores it when the flash ends.
			try { if (active && trybAutoJasnosci == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) { Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);	}}catch (Exception e) {e.printStackTrace(); } 
			// Applies to this window only; BRIGHTNESS_OVERRIDE_NONE returns control to the system
			// brightness.
			params.screenBrightness = active ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // pełna jasność
			getWindow().setAttributes(params); // Refresh the window
		} else Toast.makeText(this, R.string.toast_denied_brightness, Toast.LENGTH_LONG).show();
		// The flash overlay is shown only while the flash is active.
		frameFlash.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Opens the camera only if none is held, so restartCamera reuses the open one. If no camera
	 * can be obtained, the warning dialog is shown and no setup is done.
	 */
	private void przygotujKamere() {
	if (mCamera == null)	mCamera = CameraUtils.getCameraInstance(cameraID);
	if (mCamera == null) pokazOstrzezenie(); else		{
		parameters = CameraUtils.setParameters(mCamera.getParameters());
		
	// Check for Zoom Support
		if (zoomSupp = parameters.isZoomSupported()) maxZoom = parameters.getMaxZoom();
		trybPreview = zoomSupp;
// Ustawić rozmiar
		CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraID, info);
		ustawRozmiarKamery(info);
		mCamera.setParameters(	parameters);
		mCamera.setPreviewCallbackWithBuffer(this);
			// ustawić orientację kamery	
		ustawOrientacjeKamery(info);
	
		// Bytes per frame come from the preview format's bits per pixel; for example, 640×480 in
		// NV21 at 12 bits gives 640×480×1.5 = 460800. The loop adds exactly one buffer.
		int rozmiarBufora = (int) (csize.height * csize.width * (ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat()) / 8.0));
		for (int i1 = 0; i1 < 1; i1++) 
		  {mCamera.addCallbackBuffer(new byte[rozmiarBufora]);}}}
	
	/**
	 * Picks the supported preview and picture sizes that best fit the window size rotated to the
	 * camera's orientation, falling back to the first preview size when no match is found.
	 */
	private void ustawRozmiarKamery(CameraInfo info)
	{Size ideal;
		List<Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes == null)	pokazOstrzezenie(); else {
		rotatedCanvasSize = CameraUtils.getRotatedDisplaySize(this, canvasSize, info.orientation);
		csize = CameraUtils.getOptimalPreviewSize(sizes,rotatedCanvasSize);
		ideal = CameraUtils.getOptimalPreviewSize(parameters.getSupportedPictureSizes(),rotatedCanvasSize);

		if (csize == null) csize = sizes.get(0);
		parameters.setPreviewSize(csize.width, csize.height);
		parameters.setPictureSize(ideal.width, ideal.height); 
		CameraUtils.UpdateZoomRegion(csize,wartoscZoom,rect); }}
	
	private void ustawOrientacjeKamery(CameraInfo info) {
	Log.e(App.debugTAG,"*********\t\t\t ustawOrientacjeKamery() resultRotation i mtx");
						resultRotation = CameraUtils.getResultRotation(this, info);
		int rotation = resultRotation; mtx = new Matrix();
		
		// For the front camera the image is mirrored horizontally; the scale is added before the
		// rotation, so mirroring is applied first.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) mtx.postScale(-1, 1); // Tak trzeba dla selfie
			mtx.postRotate(rotation);
			// The preview is stopped and restarted around the display orientation change; any
			// exception is only printed.
			if (mCamera !=null)	try	{ mCamera.stopPreview();
				mCamera.setDisplayOrientation(rotation);	mCamera.startPreview();} 
			catch (Exception e) {e.printStackTrace();} }

	@Override protected void onDestroy() {super.onDestroy();		// check if it is a configuration change or a finish
		Log.e("ZOOMIN+","***********\t***********\t***********\t***********\t***********\t***********\t\t\tonDestroy() ----> isChangingConfigurations?"+isChangingConfigurations());
		mCamera = CameraUtils.releaseCamera(mCamera,mPreview); }

	@Override public void onBackPressed() {
		App.showExitDialog(this, res.getString(R.string.closing) +" "+ res.getString(R.string.app_name));}
	
	@Override public void onConfigurationChanged(Configuration newConfig) {super.onConfigurationChanged(newConfig);	
		//Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){   
				Log.e("ZOOMIN+","***********\t***********\t***********\t***********\t***********\t***********\t\t\tnewConfig.orientation\n*********");
				updateSizes();}
				}
	
	/**
	 * Recomputes sizes and orientation after a rotation or a system UI change, and returns without
	 * changes if camera info cannot be read. rotatedCanvasSize uses the window size, while
	 * canvasSize is then replaced by the screen size.
	 */
	public void updateSizes() { CameraInfo info = new Camera.CameraInfo();
			try { Camera.getCameraInfo(cameraID, info); } catch (RuntimeException exception) {return;}
			// pobrać rozmiar okna
			canvasSize = App.getWindowResolution(this);
			rotatedCanvasSize = CameraUtils.getRotatedDisplaySize(this, canvasSize, info.orientation);
			canvasSize = App.getScreenResolution(this);
			ustawOrientacjeKamery(info);
			mPreview.SetLayoutParams(mPreview.getHolder(),mPreview.getHolder().getSurfaceFrame().width(),mPreview.getHolder().getSurfaceFrame().height());		}
	
	
	/**
	 * Stops the preview, rebuilds the crop rectangle and reconfigures the camera. It then rebinds
	 * the preview view and starts the preview again only if its surface already exists.
	 */
	public void restartCamera(){
		if (mCamera !=null)		{
			try {mCamera.stopPreview();} catch (Exception e){}
			canvasSize = App.getWindowResolution(this);
			rect = new Rect( 0, 0, canvasSize.x, canvasSize.y);
		// Otworzyć kamerę w przygotujKamere()
			przygotujKamere();
			
		// Sterowanie ekranem
			mPreview.mCamera = mCamera;
			mPreview.getHolder().addCallback(mPreview);
			if (mPreview.utworzonoPowierzchnie)	{
				Log.e("Selfie","restartCamera \t" + "utworzonoPowierzchnie TRUE /\t mCam NULL? " + (mCamera == null));
				if (mCamera != null) 	{ try {
					mCamera.setPreviewDisplay(mPreview.getHolder()); } catch (IOException e) { e.printStackTrace();}
					mCamera.startPreview(); }
				mPreview.SetLayoutParams(mPreview.getHolder(),mPreview.getHolder().getSurfaceFrame().width(),mPreview.getHolder().getSurfaceFrame().height());	}}}

	/**
	 * The camera is released on pause and reopened in onResume through przygotujKamere.
	 */
	@Override protected void onPause() 	{	App.dialogDismiss();
		// Preview drops its reference before the camera is released on the next line.
		mPreview.mCamera = null;
		mCamera = CameraUtils.releaseCamera(mCamera,mPreview);
		super.onPause();	} 

	
	
	/**
	 * Because onPause released the camera, resuming rereads the permissions, reopens the camera
	 * and rebuilds the entire view tree.
	 */
	@Override protected void onResume() {
		super.onResume();
		App.hideSystemUI(getWindow(),listenerUI);
		uprawnieniaZapis = App.czyPrzyznanoUprawnienia(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		uprawnieniaJasnosc = App.czyPrzyznanoUprawnienia(getApplicationContext(), Manifest.permission.WRITE_SETTINGS);
		
		canvasSize = App.getWindowResolution(this);
		przygotujKamere();
		widok = prepareContentView(widok);		//widok
		setContentView(widok);
		initViews();
		
		mPreview.getHolder().addCallback(mPreview);

		// If the surface already exists, the preview is bound and started here; otherwise this
		// branch only logs diagnostics.
		if (mPreview.utworzonoPowierzchnie)	{		
		Log.e("Selfie","onResume utworzonoPowierzchnie TRUE /\t mCam NULL? " + (mCamera == null));
		if (mCamera != null) {
		try	{	mCamera.setPreviewDisplay(mPreview.getHolder());
			} catch (Exception e){e.printStackTrace();}
			mCamera.startPreview(); }
			}else 	{
				Log.e("Selfie","onResume utworzonoPowierzchnie FALSE! \tisActivated? " +mPreview.isActivated() +"\t isEnabled?"+mPreview.isEnabled()+"\t isDirty?"+mPreview.isDirty()+"\t isLayoutRequested?"+mPreview.isLayoutRequested());
				Log.e("Selfie","mPreview:"+mPreview.toString());
				Log.e("Selfie","mPreview.getHolder:"+mPreview.getHolder().toString());
				Log.e("Selfie","mPreview.imageV:"+mPreview.imageV.toString());}

		App.dialogShow();
		}
	
	/**
	 * Frames are cropped only in the non-zoom path. The bytes are cloned because the same buffer
	 * is handed back to the camera immediately; any exception is ignored.
	 */
	@Override public void onPreviewFrame(byte[] bytes, Camera c) { try {
			if (!trybPreview && cropFrameTask.getStatus() != AsyncTask.Status.RUNNING) cropFrameTask = new CropPreviewFrame(mPreview.imageV).execute(bytes.clone(), rect, mtx);
			c.addCallbackBuffer(bytes);}catch (Exception e) {} }
	
	@Override public void onStart() { super.onStart(); }
	
	@Override public void onStop() { super.onStop(); }  

	/**
	 * Tells the user no camera is available; confirming releases any camera and closes the
	 * activity.
	 */
	private void pokazOstrzezenie()	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)		{
					dialog.cancel();
					mCamera = CameraUtils.releaseCamera(mCamera,mPreview);
					finish();}};
			App.showSorryDialog(this, res.getString(R.string.no_cam), listener); }
	
	/**
	 * The hardware camera key starts the same flash-then-capture sequence as the on-screen shutter
	 * button.
	 */
	@Override public boolean onKeyDown(int key, KeyEvent keyEvent) {		
		if (key == KeyEvent.KEYCODE_CAMERA) {
			zrobZdjecieScreenFlash();
			return true;} 
		else return super.onKeyDown(key, keyEvent);	}
	
	static void finishActivity() {
			}
	
	@Override public void onWindowFocusChanged(boolean hasFocus) 	{
		super.onWindowFocusChanged(hasFocus);} 
}
