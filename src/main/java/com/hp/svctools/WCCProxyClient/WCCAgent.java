package com.hp.svctools.WCCProxyClient;

import java.net.Socket;

/**
 * A client of the proxy on a node.
 */
public class WCCAgent extends PrivInterface {

	public WCCAgent(int port, String node) {
		this(port, node, KmaxTry);
	}

	public WCCAgent(int port, String node, int maxTry) {
		super((short) maxTry, port, node, null);
	}

	public WCCAgent(Socket sock) {
		super((short) 0, 0, null, sock);
	}

	/**
	 * No connection, for an agent under test.
	 */
	protected WCCAgent() {
		super();
	}

	/**
	 * Sends a header with command 3, which ends the peer's conversation.
	 */
	public void SendBye() throws PrivException {
		SendPckHdr(new PckHdr(0, (short) 3, (short) 0, 0));
	}
}
