package com.ixtenix.funnetworks.util;

import android.content.Intent;

/**
 * Lets a caller of {@link ActionUtils#openByUri} add flags or extras to the intent before it starts.
 */
public interface IntentCallback {

    void setProperties(Intent intent);
}
