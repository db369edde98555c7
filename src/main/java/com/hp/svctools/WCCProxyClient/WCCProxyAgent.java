package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;

import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A client of one agent behind the proxy on a node; getAgent opens it.
 */
public abstract class WCCProxyAgent extends WCCAgent {
	private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.WCCPROXY);

	/** Set for an agent with no connection; close then says no bye. */
	protected boolean m_testing = false;
	private String m_node = null;

	public WCCProxyAgent(int port, String node, int maxTry) {
		super(port, node, maxTry);
		m_node = node;
	}

	public WCCProxyAgent() {
		super();
	}

	public WCCProxyAgent(Socket sock) {
		super(sock);
	}

	public abstract boolean unitTest(String[] args);

	/**
	 * Builds agentClass through its (String node, int port, int maxTry) constructor, asks the
	 * proxy for the agent with code and handshakes. Returns null, after logging why, when the
	 * connection fails or the proxy's version is below minProxyVersion; else records the node in
	 * clients.
	 */
	public static WCCProxyAgent getAgent(Class agentClass, short code, String node, int port,
			Hashtable<String, String> clients, int minProxyVersion, int maxTry) {
		WCCProxyAgent agent = null;
		try {
			Constructor con = agentClass.getConstructor(String.class, int.class, int.class);
			agent = (WCCProxyAgent) con.newInstance(node, port, maxTry);
			agent.SendPckHdr(new PckHdr(0, code, (short) 0, 0));
			agent.clientHandshake();
			if (agent.m_peerVersion < minProxyVersion) {
				s_logger.warning("Proxy on " + node + " is version " + agent.m_peerVersion
						+ ", below " + minProxyVersion);
				agent.Disconnect();
				agent = null;
			} else {
				clients.put(node, agentClass.getName());
			}
		} catch (PrivException e) {
			s_logger.warning("Could not reach agent " + code + " on " + node + ": " + e.getMessage());
			agent.Disconnect();
			agent = null;
		} catch (Exception e) {
			s_logger.log(Level.SEVERE, "Could not build agent " + agentClass.getName(), e);
			agent = null;
		}
		return agent;
	}

	/**
	 * Says bye, closes the connection and removes the node from clients.
	 */
	public void close(Hashtable<String, String> clients) {
		if (!m_testing) {
			try {
				SendBye();
			} catch (PrivException e) {
				s_logger.log(Level.FINE, "Could not say bye to " + m_node, e);
			}
			Disconnect();
		}
		if (m_node != null) {
			clients.remove(m_node);
		}
	}
}
