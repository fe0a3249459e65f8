/*
 * Rebuilds a text stack trace into a RuntimeException whose Java stack trace has one synthetic
 * frame per line; the sample frame format is shown beside framePattern. Each line tries
 * framePattern first, then unknownFilePattern for class and method only, and the message depends
 * on whether every line parsed.
 */
package com.ixtenix.funnetworks.exceptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngineException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private static Pattern framePattern = Pattern.compile("(.*)\\.(.*)\\s*\\(.*\\).*/([^/]*).*\\.cs\\s*:\\s*([0-9]+)\\s*\\)\\s*"); //e.g. at MyGame.onClick (GameObject go) in /path/to/Assets/Scripts/MyGame.cs:29)
    private static Pattern unknownFilePattern = Pattern.compile("(.*)\\.(.*)\\s*\\(.*");
    
    static public EngineException getEngineException(String exceptionMessage, String exceptionString) {
        
        // "\r\n" comes first so a CRLF break counts once; an empty input still yields one line,
        // which matches neither pattern.
        String[] lines = exceptionString.split("\r\n|\r|\n");
        boolean cannotParse = false;
        StackTraceElement elements[] = new StackTraceElement[lines.length];
        for (int i = 0; i < elements.length; i++) {
            String cls = "UnparsedCls";
            String method = "UnparsedMethod";
            String filename = "UnparsedFile";
            // The "-99" default keeps parseInt valid when no line number was found.
            String line = "-99";
            
            Matcher matcher = framePattern.matcher(lines[i]);
            if (matcher.find()) {
                try {
                    
                    // group 0 is the whole match
                    cls = matcher.group(1);
                    method = matcher.group(2);
                    // For the sample frame, filename is "MyGame" and line is "29".
                    filename = matcher.group(3);
                    line = matcher.group(4);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    cannotParse = true;
                }
                
            } else {
                // Lines without a ".cs:N)" tail keep the default file and line.
                matcher = unknownFilePattern.matcher(lines[i]);
                if (matcher.find()) {
                    try {
                        
                        // group 0 is the whole match
                        cls = matcher.group(1);
                        method = matcher.group(2);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        cannotParse = true;
                    }
                } else {
                    cannotParse = true;
                }
            }
            elements[i] = new StackTraceElement(
                    cls,
                    method,
                    filename,
                    Integer.parseInt(line));
        }
        
        // If any line fit neither pattern, the raw text becomes the message so nothing is lost.
        if (cannotParse) {
            return new EngineException(exceptionString, elements);
        } else {
            return new EngineException(exceptionMessage, elements);
        }
    }
    
    private EngineException(String detailMessage, StackTraceElement[] stackTraceElements) {
        super(detailMessage);
        // Replaces the trace captured at construction with the parsed frames.
        setStackTrace(stackTraceElements);
    }
}
