/*
 * Shows a live camera preview drawn through GPUImage filters, lets the user change filter,
 * exposure, aspect-ratio mask, countdown, flash, smoothing and dark corners, and captures a photo.
 * A background CameraThread opens the camera, then posts message 1 so the main thread configures
 * the preview, and blocks on previewConditionVar until that finishes; it then starts the preview
 * and posts message 0, which moves cameraState to IDLE. Touch and button input is acted on only in
 * IDLE. Capture sets CAPTURING, takes either a GL snapshot built with RxJava or a real picture
 * through ShotCallback, hands the bytes to MediaSaver and stops the preview. setCameraController
 * and setPhotoState must be called before onActivityCreated, since the view set-up reads gpuImage
 * and photoState, and setAdManager before the camera reports it has started.
 */
package com.zaldezo.selfiecamera.camera.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import com.zaldezo.apps.AnalyticsLogger;
import com.zaldezo.apps.DensityUtil;
import com.zaldezo.apps.ErrorLogger;
import com.zaldezo.apps.StorageUtil;
import com.zaldezo.apps.ToastUtil;
import com.zaldezo.apps.ViewUtil;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.ads.AdManager;
import com.zaldezo.selfiecamera.analytics.AnalyticsTracker;
import com.zaldezo.selfiecamera.camera.CameraActivity;
import com.zaldezo.selfiecamera.camera.CameraController;
import com.zaldezo.selfiecamera.camera.CameraFacing;
import com.zaldezo.selfiecamera.camera.CameraProxy;
import com.zaldezo.selfiecamera.camera.PictureCallback;
import com.zaldezo.selfiecamera.camera.entity.CameraProperties;
import com.zaldezo.selfiecamera.camera.flash.FlashMode;
import com.zaldezo.selfiecamera.common.BaseFragment;
import com.zaldezo.selfiecamera.filter.FilterFactory;
import com.zaldezo.selfiecamera.filter.model.FilterItem;
import com.zaldezo.selfiecamera.filter.ui.FilterListLayout;
import com.zaldezo.selfiecamera.filter2.ExposureFilter;
import com.zaldezo.selfiecamera.filter2.FilterGroup;
import com.zaldezo.selfiecamera.model.ImageData;
import com.zaldezo.selfiecamera.media.MediaSaver;
import com.zaldezo.selfiecamera.media.MediaSaverImpl;
import com.zaldezo.selfiecamera.prefs.AppFlags;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.settings.SettingActivity;
import com.zaldezo.selfiecamera.state.PhotoState;
import com.zaldezo.selfiecamera.ui.CountDownView;
import com.zaldezo.selfiecamera.util.AppContext;
import com.zaldezo.selfiecamera.util.BitmapUtil;
import com.zaldezo.selfiecamera.util.CachedImageInfo;
import com.zaldezo.selfiecamera.util.PermissionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

/**
 * Implements OnClickListener so every control button found in findViews routes through the single
 * onClick switch.
 */
public class CameraPreviewFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Also sent as the analytics screen name and used as a label in swipe events.
	 */
	private final String TAG = "CameraPreview";
	
	// View
	private RelativeLayout controlsLayer;
	
	/**
	 * Attached to gpuImage in initPreviewSurface; hidePreviewSurface pauses and hides it, and
	 * onResume resumes it and shows it again.
	 */
	private GLSurfaceView surfaceView;
	/**
	 * Set in findViews; layoutPreview looks the same view up again into a local of the same name.
	 */
	private FrameLayout previewLayout;	

	private View bottomControlLayout;

	private ImageView countDownTimeButton;
	private ImageView smoothButton;
	private ImageView blurCornerButton;
	private ImageView darkCornerButton;
	private ImageView settingButton;
	private ImageView flashButton;
	private ImageView focusIndicator;
	private ImageView changeCameraButton;	
	private ImageView shutterButton;
	private ImageView ratioButton;
	private ImageView randomButton;
	private ImageView filtersButton;	

	private TextView filterNameText;
	private SeekBar exposureSeekBar;
	private View shutterAnimateView;
	private ProgressBar progressBar;
	
	private View ratioBorderLayer;
	private View topRatioView;
	private View bottomRatioView;

	private CountDownView countDownView;
	private FilterListLayout filterLayout;

	/**
	 * Returned by configurePreview, which also receives the previous value. Null means no preview
	 * size could be chosen. applyRenderFilter and createRenderFilter read its width and height, so
	 * neither may run before setupPreview has set it.
	 */
	private Camera.Size previewSize;
	private CameraController cameraController;

	// Animations
	private Animation filterNameInAnim;
	private Animation filterNameOutAnim;
	private Animation shutterAnimation;

	// States	
	private FlashMode flashMode;

	private boolean stopped;
	/**
	 * Gates takePhoto and tap-to-focus. Touch-down and switchCamera clear it;
	 * enableCaptureRunnable sets it again after a delay of 1 or 2 seconds.
	 */
	private boolean canCapture;
	/**
	 * True from switchCamera until the first frame drawn afterwards, which also stops a second
	 * switch from starting while one is in progress.
	 */
	private boolean switchingCamera;
	/**
	 * Set once by message 2, which onResume posts while this is still false.
	 */
	private boolean cameraStarted;

	/**
	 * Height in pixels of the visible band when the ratio is not 3:4; updateRatioLayers derives it
	 * from previewWidth.
	 */
	private int ratioHeight;
	// camera states
	private static final int INVALID_STATE = 0;
	/**
	 * IDLE is set by message 0 and by resetAfterCapture; CAPTURING is set by captureImage.
	 * cameraState starts at 0, which is INVALID.
	 */
	private static final int IDLE_STATE = 1;
	private static final int CAPTURING_STATE = 3;
	/**
	 * previewWidth is the screen width and previewHeight is four thirds of it, both computed in
	 * findViews.
	 */
	private int previewWidth;
	private int previewHeight;
	
	final private ErrorLogger eventLogger = new ErrorLogger(AppContext.getInstance().getContext());

	// Settings
	private CameraProperties cameraProperties;
	/**
	 * Injected by setPhotoState. Its cameraProperties instance outlives this fragment and is
	 * reused when the fragment is created again; it also holds photoName and the snapshot flag for
	 * the current capture.
	 */
	private PhotoState photoState;	

	// Filter
	public FilterItem selectedFilter;
	/**
	 * Created once in initCameraProperties, which also loads filterList from it; filterList
	 * positions are the indexes stored in cameraProperties.
	 */
	private FilterFactory filterFactory;
	private List<FilterItem> filterList;
	/**
	 * Filters the random button has not yet picked in the current round; pickRandomFilter refills
	 * it when it runs empty.
	 */
	private List<FilterItem> randomFilterPool = new ArrayList<FilterItem>();
	
	private AdManager adManager;

	/**
	 * Taken from the controller in setCameraController; renders the preview into surfaceView and
	 * draws the snapshot bitmaps.
	 */
	private GPUImage gpuImage;
	private MediaSaver imageSaver;
	
	/**
	 * Non-null from the moment a thread is started until message 0 or 3 clears it or
	 * stopCameraThread joins it. onResume, switchCamera and restartCameraThread start a new thread
	 * only while this is null.
	 */
	private CameraThread cameraThread;
	
	/**
	 * Taps that come within 2000 ms of this time are ignored by the touch listener.
	 */
	private long lastTouchTime;//prevent too much consecutive touches
	private long captureStartTime;
	
	private SurfaceHolder surfaceHolder;
	
	/**
	 * Last filter built by applyRenderFilter. setExposure casts it to FilterGroup to reach its
	 * brightness and exposure parts.
	 */
	private GPUImageFilter currentRenderFilter;

	// Handler
	private final FragmentHandler handler = new FragmentHandler(this);

	@Override
	protected int getLayoutId() {
		return R.layout.camera_preview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flash mode is not restored from preferences, so every new instance of the fragment
		// starts with the flash off.
		flashMode = FlashMode.OFF;
	}
	
	/**
	 * Detaches the progress bar from its parent; does nothing when the bar is null or already
	 * detached.
	 */
	private void removeProgressBar(){
		if (progressBar != null && progressBar.getParent() != null){
			((ViewGroup)progressBar.getParent()).removeView(progressBar);
		}
	}
	
	/**
	 * Returns true when the key is consumed: back closes the filter list only while it is shown,
	 * and either volume key goes through the same checks as the shutter button. Back with no list
	 * shown, and every other key, returns false so the caller can handle it.
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (filterLayout != null && filterLayout.isShown()) {
				hideFilterList();
				showControls();
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			takePhoto();
			return true;
		}		

		return false;
	}
	
	/**
	 * Runs on the main thread through message 1 while CameraThread waits on previewConditionVar.
	 * Both branches open that variable, so the waiting thread is always released.
	 */
	private void setupPreview() {
		previewSize = cameraController.configurePreview(surfaceView, previewWidth, previewHeight, previewSize);
		
		if (previewSize != null) {			
			// The render filter can only be built here, because createFilter needs the preview
			// width and height just chosen.
			applyRenderFilter();	
			
			// Releases CameraThread, which then starts the camera preview.
			previewConditionVar.open();

			// A new touch listener, with fresh gesture state, is installed each time a preview is
			// set up.
			surfaceView.setOnTouchListener(createTouchListener());			
			
		} else {			
			AnalyticsTracker.sendEvent(activity, "Error", "NoAvailablePreviewSize", "");
			
			previewConditionVar.open();
			// Joins the camera thread, then message 3 marks the camera INVALID and shows the
			// open-failure toast.
			stopCameraThread();
			handler.sendEmptyMessage(3);
		}
	}
	
	// the camera thread waits on this until the preview has been set up
	private ConditionVariable previewConditionVar = new ConditionVariable(); 

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (activity == null)
			activity = getActivity();

		if (contentFailed) {
			getActivity().finish();
		} else {
			initCameraProperties();

			findViews();

			loadAnimations();

			// Started whether or not a thread already exists, so the following onResume finds
			// cameraThread set and does not start a second one.
			cameraThread = new CameraThread();
			cameraThread.start();
			
			imageSaver = new MediaSaverImpl();
		}
	}
	
	/**
	 * join() waits for the camera thread to finish, so this blocks the calling thread until the
	 * thread leaves run(). An interruption is ignored and cameraThread is then left set. A set-up
	 * message still queued is dropped, as its camera has been stopped.
	 */
	void stopCameraThread() {
		try {
			if (cameraThread != null) {
				cameraThread.stopThread();
				cameraThread.join();
				cameraThread = null;
				handler.removeMessages(1);
			}
		} catch (InterruptedException ex) {
			// ignore
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if(contentFailed)
			return;

		// Clears the keep-screen-on flag that onResume sets.
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.e(TAG, "onPause");

		hideFilterTip();		
		
		removeProgressBar();
		
		stopCameraThread();
		
		cancelCountDown();
		
		stopPreview();		
		
		hidePreviewSurface();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A camera thread started in onActivityCreated but never paused would wait forever for
		// its set-up message, which the handler drops once the fragment is detached.
		stopCameraThread();
	}

	private void cancelCountDown() {
		if (countDownView != null) {
			countDownView.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if(contentFailed)
			return;

		getActivity().getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.d(TAG, "onResume");

		if (surfaceView != null) {
			Log.d(TAG, "resume surfaceView");
			
			surfaceView.onResume();
			surfaceView.setVisibility(View.VISIBLE);
		}

		if (!cameraStarted) {
			handler.sendEmptyMessage(2);
		} else {
			onPreviewReady();
		}

		if (cameraState == INVALID_STATE && cameraThread == null) {
			Log.d(TAG, "StartCamera");

			cameraThread = new CameraThread();
			cameraThread.start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the screen under TAG each time the fragment starts.
		AnalyticsTracker.sendScreen(activity, TAG);
	}

	private void loadAnimations() {
		filterNameInAnim = AnimationUtils.loadAnimation(activity, R.anim.filter_name_in_anim);
		filterNameOutAnim = AnimationUtils.loadAnimation(activity, R.anim.filter_name_out_anim);
	}
	
	/**
	 * Wires up every control in order. previewWidth and previewHeight are computed before
	 * layoutPreview and updateRatioLayers, which size views from them.
	 */
	private void findViews() {
		previewLayout = (FrameLayout) getView().findViewById(R.id.preview_layout);
		controlsLayer = (RelativeLayout) getView().findViewById(R.id.controls_layer);
		bottomControlLayout = getView().findViewById(R.id.bottom_control_layout);

		settingButton = (ImageView) getView().findViewById(R.id.setting);
		settingButton.setOnClickListener(this);

		flashButton = (ImageView) getView().findViewById(R.id.flash);
		flashButton.setOnClickListener(this);

		focusIndicator = (ImageView) getView().findViewById(R.id.auto_focus);

		changeCameraButton = (ImageView) getView().findViewById(R.id.change_camera);
		changeCameraButton.setOnClickListener(this);
				
		initCountDown();

		initExposureSeekBar();

		initControlButtons();

		initShutterAnimation();

		initRatioViews();

		initShutterButtons();

		filterNameText = (TextView) getView().findViewById(R.id.filter_name_text);		

		// layout preview frame
		previewWidth = DensityUtil.getScreenWidth(activity);
		// For example, a 1080 px wide screen gives a 1440 px tall 3:4 preview frame.
		previewHeight = previewWidth * 4 / 3;
		initPreviewSurface();
		layoutPreview();
		
		updateRatioLayers();
		updateRatioIcon();
	}

	private void initCountDown() {
		// A finished countdown calls captureImage directly, skipping the checks in takePhoto,
		// which were already made when the countdown started.
		countDownView = (CountDownView) getView().findViewById(R.id.count_down_to_capture);
		countDownView.setCountDownFinishedListener(new CountDownView.CountDownFinishedListener() {

			@Override
			public void onFinished() {
				captureImage();
			}
		});
	}

	/**
	 * Reads the preference defaults: filter 0, no dark corner, ratio 3:4. Smoothing is read again
	 * on every call, even when the shared properties are reused, and is forced off where
	 * PermissionUtil.smoothSupported is false.
	 */
	private void initCameraProperties() {
		// cameraProperties is created only once and kept in the photo state
		if (photoState.cameraProperties == null) {
			cameraProperties = new CameraProperties();

			// restore the saved effect filter unless it is disabled
			if (!AppFlags.skipSavedFilter) {
				// The stored int is narrowed to a byte before it is used as a filter index.
				byte effectMode = (byte) SharedPrefs.getInt(activity, "EffectFilter", 0);
				cameraProperties.setFilterIndex(effectMode);
			}

			cameraProperties.setDarkCorner(SharedPrefs.getBoolean(activity, "UseDarkCorner", false));
			cameraProperties.setRatioX(SharedPrefs.getInt(activity, "RatioX", 3));
			cameraProperties.setRatioY(SharedPrefs.getInt(activity, "RatioY", 4));
			
			photoState.cameraProperties = cameraProperties;
		} else {
			// reuse the shared cameraProperties
			cameraProperties = photoState.cameraProperties;
		}
		
		if (!PermissionUtil.smoothSupported) {
			cameraProperties.setSmooth(false);
		} else {
			cameraProperties.setSmooth(SharedPrefs.getBoolean(activity, "UseSmooth", true));
		}

		if (filterFactory == null) {
			filterFactory = new FilterFactory(activity);
			filterList = filterFactory.loadFilterItems();
		}

		// Assumes the stored filter index is a valid position in filterList.
		selectedFilter = filterList.get(cameraProperties.getFilterIndex());
	}

	/**
	 * Needs gpuImage, so setCameraController must already have been called. After a camera switch,
	 * the first drawn frame clears switchingCamera and posts enableCaptureRunnable through the
	 * handler, so capture turns back on one second later.
	 */
	private void initPreviewSurface() {
		Log.d(TAG, "init preview surface");
		surfaceView = (GLSurfaceView) getView().findViewById(R.id.camera_surfaceView);
		surfaceHolder = surfaceView.getHolder();
		gpuImage.setGLSurfaceView(surfaceView);
		gpuImage.setOnFrameDrawnListener(new GPUImageRenderer.OnFrameDrawnListener(){

			@Override
			public void onFrameDrawn() {
				if (switchingCamera) {
					switchingCamera = false;
					
					handler.postDelayed(enableCaptureRunnable, 1000);
				}
			}			
			
		});
	}

	/**
	 * The smooth button is hidden on devices without smoothing support, matching
	 * initCameraProperties, which forces smoothing off there.
	 */
	private void initControlButtons() {
		countDownTimeButton = (ImageView) getView().findViewById(R.id.btn_count_down_time);
		countDownTimeButton.setOnClickListener(this);
		updateTimerIcon();

		smoothButton = (ImageView) getView().findViewById(R.id.btn_smooth);
		smoothButton.setOnClickListener(this);
		updateSmoothIcon();
		
		if (PermissionUtil.smoothSupported) {
			smoothButton.setVisibility(View.VISIBLE);
		} else
			smoothButton.setVisibility(View.GONE);

		blurCornerButton = (ImageView) getView().findViewById(R.id.btn_blur_corner);
		blurCornerButton.setOnClickListener(this);

		darkCornerButton = (ImageView) getView().findViewById(R.id.btn_dark_corner);
		darkCornerButton.setOnClickListener(this);
		updateVintageIcon();
	}
	
	/**
	 * Keeps the dark-corner icon in step with cameraProperties when the view is built.
	 */
	private void updateVintageIcon(){				
		if (!cameraProperties.getDarkCorner())
			darkCornerButton.setImageResource(R.drawable.ic_vintage);
		else 
			darkCornerButton.setImageResource(R.drawable.ic_vintage_on);	
	}
	
	private void updateSmoothIcon(){
		if (!cameraProperties.getSmooth())
			smoothButton.setImageResource(R.drawable.ic_smooth);
		else 
			smoothButton.setImageResource(R.drawable.ic_smooth_on);	
	}
	
	/**
	 * Only the countdown values 0, 2 and 5 have icons; any other value leaves the icon as it was.
	 */
	private void updateTimerIcon() {
		switch (cameraProperties.getCountDown()) {
		case 0:
			countDownTimeButton.setImageResource(R.drawable.icon_timer);
			break;
		case 2:
			countDownTimeButton.setImageResource(R.drawable.icon_timer2);
			break;
		case 5:
			countDownTimeButton.setImageResource(R.drawable.icon_timer5);
			break;
		}
	}

	/**
	 * The white shutter overlay hides itself when its animation ends.
	 */
	private void initShutterAnimation() {
		shutterAnimateView = getView().findViewById(R.id.shutter_animate_view);
		shutterAnimation = AnimationUtils.loadAnimation(activity, R.anim.shutter_anim);
		shutterAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (shutterAnimateView != null && shutterAnimateView.isShown())
					shutterAnimateView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * clearAnimation lets a second shot restart the flash from the beginning, even if the previous
	 * one is still playing.
	 */
	private void playShutterAnimation() {
		if (!shutterAnimateView.isShown())
			shutterAnimateView.setVisibility(View.VISIBLE);

		shutterAnimateView.clearAnimation();
		shutterAnimateView.startAnimation(shutterAnimation);
	}

	/**
	 * The bar is disabled, so it only displays the level set by vertical swipes. Progress is
	 * exposure times 100 plus half the max; with a max of 200, exposure 0 gives 100 and exposure
	 * 0.3 gives 130.
	 */
	private void initExposureSeekBar() {
		exposureSeekBar = (SeekBar) getView().findViewById(R.id.exposure_seekbar);
		exposureSeekBar.setEnabled(false);//disable
		
		exposureSeekBar.setProgress((int)(cameraProperties.getExposure() * 100) + exposureSeekBar.getMax() / 2);
	}

	private void initRatioViews() {
		ratioBorderLayer = getView().findViewById(R.id.ratio_border_layer);
		ratioBorderLayer.setVisibility(View.GONE);

		topRatioView = getView().findViewById(R.id.top_ratio);
		bottomRatioView = getView().findViewById(R.id.bottom_ratio);
	}

	private void initShutterButtons() {
		shutterButton = (ImageView) getView().findViewById(R.id.btn_shutter);
		shutterButton.setOnClickListener(this);

		ratioButton = (ImageView) getView().findViewById(R.id.btn_ratio);
		ratioButton.setOnClickListener(this);

		randomButton = (ImageView) getView().findViewById(R.id.btn_random);
		randomButton.setOnClickListener(this);

		filtersButton = (ImageView) getView().findViewById(R.id.btn_filters);
		filtersButton.setOnClickListener(this);
	}

	/**
	 * The preview frame gets previewHeight. The leftover screen height goes to the bottom layout
	 * when it is more than 80 dp. Otherwise the bottom layout becomes a translucent 80 dp strip
	 * over the preview, and the controls layer fills the screen height minus 80 dp. At 3 px per
	 * dp, a 1920 px screen with a 1440 px preview leaves 480 px, which is more than 240, so the
	 * bottom layout is 480 px tall.
	 */
	private void layoutPreview() {
		FrameLayout previewLayout = (FrameLayout) getView().findViewById(R.id.preview_layout);
		ViewGroup.LayoutParams layoutParams = previewLayout.getLayoutParams();
		layoutParams.height = previewHeight;
		previewLayout.setLayoutParams(layoutParams);

		int bottomLayoutHeight = DensityUtil.getScreenHeight(activity) - previewHeight;
		if (bottomLayoutHeight > DensityUtil.dpToPx(activity, 80)) // expand bottom layout
		{
			RelativeLayout bottomLayout = (RelativeLayout) getView().findViewById(R.id.bottom_layout);
			ViewGroup.LayoutParams bottomLayoutParams = bottomLayout.getLayoutParams();
			bottomLayoutParams.height = bottomLayoutHeight;
			bottomLayout.setLayoutParams(bottomLayoutParams);
		}
		else { // expand preview			
			RelativeLayout bottomLayout = (RelativeLayout) getView().findViewById(R.id.bottom_layout);
			ViewGroup.LayoutParams bottomLayoutParams = bottomLayout.getLayoutParams();
			bottomLayoutParams.height = DensityUtil.dpToPx(activity, 80);
			bottomLayout.setLayoutParams(bottomLayoutParams);		
			bottomLayout.setBackgroundColor(getResources().getColor(R.color.transparent_camera_background));
			
			ViewGroup.LayoutParams controlLayerParams = controlsLayer.getLayoutParams();
			controlLayerParams.height = DensityUtil.getScreenHeight(activity) - DensityUtil.dpToPx(activity, 80);
			controlsLayer.setLayoutParams(controlLayerParams);		
		}
	}

	/**
	 * Posted 300 ms after focusAt. The indicator is hidden only if focusing has finished by then;
	 * otherwise it stays on screen.
	 */
	private Runnable hideFocusRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (cameraController != null && !cameraController.isFocusing())
				ViewUtil.hide(focusIndicator);
		}
	};
	
	/**
	 * Several delayed posts of this runnable may be pending at once; each one simply sets the
	 * flag.
	 */
	private Runnable enableCaptureRunnable = new Runnable() {
		
		@Override
		public void run() {
			canCapture = true;
		}
	};
	
	/**
	 * Ignores every event unless the camera is IDLE, returning false so the touch is not consumed.
	 */
	private View.OnTouchListener createTouchListener() {
		return new View.OnTouchListener() {

			// Pixel distance that separates a tap from a move; it is also the size of one exposure
			// step on vertical drags.
			private final int threshold = 10;

			private int multiTouch = 0;// 1 after a second pointer went down
			private float startY = 0f;
			private float startX = 0f;
			// Seek bar progress at touch-down; vertical drags are measured against it.
			private int startProgress;
			private boolean couldCapture;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (cameraState != IDLE_STATE) {
					return false;
				}					

				final int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					if (cameraController != null && !cameraController.isFocusing())
						if (cameraController != null)
							cameraController.cancelFocus();

					startY = event.getY();
					startX = event.getX();
					startProgress = exposureSeekBar.getProgress();
					
					couldCapture = canCapture;// DOWN clears canCapture, so a tap asks what it was before
					canCapture = false;
					
					// Touching the preview closes the filter list and brings the bottom controls
					// back.
					hideFilterList();
					showControls();

					break;
				}
				// A release within threshold px horizontally is a tap and may focus. A wider,
				// mostly horizontal move switches the filter once it passes 20 px either way.
				// Capture is enabled again 2 s later, except for taps ignored above.
				case MotionEvent.ACTION_UP: {
					hideExposureBar();

					final float curX = event.getX();
					if (Math.abs(curX - startX) < threshold) {
						if (cameraController != null) {														
							// ignore taps that follow too quickly
							if (System.currentTimeMillis() - lastTouchTime <= 2000) {
								return true;
							}

							// if on pinch mode, return
							if (cameraController.isZooming() || multiTouch == 1) {
								multiTouch = 0;// reset here
								return false;
							}							

							// focus only when not already focusing and capture is enabled
							if (!cameraController.isFocusing() && couldCapture) {
								ViewUtil.show(focusIndicator);

								final float curY = event.getY();
								cameraController.focusAt(curX, curY);

								// focus indicator
								FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) focusIndicator.getLayoutParams();
								int width = focusIndicator.getWidth();
								int height = focusIndicator.getHeight();
								// Centres the indicator on the tap; a 100 by 100 indicator tapped
								// at (500, 700) gets margins of 450 and 650.
								layoutParams.leftMargin = (int) (curX - width / 2);
								layoutParams.topMargin = (int) (curY - height / 2);
								focusIndicator.setLayoutParams(layoutParams);
								
								handler.postDelayed(hideFocusRunnable, 300);
							}
						}					
					
						lastTouchTime = System.currentTimeMillis();
					} else if (Math.abs(event.getY() - startY) < Math.abs(event.getX() - startX)) {
						if (curX - startX < -20) { // swipe left							
							switchToNextFilter();
						} else if (curX - startX > 20) { // swipe right							
							switchToPreviousFilter();
						}
					}
					
					handler.postDelayed(enableCaptureRunnable, 2000);

					break;
				}
				case MotionEvent.ACTION_POINTER_DOWN:
					if (cameraController != null)
						multiTouch = 1;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					handler.postDelayed(enableCaptureRunnable, 2000);
					
					break;
				case MotionEvent.ACTION_MOVE:
					if (Math.abs(event.getY() - startY) > Math.abs(event
							.getX() - startX)) {
						showExposureBar();
						// exposure
						float deltaY = event.getY() - startY;
						if (Math.abs(deltaY) > threshold) {
							// A drag of 35 px down gives round(3.5) = 4 steps, so progress drops
							// from 100 to 96; upward drags raise it. The result is clamped to the
							// bar's range.
							int incrementY = Math.round(deltaY / threshold);
							int newProgress = startProgress - incrementY;

							if (newProgress > exposureSeekBar.getMax())
								newProgress = exposureSeekBar.getMax();
							else if (newProgress < 0)
								newProgress = 0;

							// Only the newest exposure message is kept in the queue. setExposure
							// is also called right away, so when the message arrives the progress
							// already matches and setExposure returns early.
							Message msg = Message.obtain();
							msg.what = 4;
							msg.arg1 = newProgress;
							handler.removeMessages(4);
							handler.sendMessage(msg);
							setExposure(newProgress);
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL: {
					hideExposureBar();
				}
				}

				return true;
			}
		};
	}

	/**
	 * Wraps around: with 10 filters, index 9 moves to 0.
	 */
	private void switchToNextFilter() {
		AnalyticsTracker.sendEvent(activity, "Swipe", "Left", TAG);
		selectFilterByIndex((cameraProperties.getFilterIndex() + 1) % filterList.size());
	}

	/**
	 * Stores the index, applies the filter, flashes its name, and closes the filter list.
	 */
	private void selectFilterByIndex(int idx) {
		cameraProperties.setFilterIndex((byte) idx);
		FilterItem selectedEffect = filterList.get(idx);
		selectFilter(selectedEffect);
		showFilterName(selectedEffect);

		hideFilterList();
		showControls();
	}

	/**
	 * Adding the list size keeps the value non-negative: with 10 filters, index 0 moves to 9.
	 */
	private void switchToPreviousFilter() {
		AnalyticsTracker.sendEvent(activity, "Swipe", "Right", TAG);
		selectFilterByIndex((cameraProperties.getFilterIndex() - 1 + filterList.size())
				% filterList.size());
	}

	/**
	 * Does nothing before a render filter exists or when the progress has not changed. Otherwise
	 * it adjusts the matching filter inside the current group, and rebuilds the whole filter only
	 * when no matching part is found.
	 */
	private void setExposure(int progress) {
		if (currentRenderFilter == null || progress == exposureSeekBar.getProgress())
			return;
		exposureSeekBar.setProgress(progress);

		boolean applied = false;

		// With a max of 200, progress 70 gives (70 - 100) / 100 = -0.3, which goes to the
		// brightness filter.
		float exposure = (progress - exposureSeekBar.getMax() / 2) / 100F;
		cameraProperties.setExposure(exposure);
		// Values below the threshold, which includes zero and all negatives, go to the first
		// GPUImageBrightnessFilter in the group; positive values go to the ExposureFilter.
		// currentRenderFilter is cast to FilterGroup, so it must be a FilterGroup.
		if (exposure < 1E-08F) {			
			Iterator<GPUImageFilter> iterator = ((FilterGroup) (currentRenderFilter)).getFilters()
					.iterator();
			while (iterator.hasNext()) {
				GPUImageFilter filter = iterator.next();
				if (filter instanceof GPUImageBrightnessFilter) {
					((GPUImageBrightnessFilter) filter).setBrightness(exposure);
					applied = true;
					break;
				}
			}
		} else {
			Iterator<GPUImageFilter> iterator = ((FilterGroup) (currentRenderFilter)).getFilters()
					.iterator();

			while (iterator.hasNext()) {
				GPUImageFilter filter = iterator.next();
				if (filter instanceof ExposureFilter) {
					((ExposureFilter) filter).setExposure(exposure);
					applied = true;
					break;
				}
			}
		}		
		
		// no adjustable filter found, rebuild the whole filter
		if (!applied)
			applyRenderFilter();
	}

	private void hideExposureBar() {
		ViewUtil.hide(exposureSeekBar);
	}

	private void showExposureBar() {
		if (!exposureSeekBar.isShown())
			ViewUtil.show(exposureSeekBar);
	}
	
	/**
	 * Runs on the main thread through message 0. The flash button is shown only when the
	 * controller has a flash, supports flash modes, is not focusing, and a real picture rather
	 * than a snapshot will be taken. The switch button shows the icon of the other camera, and
	 * capture is enabled one second later.
	 */
	private void onCameraOpened() {
		if (cameraController != null) {
			// check whether the camera has change camera function
			if (!cameraController.canSwitchCamera())
				changeCameraButton.setVisibility(View.GONE);
			else
				changeCameraButton.setVisibility(View.VISIBLE);
			
			// check whether the camera has flash function
			if (cameraController.hasFlash() && cameraController.supportsFlashModes() && !cameraController.isFocusing() && !shouldUseSnapshot()) {				
				updateFlashIcon();				
				flashButton.setVisibility(View.VISIBLE);
			} else
				flashButton.setVisibility(View.GONE);
			
		}		
		
		if (photoState.cameraProperties.getCameraFacing() == CameraFacing.FRONT_CAMERA)
			changeCameraButton.setImageResource(R.drawable.icon_backcamera);
		else
			changeCameraButton.setImageResource(R.drawable.icon_frontcamera);	

		if (handler != null) {			
			handler.postDelayed(enableCaptureRunnable, 1000);
		} else {
			canCapture = true;
		}

		showFilterTip();
	}

	/**
	 * Adds the guide layout on top of camera_layout while the FilterTip preference is still true.
	 * Its button sets the preference to false, so the tip is not added on later camera opens.
	 */
	private void showFilterTip() {
		if (getActivity() != null && SharedPrefs.getBoolean(activity, "FilterTip", true)) {
			FrameLayout filterTipLayout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.camera_guide_view, null);		

			Button tipButton = (Button) filterTipLayout
					.findViewById(R.id.tip_button);

			tipButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					SharedPrefs.putBoolean(activity,
							"FilterTip", false);
					hideFilterTip();
				}
			});
			
			filterTipLayout.setClickable(true);
			
			FrameLayout cameraLayout = (FrameLayout) getView()
					.findViewById(R.id.camera_layout);
			cameraLayout.addView(filterTipLayout);
		}
	}

	/**
	 * Removes the view with the exposure_tip_layout id from camera_layout when the fragment is
	 * attached and that view is present.
	 */
	private void hideFilterTip() {
		if (getActivity() != null) {
			View tipLayout = getView().findViewById(
					R.id.exposure_tip_layout);
			if (tipLayout != null) {
				View cameraLayout = getView().findViewById(
						R.id.camera_layout);
				if (cameraLayout != null) {
					((FrameLayout) cameraLayout).removeView(tipLayout);
				}
			}
		}
	}

	/**
	 * 0 (INVALID) until message 0 first sets IDLE.
	 */
	private int cameraState;

	private void setCameraState(int state) {
		this.cameraState = state;
	}

	/**
	 * Does nothing when the camera is already INVALID, so the calls from onPause, switchCamera,
	 * handleCaptureError and resetAfterCapture stop the camera and clear the GPU image at most
	 * once per session.
	 */
	private void stopPreview() {
		if (cameraState != INVALID_STATE) {
			if (cameraController != null)
				cameraController.stopCamera();
			
			gpuImage.deleteImage();

			Log.d(TAG, "Camera stopped");

			setCameraState(INVALID_STATE);
		}
	}
	
	/**
	 * Pauses GL rendering only while the surface is visible, so repeated calls are harmless.
	 */
	private void hidePreviewSurface() {		
		if (surfaceView != null && surfaceView.isShown()) {			
			surfaceView.onPause();
			surfaceView.setVisibility(View.GONE);
		}
	}

	/**
	 * Click listener for gui buttons
	 */
	@Override
	public void onClick(View view) {
		if (cameraController == null || cameraState != IDLE_STATE) {
			return;
		}

		switch (view.getId()) {
		case R.id.btn_ratio:
			eventLogger.logMessage("Switch ratio");
			AnalyticsLogger.log("Switch ratio");	
			
			AnalyticsTracker.sendEvent(activity, TAG, "Ratio", "");
			
			cycleRatio();						

			break;
		case R.id.btn_shutter: {
			eventLogger.logMessage("Capture photo");
			AnalyticsLogger.log("Capture photo");			
			
			AnalyticsTracker.sendEvent(activity, TAG, "Capture", "");

			takePhoto();

			break;
		}
		case R.id.btn_filters:
			eventLogger.logMessage("Toggle filters");			
			AnalyticsLogger.log("Toggle filters");
			AnalyticsTracker.sendEvent(activity, TAG, "Filter", "");

			// The list is built on the first press; a press while it is shown closes it.
			// hideFilterList sets filterLayout back to null when its animation ends, so the next
			// press builds a fresh list.
			if (filterLayout == null) {
				createFilterListLayout();
				hideControls();
				showFilterList();
			} else {					
				if (filterLayout.isShown()) {
					hideFilterList();
					showControls();
				}
			}
			break;
		case R.id.btn_random:
			eventLogger.logMessage("Random filter");
			
			AnalyticsLogger.log("Random filter");
			
			AnalyticsTracker.sendEvent(activity, TAG, "Random", "");

			pickRandomFilter();

			break;
		case R.id.btn_count_down_time: {
			eventLogger.logMessage("Change count down time");
			AnalyticsLogger.log("Change count down time");
			
			AnalyticsTracker.sendEvent(activity, TAG, "CountDownTime", "");
			
			cycleCountDownTime();
			break;
		}
		case R.id.btn_smooth: 		{
			eventLogger.logMessage("Toggle smooth");
			AnalyticsLogger.log("Toggle smooth");			
			
			AnalyticsTracker.sendEvent(activity, TAG, "Smooth", "");
			
			toggleSmooth();
			break;			
		}
		case R.id.btn_dark_corner: 		{
			eventLogger.logMessage("Toggle smooth");
			AnalyticsLogger.log("Toggle smooth");
			
			AnalyticsTracker.sendEvent(activity, TAG, "DarkCorner", "");
			
			toggleDarkCorner();
			break;			
		}
		case R.id.setting:
			eventLogger.logMessage("Go setting");
			AnalyticsLogger.log("Go setting");
			
			AnalyticsTracker.sendEvent(activity, TAG, "Setting", "");
			
			openSettings();
			break;
		case R.id.flash: {
			eventLogger.logMessage("Toggle flash");
			AnalyticsLogger.log("Toggle flash");			
			
			AnalyticsTracker.sendEvent(activity, TAG, "Flash", "");
			
			toggleFlash();
			break;
		}
		case R.id.change_camera:
			eventLogger.logMessage("Toggle camera");
			AnalyticsLogger.log("Toggle camera");			
			
			AnalyticsTracker.sendEvent(activity, TAG, "SwitchCamera", "");
			
			switchCamera();

			break;
		}
	}

	/**
	 * Cycles 0, then 2, then 5, then back to 0 seconds, flashing the new value on the countdown
	 * view. Any other value is left unchanged.
	 */
	private void cycleCountDownTime() {
		switch (cameraProperties.getCountDown()) {
		case 0:
			cameraProperties.setCountDown(2);
			countDownView.showMessage("2");
			break;
		case 2:
			cameraProperties.setCountDown(5);
			countDownView.showMessage("5");
			break;
		case 5:
			cameraProperties.setCountDown(0);
			countDownView.showMessage(getString(R.string.off));
			break;
		}

		updateTimerIcon();
	}

	/**
	 * Rebuilds the render filter with the new setting and sets the icon from the value before the
	 * toggle.
	 */
	private void toggleDarkCorner() {
		boolean wasDarkCorner = cameraProperties.getDarkCorner();
		cameraProperties.setDarkCorner(!wasDarkCorner);
		applyRenderFilter();

		if (!wasDarkCorner)
			darkCornerButton.setImageResource(R.drawable.ic_vintage_on);
		else
			darkCornerButton.setImageResource(R.drawable.ic_vintage);
	}
	
	private void toggleSmooth() {
		boolean wasSmooth = cameraProperties.getSmooth();
		cameraProperties.setSmooth(!wasSmooth);
		applyRenderFilter();

		if (!wasSmooth)
			smoothButton.setImageResource(R.drawable.ic_smooth_on);
		else
			smoothButton.setImageResource(R.drawable.ic_smooth);
	}

	/**
	 * Cycles 3:4, then 1:1, then 4:5, then back to 3:4; any other stored pair goes to 3:4. Only
	 * the mask layers change; the preview frame keeps its 3:4 size.
	 */
	private void cycleRatio() {
		int newPreviewWidth;
		int newPreviewHeight;

		int currentRatioX = cameraProperties.getRatioX();
		int currentRatioY = cameraProperties.getRatioY();

		if (currentRatioX == 3 && currentRatioY == 4) // 3 : 4 => 1 : 1
		{
			newPreviewWidth = 1;
			newPreviewHeight = 1;
		} else if (currentRatioX == 1 && currentRatioY == 1) // 1 : 1 => 4 : 5
		{
			newPreviewWidth = 4;
			newPreviewHeight = 5;
		} else { // 4 : 5 => 3 : 4
			newPreviewWidth = 3;
			newPreviewHeight = 4;
		}

		cameraProperties.setRatioX(newPreviewWidth);
		cameraProperties.setRatioY(newPreviewHeight);
		updateRatioIcon();

		eventLogger.logMessage("change to ratio " + newPreviewWidth + ":" + newPreviewHeight);
		
		AnalyticsLogger.log("change to ratio " + newPreviewWidth + ":" + newPreviewHeight);

		updateRatioLayers();
	}
	
	private void updateRatioIcon(){
		int currentRatioX = cameraProperties.getRatioX();
		int currentRatioY = cameraProperties.getRatioY();
		
		if (currentRatioX == 3 && currentRatioY == 4) 
			ratioButton.setImageResource(R.drawable.ic_ratio34);
		else if (currentRatioX == 1 && currentRatioY == 1) 
			ratioButton.setImageResource(R.drawable.ic_ratio11);
		else
			ratioButton.setImageResource(R.drawable.ic_ratio45);
	}

	/**
	 * With a 1080 by 1440 preview, 1:1 gives ratioHeight 1080 and bands of 180 px above and below;
	 * 4:5 gives 1350 and bands of 45 px. At 3:4 the mask layer is hidden.
	 */
	private void updateRatioLayers() {
		if (cameraProperties.getRatioX() == 3 && cameraProperties.getRatioY() == 4) {
			ratioBorderLayer.setVisibility(View.GONE);
		} else {
			ratioBorderLayer.setVisibility(View.VISIBLE);
			ratioHeight = previewWidth * cameraProperties.getRatioY() / cameraProperties.getRatioX();

			int heightOffset = (previewHeight - ratioHeight) / 2;

			ViewGroup.LayoutParams topLayoutParams = topRatioView.getLayoutParams();
			topLayoutParams.height = heightOffset;
			topRatioView.setLayoutParams(topLayoutParams);

			ViewGroup.LayoutParams bottomLayoutParams = bottomRatioView.getLayoutParams();
			bottomLayoutParams.height = heightOffset;
			bottomRatioView.setLayoutParams(bottomLayoutParams);
		}
	}

	/**
	 * Choose a filter randomly and render it in preview mode
	 */
	private void pickRandomFilter() {

		if(selectedFilter!=null && !randomFilterPool.isEmpty())
			randomFilterPool.remove(selectedFilter);
		
		// reset pool
		if (randomFilterPool.isEmpty()) {
			randomFilterPool.addAll(filterList);
			// remove(0) removes by position, so the first entry in the list is excluded.
			randomFilterPool.remove(0);//the first filter is never picked
		}

		int randomIndex = new Random().nextInt(randomFilterPool.size());
		FilterItem filter = randomFilterPool.get(randomIndex);

		selectFilter(filter);
		showFilterName(filter);

		hideFilterList();
		showControls();
		
		randomFilterPool.remove(filter);
	}

	/**
	 * Create a layout to show the filter
	 */
	private void createFilterListLayout() {

		filterLayout = new FilterListLayout(activity);

		if (selectedFilter !=null)
			filterLayout.setFilterType(cameraProperties.getFilterIndex());
		
		filterLayout.setFilterListener(new FilterListLayout.FilterListener() {
			@Override
			public void onFilterSelected(FilterItem filter) {
				// Choosing from the list applies the filter but leaves the list open and does not
				// flash the name.
				selectFilter(filter);
			}

			@Override
			public boolean isBlocked() {				
				// The list is never blocked from making a selection.
				return false;
			}
		});
		filterLayout.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				boolean hasHandled = false;
				if(event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_BACK){
					if(filterLayout.isShown()){
						hideFilterList();
						showControls();
					}
					hasHandled=true;
				} 
				
				return hasHandled;
			}
		}); 
	}

	/**
	 * Set the selected filter to the camera preview
	 */
	private void selectFilter(FilterItem selectedFilter) {
		if (selectedFilter == null)
			throw new IllegalArgumentException("Filter should not be null");
		
		cameraProperties.setFilterIndex((byte) selectedFilter.getIndex());
		this.selectedFilter = selectedFilter;
		applyRenderFilter();
	}

	/**
	 * Show the name of the selected filter
	 */
	private void showFilterName(FilterItem selectedFilter) {
		filterNameText.setText(selectedFilter.getName());
		filterNameText.clearAnimation();
		filterNameText.startAnimation(filterNameInAnim);

		handler.removeCallbacks(hideFilterNameRunnable);

		filterNameInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (!filterNameText.isShown())
					filterNameText.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				handler.postDelayed(hideFilterNameRunnable, 1000);
			}
		});
	}

	/**
	 * Checks isAdded because it runs after a delay and may fire once the fragment has been
	 * detached.
	 */
	private Runnable hideFilterNameRunnable = new Runnable() {
		public void run() {
			if (isAdded()) {
				filterNameText.clearAnimation();
				filterNameText.startAnimation(filterNameOutAnim);

				filterNameOutAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (filterNameText.isShown())
							filterNameText.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
			}
		}
	};

	/**
	 * Rebuilds the filter from the current filter index, dark corner, smoothing and exposure;
	 * previewSize must already be set.
	 */
	private void applyRenderFilter() {		
		currentRenderFilter = filterFactory.createFilter(
				cameraProperties.getFilterIndex(),
				previewSize.width,
				previewSize.height,
				cameraProperties.getDarkCorner(),
				cameraProperties.getSmooth(),
				cameraProperties.getExposure(),
				true);

		gpuImage.setFilter(currentRenderFilter);
	}

	/**
	 * Adds the list at the bottom of the controls layer and slides it up from its own height to 0
	 * over 400 ms.
	 */
	private void showFilterList() {
		RelativeLayout.LayoutParams filterLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		filterLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		controlsLayer.addView(filterLayout, filterLayoutParams);

		filterLayout.clearAnimation();
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterLayout, "translationY",
				new float[] { filterLayout.getHeight(), 0 });
		objectAnimator.setDuration(400);
		objectAnimator.start();
	}

	/**
	 * Slides the list down over 200 ms; when the animation ends or is cancelled, the list is
	 * detached and filterLayout becomes null. Does nothing when no list exists.
	 */
	private void hideFilterList() {
		if (filterLayout != null) {
			filterLayout.clearAnimation();
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterLayout, "translationY",	new float[] { 0, filterLayout.getHeight() });
			objectAnimator.setDuration(200);
			objectAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (filterLayout != null) {
						filterLayout.setOnKeyListener(null);
						controlsLayer.removeView(filterLayout);
						filterLayout = null;
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					if (filterLayout != null) {
						filterLayout.setOnKeyListener(null);
						controlsLayer.removeView(filterLayout);
						filterLayout = null;
					}
				}

				@Override
				public void onAnimationRepeat(Animator animation) {}
			});
			objectAnimator.start();
		}
	}

	private void showControls() {
		if (bottomControlLayout != null && !bottomControlLayout.isShown())
			ViewUtil.show(bottomControlLayout);
	}

	private void hideControls() {
		ViewUtil.hide(bottomControlLayout);
	}

	/**
	 * Opens settings and finishes the host activity, so the camera screen is left entirely.
	 */
	private void openSettings() {
		Intent intent = new Intent(activity, SettingActivity.class);
		activity.startActivity(intent);
		getActivity().finish();
	}
	
	/**
	 * Flips the facing in the shared properties, stops the thread and the preview, resets the
	 * controller and starts a new thread. switchingCamera stays true until the first frame is
	 * drawn, which blocks a second switch in the meantime.
	 */
	private void switchCamera() {	
		if (!switchingCamera) {
			switchingCamera = true;
			
			canCapture = false;			

			if (photoState.cameraProperties.getCameraFacing() == CameraFacing.FRONT_CAMERA) {
				photoState.cameraProperties
						.setCameraFacing(CameraFacing.BACK_CAMERA);
			} else {
				photoState.cameraProperties
						.setCameraFacing(CameraFacing.FRONT_CAMERA);
			}
			
			stopCameraThread();
			stopPreview();	
			
			cameraController.reset();
			
			if (cameraThread == null){
				cameraThread = new CameraThread();
				cameraThread.start();
			}
		}
	}	

	/**
	 * Only one capture at a time: it needs canCapture, a state other than capturing or 4, and no
	 * pending photoName. The value returned by getCountDown is used as the countdown in seconds,
	 * and 0 means shoot at once.
	 */
	public void takePhoto() {		
		// The storage check comes first, so even a volume-key press shows the toast when storage
		// is not mounted.
		if (!StorageUtil.isSdCardMounted()) {
			ToastUtil.show(activity, getString(R.string.sd_card_not_mounted_hint));
			return;
		}

		if (canCapture) {
			// refuse to capture while capturing or in state 4
			if (cameraState == CAPTURING_STATE || cameraState == 4)
				return;

			if (cameraController != null && photoState.photoName == null) {
				captureStartTime = System.currentTimeMillis();

				if (cameraProperties.getCountDown() != 0) {
					startCountDown();
				} else {
					captureImage();
				}
			}
		}
	}

	/**
	 * A countdown that is already running is restarted with the current length.
	 */
	private void startCountDown() {
		if (countDownView != null) {
			if (countDownView.isRunning()) {
				countDownView.stop();
				countDownView.start(cameraProperties.getCountDown());
			} else
				countDownView.start(cameraProperties.getCountDown());
		}
	}

	/**
	 * CAPTURING is set before either path, so touches and clicks are ignored until the capture is
	 * reset. Any throwable stops the preview, which makes the state INVALID, and restarts the
	 * camera thread.
	 */
	private void captureImage() {
		try {			
			setCameraState(CAPTURING_STATE);

			if (shouldUseSnapshot()) {				
				photoState.snapshot = true;				
				captureSnapshot(photoState.newPhotoFile());
				Log.d(TAG, "Do snap shot");
			} else {				
				setCameraState(CAPTURING_STATE);				
				photoState.snapshot = false;
				cameraController.takePicture(new ShotCallback());
				Log.d(TAG, "Do real shot");
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			handleCaptureError();
		}
	}

	// take a snapshot of the preview unless high resolution is on and the camera has a larger
	// picture size
	private boolean shouldUseSnapshot() {		
		if (!SharedPrefs.getBoolean(activity, "HighResolution", false))
			return true;
		else {
			return cameraController.prefersSnapshot();
		}
	}

	/**
	 * Current size of the GL view in pixels; the snapshot bitmap is drawn at this size.
	 */
	private CachedImageInfo getSurfaceSize() {				
		return new CachedImageInfo(surfaceView.getWidth(),
				surfaceView.getHeight());
	}
	
	/**
	 * Builds a new filter with the same settings as the preview, separate from
	 * currentRenderFilter; the snapshot capture uses it.
	 */
	public GPUImageFilter createRenderFilter(){
		return filterFactory.createFilter(
					cameraProperties.getFilterIndex(),
					previewSize.width, previewSize.height,
					cameraProperties.getDarkCorner(),
					cameraProperties.getSmooth(), cameraProperties.getExposure(), true);
	}

	/**
	 * Reads the filtered bitmap and turns it into bytes on a background scheduler. The shutter
	 * animation and the save are then observed on the main thread. The bitmap is recycled once its
	 * bytes have been copied. On an error the photo name is cleared and the camera restarts for
	 * the next shot.
	 */
	private void captureSnapshot(final ImageData image) {		
			Observable.create(new Observable.OnSubscribe<Bitmap>() {
				@Override
				public void call(Subscriber<? super Bitmap> subscriber) {					
					try {
						long start=System.currentTimeMillis();
						CachedImageInfo size = getSurfaceSize();
						// subscribeOn(computation) puts this read, and the JPEG conversion in
						// flatMap, on a computation thread.
						Bitmap bitmap=gpuImage.capture(createRenderFilter(),size.getWidth(),size.getHeight());
						Log.d(TAG, "read bitmap from opengl cost:"+(System.currentTimeMillis()-start)+"ms");
						if (bitmap!=null) {
							subscriber.onNext(bitmap);
							subscriber.onCompleted();
						} else {
							subscriber.onError(new Exception("failed to get bitmap"));
						}
					} catch (Exception e) {
						e.printStackTrace();						
						subscriber.onError(e);
					}
				}
			})
			.flatMap(new Func1<Bitmap, Observable<ImageData>>() {
				@Override
				public Observable<ImageData> call(final Bitmap bitmap) {
					return Observable.create(new Observable.OnSubscribe<ImageData>() {
						@Override
						public void call(Subscriber<? super ImageData> subscriber) {		
							Log.d(TAG,"convert bitmap to image on thread:"+Thread.currentThread().getName());
							
							long start=System.currentTimeMillis();
							image.setData(BitmapUtil.toJpegBytes(bitmap));
							BitmapUtil.recycleBitmap(bitmap);
							Log.d(TAG, "convert bitmap to bytes cost:"+(System.currentTimeMillis()-start)+"ms");							
							subscriber.onNext(image);
							subscriber.onCompleted();							
							
						}
					});
				}
			})				
			.subscribeOn(Schedulers.computation())		
			.observeOn(AndroidSchedulers.mainThread())
			.doOnCompleted(new Action0() {
				@Override
				public void call() {
					// doOnCompleted fires after onNext has reached the subscriber, so the shutter
					// flash plays after saveImage has been called.
					playShutterAnimation();
				}
			})
			.doOnError(new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					// No photo was taken, so its name is cleared for the next shot.
					photoState.clearPhoto();
					handleCaptureError();
				}
			})			
			.subscribe(new Action1<ImageData>() {
				@Override
				public void call(ImageData image) {
					saveImage(image);					
				}
			}, Actions.empty()); // errors are handled by doOnError above				
		
	}

	/**
	 * Alternates between OFF and ON; AUTO is left unchanged. The icon is updated only when the
	 * controller accepts the new mode.
	 */
	private void toggleFlash() {
		if (cameraController != null) {
			switch (flashMode) {
			case OFF:
				flashMode = FlashMode.ON;
				break;
			case ON:
				flashMode = FlashMode.OFF;
				break;
			}

			if (cameraController.setFlashMode(flashMode)) {				
				updateFlashIcon();
			}
		}
	}
	
	/**
	 * Maps each flash mode to its icon.
	 */
	private void updateFlashIcon() {
		switch (flashMode) {

		case OFF:
			flashButton
					.setImageResource(R.drawable.icon_flashoff);
			break;
		case ON:
			flashButton.setImageResource(R.drawable.icon_flash);
			break;
		case AUTO:
			flashButton.setImageResource(R.drawable.icon_autoflash);
			break;
		}
	}

	//
	// Camera handler
	//

	private class CameraThread extends Thread {
		/**
		 * Volatile because stopThread writes it on the main thread while run reads it on the
		 * camera thread.
		 */
		private volatile boolean stopRequested;

		/**
		 * previewConditionVar.block() ignores interrupts, so the variable is opened to wake the
		 * thread; stopRequested is then checked so the camera is stopped rather than previewed.
		 */
		public void stopThread() {
			stopRequested = true;
			previewConditionVar.open();
			interrupt();
		}
		
		@Override
		public void run() {
			try {
				// Closed before stopRequested is first read, so that block() below cannot pass on
				// an open left over from an earlier run, nor miss the open of a later stopThread;
				// setupPreview opens it on both of its branches.
				previewConditionVar.close();
				if (!stopRequested) {
					Log.d(TAG, "Setup preview");					
					
					// The camera is opened on this background thread, away from the main thread.
					cameraController.openCamera(photoState.cameraProperties
							.getCameraFacing().getCameraId());					
					
					AnalyticsLogger.log("Camera opened");
					
					// Checked again because stopThread may have been called while openCamera was
					// running.
					if (stopRequested)	{						
						cameraController.stopCamera();
					}						
					else {					
						handler.sendEmptyMessage(1);//setup preview
						
						previewConditionVar.block();
						
						if (stopRequested) {
							cameraController.stopCamera();
						}	else {	
							cameraController.startPreview();
							
							Log.d(TAG, "Camera started");
							
							handler.sendEmptyMessage(0);
						}
					}						
				}					
			} catch (Exception e) {
				e.printStackTrace();
				eventLogger.logThrowable(e, false);
				handler.sendEmptyMessage(3);// open fail
			}					
		}
	}

	/**
	 * Holds the fragment weakly and ignores messages once it is no longer added, so queued or
	 * delayed messages do not touch a detached fragment. The what codes are: 0 camera started, 1
	 * set up preview, 2 mark camera started, 3 open failed, 4 apply exposure progress in arg1, 5 reset
	 * after capture.
	 */
	private static class FragmentHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep the fragment alive.
		 */
		private WeakReference<CameraPreviewFragment> fragmentRef;

		public FragmentHandler(final CameraPreviewFragment fragment) {
			fragmentRef = new WeakReference<CameraPreviewFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			final CameraPreviewFragment fragment = fragmentRef.get();

			if (fragment != null && fragment.isAdded()) {
				switch (msg.what) {
				// The state becomes IDLE here and in resetAfterCapture; touch and click handling
				// ignore input in any other state. cameraThread is cleared so onResume or switchCamera
				// can start a new one.
				case 0:
					fragment.onCameraOpened();
					fragment.setCameraState(IDLE_STATE);
					fragment.resumeAds();
					
					fragment.cameraThread = null;
					break;
				case 1:
					fragment.setupPreview();				
					break;
				case 2:
					fragment.markCameraStarted();					
					break;
				case 3:// can't open camera
					fragment.setCameraState(INVALID_STATE);
					fragment.cameraThread = null;
					fragment.showCameraError();
					break;
				case 4:
					fragment.setExposure(msg.arg1);
					break;
				case 5:
					fragment.resetAfterCapture();
					break;
				}
			}
		}
	}

	/**
	 * Only sets the flag; nothing else changes when the camera is marked started.
	 */
	private void markCameraStarted() {
		if (!cameraStarted && !stopped)
			cameraStarted = true;
	}
	
	private void onPreviewReady() {
	}

	/**
	 * Leaves the camera INVALID and starts a new camera thread, so the next open posts message 0
	 * and returns the state to IDLE.
	 */
	private void handleCaptureError() {
		removeProgressBar();
		
		stopPreview();

		restartCameraThread();
	}
	
	/**
	 * Starts a thread only when none is running.
	 */
	private void restartCameraThread() {
		//restart camera when error happen
		if (cameraThread == null){
			cameraThread = new CameraThread();
			cameraThread.start();
		}
	}

	/**
	 * Sets IDLE, but stopPreview then sees a state other than INVALID, stops the camera and sets
	 * INVALID, so the camera ends up stopped with its surface hidden.
	 */
	private void resetAfterCapture() {
		if (isAdded()) {
			setCameraState(IDLE_STATE);			
			
			stopPreview();

			hidePreviewSurface();
		}
	}

	/**
	 * Shows the photo preview in the host, which must be a CameraActivity, while the fragment is
	 * still added and the activity is not finishing.
	 */
	private void closeAfterSave() {
		if (getActivity() != null) {
			CameraActivity activity = (CameraActivity) getActivity();
			if (isAdded() && !activity.isFinishing())
				activity.showPhotoPreview();
		}
	}
	
	/**
	 * Shows the toast, then returns to the camera screen after 3 s. The runnable goes straight
	 * through postDelayed rather than handleMessage, so only returnToCameraHome's own activity
	 * check guards it.
	 */
	private void showCameraError() {
		if (getActivity() != null) {
			ToastUtil.show(activity, R.string.camera_open_fail);					
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					returnToCameraHome();
				}
			}, 3000);
		}
	}
	
	private void returnToCameraHome() {
		if (getActivity() != null)
			((CameraActivity)getActivity()).showCameraPreview();		
	}

	/**
	 * Must be called before onActivityCreated, where initCameraProperties reads photoState.
	 */
	public void setPhotoState(PhotoState state) {
		this.photoState = state;
	}

	public void setAdManager(AdManager adManager) {
		this.adManager = adManager;
	}
	
	/**
	 * adManager must be set before message 0 arrives, since this is called when the camera starts.
	 */
	private void resumeAds(){
		if (!adManager.hasAd())
			adManager.scheduleCheck();
	}

	/**
	 * Also takes gpuImage from the controller; this must happen before findViews calls
	 * initPreviewSurface.
	 */
	public void setCameraController(CameraController controller) {
		this.cameraController = controller;	
		this.gpuImage = controller.getGpuImage();
	}
	
	/**
	 * Receives the raw picture bytes from a real shot and stores them in a new photo file taken
	 * from photoState.
	 */
	private final class ShotCallback implements PictureCallback{
		@Override
		public void onFrameAvailable(byte[] data, CameraProxy.ProxyCommands camera) {	
			ImageData image = photoState.newPhotoFile();
			image.setData(data);
			
			saveImage(image);
		}
		
	}		
	
	/**
	 * resetAfterCapture runs as soon as imageSaver.saveImage returns, independent of when onSaved
	 * fires; onSaved later opens the photo preview through closeAfterSave.
	 */
	private void saveImage(ImageData image){
		Log.d(TAG, "start save image:"+image.getLabel());		
		imageSaver.saveImage(image, new MediaSaver.SaveCallback(){			
			@Override
			public void onSaved(String uri) {				
				onSaveComplete();
			}			
		});
		
		resetAfterCapture();
	}
	
	/**
	 * Called from the saver's onSaved callback.
	 */
	private void onSaveComplete(){		
		closeAfterSave();
	}
	
}
