/*
 * An empty operations interface: it declares no methods at all.
 */
package com.veltania.OCI.BiDir;

public interface AccFactoryInfoOperations {
}
