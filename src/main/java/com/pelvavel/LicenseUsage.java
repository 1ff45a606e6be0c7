package com.pelvavel;

/**
 * Licenses of a feature in use at a time (seconds)
 */
public class LicenseUsage {

	public int timestamp;
	public int used;
	public int borrowed;

	public LicenseUsage(int timestamp, int used, int borrowed) {
		this.timestamp = timestamp;
		this.used = used;
		this.borrowed = borrowed;
	}
}
