package com.ixtenix.funnetworks.exceptions;

import android.content.Context;

import com.ixtenix.funnetworks.util.Util;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Body of a crash, ANR or non-fatal report, serialised with Jackson by
 * {@link TopExceptionHandler#sendStackTrace}. {@code ts} is also signed and sent in the query.
 */
public class ErrorObject {

    /** Creation time in ms; the report's signature is made over it. */
    @JsonProperty("ts") final long ts;
    /** The trace, one entry per line. */
    @JsonProperty("lines") final String[] lines;
    @JsonProperty("appId") final String appId;
    @JsonProperty("pid") final String pid;
    @JsonProperty("packageName") final String packageName;
    @JsonProperty("appVersion") final String appVersion;
    @JsonProperty("versionCode") final int versionCode;

    public ErrorObject(Context context, String[] lines, String appId, String pid) {
        this.ts = System.currentTimeMillis();
        this.lines = lines;
        this.appId = appId;
        this.pid = pid;
        this.packageName = context.getPackageName();
        this.appVersion = Util.getVersionName(context);
        this.versionCode = Util.getVersionCode(context);
    }
}
