/*
 * Single-method callback that is told whether an operation completed successfully.
 */
package de.zenvano.network.core;

public interface ConnectCallback {
	
	void operationComplete(boolean success);
}
