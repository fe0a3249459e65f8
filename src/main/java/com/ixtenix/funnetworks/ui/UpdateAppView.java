/*
 * Custom banner view that shows an app-update prompt with a title, an action label, an optional
 * icon and a background image. After inflation, init looks up the child views and fills them
 * either from the update title, icon and action that GridManager returns, or from the built-in
 * strings and icon; a custom font, if it loads, then restyles the text and hides the icon. Clicks
 * on the whole view are redirected to the inner layout. When GridManager reports a privacy update,
 * delayed posts wait a fixed five seconds and hiding the view calls GridManager.getUpdateUrl.
 */
package com.ixtenix.funnetworks.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;

public class UpdateAppView extends RelativeLayout
{

    private TextView textNewUpdateAvailable;
    private TextView textUpdateNow;
    private ImageView backgroundImage;
    private ImageView closeButton;
    private ImageView icon;
    private View innerLayout;
    /**
     * Kept for the GridManager lookups; it is the same context the superclass was given.
     */
    private Context context;

    public UpdateAppView(Context context)
    {
        super(context);
        this.context = context;
    }

    public UpdateAppView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public UpdateAppView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Child views exist only once inflation is finished, so lookups cannot happen in the
        // constructors.
        init();
    }

    private void init()
    {
        textNewUpdateAvailable = (TextView)findViewById(R.id.update_app_text_new_update_available);
        textUpdateNow = (TextView)findViewById(R.id.update_app_text_update_now);
        backgroundImage = (ImageView)findViewById(R.id.update_app_background);
        icon = (ImageView)findViewById(R.id.update_app_icon);
        innerLayout = findViewById(R.id.update_app_inner_layout);
        closeButton = (ImageView)findViewById(R.id.update_app_close_button);

        // The custom-banner check writes into icon and the text views, so it must run after the
        // lookups above; if it returns false, the default strings and app icon are used instead.
        if (!shouldShowCustomBanner())
        {
            textNewUpdateAvailable.setText(getResources().getString(R.string.app_update_dialog_title));
            textUpdateNow.setText(getResources().getString(R.string.app_update_dialog_button));
            icon.setImageDrawable(getResources().getDrawable(R.drawable.icon));
            icon.setVisibility(VISIBLE);
        }


        Typeface extraBoldTypeface = Util.loadCustomFont(getContext().getString(R.string.info_web_screen_extra_bold_typeface), getContext().getAssets());
        Typeface semiBoldTypeface = Util.loadCustomFont(getContext().getString(R.string.info_web_screen_semi_bold_typeface), getContext().getAssets());
        // Only the extra-bold font is checked for null. When it loads, the action label is
        // upper-cased and the icon is hidden even if a custom banner icon was set above.
        if (extraBoldTypeface != null)
        {
            textUpdateNow.setText(textUpdateNow.getText().toString().toUpperCase());
            textUpdateNow.setTypeface(extraBoldTypeface);
            textNewUpdateAvailable.setTypeface(semiBoldTypeface);
            icon.setVisibility(GONE);
        }
    }

    public void destroyView()
    {
        backgroundImage.setImageDrawable(null);
        // Clears the background drawables so the bitmaps are no longer referenced by this view;
        // the views themselves are not detached.
        innerLayout.setBackgroundDrawable(null);
        icon.setImageDrawable(null);
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        // The outer layout itself never receives the listener, so clicks outside the inner layout
        // are not handled.
        innerLayout.setOnClickListener(l);
    }

    private boolean shouldShowCustomBanner()
    {
        // A custom banner needs both a title and an icon name; if either is empty, the defaults
        // apply.
        if (TextUtils.isEmpty(GridManager.getUpdateTitle(context)) || TextUtils.isEmpty(GridManager.getUpdateIcon(context)))
        {
            return false;
        } else
        {
            // The icon name is treated as a drawable resource name in this package; an unknown
            // name yields 0 and the icon is hidden, but the custom title is still shown.
            int drawableIconId = getResources().getIdentifier(GridManager.getUpdateIcon(context), "drawable", getContext().getPackageName());
            if (drawableIconId == 0)
            {
                icon.setVisibility(GONE);
            } else
            {
                icon.setImageDrawable(getResources().getDrawable(drawableIconId));
                icon.setVisibility(VISIBLE);
            }
            getTextNewUpdateAvailable().setText(GridManager.getUpdateTitle(context));
            // Without an action text, the action label is hidden entirely instead of falling back
            // to the default button text.
            if (!TextUtils.isEmpty(GridManager.getUpdateAction(context)))
            {
                getTextUpdateNow().setText(GridManager.getUpdateAction(context));
                getTextUpdateNow().setVisibility(VISIBLE);
            } else
            {
                getTextUpdateNow().setVisibility(GONE);
            }
            return true;
        }
    }

    public TextView getTextUpdateNow()
    {
        return textUpdateNow;
    }

    public void setTextUpdateNow(String textUpdateNow)
    {
        this.textUpdateNow.setText(textUpdateNow);
    }

    public void setTextUpdateNow(int textUpdateNowResource)
    {
        this.textUpdateNow.setText(textUpdateNowResource);
    }

    public TextView getTextNewUpdateAvailable()
    {
        return textNewUpdateAvailable;
    }

    public void setTextNewUpdateAvailable(String textNewUpdateAvailable)
    {
        this.textNewUpdateAvailable.setText(textNewUpdateAvailable);
    }

    public void setTextNewUpdateAvailable(int textNewUpdateAvailableResource)
    {
        this.textNewUpdateAvailable.setText(textNewUpdateAvailableResource);
    }

    public ImageView getBackgroundImage()
    {
        return backgroundImage;
    }

    public void setBackgroundImage(Bitmap backgroundImage)
    {
        this.backgroundImage.setImageBitmap(backgroundImage);
        // The same bitmap backs both the image view and the inner layout's background.
        this.innerLayout.setBackgroundDrawable(new BitmapDrawable(backgroundImage));
    }

    public void setBackgroundImage(int drawableRID)
    {
        this.backgroundImage.setImageResource(drawableRID);
        this.innerLayout.setBackgroundResource(drawableRID);
    }

    public ImageView getIcon()
    {
        return icon;
    }

    public void setIcon(ImageView icon)
    {
        // Only the stored reference changes; the view hierarchy and the view that destroyView
        // clears follow the new reference.
        this.icon = icon;
    }

    public View getInnerLayout()
    {
        return innerLayout;
    }

    public void setInnerLayout(View innerLayout)
    {
        this.innerLayout = innerLayout;
    }

    public ImageView getCloseButton()
    {
        return closeButton;
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // Runs after the visibility change, and only when the view is being removed from layout,
        // not when it is made INVISIBLE.
        if (visibility == GONE && GridManager.isPrivacyUpdate(getContext()))
        {
            GridManager.getUpdateUrl(getContext(), true);
        }
    }

    @Override
    public boolean postDelayed(final Runnable action, long delayInMillis)
    {
        //In case of a privacy update the delay is forced to 5 seconds.
        if (GridManager.isPrivacyUpdate(getContext()))
        {
            // Overrides any requested delay, so a post of 0 ms or 60000 ms both run after 5000 ms.
            delayInMillis = 5000;
        }
        return super.postDelayed(action, delayInMillis);
    }
}
