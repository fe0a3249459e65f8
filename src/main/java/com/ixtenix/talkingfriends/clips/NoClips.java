package com.ixtenix.talkingfriends.clips;

import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * The "no clips" entry of the rewarded waterfall: it never has a clip, so a grid that lists only
 * it offers no rewarded videos.
 */
public class NoClips extends ClipProvider<BaseAdManager.GridParams> {

    @Override
    public String getProviderID() {
        return "NoClips";
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public boolean loadClip() {
        return false;
    }

    @Override
    public boolean showClip() {
        return false;
    }

    @Override
    protected BaseAdManager.GridParams newGridParams() {
        return new BaseAdManager.GridParams() {
        };
    }
}
