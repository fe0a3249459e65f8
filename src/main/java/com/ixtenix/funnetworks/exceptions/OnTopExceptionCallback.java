package com.ixtenix.funnetworks.exceptions;

/**
 * Implemented by the application; {@link TopExceptionHandler} calls it first on an uncaught
 * exception, before the report is written and sent.
 */
public interface OnTopExceptionCallback {

    /** Stops what must not outlive the crash (engine, sounds, open activities). */
    void safelyCloseAndFinish();
}
