package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Logger;
import java.util.List;

/**
 * Activity that implements VAST video ads template.
 */
public class O7VASTActivity2 extends Activity implements 
        android.view.SurfaceHolder.Callback, 
        MediaPlayer.OnCompletionListener, 
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, 
        MediaPlayer.OnBufferingUpdateListener, 
        MediaPlayer.OnSeekCompleteListener, 
        MediaPlayer.OnInfoListener,
        SeekBar.OnSeekBarChangeListener {
    
    /**
     * Static, so it is shared by every instance. It must be set before createSeekBarDrawable runs,
     * which dereferences it.
     */
    private static VGData vgData;
    private RelativeLayout videoContainer;
    private RelativeLayout header;
    private ToolBarLayout toolBar;
    private ClickZone clickZone;
    private ImageButton closeButton;
    private ImageButton enterFullScreenButton;
    private ImageButton exitFullScreenButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton replayButton;
    private View disabledSeekBar;
    private SeekBar seekBar;
    private O7ProgressBar progressBar;
    private ListView listView;
    private FrameLayout videoListContent;
    private VideoListAdapter videoListAdapter;
    private VastMediaPlayer mediaPlayer;
    private VastProvider currVast;
    private List<VastProvider> playList;
    private boolean isTrackingTouch;
    
    /**
     * 0 means the play/pause container is visible; a negative value counts the hide calls not yet
     * matched by a show.
     */
    private int playPauseButtonsShown;

    
    /**
     * Image button with 10dp padding that fills its parent.
     */
    private class DefPadImageButton extends ImageButton {
        DefPadImageButton() {
            super(O7VASTActivity2.this);
            
            // The padding is 10dp, for example 30px at density 3.
            int px = (int) (10 * getResources().getDisplayMetrics().density);
            setPadding(px, px, px, px);
            
            setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Progress indicator whose parent view serves as an optionally darkened overlay.
     */
    private class O7ProgressBar extends ProgressBar {
        O7ProgressBar() {
            super(O7VASTActivity2.this);
        }

        /**
         * Each method posts to the UI thread, so it can be called from media player callbacks.
         * They act on the parent container, which covers the video as an overlay.
         */
        void darken() {
            O7VASTActivity2.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((View) O7ProgressBar.this.getParent()).setBackgroundColor(0xdd000000);
                }
            });
        }

        void show(final boolean darken) {
            O7VASTActivity2.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View parent = (View) O7ProgressBar.this.getParent();
                    parent.setVisibility(View.VISIBLE);
                    if (darken) {
                        // 0xdd alpha is about 87% opaque black.
                        parent.setBackgroundColor(0xdd000000);
                    } else {
                        parent.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            });
        }

        void hide() {
            O7VASTActivity2.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((View) O7ProgressBar.this.getParent()).setVisibility(View.GONE);
                }
            });
        }
    }
    
    /**
     ********************************************************************************
     * Initialization.
     ********************************************************************************
     */

    private void createListView() {
        listView = new ListView(this) {
            {
                setScrollingCacheEnabled(false);
            }
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // After a resize, the list rebinds its rows and scrolls back to the checked video
                // so it stays in view.
                videoListAdapter.notifyDataSetChanged();
                int checkedItemSelection = listView.getCheckedItemPosition();
                if (checkedItemSelection != AdapterView.INVALID_POSITION) {
                    listView.smoothScrollToPosition(checkedItemSelection);
                }
            }
        };
        
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                playOnClick();
            }
        });

        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(llp);
        listView.setBackgroundColor(0xffeeeeee);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
       
        videoListContent.addView(listView);
        
        videoListAdapter = new VideoListAdapter();
        listView.setAdapter(videoListAdapter);

        populateList();
        // The first entry is checked at start and matches playList index 0.
        listView.setItemChecked(0, true);
    }

    private void populateList() {
        // One row for each playlist item, labelled from zero.
        for (int i=0; i<playList.size(); i++) {
            videoListAdapter.add("video " + i);
        }
    }
    
    /**
     ********************************************************************************
     * Control bar related.
     ********************************************************************************
     */
    
    private void createCloseButton() {
        // The share of the header height that the close icon fills; the rest becomes padding.
        final float CLOSE_BTN_SIZE_PERCENT = 
                Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_size_frac));
        final float dr = Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_right_margin_dp));
        final float dt = Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_top_margin_dp));
        final boolean useCorrections = Boolean.parseBoolean(getResources().getString(R.string.vg010_header_close_btn_use_corrections));
        final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                 RelativeLayout.LayoutParams.MATCH_PARENT,
                 RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Square close button sized from the header height, with optional offsets taken from
        // resources.
        closeButton = new ImageButton(this) {
            private float topMargin;
            
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                // The padding leaves CLOSE_BTN_SIZE_PERCENT of the height for the icon. Example: h
                // = 100 and a fraction of 0.6 give px = 20, which leaves a 60px icon inside a
                // 100x100 button.
                int px = (int) (h * ((1f-CLOSE_BTN_SIZE_PERCENT)/2));
                setPadding(px, px, px, px);
                if (useCorrections) {
                    Drawable drawable = getDrawable();
                    int dw = drawable.getIntrinsicWidth();
                    int dh = drawable.getIntrinsicHeight();
                    // With corrections on, dr and dt are offsets in drawable pixels. k converts
                    // them to view pixels using the padded size. The negative px pulls the button
                    // right by its own padding.
                    final float rightMargin = -px;
                    float k;
                    k = (h - px) / (float) dw;
                    rlp.rightMargin = (int) (rightMargin + dr * k);
                    k = (h - px) / (float) dh;
                    topMargin = dt * k;
                }
                // The button is always square with the side equal to the height it is offered.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
            
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                // The top correction is applied only when drawing, so the measured and touch area
                // stays in place.
                canvas.translate(0, topMargin);
                super.onDraw(canvas);
                canvas.restore();
            }
        };

        // Multiplying by gray darkens the icon while it is pressed.
        final PorterDuffColorFilter pressedColorFilter = new PorterDuffColorFilter(
                Color.GRAY, PorterDuff.Mode.MULTIPLY);

        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A first pointer whose id is not 0 means the original finger has lifted. Such
                // events are consumed here, so they neither tint nor click the button.
                if (event.getPointerId(0) != 0) {
                    // allow first finger only
                    return true;
                }
                // Masking removes the pointer index, so ACTION_POINTER_DOWN matches however many
                // fingers are down.
                int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
                switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                    Logger.debug("==933==", "down");
                    ((ImageView) v).setColorFilter(pressedColorFilter);
                    break;
                case MotionEvent.ACTION_UP:
                    Logger.debug("==933==", "up");
                    ((ImageView) v).setColorFilter(null);
                    break;
                case MotionEvent.ACTION_CANCEL:
                // A second finger landing clears the pressed tint just like a cancel.
                case MotionEvent.ACTION_POINTER_DOWN:
                    Logger.debug("==933==", "cancel");
                    ((ImageView) v).setColorFilter(null);
                    break;
                }
                // Returning false lets the ImageButton keep its own press handling, which raises
                // the click.
                return false;
            }
        });
        
        Drawable drawable = getResources().getDrawable(R.drawable.vg010_close);
        closeButton.setImageDrawable(drawable);
        closeButton.setLayoutParams(rlp);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A transparent background leaves only the icon visible.
        closeButton.setBackgroundColor(0);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the current ad cannot be skipped, taps on close do nothing. With no
                // current ad, closing is always allowed.
                if (currVast != null && !currVast.canSkip()) {
                    return;
                }
                // The close is reported before the result is set and the activity finishes.
                reportClose();
                setResult(RESULT_OK);
                finish();
            }
        });
        
        header.addView(closeButton);
    }
    
    private void createHeaderText() {
        final float HEADER_FONT_SIZE_PERCENT = 
                Float.parseFloat(getResources().getString(R.string.vg010_header_font_size_frac));
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                 RelativeLayout.LayoutParams.MATCH_PARENT,
                 RelativeLayout.LayoutParams.MATCH_PARENT);
        final boolean shouldCenter = 
                Boolean.parseBoolean(getResources().getString(R.string.vg010_header_text_centered));
        rlp.addRule(shouldCenter ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Header title sized and vertically shifted in proportion to the header height.
        TextView textView = new TextView(this) {
            private float dyFrac;
            {
                setGravity(Gravity.CENTER_VERTICAL | (shouldCenter ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT));
                dyFrac = Float.parseFloat(getResources().getString(R.string.vg010_header_font_dy));
            }
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                // The font size follows the header height. Example: h = 80 and a fraction of 0.4
                // give 32px.
                setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (int) (h * HEADER_FONT_SIZE_PERCENT));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                if (!shouldCenter) {
                    // The 15dp inset applies only when the text is left-aligned.
                    lp.leftMargin = (int) (15 * displayMetrics.density);
                }
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                boolean shouldUseShadow = Boolean.parseBoolean(getResources().getString(R.string.vg010_header_use_text_shadow));
                
                if (shouldUseShadow) {
                    // The shadow blur is 2dp and it sits 1dp below the text.
                    float radius = 2 * (1 * displayMetrics.density);
                    float x = 0;
                    float y = 1 * displayMetrics.density;
                    int color = Color.parseColor(getResources().getString(R.string.vg010_header_text_shadow_color));
                    setShadowLayer(radius, x, y, color);
                }
                
            }
            
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                // The text is shifted down by dyFrac of the view height, for example 0.05 of 60px
                // is 3px.
                canvas.translate(0, getHeight() * dyFrac);
                super.onDraw(canvas);
                canvas.restore();
            }
            
        };
        textView.setLayoutParams(rlp);
        textView.setText(getResources().getString(R.string.VIDEOS));
        final boolean shouldBeBold = Boolean.parseBoolean(getResources().getString(R.string.vg010_header_font_is_bold));
        if (shouldBeBold) { 
            textView.setTypeface(null, Typeface.BOLD);
        }
        // The font file is optional. If it is empty or fails to load, the default or bold typeface
        // stays. A loaded font replaces the bold typeface set above.
        try {
            String fontFile = getResources().getString(R.string.vg010_header_font_file);
            if (fontFile != null && !fontFile.isEmpty()) {
                textView.setTypeface(Typeface.createFromAsset(getAssets(), fontFile));
            }
        } catch (Exception e) {}
        textView.setTextColor(getResources().getColor(R.color.vg010_header_text_colour));
        header.addView(textView);
    }
    
    private void createToolBar() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toolBar = new ToolBarLayout();
        toolBar.initTimer();
        toolBar.setLayoutParams(lp);
        videoContainer.addView(toolBar);
        
        // Order matters for stacking: the progress overlay is added to videoContainer after the
        // toolbar, so it draws above it.
        createFullScreenButtons();
        createPlayPauseButtons();
        createSeekBar();
        createProgressBar();
        createCounters();
        createCCBtn();
    }

    private void createProgressBar() {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        progressBar = new O7ProgressBar();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT); 
        progressBar.setLayoutParams(layoutParams);
        relativeLayout.addView(progressBar);
        videoContainer.addView(relativeLayout);
        // The overlay starts GONE, so it neither draws nor takes touches until show() is called.
        progressBar.hide();
    }
   
    private void createFullScreenButtons() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        FrameLayout fl = new FrameLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                // The container's width follows its height, so it becomes a square as tall as the
                // toolbar.
                lp.width = h;
                lp.height = h;
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        
        fl.setLayoutParams(lp);
        fl.setId(1226);
        
        
        enterFullScreenButton = new DefPadImageButton();
        Drawable drawable;
        drawable = getResources().getDrawable(R.drawable.vg010_fullscreen);
        ((BitmapDrawable) drawable).setFilterBitmap(true);
        enterFullScreenButton.setImageDrawable(drawable);
        enterFullScreenButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        enterFullScreenButton.setBackgroundColor(0);
        enterFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullScreen();
                toolBar.enableTimer();
            }
        });
        fl.addView(enterFullScreenButton);
        
        exitFullScreenButton = new DefPadImageButton();
        drawable = getResources().getDrawable(R.drawable.vg010_exitfullscreen);
        ((BitmapDrawable) drawable).setFilterBitmap(true);
        exitFullScreenButton.setImageDrawable(drawable);
        exitFullScreenButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        exitFullScreenButton.setBackgroundColor(0);
        exitFullScreenButton.setVisibility(View.GONE);
        exitFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullScreen();
                toolBar.enableTimer();
            }
        });
        fl.addView(exitFullScreenButton);
        
        toolBar.addView(fl);
        
    }

    private void hidePlayPauseBtn() {
        // The counter lets hide and show calls nest. Each hide lowers it and only the step from 0
        // to -1 hides the buttons; each show raises it and only the step from -1 to 0 shows them
        // again. Example: hide, hide gives -2; one show gives -1 and the buttons stay hidden; a
        // second show gives 0 and they reappear.
        playPauseButtonsShown--;
        if (playPauseButtonsShown!=-1) return;
        
        View parent = (View)playButton.getParent();
        parent.setVisibility(View.INVISIBLE);
    }
    
    private void showPlayPauseBtn() {
        ++playPauseButtonsShown;
        if (playPauseButtonsShown!=0) return;
        
        View parent = (View)playButton.getParent();
        parent.setVisibility(View.VISIBLE);
    }
    
    private void createPlayPauseButtons() {
        FrameLayout fl = new FrameLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                lp.width = h;
                lp.height = h;
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        
        fl.setLayoutParams(lp);
        fl.setId(1227);
        
        playButton = new DefPadImageButton();
        Drawable drawable;
        drawable = getResources().getDrawable(R.drawable.vg010_play);
        ((BitmapDrawable) drawable).setFilterBitmap(true);
        playButton.setImageDrawable(drawable);
        playButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        playButton.setBackgroundColor(0);
        // At start only the pause button of the three is visible.
        playButton.setVisibility(View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resumePlayback();
                reportResume();
                toolBar.enableTimer();
            }
        });
        fl.addView(playButton);
        
        pauseButton = new DefPadImageButton();
        drawable = getResources().getDrawable(R.drawable.vg010_pause);
        ((BitmapDrawable) drawable).setFilterBitmap(true);
        pauseButton.setImageDrawable(drawable);
        pauseButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pauseButton.setBackgroundColor(0);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing goes through the click zone, so pause taps follow the same path as taps
                // on the video.
                clickZone.performClick();
                toolBar.enableTimer();
            }
        });
        fl.addView(pauseButton);
        
        replayButton = new DefPadImageButton();
        drawable = getResources().getDrawable(R.drawable.vg010_reload);
        ((BitmapDrawable) drawable).setFilterBitmap(true);
        replayButton.setImageDrawable(drawable);
        replayButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        replayButton.setBackgroundColor(0);
        replayButton.setVisibility(View.GONE);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replay();
                toolBar.enableTimer();
            }
        });
        fl.addView(replayButton);
        
        toolBar.addView(fl);
        
    }
    
    private void replay() {
        // Statistics are reset before seeking to the start and resuming, and closed captions are
        // allowed again.
        currVast.initStatsOnReplay();
        seekTo(0);
        resumePlayback();
        mediaPlayer.ccAllowed = true;
        toolBar.enableTimer();
    }
    

    private void createSeekBar() {
        FrameLayout fl = new FrameLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                lp.height = h;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The seek bar fills the space between the views with ids 1228 and 1230, vertically
        // centred.
        lp.addRule(RelativeLayout.LEFT_OF, 1228);
        lp.addRule(RelativeLayout.RIGHT_OF, 1230);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        fl.setLayoutParams(lp);
        
        seekBar = new SeekBar(this) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                // The thumb is sized from the height the seek bar receives in layout, so it can
                // only be built after layout and is rebuilt when the height changes.
                createSeekBarButtons(bottom - top);
            }
        };
        seekBar.setId(1229);
        // The activity receives the seek bar callbacks.
        seekBar.setOnSeekBarChangeListener(this);
        fl.addView(seekBar);
        
        // Added after the seek bar, so when visible it lies on top. Its empty click listener
        // absorbs taps that would otherwise reach the seek bar.
        disabledSeekBar = new View(this) {
            {
                setVisibility(GONE);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {  }
                });
            }
        };
        fl.addView(disabledSeekBar);
        
        toolBar.addView(fl);
        // The progress drawable is built after the seek bar exists, because it is applied to it.
        createSeekBarDrawable();
    }

    
    private BitmapDrawable seekBarProgressBtn;
    private BitmapDrawable seekBarProgressPressedBtn;
    private BitmapDrawable currSeekBarThumb;

    private void createSeekBarButtons(int seekBarHeight) {
        // The scaled thumb is square, so a width equal to the new height means it was already
        // built for this size. onLayout calls this on every layout pass, so this check avoids
        // rescaling both bitmaps each time.
        if (currSeekBarThumb != null && currSeekBarThumb.getBitmap().getWidth() == seekBarHeight) {
            return;
        }
        
        BitmapDrawable drawableResized;
        // Both thumb images are scaled to a square as tall as the seek bar.
        Bitmap bitmapResized;
        
        bitmapResized = 
                ((BitmapDrawable) getResources().getDrawable(R.drawable.vg010_progress)).getBitmap();
        bitmapResized = Bitmap.createScaledBitmap(bitmapResized, seekBarHeight, seekBarHeight, true);
        drawableResized = new BitmapDrawable(getResources(), bitmapResized);
        seekBarProgressBtn = drawableResized;
        // Keep the thumb in step with the touch state: the normal image unless a drag is in
        // progress.
        if (!isTrackingTouch) {
            currSeekBarThumb = seekBarProgressBtn;
        }

        bitmapResized = 
                ((BitmapDrawable) getResources().getDrawable(R.drawable.vg010_progress_press)).getBitmap();
        bitmapResized = Bitmap.createScaledBitmap(bitmapResized, seekBarHeight, seekBarHeight, true);
        drawableResized = new BitmapDrawable(getResources(), bitmapResized);
        seekBarProgressPressedBtn = drawableResized;
        // During a drag the pressed image stays the visible thumb after a rebuild.
        if (isTrackingTouch) {
            currSeekBarThumb = seekBarProgressPressedBtn;
        }
        
        // Half the height of padding on each side keeps the square thumb's centre within the view
        // at progress 0 and at max, so the thumb is not clipped.
        seekBar.setPadding(seekBarHeight/2, 0, seekBarHeight/2, 0);
        seekBar.setThumb(currSeekBarThumb);
    }
    
    private void createSeekBarDrawable() {
        // The track is drawn thinner than the view by holeSize above and below. Example: density 2
        // gives 10px, so a 40px bar shows a 20px track.
        final int holeSize = (int) (5 * getResources().getDisplayMetrics().density);
        final int holeSide1;
        // on Android 6+ the progress layers may be drawn without insets
        if (Build.VERSION.SDK_INT >= 23 && vgData.useAndroid6SeekBarFix) {
            // With the Android 6 fix on API 23 and later, the progress layers get no inset of
            // their own.
            holeSide1 = 0;
        } else {
            holeSide1 = holeSize;
        }
        
        Drawable drawable[] = new Drawable[3];
        
        ColorDrawable colorDrawable;
        InsetDrawable insetDrawable;
        ClipDrawable clipDrawable;
        
        colorDrawable = new ColorDrawable(0xff171717);
        insetDrawable = new InsetDrawable(colorDrawable, 0, holeSize, 0, holeSize);
        drawable[0] = insetDrawable;
        
        colorDrawable = new ColorDrawable(0xff5a5a5a);
        insetDrawable = new InsetDrawable(colorDrawable, 0, holeSide1, 0, holeSide1);
        // Clipping from the left lets the drawable level set by the seek bar reveal the filled
        // share of the track.
        clipDrawable = new ClipDrawable(insetDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        drawable[1] = clipDrawable;
        
        colorDrawable = new ColorDrawable(0xffdd1001);
        insetDrawable = new InsetDrawable(colorDrawable, 0, holeSide1, 0, holeSide1);
        clipDrawable = new ClipDrawable(insetDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        drawable[2] = clipDrawable;
        
        LayerDrawable layerDrawable = new LayerDrawable(drawable);
        // SeekBar finds the background, secondary progress and progress layers by these ids.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        
        seekBar.setProgressDrawable(layerDrawable);

    }

}
