// Stand-in for Google Analytics' com.google.android.gms.analytics.StandardExceptionParser.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/**
 * Makes a short description of an exception for an exception hit.
 */
public class StandardExceptionParser {

    /**
     * The package list, which would pick the stack frame to report, is not used: the top frame of
     * the root cause is reported.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    /**
     * "ExceptionClass (@Class:method:line) {threadName}" from the root cause of t.
     */
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace != null && trace.length > 0) {
            StackTraceElement element = trace[0];
            sb.append(" (@").append(element.getClassName()).append(':')
                    .append(element.getMethodName()).append(':')
                    .append(element.getLineNumber()).append(')');
        }
        if (threadName != null) {
            sb.append(" {").append(threadName).append('}');
        }
        return sb.toString();
    }
}
