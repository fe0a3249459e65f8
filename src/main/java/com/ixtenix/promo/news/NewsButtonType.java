package com.ixtenix.promo.news;

import java.util.Locale;

/**
 * Style of a creative's play button, named in the news data ("buttonType").
 */
public enum NewsButtonType {
    SKY, BLUE, BLUE_WHITE, BLUE_GRADIENT, BLUE_RED, DEEP_BLUE, DARK_BLUE, NAVY_BLUE, PINK, PINK_WHITE,
    LILA, VIOLET, VIOLET_WHITE, RED, LIGHT_RED, BORDEAUX, WINE, YELLOW, GOLD, WHITE, WHITE_RED,
    WHITE_BLACK, GREY, ORANGE, GREEN, TOM_GREEN, BLACK, NO_BUTTON;

    /** Unknown or missing names give LILA, the style the page falls back to. */
    public static NewsButtonType parse(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.US));
        } catch (RuntimeException e) {
            return LILA;
        }
    }
}
