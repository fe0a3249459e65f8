package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Logger;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class O7VASTActivity2 extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
		SeekBar.OnSeekBarChangeListener {
	private ListView listView;
	private ClickZone clickZone;
	private ToolBarLayout toolBar;
	private static VGData vgData;
	private ScheduledThreadPoolExecutor timer;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private List<VastProvider> playList;
	private boolean isPaused;
	private VastProvider currVast;
	private VastMediaPlayer mediaPlayer;

	private class VastMediaPlayer extends MediaPlayer {
		private Lock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();
		private Condition startCond = lock.newCondition();
		private boolean finished;
		private int seeking;
		private boolean buffering;
		boolean ccAllowed;
		int errorCount;
		boolean nextAlreadyPlayed;
		boolean isPrepared;
		private boolean clearVideoTrackingPoints;
		private int hide;

		/**
		 * Returns only after the watch dog thread is waiting, which blocks the caller for that
		 * short handshake.
		 */
		void startWatchDog() {
			Logger.debug("==950==", "watch dog starting");
			lock.lock();

			try {
				new Thread() {
					@Override
					public void run() {
						lock.lock();

						try {
							startCond.signal();
							// await returns false only on timeout, so abort() runs when
							// stopWatchDog has not signalled within watchDogLimitSeconds; abort()
							// is then called while this thread still holds the lock.
							if (!cond.await(vgData.settings.watchDogLimitSeconds, TimeUnit.SECONDS)) {
								VastMediaPlayer.this.abort();
							}
						} catch (InterruptedException e) {
							;
						} finally {
							lock.unlock();
							Logger.debug("==950==", "watch dog done");
						}

					}
				}.start();
				// The new thread cannot take the lock until this await releases it, so its
				// startCond.signal() cannot be lost. The lock is taken back only after the thread
				// is parked in cond.await, so a stopWatchDog call made after this method returns
				// always finds the watch dog waiting.
				this.startCond.await();
			} catch (InterruptedException e) {
				;
			} finally {
				Logger.debug("==950==", "watch dog started");
				this.lock.unlock();
			}

		}

		void stopWatchDog() {
			lock.lock();

			try {
				// Wakes a waiting watch dog so its await returns true and abort() is skipped; with
				// no watch dog waiting the signal has no effect.
				cond.signal();
			} finally {
				lock.unlock();
			}

		}

		void abort() {
			Logger.debug("==950==", "watch dog abort");
			String name = currVast.disableUI() ? "an ad" : (currVast.item != null && currVast.item.title != null ? currVast.item.title : "an unknown video");
			O7VASTActivity2.reportErrorToGA("watch dog timeout trying to play " + name);
			playNext();
		}


		public int getDuration() {
			// Returns 0 before preparation and in any state where MediaPlayer rejects getDuration.
			if (!isPrepared) return 0;
			try {
				return super.getDuration();
			} catch (IllegalStateException e) {
				return 0;
			}
		}

		void hideProgressBarMaybe(int state) {
			// Only the first call with a positive state resets the progress bar and allows
			// captions; hide counts calls and never resets.
			if (state > 0 && hide++ == 0) {
				O7VASTActivity2.this.resetProgressBar();
				ccAllowed = true;
			}

		}

		void finish() {
			finished = true;
		}

		boolean isFinished() {
			return finished;
		}

		private void incSeekCnt() {
			seeking += 1;
		}

		private void decSeekCnt() {
			seeking -= 1;
			// Ending a seek, like ending buffering, flags the tracking points for clearing.
			clearVideoTrackingPoints = true;
		}

		private boolean isSeeking() {
			return seeking > 0;
		}

		private void setBuffering(boolean flag) {
			buffering = flag;
			if (!flag) {
				clearVideoTrackingPoints = true;
			}
		}

		private boolean isBuffering() {
			return buffering;
		}

		private boolean isBufferingOrSeeking() {
			return isSeeking() || isBuffering();
		}

		private boolean clearVideoTrackingPoints() {
			// A set flag is cleared by this call.
			if (!clearVideoTrackingPoints) {
				return false;
			}

			return clearVideoTrackingPoints ^= true;
		}
	}

	private class ClickZone extends RelativeLayout {
		ImageButton play;

		public ClickZone() {
			super(O7VASTActivity2.this);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			setLayoutParams(params);
			setVisibility(View.VISIBLE);
			setBackgroundColor(Color.TRANSPARENT);
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// With the toolbar shown a tap toggles pause and resume; otherwise it shows
					// the toolbar, or with the UI disabled counts as a video click.
					if (currVast == null) {
						return;
					} else if (toolBar.isShown()) {
						if (isPaused) {
							// Resumes through the play button so its listener also reports the
							// resume and restarts the toolbar timer.
							play.performClick();
						} else {
							clickZone.showPlayButton();
							pausePlayback();
							reportPause();
						}
					} else if (!currVast.disableUI()) {
						toolBar.show();
					} else {
						videoClicked();
					}
				}
			});

			class O7ImageButton extends ImageButton {
				O7ImageButton() {
					super(O7VASTActivity2.this);
					setBackgroundColor(Color.TRANSPARENT);
					setScaleType(ImageView.ScaleType.CENTER_CROP);
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					Drawable playIcon = getResources().getDrawable(R.drawable.vg010_play);
					((BitmapDrawable) playIcon).setFilterBitmap(true);
					setImageDrawable(playIcon);
					setVisibility(View.GONE);
					setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							resumePlayback();
							reportResume();
							toolBar.enableTimer();
						}
					});
				}
			}
			play = new O7ImageButton();

			addView(play);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) play.getLayoutParams();
			// The play button is a square a quarter of this view's height, e.g. 200 px for 800 px.
			// It is set before super.onMeasure so children are measured with it.
			lp.width = lp.height = (height / 4);

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		void showPlayButton() {
			// Posted to the UI thread, so this may be called from any thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					play.setVisibility(View.VISIBLE);
				}
			});
		}

		void hidePlayButton() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					play.setVisibility(View.GONE);
				}
			});
		}
	}

	private class CallToAction extends RelativeLayout {
		TextView upNext;
		TextView title;
		ImageButton play;
		Button download;
		private Lock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();
		View space010;
		View space020;
		View space030;

		public CallToAction() {
			super(O7VASTActivity2.this);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			setLayoutParams(params);
			setVisibility(View.GONE);
			// ARGB with alpha 0xdd: mostly opaque black over the video.
			setBackgroundColor(0xdd000000);
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking on the promo screen does not perform any action.
				}
			});

			// Views chain top to bottom by id: 1113, 1111, 1114, 1112, 1115. The play and download
			// buttons both sit below 1115 in the same place, and only one is visible at a time.
			space010 = new View(O7VASTActivity2.this) {
				{
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setId(1113);
				}
			};
			addView(space010);

			upNext = new TextView(O7VASTActivity2.this) {
				{
					setGravity(Gravity.CENTER);
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1113);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setTextColor(Color.WHITE);
					setId(1111);
					setMinLines(1);
					setMaxLines(2);
					setEllipsize(TextUtils.TruncateAt.END);
				}
			};
			upNext.setText(getResources().getString(R.string.Up_next));
			addView(upNext);

			space020 = new View(O7VASTActivity2.this) {
				{
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1111);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setId(1114);
				}
			};
			addView(space020);

			title = new TextView(O7VASTActivity2.this) {
				{
					setGravity(Gravity.CENTER);
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1114);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setTextColor(Color.WHITE);
					setId(1112);
					setMinLines(1);
					setMaxLines(2);
					setEllipsize(TextUtils.TruncateAt.END);
				}
			};
			addView(title);

			space030 = new View(O7VASTActivity2.this) {
				{
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1112);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setId(1115);
				}
			};
			addView(space030);

			class O7ImageButton extends ImageButton {
				O7ImageButton() {
					super(O7VASTActivity2.this);
					setBackgroundColor(Color.TRANSPARENT);
					setScaleType(ImageView.ScaleType.CENTER_CROP);
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1115);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					Drawable playIcon = getResources().getDrawable(R.drawable.vg010_play);
					((BitmapDrawable) playIcon).setFilterBitmap(true);
					setImageDrawable(playIcon);
					setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							playNext();
						}
					});
				}
			}
			play = new O7ImageButton();
			addView(play);

			class BgndImageButton extends Button {
				BgndImageButton() {
					super(O7VASTActivity2.this);
					setBackgroundColor(Color.TRANSPARENT);
					RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.BELOW, 1115);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(param);
					setBackgroundDrawable(getResources().getDrawable(R.drawable.vg010_btnbgnd));
					setText("DOWNLOAD");
					setTextColor(Color.WHITE);
					setVisibility(View.GONE);
				}
			}
			download = new BgndImageButton();
			addView(download);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			Logger.debug("==980==", "parentWidth = " + width);
			Logger.debug("==980==", "parentWidthMode = " + widthMode);
			Logger.debug("==980==", "parentHeight = " + height);
			Logger.debug("==980==", "parentHeightMode = " + heightMode);

			// All sizes follow the height; for 600 px: "up next" text 40 px, title and download 60
			// px, play button 150 px, spacers 30 px.
			upNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) height / 15);

			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) height / 10);
			download.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) height / 10);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) play.getLayoutParams();
			lp.width = lp.height = (height / 4);

			RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) space010.getLayoutParams();
			lp2.height = height / 20;
			lp2.width = height / 20;
			RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) space020.getLayoutParams();
			lp3.height = height / 20;
			lp3.width = height / 20;
			RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) space030.getLayoutParams();
			lp4.height = height / 20;
			lp4.width = height / 20;

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		void show() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Expects a checked list position that is valid in playList; no checked item
					// gives -1 and get() throws.
					int position = listView.getCheckedItemPosition();
					final String promoText = playList.get(position).item.promoText;
					final String promoUrl = playList.get(position).item.promoUrl;
					// Closed captions stay disallowed while this screen is up.
					mediaPlayer.ccAllowed = false;
					// Only when both promo fields are set is the download button shown, and that
					// branch starts no autoplay countdown.
					if (promoUrl != null && promoText != null) {
						title.setText(playList.get(position).item.title);
						upNext.setVisibility(View.INVISIBLE);
						download.setText(promoText);
						download.setVisibility(View.VISIBLE);
						play.setVisibility(View.GONE);
						CallToAction.this.download.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								// Failures, such as no activity able to open promoUrl, are only
								// logged; by then playNext() has already run.
								try {
									abortAutoPlay();
									playNext();
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(promoUrl));
									startActivity(i);
									reportPromoClick(currVast);
								} catch (Exception e) {
									Logger.debug("==944==", "" + e, e);
								}
							}
						});
					} else {
						title.setText(getNextTitle());
						upNext.setVisibility(View.VISIBLE);
						download.setVisibility(View.GONE);
						play.setVisibility(View.VISIBLE);
						startAutoplayCountdown();
					}
					getNextVastProvider();
					setVisibility(View.VISIBLE);
				}
			});
		}

		private void abortAutoPlay() {
			lock.lock();

			try {
				// signal() wakes one countdown thread; when none is waiting the call does nothing.
				cond.signal();
			} finally {
				lock.unlock();
			}

		}

		void hide() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.GONE);
					abortAutoPlay();
					toolBar.hideCCSelector();
				}
			});
		}

		private void startAutoplayCountdown() {
			final Condition startCond = lock.newCondition();
			lock.lock();

			try {
				new Thread() {
					@Override
					public void run() {
						lock.lock();

						try {
							startCond.signal();
							// Times out into autoPlay() after autoPlayDelaySeconds unless
							// abortAutoPlay() signals first; autoPlay() then runs on this thread
							// with the lock held.
							if (!cond.await(vgData.settings.autoPlayDelaySeconds, TimeUnit.SECONDS)) {
								autoPlay();
							}
						} catch (InterruptedException e) {
							;
						} finally {
							lock.unlock();
						}

					}
				}.start();
				// Same handshake as startWatchDog: returns only once the countdown thread waits on
				// cond, so a later abortAutoPlay() cannot slip in before it. This runs inside
				// show()'s runnable, so the UI thread blocks for that handshake.
				startCond.await();
			} catch (InterruptedException e) {
				;
			} finally {
				lock.unlock();
			}

		}

		private void autoPlay() {
			Logger.debug("==950==", "autoPlay");
			// The countdown may fire after mediaPlayer is cleared; then nothing plays.
			if (mediaPlayer == null) return;
			playNext();
		}
	}


	private class AdInfoLayout extends RelativeLayout {
		private static final long COUNTDOWN_PERIOD_MILLIS = 1000;
		private TextView text;
		private ScheduledFuture countDownTimer;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		/**
		 * 30 dp in pixels, e.g. 60 px at density 2.0; onMeasure forces exactly this height.
		 */
		int height = (int) (30 * displayMetrics.density);
		private long tmEnabled;
		private String nextVideoIn;
		private String seconds;

		public AdInfoLayout() {
			super(O7VASTActivity2.this);
			nextVideoIn = getResources().getString(R.string.Next_video_in);
			seconds = getResources().getString(R.string.seconds);

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			// Spans the same width as the view with id 1223.
			params.addRule(RelativeLayout.ALIGN_LEFT, 1223);
			params.addRule(RelativeLayout.ALIGN_RIGHT, 1223);
			setLayoutParams(params);

			positionUnderVC();

			setup();
		}

		private void setup() {
			text = new NextVideoTextView(O7VASTActivity2.this) {
				{
					setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				}

				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					int height = MeasureSpec.getSize(heightMeasureSpec);
					LayoutParams layoutParams = (LayoutParams) getLayoutParams();
					// Left margin is 20% of the height, e.g. 12 px for 60 px.
					layoutParams.leftMargin = (int) (height * 0.2f);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			};

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			text.setLayoutParams(params);
			addView(text);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY));
		}

		void show() {
			createCountDownTimer();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setVisibility(VISIBLE);
				}
			});
		}

		void hide() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setVisibility(GONE);
				}
			});
		}

		void positionAtBottomOfVC() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LayoutParams layoutParams = (LayoutParams) getLayoutParams();
					// A subject of 0 removes the BELOW rule so it cannot conflict with
					// ALIGN_BOTTOM; positionUnderVC does the reverse.
					layoutParams.addRule(RelativeLayout.BELOW, 0);
					layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1223);
					Drawable gradient = getResources().getDrawable(R.drawable.vg010_gradient);
					setBackgroundDrawable(gradient);
				}
			});
		}

		void positionUnderVC() {
			if (disableVGOnAds()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LayoutParams layoutParams = (LayoutParams) getLayoutParams();
						layoutParams.addRule(RelativeLayout.BELOW, 1223);
						layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
						setBackgroundDrawable(null);
					}
				});
			} else {
				positionAtBottomOfVC();
			}
		}

		void setTime(long timeLeftMillis) {
			// The shown time includes the end card: 5000 ms left plus a 3 s end card gives 8000
			// ms.
			timeLeftMillis += getAdEndCardDurationSeconds() * 1000;
			setTime(formatInterval(timeLeftMillis));
		}

		void setTime(final String timeLeft) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					text.setText(nextVideoIn + " - " + timeLeft + " " + seconds);
				}
			});
		}

		private void createCountDownTimer() {
			// Scheduled from the main thread; only one countdown task is ever created
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (countDownTimer != null) return;
					countDownTimer = timer.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							// Zero means disabled: the task keeps firing every period but updates
							// nothing.
							if (tmEnabled == 0) return;
							long now = System.currentTimeMillis();
							// tmEnabled holds the enable time, so tmLeft is minus the elapsed time
							// minus half a period, and setTime adds the end card. Example with a 5
							// s end card: 1000 ms after enabling, tmLeft is -1500 and 3500 ms is
							// shown.
							long tmLeft = tmEnabled - now - COUNTDOWN_PERIOD_MILLIS / 2;
							// With a 5 s end card this stops once more than 5500 ms have passed
							// since enabling. The task stays scheduled and only idles until
							// tmEnabled is set again.
							if (tmLeft < -(getAdEndCardDurationSeconds() + 1) * 1000) {
								disableCountDownTimer();
								return;
							}

							setTime(tmLeft);
						}
					}, 0, COUNTDOWN_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
				}
			});
		}

		void enableCountDownTimer() {
			tmEnabled = System.currentTimeMillis();
		}

		void disableCountDownTimer() {
			tmEnabled = 0;
		}
	}

	private class NextVideoTextView extends TextView {

		public NextVideoTextView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Text size is 60% of the given height, e.g. 36 px for 60 px; the height is then fixed
			// exactly.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height * 0.6f));
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

}
