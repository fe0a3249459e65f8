package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsData;

import java.util.Collection;
import java.util.List;

/**
 * A manual news: its creatives, where it may open and its news button.
 */
public class ManualNewsData extends NewsData {

    private final Collection<ManualNewsPlacementPolicy> placementPolicy;
    private final Button button;

    public ManualNewsData(String id, List<NewsCreativeData> creatives, Collection<ManualNewsPlacementPolicy> placementPolicy,
                          Button button) {
        super(id, creatives);
        this.placementPolicy = placementPolicy;
        this.button = button;
    }

    /** Null when the data names no placements: the news then opens from the button. */
    public Collection<ManualNewsPlacementPolicy> getPlacementPolicy() {
        return placementPolicy;
    }

    public Button getButton() {
        return button;
    }

    /** The news button creative: its image (null for the game's default button) and effect. */
    public static class Button {

        private final String id;
        final String imageUrl;
        private final String buttonEffect;

        public Button(String id, String imageUrl, String buttonEffect) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.buttonEffect = buttonEffect;
        }

        public String getId() {
            return id;
        }

        public String getButtonEffect() {
            return buttonEffect;
        }
    }
}
