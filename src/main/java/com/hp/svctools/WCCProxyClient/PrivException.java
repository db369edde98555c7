package com.hp.svctools.WCCProxyClient;

/**
 * Thrown by PrivInterface when a connection fails or a peer sends something other than what was
 * asked for.
 */
public class PrivException extends Exception {
	private static final long serialVersionUID = 1L;

	public PrivException(String message) {
		super(message);
	}

	public PrivException(String message, Throwable cause) {
		super(message, cause);
	}
}
