package com.ixtenix.funnetworks.exceptions;

/**
 * Marks an "application not responding" report: {@link TopExceptionHandler} sends a throwable whose
 * cause is an ANRException as an ANR, with the stacks of all threads.
 */
public class ANRException extends Exception {

    private static final long serialVersionUID = 1L;
}
