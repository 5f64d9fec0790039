/*
 * Plays a video whose URL comes from the launching intent's "VideoUrl" extra, using an ExoPlayer
 * instance shown in a custom player view, and offers a button that passes the same URL to the
 * system DownloadManager. The player is built in onCreate, and again in onResume whenever it has
 * been released. releasePlayer stores play-when-ready, the window index and the position in fields
 * that initializePlayer reads back to seek, but only while isTimelineStatic is true. In
 * multi-window mode onPause keeps the player, so playback continues beside other apps. A download
 * click without storage permission sets isDownloadVideo, so the permission result can finish that
 * download.
 */
package com.valbevia.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.utils.Connectivity;
import com.valbevia.utils.ToastAdListener;
import com.valbevia.utils.TrackerScreen;
import com.valbevia.utils.Utils;
import com.valbevia.views.MyExoPlayerView;
import com.valbevia.views.MyPlaybackControlView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.multiwindow.SMultiWindow;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;

@TargetApi(Build.VERSION_CODES.N)
public class PlayVideoActivity extends AppCompatActivity implements
		Handler.Callback, MyPlaybackControlView.VisibilityListener, ExoPlayer.EventListener {
	/**
	 * Passed to setPlayWhenReady. onCreate sets it to true, and releasePlayer copies the player's
	 * current flag so that a paused video stays paused after a rebuild.
	 */
	boolean shouldAutoPlay;
	MyExoPlayerView mExoPlayerView;
	SimpleExoPlayer mPlayer;
	TrackSelector mTrackSelector;
	private static final String TAG = PhotoViewActivity.class
			.getSimpleName();
	private static final int REQUEST_STORAGE = 1;
	/**
	 * Static and assigned in onCreate; downloads go into this subfolder of the public Pictures
	 * directory.
	 */
	private static String appDirectoryName;
	private String videoUrl = "";
	/**
	 * Saved playback position in milliseconds, or C.TIME_UNSET when the current window was not
	 * seekable, which makes initializePlayer seek to the window's default position instead.
	 */
	private long mPlayerPosition;

	private int mPlayerCurrentWindowsIndex;


	/**
	 * When true, the next initializePlayer seeks to the saved index and position and then clears
	 * this flag.
	 */
	private boolean isTimelineStatic;
	private Timeline.Window mTimelineWindow;
	/**
	 * Shared by the data source factory. initializePlayer builds its own separate meter for
	 * adaptive track selection.
	 */
	private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
	private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();
	static {
		// ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain matches the server that sent
		// them.
		DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}
	private SMultiWindow mMultiWindow = null;
	private SMultiWindowActivity mMultiWindowActivity = null;

	private ImageButton mDownloadButton;
	/**
	 * Remembers a download click across the permission dialog; it is cleared once the request is
	 * enqueued.
	 */
	private boolean isDownloadVideo = false;
	View root;
	
	private void downloadVideo() {
		try {
			File albumDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					appDirectoryName);
			// Creates the Pictures/appDirectoryName folder on first download so the destination
			// path exists.
			if (!albumDir.exists()) {
				albumDir.mkdirs();
			}
			
			// The extension comes from a substring test on the URL: "…/clip.3gp?x=1" gives ".3gp",
			// and any other URL gives ".mp4".
			String ext = videoUrl.contains(".3gp") ? ".3gp"  : ".mp4";
			// Produces names like VIDEO_<current millis>.mp4, so repeated downloads of one URL do
			// not collide.
			String fileName = "VIDEO_" + System.currentTimeMillis() + "" + ext;
			DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(videoUrl));
			// Allows both mobile and Wi-Fi transfers and keeps the system notification visible
			// after completion.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
					| DownloadManager.Request.NETWORK_WIFI)
					.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_PICTURES, appDirectoryName
									+ File.separator + fileName)
					.setTitle(fileName)
					.setDescription(getString(R.string.lbl_save_image))
					.setNotificationVisibility(
							DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			downloadManager.enqueue(request);
			isDownloadVideo = false;
			Snackbar.make(root,
					getString(R.string.context_download_image_progress), Snackbar.LENGTH_SHORT).show();
		} catch (IllegalStateException ex) {
			// setDestinationInExternalPublicDir throws IllegalStateException when external storage
			// is unavailable; that case is reported with the permission-denied text.
			Snackbar.make(root, getString(R.string.permission_denied), Snackbar.LENGTH_SHORT).show();
		} catch (Exception ex) {
			// Other failures land here, for example the Request constructor rejecting a URI that
			// is not http or https.
			Snackbar.make(root, getString(R.string.lbl_error), Snackbar.LENGTH_SHORT).show();
		}

	}

	private boolean hasStoragePermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			return false;
		} else {
			return true;
		}
	}


	/**
	 * Below N, only the vendor SDK is asked, and only on a matching manufacturer once
	 * mMultiWindowActivity exists. From N on, the framework flag is used.
	 */
	@RequiresApi(api = Build.VERSION_CODES.N)
	private boolean isMultiWindow() {
		boolean isMultiWindow = false;
		isSSDevice();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
			isMultiWindow = isSSDevice() && mMultiWindowActivity != null ? mMultiWindowActivity.isMultiWindow() : false;
		}
		else {
			isMultiWindow = isInMultiWindowMode();
		}
		return isMultiWindow;
	}



	/**
	 * Does nothing when no player exists, so the onDestroy call after onPause has no effect. A
	 * position is kept only for a seekable window, and in that case isTimelineStatic is set so the
	 * next build seeks back. Nulling mPlayer is what lets onResume rebuild.
	 */
	private void releasePlayer() {
		if (mPlayer != null) {
			shouldAutoPlay = mPlayer.getPlayWhenReady();
			mPlayerCurrentWindowsIndex = mPlayer.getCurrentWindowIndex();
			mPlayerPosition = C.TIME_UNSET;
			Timeline timeline = mPlayer.getCurrentTimeline();
			if (timeline != null && !timeline.isEmpty()
					&& timeline.getWindow(mPlayerCurrentWindowsIndex, mTimelineWindow).isSeekable) {
				mPlayerPosition = mPlayer.getCurrentPosition();
				isTimelineStatic = true;
			}
			mPlayer.release();
			mPlayer = null;
			mTrackSelector = null;
		}
	}

	/**
	 * Returning false marks every message as unhandled.
	 */
	@Override
	public boolean handleMessage(Message message) {
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Drops the old player and its restore flag so the new URL starts from the beginning;
		// onResume then rebuilds because mPlayer is null.
		releasePlayer();
		isTimelineStatic = false;
		setIntent(intent);
		videoUrl = intent.getStringExtra("VideoUrl");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// In multi-window mode the activity can be paused while still visible, so the player is
		// kept there.
		if (!isMultiWindow()) {
			releasePlayer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A player kept running through onPause in multi-window mode is released here.
		releasePlayer();
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {

	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

	}

	@Override
	public void onPositionDiscontinuity() {

	}

	@Override
	public void onVisibilityChange(int visibility) {

	}

	InterstitialAd mInterstitial;

	void initInterstitialAd() {
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		// The listener shows the interstitial as soon as it finishes loading.
		mInterstitial.setAdListener(new ToastAdListener(this) {

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mInterstitial.show();
			}
		});

	}

	void initAds () {
		initInterstitialAd();
		// The counter rises on each call, and an ad is requested only at multiples of five: values
		// 5, 10 and 15 load one, while 4 or 6 do not. The ValbeViaApp.isShowAds flag must also be
		// true.
		AppPreferences.INSTANCE.increaseValues(".values.video");
		int value = AppPreferences.INSTANCE.getValues(".values.video");
		boolean turnOn = (value > 0) && (value % 5 == 0);
		if (turnOn && ValbeViaApp.isShowAds) {
			AdRequest ad = new AdRequest.Builder()
					.build();
			mInterstitial.loadAd(ad);
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException e) {

	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest) {
			// True for a non-empty timeline whose last window is not dynamic, as with a single
			// plain file.
			isTimelineStatic = !timeline.isEmpty()
					&& !timeline.getWindow(timeline.getWindowCount() - 1, mTimelineWindow).isDynamic;

	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

	}

	void initializePlayer() {

		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory =
				new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);

		// Adaptive selection lets the selector switch video tracks based on the bandwidth measured
		// by the local meter.
		mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

		DefaultLoadControl defaultLoadControl = new DefaultLoadControl();

		mPlayer = ExoPlayerFactory.newSimpleInstance(this, mTrackSelector, defaultLoadControl);

		mPlayer.setPlayWhenReady(shouldAutoPlay);
    // The user agent combines app information with the given name and goes into every HTTP request
    // for the media.
    DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "TestVideoPlayer"), BANDWIDTH_METER);
		DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
		// The null handler and listener mean that load errors raise no extra callbacks from this
		// source.
		ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.parse(videoUrl),
        mediaDataSourceFactory, extractorsFactory, null, null);
		mPlayer.prepare(mediaSource);
		mExoPlayerView.setPlayer(mPlayer);
		// Restores the state saved by releasePlayer, or seeks to the window's default position
		// when no position was saved.
		if (isTimelineStatic) {
			if (mPlayerPosition == C.TIME_UNSET) {
				mPlayer.seekToDefaultPosition(mPlayerCurrentWindowsIndex);
			} else {
				mPlayer.seekTo(mPlayerCurrentWindowsIndex, mPlayerPosition);
			}
			// Posting defers the control refresh until after the current message, so it sees the
			// player after the seek.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					mExoPlayerView.updatePlayBackControl();
				}
			});
			// Cleared so later rebuilds start fresh unless something sets the flag again.
			isTimelineStatic = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_video);
		appDirectoryName = getString(R.string.app_name).replace(" ", " ");
		
		root = findViewById(R.id.activity_play_video);
		// The view must be found before initializePlayer, which attaches the player to it.
		mExoPlayerView = findViewById(R.id.my_player_view);
		mExoPlayerView.setControllerVisibilityListener(this);
		mExoPlayerView.requestFocus();
		TrackerScreen.open(this, "PlayVideoActivity");
		shouldAutoPlay = true;
		// Must exist before releasePlayer or onTimelineChanged pass it to getWindow.
		mTimelineWindow = new Timeline.Window();

		videoUrl = getIntent().getStringExtra("VideoUrl");
		initializePlayer();

			/*MultiWindow For Samsung*/

		mMultiWindow = new SMultiWindow();
		try {
			// initialize throws SsdkUnsupportedException on unsupported devices; it is caught and
			// setup continues.
			mMultiWindow.initialize(this);
		} catch (SsdkUnsupportedException e) {
			e.printStackTrace();
		}
		mMultiWindowActivity = new SMultiWindowActivity(this);
		mMultiWindowActivity
				.setStateChangeListener(new SMultiWindowActivity.StateChangeListener() {
					@Override
					public void onModeChanged(boolean isMultiWindow) {
						// Entering multi-window mode rebuilds a released player and marks the
						// restore flag; leaving it clears the flag.
						if (isMultiWindow && mMultiWindowActivity.isMultiWindow()) {
							isTimelineStatic = true;
							if (mPlayer == null) {
								initializePlayer();
							}
						} else {
							isTimelineStatic = false;
						}

					}

					@Override
					public void onZoneChanged(int zone) {

					}

					@Override
					public void onSizeChanged(Rect size) {
						getResources().getDisplayMetrics();
						int width = size.width();
						int height = size.height();
						mExoPlayerView.setResizeModeRawScaleWindows(width, height);
					}
				});

		mDownloadButton = findViewById(R.id.my_exo_download);
		// The layout may not contain the button, so the listener is attached only if it is found.
		if(mDownloadButton != null){
			mDownloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicks while offline do nothing.
					if(Connectivity.isConnected(PlayVideoActivity.this)){
						isDownloadVideo = true;
						if (!hasStoragePermission()) {
							String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE};
							ActivityCompat.requestPermissions(PlayVideoActivity.this, permissions, REQUEST_STORAGE);
						} else {
							// The download runs only if Utils reports that DownloadManager is
							// available.
							if (Utils.isDownloadManagerAvailable(PlayVideoActivity.this)) {
								downloadVideo();
							}
						}
					}
				}
			});
		}


		// Runs on every creation, including recreation, so each one counts toward the ad
		// threshold.
		initAds();
	}

	/**
	 * Logs the manufacturer and returns true when its lowercased name contains the searched
	 * substring; a null name returns false.
	 */
	public boolean isSSDevice() {
		String manufacturerName = Build.MANUFACTURER;
		if (manufacturerName == null) {
			return false;
		}
		Log.i(TAG, "Manufacturer: " + manufacturerName.toLowerCase());
		return manufacturerName.toLowerCase().contains("samsung");
	}


	/**
	 * Sets a black background and rebuilds the playback controls for the new window layout.
	 */
	@RequiresApi(api = Build.VERSION_CODES.N)
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		Log.i(TAG, "Multi windows N OS onMultiWindowModeChanged()");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			mExoPlayerView.reInitPlayBackControlView();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On N and later in multi-window mode, this applies the same view reset and sets
		// isTimelineStatic so that a rebuild resumes at the saved position.
		if (isMultiWindow()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Log.i(TAG, "Multi windows N OS");
				getWindow().getDecorView().setBackgroundColor(Color.BLACK);
				mExoPlayerView.reInitPlayBackControlView();
				isTimelineStatic = true;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds only after releasePlayer has nulled the player.
		if(mPlayer == null) {
			initializePlayer();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE: {
				// grantResults is empty when the request was interrupted, which counts as a
				// denial. A grant downloads only if a click is still pending.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "Storage permission granted");
					if (isDownloadVideo) {
						downloadVideo();
					}
				} else {
					Log.e(TAG, "Storage permission denied");
					Snackbar.make(root, getString(R.string.permission_denied),
							Snackbar.LENGTH_LONG).show();
				}

				return;
			}
		}
		// Request codes other than REQUEST_STORAGE go to the superclass.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
