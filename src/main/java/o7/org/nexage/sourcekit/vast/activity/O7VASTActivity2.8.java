package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.ads.R;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class O7VASTActivity2 extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {

	private static VGData vgData;

	private VastProvider currVast;
	private boolean isPaused;

	private Set<ListItem> listItems = new HashSet<ListItem>();

	private RelativeLayout videoContainer;

	private ToolBarLayout toolBar;

	private SubtitleFrame subFrame;

	private VastMediaPlayer mediaPlayer;

	private ScheduledThreadPoolExecutor timer;

	private ImageManager imageManager;
	private CCManager ccManager;

	private List<VastProvider> playList;
	private TextView duration;
	private DefPadImageButton ccBtn;
	private View disabledSeekBar;

	private class NextVideoTextView extends TextView {

		public NextVideoTextView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Text is 60% of the given height, e.g. 30 px for 50.
			int textSize = (int) (height * 0.6f);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
					MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
		}

	}

	private class CounterTextView extends TextView {

		public CounterTextView(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			setTextColor(0xffffffff);
			setPadding(0, 0, 0, 0);
			setMinLines(1);
			setMaxLines(1);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			// The box is 2.5 character widths wide, with a character taken as height / 2.2. For
			// example, height 44 gives a width of 20, text of 18 px and a box of 50 px.
			float approxCharWidth = height / 2.2f;
			float textSize = (int) (approxCharWidth * 0.9f);

			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			width = (int) (approxCharWidth * 2.5f);

			int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
					MeasureSpec.EXACTLY);

			super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
		}

	}

	private class DefPadImageButton extends ImageButton {

		DefPadImageButton() {
			super(O7VASTActivity2.this);
			int padding = (int) (getResources().getDisplayMetrics().density * 10f);
			setPadding(padding, padding, padding, padding);
			setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
		}

	}

	private class ToolBarLayout extends RelativeLayout {
		private boolean autoHideDisabled;

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int toolBarHeight = (int) (50 * displayMetrics.density);
		private FrameLayout ccBgnd;
		private Timer timer;
		private CCListView ccList;
		private boolean disabled;
		private boolean useTimer;

		public ToolBarLayout() {
			super(O7VASTActivity2.this);
			setBackgroundDrawable(getResources().getDrawable(
					R.drawable.vg010_gradient));
			// The CC list wrapper uses ABOVE 1231 to sit on top of this bar.
			setId(1231);
		}

		private ExecutorService tpool = Executors.newFixedThreadPool(1);

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (!changed) {
				return;
			}
			int width = right - left;
			// The duration text is shown only when the bar is at least 1024 px wide.
			if (width < 1024) {
				duration.setVisibility(GONE);
			} else {
				duration.setVisibility(VISIBLE);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			// The height is forced to 50 dp. For example, density 2 gives 100 px.
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(toolBarHeight,
							MeasureSpec.EXACTLY));
		}

		void initTimer() {
			useTimer = true;
		}

		void show() {
			show(true);
		}

		@Override
		protected void finalize() {
			tpool.shutdownNow();
		}

		/**
		 * Queued on tpool behind any running hide(). The subtitle frame is lifted by the bar's
		 * height so captions stay above it.
		 */
		void show(final boolean useTimerThisTime) {
			tpool.execute(new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() {

						public void run() {
							if(useTimerThisTime) {
								enableTimer();
							}
							setVisibility(View.VISIBLE);
							subFrame.setBottomMargin(getHeight());
						}
					});
				}
			});
		}

		/**
		 * Runs on the single-thread tpool, so a later show() waits until this slide has finished
		 * rather than being undone by the remaining steps.
		 */
		void hide() {
			tpool.execute(new Runnable() {
				class C {
					int top = getTop();
					int h = getHeight();
				};

				public void run() {

					final C c = new C();

					// The bar moves down by h / steps pixels every 25 ms, about 250 ms in all.
					// Integer division can fall short: with h = 75, step is 7 and the bar moves
					// 70. A bar of zero height skips the slide.
					int steps = 10;

					int step = c.h / steps;

					// Slide the toolbar down step by step before hiding it
					for (int i = 0; i < steps && c.h > 0; i++) {
						c.top += step;
						runOnUiThread(new Runnable() {

							public void run() {
								LayoutParams lp = (LayoutParams) getLayoutParams();
								lp.topMargin = c.top;
								// The bottom alignment is removed so that topMargin alone
								// positions the bar while it slides.
								lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
								setLayoutParams(lp);
							}
						});

						try {
							Thread.sleep(25);
						} catch (InterruptedException e) {
						}
					}

					runOnUiThread(new Runnable() {

						public void run() {
							setVisibility(View.INVISIBLE);
							LayoutParams layoutParams = (LayoutParams) getLayoutParams();
							// Resets the layout to bottom-aligned with no margin, so the next
							// show() starts from the resting position.
							layoutParams.topMargin = 0;
							layoutParams
									.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							setLayoutParams(layoutParams);
							subFrame.setBottomMargin(0);
						}
					});
				}
			});
		}

		void enable() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					disabledSeekBar.setVisibility(GONE);
					disabled = false;
				}

			});

		}

		void disable() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					disabledSeekBar.setVisibility(VISIBLE);
					disabled = true;
				}

			});
		}

		void enableTimer() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Cancels any pending hide so only one is scheduled. When useTimer is false
					// this only cancels.
					if (timer != null) {
						timer.cancel();
					}
					if (useTimer) {
						timer = new Timer();
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								// The flags are read when the timer fires, so pausing or opening
								// the CC list after scheduling still keeps the bar visible.
								if (!isPaused && !disabled && !autoHideDisabled) {
									hide();
								}
							}

						}, vgData.settings.toolBarHideDelaySeconds * 1000L);
					}

				}

			});
		}

		void disableTimer() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (timer != null) {
						timer.cancel();
					}
					timer = null;
				}

			});
		}

		void enableAutoHide() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					autoHideDisabled = false;
				}

			});
		}

		void disableAutoHide() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					autoHideDisabled = true;
				}

			});
		}

		private class CCListItem extends LinearLayout {

			// If isUser is > 0, the item was clicked by the user.
			// Use ++ and -- to make recursive invocations safe.
			private int isUser = 1;

			public boolean isChecked() {
				return checked;
			}

			private boolean checked;
			private ImageView cb;
			private TextView tv;
			private int pos;

			CCListItem() {
				super(O7VASTActivity2.this);
				tv = new TextView(O7VASTActivity2.this);
				tv.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
				cb = new ImageView(O7VASTActivity2.this);
				// Text size is the smaller screen dimension / 28 and the checkbox is 1.5 times
				// that. For example, 1080 gives about 38.6 px text and a 57 px box.
				float dpi = (Math.min(displayMetrics.widthPixels,
						displayMetrics.heightPixels)) / 28f;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpi);
				tv.setTextColor(0xffffffff);
				LayoutParams layoutParams = new LinearLayout.LayoutParams(
						(int) (dpi * 1.5f), (int) (dpi * 1.5f));
				cb.setLayoutParams(layoutParams);
				addView(cb);
				addView(tv);

				setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clicking the row that is already checked does nothing.
						if (checked == false) {
							setChecked(true);
						}
					}

				});

				cb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			public void setChecked(boolean checked) {
				this.checked = checked;
				if (checked && isUser > 0) {
					ccList.setChecked(pos);
					hideCCSelector();
				}
				setupState();
			}

			public void toggle() {
			}

			void setText(String txt) {
				tv.setText(txt);
			}

			void setupState() {
				if (checked) {
					Drawable drawable = getResources().getDrawable(
							android.R.drawable.checkbox_on_background);
					cb.setImageDrawable(drawable);
					tv.setTextColor(Color.WHITE);
				} else {
					Drawable drawable = getResources().getDrawable(
							android.R.drawable.checkbox_off_background);
					cb.setImageDrawable(drawable);
					tv.setTextColor(Color.GRAY);
				}

			}

			/**
			 * Adapter-driven checks come through here while the list is being bound. Lowering
			 * isUser keeps setChecked from calling back into ccList.setChecked, which would call
			 * notifyDataSetChanged and rebind again. The finally restores the count even if
			 * setChecked throws.
			 */
			public void setCheckedFromAdapter(boolean checked) {
				--isUser;
				try {
					setChecked(checked);
				} finally {
					++isUser;
				}
			}
		}

		private class CCAdapter extends ArrayAdapter<String> {

			private int checked;
			private List<String> codes;
			private boolean isUser = true;

			CCAdapter() {
				super(O7VASTActivity2.this, 0);
			}

			void setup(Set<String> set) {
				this.clear();
				this.codes = new ArrayList<String>();
				int stringId = getResources().getIdentifier("None", "string",
						getPackageName());
				if (stringId != 0) {
					add(getResources().getString(stringId));
				}
				// A code with no matching string resource is left out of both the adapter and
				// codes, so the two stay aligned.
				for (String cc : set) {
					stringId = getResources().getIdentifier(cc, "string",
							getPackageName());
					if (stringId == 0) {
						continue;
					}
					add(getResources().getString(stringId));
					codes.add(cc);
				}

			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CCListItem vh = convertView == null ? new CCListItem()
						: (CCListItem) convertView;
				vh.setText(getItem(position));
				vh.pos = position;
				vh.setCheckedFromAdapter((checked == position));
				return vh;

			}

			/**
			 * Row 0 is the "None" entry, so a language row maps to codes.get(pos - 1). For
			 * example, with codes [en, de], pos 2 selects "de". The preference is stored and
			 * reported only when isUser is set.
			 */
			void setChecked(int pos) {
				checked = pos;
				notifyDataSetChanged();
				if (pos == 0) {
					ccManager.disableSubtitles(currVast);
					if (isUser) {
						clearCCPref();
						// CC off is reported only on a user choice
						reportCCOff();
					}
				} else {
					ccManager.getSubtitles(codes.get(pos - 1), currVast);
					if (isUser) {
						storeCCPref(codes.get(pos - 1));
						// CC on is reported only on a user choice
						reportCCOn();
					}
				}

			}

			private void clearCCPref() {
				SharedPreferences preferences = getSharedPreferences(
						"com.ixtenix.vg", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("preferred-cc");
				editor.commit();
			}

			private void storeCCPref(String cc) {
				SharedPreferences preferences = getSharedPreferences(
						"com.ixtenix.vg", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("preferred-cc", cc);
				editor.commit();
			}

			/**
			 * Checks the stored preferred CC without treating it as a user
			 * choice.
			 */
			private void setPreferredCC() {
				// isUser is cleared so restoring the saved choice neither rewrites the preference
				// nor reports a CC change. With no saved code the selection becomes "None". A
				// saved code missing from this item's subtitles leaves the selection as it was.
				isUser = false;
				try {
					String preferredCC = getCCPref();
					if (preferredCC == null) {
						setChecked(0);
						return;
					}
					int idx = codes.indexOf(preferredCC);
					if (idx >= 0) {
						setChecked(idx + 1);
					}
				} finally {
					isUser = true;
				}
			}
		}

		private class CCListView extends ListView {

			private CCAdapter ccAdapter;

			CCListView() {
				super(O7VASTActivity2.this);
				ccAdapter = new CCAdapter();
				setAdapter(ccAdapter);
				setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				setBackgroundColor(0xDD000000);
				setScrollingCacheEnabled(false);
			}

			void setChecked(int pos) {
				ccAdapter.setChecked(pos);
			}

			void reset() {
				if (currVast.item != null && currVast.item.subtitles != null) {
					ccList.setup(currVast.item.subtitles.keySet());
				}
			}

			void setup(Set<String> keySet) {
				ccAdapter.setup(keySet);
			}

			/**
			 * Checks the stored preferred CC without treating it as a user
			 * choice.
			 */
			private void setPreferredCC() {
				ccAdapter.setPreferredCC();
			}
		}

		private String getCCPref() {
			SharedPreferences preferences = getSharedPreferences("com.ixtenix.vg",
					Context.MODE_PRIVATE);
			return preferences.getString("preferred-cc", null);
		}

		private void showCCSelector() {
			if (ccList != null && ccList.isShown()) {
				return;
			}

			if (disabled) {
				return;
			}

			if (currVast == null) {
				return;
			}

			if (currVast.item == null) {
				return;
			}

			if (currVast.item.subtitles == null) {
				return;
			}

			if (!mediaPlayer.ccAllowed) {
				return;
			}

			// A full-size transparent layer added below the list, so a tap anywhere outside the
			// list closes the selector.
			ccBgnd = new FrameLayout(O7VASTActivity2.this);
			LayoutParams layoutParams = new LayoutParams(-1, -1);
			ccBgnd.setLayoutParams(layoutParams);
			ccBgnd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideCCSelector();
				}
			});

			videoContainer.addView(ccBgnd);

			// The list and its wrapper are built once and reused. Later openings only re-add the
			// wrapper.
			if (ccList == null) {
				ccList = new CCListView();
				VastProvider vastProvider = currVast;
				ccList.setup(vastProvider.item.subtitles.keySet());
				Rect btnRect = new Rect();
				ccBtn.getGlobalVisibleRect(btnRect);
				Rect containerRect = new Rect();
				videoContainer.getGlobalVisibleRect(containerRect);
				// The right margin lines up the list's right edge with the CC button's right edge
				// inside the container.
				int rightGap = containerRect.right - btnRect.right;

				// The list width is half the smaller screen dimension.
				int listSize = (int) (Math.min(displayMetrics.widthPixels,
						displayMetrics.heightPixels) / 2f);
				FrameLayout wrapper = new FrameLayout(O7VASTActivity2.this);

				LayoutParams ll = new LayoutParams(listSize,
						-2);
				ll.addRule(RelativeLayout.ABOVE, 1231);
				ll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				ll.rightMargin = rightGap;
				wrapper.setLayoutParams(ll);
				wrapper.addView(ccList);
			}

			ccList.setPreferredCC();

			videoContainer.addView((View) ccList.getParent());
			// Auto-hide is turned off so the toolbar stays visible while the list is open. The
			// button is disabled so the list cannot be opened twice.
			toolBar.show();
			toolBar.disableAutoHide();
			ccBtn.setEnabled(false);
		}

		private void hideCCSelector() {
			if (ccList == null || !ccList.isShown()) {
				return;
			}

			// Restores auto-hide and restarts the hide timer that was suspended while the list was
			// open.
			toolBar.enableAutoHide();
			toolBar.enableTimer();
			videoContainer.removeView((View) ccList.getParent());
			videoContainer.removeView(ccBgnd);
			ccBgnd.setOnClickListener(null);
			ccBtn.setEnabled(true);
		}

		void enableCCBtn() {
			LayoutParams layoutParams = (LayoutParams) ccBtn
					.getLayoutParams();
			// With the CC button shown, the duration sits left of view 1232. Without it, the
			// duration sits left of 1226 directly.
			layoutParams.addRule(RelativeLayout.LEFT_OF, 1226);
			ccBtn.setLayoutParams(layoutParams);
			ccBtn.setVisibility(VISIBLE);

			layoutParams = (LayoutParams) duration
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.LEFT_OF, 1232);
			duration.setLayoutParams(layoutParams);
		}

		void disableCCBtn() {
			LayoutParams layoutParams = (LayoutParams) ccBtn
					.getLayoutParams();
			// A rule value of 0 removes the LEFT_OF constraint.
			layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
			ccBtn.setLayoutParams(layoutParams);

			ccBtn.setVisibility(GONE);

			layoutParams = (LayoutParams) duration
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.LEFT_OF, 1226);
			duration.setLayoutParams(layoutParams);
		}

	}

	private class O7ProgressBar extends ProgressBar {

		O7ProgressBar() {
			super(O7VASTActivity2.this);
		}

		/**
		 * These methods act on the parent view, so the bar must already be added to a parent
		 * before they are called.
		 */
		void darken() {
			runOnUiThread(new Runnable() {
				public void run() {
					((View) getParent()).setBackgroundColor(0xDD000000);
				}
			});
		}

		void show(final boolean darken) {
			runOnUiThread(new Runnable() {
				public void run() {
					View v = ((View) getParent());
					v.setVisibility(View.VISIBLE);
					if (darken) {
						v.setBackgroundColor(0xDD000000);
					} else {
						v.setBackgroundColor(0x00000000);
					}
				}
			});
		}

		void hide() {
			runOnUiThread(new Runnable() {
				public void run() {
					((View) getParent()).setVisibility(View.GONE);
				}
			});
		}

	}

	private class VideoListAdapter extends ArrayAdapter<String> {

		VideoListAdapter() {
			super(O7VASTActivity2.this, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem view = convertView == null ? new ListItem()
					: (ListItem) convertView;
			// Every bound item is kept so notifyDataSetChanged can ask each one to resize.
			// Recycled views are already in the set and are not added twice.
			listItems.add(view);
			view.setTitle(playList.get(position).item.title);
			view.setDescription(playList.get(position).item.description);
			view.setDuration(playList.get(position).item.duration);
			view.setImageUrl(playList.get(position).item.thumbnailUrl);
			imageManager.setupImage(view);
			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			for (Iterator<ListItem> it = listItems.iterator(); it.hasNext();) {
				it.next().notifyResize();
			}
		}

		@Override
		public boolean isEnabled(int position) {
			// While the current ad cannot be skipped, every row is disabled so no other video can
			// be picked.
			if (currVast != null && !currVast.canSkip()) {
				return false;
			}
			return super.isEnabled(position);
		}
	}
}
