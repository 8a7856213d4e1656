/*
 * Reports through one query whether its implementer has been shut down.
 */
package com.veltania.OCI.BiDir;

interface ShutdownStatus {
    boolean isShutdown();
}
