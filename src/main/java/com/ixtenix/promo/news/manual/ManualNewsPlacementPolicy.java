package com.ixtenix.promo.news.manual;

/**
 * Where a manual news may open: DEFAULT from the news button, PLACEMENT on placements the game
 * names (NewsPlugin.openManualNewsOnPlacement).
 */
public enum ManualNewsPlacementPolicy {
    DEFAULT, PLACEMENT
}
