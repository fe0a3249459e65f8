package com.ixtenix.promo.news.auto;

import com.ixtenix.promo.news.NewsCreativeDataParser;

/**
 * Parses the creatives of auto news (the common creative format).
 */
public class AutoNewsCreativeDataParser extends NewsCreativeDataParser {
}
