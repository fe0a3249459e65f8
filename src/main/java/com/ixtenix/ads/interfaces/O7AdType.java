package com.ixtenix.ads.interfaces;

/**
 * Kinds of ads; each has its own adapter map in the registry and its own grid provider list.
 */
public enum O7AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE_AD,
    FLOATER,
    GAME_AD_INLINE_BANNER
}
