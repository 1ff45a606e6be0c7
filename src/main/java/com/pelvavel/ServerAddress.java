/*
 * Holds a trimmed server address that callers complete step by step: check for a protocol or port,
 * then add the default; equality and hashing ignore letter case.
 */
package com.pelvavel;

/**
 * Address of a license server, such as http://localhost:6200
 */
public class ServerAddress {

	private static final String PROTOCOL = "http://";
	private static final String DEFAULT_PORT = ":6200";

	private String address;

	public ServerAddress(String address) {
		this.address = address.trim();
	}

	public boolean verifyProtocol() {
		return address.matches("(?i)https?://.*");
	}

	public void prependProtocol() {
		address = PROTOCOL + address;
	}

	/** @return true when the address names its port */
	public boolean verifyFqdn() {
		return address.matches(".*://[^/]*:\\d+/?");
	}

	public void appendPortAddress() {
		address += DEFAULT_PORT;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ServerAddress && address.equalsIgnoreCase(((ServerAddress) other).address);
	}

	@Override
	public int hashCode() {
		return address.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return address;
	}
}
