/*
 * Shared constants for client and server: the default channel index, timeouts, timer limits and
 * the TCP/UDP channel type.
 */
package de.zenvano.network.core;

public class Commons {

	public static final boolean DEBUG = false;
	public static final int NetworkVersion = 1;
	public static final int DefaulTCPChannel = 0;


	public static final int ClientConnectTimeout = 5000;
	
	public static final int ClientReconnectingTimeout = 5000;
	
	public static final int ClientDisconnectingTimeout = 2500;

	/**
	 * Compared with summed tpf in AbstractServer.update to pace ping rounds.
	 */
	public static final float UpdateTimer = 10;
	
	public static final float PingTimer = 1;
	public static final float KeepaliveTimer = 120;
	

	public static enum ChannelType { TCP, UDP } 
}
