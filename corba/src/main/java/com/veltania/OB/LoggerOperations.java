/*
 * Logging calls for two severities, each taking a message string.
 */
package com.veltania.OB;

public interface LoggerOperations {
    void error(String msg);

    void warning(String msg);
}
