package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class O7VASTActivity2 extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private List<VastProvider> playList;
	private int videosPlayed;
	private int nextAd;
	private long tmNextAd;
	private VastMediaPlayer mediaPlayer;
	private ListView listView;
	private Label label;
	private ToolBarLayout toolBar;
	private TextView current;
	private TextView duration;
	private SeekBar seekBar;
	private VastProvider currVast;
	private ScheduledThreadPoolExecutor timer;
	private List<String> emptySubtitle = new ArrayList<String>();
	private boolean isTrackingTouch;
	private boolean seekInProgress;
	private int lastSeek;
	private BitmapDrawable currSeekBarThumb;
	private BitmapDrawable seekBarProgressBtn;
	private BitmapDrawable seekBarProgressPressedBtn;
	private ScheduledFuture progressBarTimer;
	private SubtitleFrame subFrame;
	private RelativeLayout videoContainer;
	private AdInfoLayout nextVideoCountdown;
	private CallToAction callToAction;
	private boolean clickDisabled;
	private VastProvider availableAd;
	private VastProvider pendingVast;
	private LinkedList<VastProvider> playQ = new LinkedList<VastProvider>();
	public static boolean isInDebugMode;
	private static VGData vgData;
	public static boolean showAds;
	private static AdQManager adQManager;
	private static JSONResponse jsonResponse;
	private static S2SVideoManager adManager;
	
	private boolean canShowAd(VastProvider vp) {
		Logger.debug("==948==", "canShowAd skipOnStart?");
		// Checked before everything else, so even debug mode waits until skipOnStart videos have
		// played.
		if (videosPlayed < vgData.settings.skipOnStart) {
			return false;
		}
		Logger.debug("==948==", "No, null check?");
		if (vp == null || vp.item == null) {
			return false;
		}
		Logger.debug("==948==", "No, debug mode?");
		if (isInDebugMode) {
			return true;
		}
		Logger.debug("==948==", "Nope, let's consider constraints.");
		// Shares the lock with incNextAd so nextAd is read consistently.
		synchronized (this) {
			Logger.debug("==948==", "videosPlayed = " + videosPlayed);
			Logger.debug("==948==", "nextAd = " + nextAd);
			Logger.debug("==948==", "tmNextAd = " + tmNextAd);
			Logger.debug("==948==", "isPaidVideo = " + vp.item.isPaidVideo);
			Logger.debug("==948==", "!showAds?");
			if (!showAds) {
				return false;
			}
			long now = System.currentTimeMillis();
			Logger.debug("==948==", "Nope, now < tmNextAd?");
			if (now < tmNextAd) {
				return false;
			}
			Logger.debug("==948==", "Nope, vp.item.isPaidVideo?");
			if (vp.item.isPaidVideo) {
				return false;
			}
			Logger.debug("==948==", "Nope, videosPlayed < nextAd?");
			if (videosPlayed < nextAd) {
				return false;
			}
			Logger.debug("==948==", "Nope, we're good!");
			return true;
		}
	}
	
	private void incNextAd(int incr) {
		synchronized (this) {
			// nextAd only moves forward, e.g. videosPlayed 3 with incr 2 makes nextAd at least 5.
			if (videosPlayed + incr > nextAd) {
				nextAd = videosPlayed + incr;
			}
		}
	}

	private void stopPlaying() {
		if (mediaPlayer == null) {
			return;
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		stopProgressBarTimer();
	}
	
	private void enableClickMaybe(final int pos) {
		if (!clickDisabled) {
			return;
		}
		if (!currVast.disableUI()) {
			return;
		}
		// Compared against a percentage of the duration, not milliseconds.
		if (pos < vgData.settings.percentageToEnableClick) {
			return;
		}
		clickDisabled = false;
	}

	private void checkQuartiles(final int currentPosition) {
		if (mediaPlayer == null) {
			return;
		}
		final int duration = mediaPlayer.getDuration();
		if (duration == 0) {
			return;
		}
		// Integer percentage, e.g. 7500 ms of a 30000 ms video gives 25. The product is int, so
		// the position must stay under about 21.4 million ms.
		final int currentPosPercent = (currentPosition * 100)/duration;
		
		enableClickMaybe(currentPosPercent);
		
		// Each call reports at most one quartile, at 0, 25, 50, 75 and 100 percent. A jump past
		// several thresholds is caught up one tick at a time. Once quartile reaches 5, the
		// threshold of 125 is never met, so completion is reported only once.
		if (currentPosPercent < currVast.quartile * 25) {
			return;
		}
		
		switch (currVast.quartile) {
			case 0:
				reportStart();
				break;
			case 1:
				reportFirstQuartile();
				break;
			case 2:
				reportSecondQuartile();
				break;
			case 3:
				reportThirdQuartile();
				break;
			case 4:
				reportCompletion();
				break;
		}
		Logger.debug("==990==", "quartile = " + currVast.quartile);
		currVast.quartile++;
	}
	
	private void startProgressBarTimer() {
		// The timer runs off the main thread. All view and player work is posted to mainHandler.
		progressBarTimer = timer.scheduleAtFixedRate(new Runnable() {
			private static final int MAX_VIDEO_TRACKING_POINTS = 20;
			private int step;
			// Captures the player current when the timer starts. After a replacement, this task
			// keeps watching the old player.
			VastMediaPlayer mp = mediaPlayer;
			private LinkedList<Integer> videoProgressTracker = new LinkedList<Integer>();
			@Override
			public void run() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (mp == null) {
								return;
							}
							if (mp.isFinished()) {
								return;
							}
							if (mp.isPlaying()) {
								if (currVast != null) {
									currVast.currentPos = mp.getCurrentPosition();
									setSeekBarProgress(currVast.currentPos);
								}
							}
							if (isTrackingTouch) {
								return;
							}
							// With a seek pending, quartile and stuck checks are skipped. The
							// position there does not reflect playback progress.
							if (lastSeek != 0) {
								return;
							}
							if (mp.clearVideoTrackingPoints()) {
								videoProgressTracker.clear();
							}
							
							if (currVast != null) {
								mp.hideProgressBarMaybe(currVast.currentPos);
							}
							if (mp.isPlaying()) {
								if (currVast != null) {
									checkQuartiles(currVast.currentPos);
									Logger.debug("==993==", "videoProgressTracker = " + String.valueOf(videoProgressTracker));
									// playback is stuck if the position hasn't moved over all tracked points
									if (videoProgressTracker.size() == MAX_VIDEO_TRACKING_POINTS) {
										int head = videoProgressTracker.removeFirst();
										int tail = videoProgressTracker.getLast();
										if (tail == head) {
											playNext();
											return;
										}
									}
									Logger.debug("==993==", "isBufferingOrSeeking = " + mp.isBufferingOrSeeking());
									if (mp.isBufferingOrSeeking()) {
										videoProgressTracker.clear();
									} else {
										videoProgressTracker.addLast(currVast.currentPos);
									}
								}
							}
							step++;
							// Every 12 ticks of 250 ms, i.e. every 3 seconds.
							if (step % 12 == 0) {
								checkNetConn();
								loadAdMaybe();
							}
						} catch (IllegalStateException e) {
							Logger.debug("==950==", "" + e, e);
						}
					}
				});
			}
		}, 0, 250, TimeUnit.MILLISECONDS);
	}
	
	private void stopProgressBarTimer() {
		if (progressBarTimer == null) {
			return;
		}
		// Does not interrupt a tick already running; it only prevents future ones.
		progressBarTimer.cancel(false);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.debug("==950==", "surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Logger.debug("==950==", "surfaceChanged");
		Logger.debug("==950==", "w = " + w);
		Logger.debug("==950==", "h = " + h);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.debug("==950==", "surfaceDestroyed");
		destroyMediaPlayer();
	}

	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		Logger.debug("==950==", "onCompletion");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				int currentPosition = mediaPlayer.getDuration();
				setSeekBarProgress(currentPosition);
				checkQuartiles(currentPosition);
				currVast.onCompletion();
			}
		});
		// Runs right away, before the posted position and quartile update.
		callToAction();
	}
	
	private void callToAction() {
		if (currVast.disableUI()) {
			return;
		}
		enableReplayButton();
		toolBar.show(false);
	}

	private void setSeekBarProgress(int currentPosition) {
		if (mediaPlayer == null) {
			return;
		}
		if (!isTrackingTouch) {
			seekBar.setProgress(currentPosition);
		}
		current.setText(formatInterval(currentPosition));
		nextVideoCountdown.setTime(mediaPlayer.getDuration() - currentPosition);
		setSubtitle(currentPosition);
	}

	private void createSubtitles() {
		subFrame = new SubtitleFrame();
		videoContainer.addView(subFrame);
	}
	
	private void setSubtitle(final int currentPosition) {
		Logger.debug("==963==", "pos = " + currentPosition);
		if (currVast.subtitles == null) {
			return;
		}
		CCManager.SubtitleElt elt = null;
		for (CCManager.SubtitleElt subtitle : currVast.subtitles) {
			// Assumes subtitles are sorted by tmStart, so the scan stops at the first later start.
			// tmStart is inclusive and tmEnd is exclusive.
			if (subtitle.tmStart <= currentPosition) {
				if (subtitle.tmEnd > currentPosition) {
					elt = subtitle;
					break;
				}
			} else {
				break;
			}
		}
		displaySubtitle(elt == null? emptySubtitle : elt.text);
	}

	private void displaySubtitle(final List<String> text) {
		// Reference comparison; gaps all share emptySubtitle, so consecutive gaps do not redraw.
		if (currVast.currSubtitle == text) {
			return;
		}
		Logger.debug("==963==", "text = " + text);
		currVast.currSubtitle = text;
		subFrame.setText(text);
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		Logger.debug("==950==", "onError");
		Logger.debug("==950==", "what = " + what);
		Logger.debug("==950==", "extra = " + extra);
		final VastMediaPlayer mp = (VastMediaPlayer) mediaPlayer;
		Logger.debug("==950==", "errorCount = " + mp.errorCount);
		// Returning true stops MediaPlayer from also calling onCompletion. Errors from a player
		// that has since been replaced are ignored here.
		if (mediaPlayer != this.mediaPlayer) {
			Logger.debug("==950==", "onError for a previous MediaPlayer, ignoring.");
			return true;
		}

		if (!currVast.disableUI()) {
			// A timeout during normal content retries playback instead of skipping. Ads fall
			// through and are skipped.
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
				resume();
				return true;
			}
		}

		// Post-increment means only the first error on a given player reports and advances. Later
		// errors on the same player are swallowed.
		if (mp.errorCount++ > 0) {
			return true;
		}
		currVast.onError();
		reportError();
		
		reportErrorToGA("media player error while playing " + 
				(currVast.disableUI()? "an ad" : (currVast.item == null || currVast.item.title == null)? "an unknown video" : currVast.item.title));
		playNext();
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
		Logger.debug("==950==", "onVideoSizeChanged");
		Logger.debug("==950==", "w = " + w);
		Logger.debug("==950==", "h = " + h);
		setupSurfaceViewGeom();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Logger.debug("==950==", "onPrepared");
		VastMediaPlayer mp = (VastMediaPlayer) mediaPlayer;
		stopWatchDog(mp);
		mp.isPrepared = true;
		startPlaying();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Converts a buffer percentage to milliseconds, e.g. 40 percent of 60000 ms gives 24000.
		seekBar.setSecondaryProgress((int) (percent / 100.0f * mp.getDuration()));
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		Logger.debug("==950==", "onSeekComplete");
		((VastMediaPlayer)mediaPlayer).decSeekCnt();
		seekDone();
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		Logger.debug("==950==", "onInfo");
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				Logger.debug("==950==", "+ buffering");
				VastMediaPlayer mp = (VastMediaPlayer) mediaPlayer;
				if (!mp.isBuffering()) {
					mp.setBuffering(true);
					showProgressBar(false);
				}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				Logger.debug("==950==", "- buffering");
				mp = (VastMediaPlayer) mediaPlayer;
				if (mp.isBuffering()) {
					mp.setBuffering(false);
					hideProgressBar();
				}
				break;
		}
		return false;
	}

	private void startWatchDog(VastMediaPlayer mediaPlayer) {
		mediaPlayer.startWatchDog();
	}

	private void stopWatchDog(VastMediaPlayer mediaPlayer) {
		mediaPlayer.stopWatchDog();
	}

	private void seekTo(int progress) {
		MediaPlayer mediaPlayer = this.mediaPlayer;
		if (mediaPlayer == null) {
			return;
		}
		// Zero is reserved in lastSeek to mean "no pending seek", so a seek to the start targets 1
		// ms.
		if (progress == 0) {
			progress = 1;
		}
		setSeekBarProgress(progress);
		// While a seek is in flight, only the latest requested target is kept. seekDone issues it
		// afterwards.
		if (seekInProgress) {
			lastSeek = progress;
			return;
		}
		
		Logger.debug("==950==", "seekTo = " + progress);
		lastSeek = 0;
		seekInProgress = true;

		showProgressBar(false);
		((VastMediaPlayer)mediaPlayer).incSeekCnt();
		mediaPlayer.seekTo(progress);
	}

	private void seekDone() {
		hideProgressBar();
		seekInProgress = false;
		// While the user is still dragging, the pending seek waits for onStopTrackingTouch.
		if (!isTrackingTouch) {
			if (lastSeek != 0) {
				seekTo(lastSeek);
			}
		}
		Logger.debug("==950==", "seekDone");
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser) {
			return;
		}
		seekTo(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isTrackingTouch = true;
		seekBar.setThumb(currSeekBarThumb = seekBarProgressPressedBtn);
		toolBar.disableTimer();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		seekBar.setThumb(currSeekBarThumb = seekBarProgressBtn);
		isTrackingTouch = false;
		if (lastSeek != 0) {
			seekTo(lastSeek);
		}
		toolBar.enableTimer();
	}

	private void resume() {
		play();
	}

	private void hideVideoControls() {
		toolBar.hide();
		nextVideoCountdown.hide();
	}
	
	private void showVideoControls() {
		if (currVast.disableUI()) {
			nextVideoCountdown.show();
		} else {
			toolBar.show();
		}
	}
	
	private void playQEntry() {
		Logger.debug("==950==", "playQ to play = " + playQ);
		if (playQ.isEmpty()) {
			return;
		}
		
		// holder so the provider can be reached from the callback below
		final class VpHolder {
			VastProvider vp;
		}
		final VpHolder holder = new VpHolder();
		
		if (pendingVast != null) {
			// A second call while the ad is still pending would restart it.
			if (pendingVast == availableAd) {
				Logger.debug("==344==", "Not restarting the current ad!");
				return;
			}
		}
		
		// An ad is inserted only before a queued entry that has not started. That entry stays in
		// playQ and plays after the ad. Otherwise the head is taken and the next ad is fetched.
		if (availableAd != null && playQ.peek().currentPos == 0 && canShowAd(playQ.peek())) {
			holder.vp = availableAd;
			disableUI();
		} else {		
			holder.vp = playQ.removeFirst();
			enableUI();
			fetchNextAd();
		}
		pendingVast = holder.vp;
		Logger.debug("==344==", "playQEntry considering " + holder.vp);
		
		enablePauseButton();
		showProgressBar(true);

		hideVideoControls();
		
		MediaPlayer mediaPlayer = this.mediaPlayer;
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			holder.vp.onStart(new Runnable() {
				@Override
				public void run() {
					holder.vp.setupVastPlayer(O7VASTActivity2.this);
				}
			});
		} catch (Exception e) {
			Logger.debug("==950==", "" + e, e);
		}
	}
	
	private void play() {
		play(false);
	}
	
	private void playOnClick() {
		if (currVast != null) {
			if (!currVast.canSkip()) {
				return;
			}
		}
		play(true);
	}

	private boolean isStillValid(VastProvider vp) {
		// The 1000L keeps the product in long arithmetic, e.g. 30 seconds becomes 30000 ms.
		return System.currentTimeMillis() - vp.tmStopped < (vgData.settings.adResumeValidSeconds * 1000L);
	}

	private boolean canSwitch() {
		return pendingVast == null || pendingVast == currVast;
	}
	
	private void play(boolean userTap) {
		Logger.debug("==950==", "play");
		// Switching is refused while a different provider is still being set up.
		if (!canSwitch()) {
			return;
		}
		
		disableVideoList();
		showProgressBar(false);
		try {
			Logger.debug("==950==", "+ playQ on add = " + playQ);
			int currPos = listView.getCheckedItemPosition();
			Logger.debug("==950==", "currPos = " + currPos);
			VastProvider vp = playList.get(currPos);
			
			// Tapping the current video or one already queued does nothing.
			if (userTap) {
				if (vp == currVast) {
					return;
				}
				for (VastProvider q : playQ) {
					if (q == vp) {
						return;
					}
				}
			}
				
			// A new entry is queued only when the queue is empty or holds just an ad entry. This
			// keeps the selected video from being queued twice.
			if (playQ.isEmpty() || (playQ.size() == 1 && playQ.get(0).disableUI())) {
				if (!playQ.contains(vp)) {
					playQ.add(vp);
				}
			}
			Logger.debug("==344==", "playQ = " + playQ);
			label.setText(vp.item.title);
			if (vp.currentPos == 0) {
				reportVideoStart(vp);
			}
			playQEntry();
			Logger.debug("==950==", "- playQ on add = " + playQ);
		} finally {
			hideProgressBar();
			// The video list stays disabled while an ad is pending.
			if (!pendingVast.disableUI()) {
				enableVideoList();
			}
		}
	}
	
	private String getNextTitle() {
		// Wraps to the first entry after the last.
		int nextPos = listView.getCheckedItemPosition() + 1;
		if (nextPos >= playList.size()) {
			nextPos = 0;
		}
		return playList.get(nextPos).item.title;
	}
	
	private VastProvider getNextVastProvider() {
		int nextPos = listView.getCheckedItemPosition() + 1;
		if (nextPos >= playList.size()) {
			nextPos = 0;
		}
		return playList.get(nextPos);
	}
	
	private boolean isLinkOK() {
		return Connectivity.isConnectedFast(this);
	}

	private void checkNetConn() {
		Logger.debug("==944==", "checkNetConn");
		if (!isLinkOK()) {
			finishWithNoConnection();
		}
	}

	private void finishWithNoConnection() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(O7VASTActivity2.this)
				.setMessage(getResources().getString(R.string.no_internet_connection))
				.setCancelable(false)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
			}
		});
	}

	private void loadAdMaybe() {
		Logger.debug("==944==", "loadAdMaybe");
	}

	private void playNext() {
		if (!isLinkOK()) {
			finishWithNoConnection();
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!playQ.isEmpty()) {
					play();
					return;
				}
				// Advances the list selection only when nothing is queued, wrapping to 0 after the
				// last entry.
				int nextPos = listView.getCheckedItemPosition() + 1;
				if (nextPos >= playList.size()) {
					nextPos = 0;
				}
				listView.setItemChecked(nextPos, true);
				listView.smoothScrollToPosition(nextPos);
				play();
			}
		});
	}

	public static boolean isValid() {
		Logger.debug("==921==", "isValid?");
		if (vgData == null) {
			Logger.debug("==921==", "nope, vgData == null");
			return false;
		}
		if (vgData.settings == null) {
			Logger.debug("==921==", "nope, vgData.settings == null");
			return false;
		}
		if (vgData.videoCharts == null) {
			Logger.debug("==921==", "nope, vgData.videoCharts == null");
			return false;
		}
		if (vgData.videoCharts.videos == null) {
			Logger.debug("==921==", "nope, vgData.videoCharts.videos == null");
			return false;
		}
		if (vgData.videoCharts.videos.isEmpty()) {
			Logger.debug("==921==", "nope, vgData.videoCharts.videos.isEmpty == true");
			return false;
		}
		return true;
	}

	public static boolean havePaidAd() {
		// Reads index 0, so isValid must have returned true first.
		return vgData.videoCharts.videos.get(0).isPaidVideo;
	}
	
	/**
	 * Throws IllegalStateException if any static dependency has not been set.
	 */
	public static boolean fetchAd() {
		if (adQManager == null) {
			throw new IllegalStateException("AdQManager wasn't initialised.");
		}
		if (jsonResponse == null) {
			throw new IllegalStateException("Grid response invalid.");
		}
		if (adManager == null) {
			throw new IllegalStateException("AdManager wasn't initialised.");
		}
		return adQManager.fetchAd(vgData.settings.galleryChoiceWaitTimeSeconds);
	}

	private static boolean precacheAds() {
		// smartPrecache disables this even in debug mode.
		return (vgData.settings.precacheVideos || isInDebugMode) && !vgData.settings.smartPrecache;
	}
}
