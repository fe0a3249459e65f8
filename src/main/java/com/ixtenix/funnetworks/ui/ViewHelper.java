package com.ixtenix.funnetworks.ui;

import android.view.View;
import android.widget.ImageView;

import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;

public abstract class ViewHelper
{

    /**
     * Must be set before the first showView() call to have any effect.
     */
    protected boolean initViewOnFirstShow = false;
    protected boolean viewInitialised = false;
    protected View mainView;
    private boolean isShown = false;
    private ImageView backgroundImageView;
    private int backgroundImageDrawableRID;

    /**
     * Method for showing view. This method does some logical operation and eventually calls implemented method {@link #showViewInternal()}
     * Before {@link #showViewInternal()} is called this method also checks if view needs to be initialized by calling {@link #initViewInternal()}
     * If implemented method {@link #showViewInternal()} refuses to show view this method won't do anything.
     *
     * @return whether the view is shown
     */
    public boolean showView()
    {
        // Calling this while already shown returns true without calling showViewInternal() again.
        if (!isShown)
        {
            // Runs at most once. It is marked done even if showViewInternal() then refuses, and a
            // later hide and show does not repeat it.
            if (initViewOnFirstShow && !viewInitialised)
            {
                initViewInternal();
                viewInitialised = true;
            }

            if (showViewInternal())
            {
                if (backgroundImageView != null)
                {
                    // The bitmap is decoded on every show and released on hide, so it is held only
                    // while shown. mainView must be set by then.
                    backgroundImageView.setImageBitmap(UnscaledBitmapLoader.decodeResource(mainView.getResources(), backgroundImageDrawableRID));
                }

                isShown = true;
            }
        }

        return isShown;
    }

    /**
     * Method for initialising of view. Called once from showView when initViewOnFirstShow is set.
     * Override this to initialise the view.
     */
    protected void initViewInternal()
    {
        // init view here
    }

    /**
     * Implemented method for showing view.
     * This is only called after some logical operation is done by showView and possible operations of view's initialisation are complete
     *
     * @return whether the view was shown
     */
    protected abstract boolean showViewInternal();

    /**
     * Method for hiding view. This method does some logical operation and eventually calls implemented method {@link #hideViewInternal()}
     * If implemented method {@link #hideViewInternal()} refuses to hide view this method won't do anything.
     *
     * @return whether the view is still shown
     */
    public boolean hideView()
    {
        // Note the inverted result: true means the view is still shown, either because
        // hideViewInternal() refused or it was never shown... the latter returns false.
        if (isShown)
        {
            if (hideViewInternal())
            {
                if (backgroundImageView != null)
                {
                    backgroundImageView.setImageDrawable(null);
                }
                isShown = false;
            }
        }

        return isShown;
    }

    /**
     * Implemented method for hiding view.
     * This is only called by hideView while the view is shown.
     *
     * @return whether the view was hidden
     */
    protected abstract boolean hideViewInternal();

    @Deprecated
    public void logEvent(String id, Object... objects)
    {

    }

    /**
     * Pass null as the view to stop loading and unloading the background.
     */
    public void setLoadUnloadBackgroundView(ImageView backgroundImageView, int backgroundImageDrawableRID)
    {
        this.backgroundImageView = backgroundImageView;
        this.backgroundImageDrawableRID = backgroundImageDrawableRID;
    }

    public boolean isShown()
    {
        return isShown;
    }

    public View getMainView()
    {
        return mainView;
    }
}
