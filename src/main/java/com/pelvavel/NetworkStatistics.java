package com.pelvavel;

/**
 * The license server's traffic in a minute starting at the timestamp (seconds)
 */
public class NetworkStatistics {

	public long timestamp;
	public int users;
	public long data;
}
