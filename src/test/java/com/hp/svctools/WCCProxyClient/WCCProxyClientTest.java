/*
 * Drives a client end to end through MockWCCProxy. getAgent connects with code 500, handshakes and
 * records the node in clients. Commands with their int items then reach SumAgent, whose byte
 * answers come back, and close removes the node again. The second test checks that getAgent
 * returns null and leaves clients empty when the proxy's version is too low or when nothing
 * listens.
 */
package com.hp.svctools.WCCProxyClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.Test;

public class WCCProxyClientTest {

	/** A client of agent code 500, built by getAgent. */
	public static class SumClient extends WCCProxyAgent {
		/**
		 * getAgent builds the client by reflection through a public (String, int, int)
		 * constructor, so this signature must stay.
		 */
		public SumClient(String node, int port, int maxTry) {
			super(port, node, maxTry);
		}

		public boolean unitTest(String[] args) {
			return false;
		}
	}

	/** Answers each command with the sum of the two ints sent, as text. */
	static class SumAgent extends DefaultMockAgent {
		public boolean dispatch(PrivInterface pi, PckHdr packet) {
			try {
				// The items follow the header the client sent. The answer is always one byte item,
				// whatever the command code.
				int[] in = pi.GetIntData();
				byte[] out = ("sum " + (in[0] + in[1])).getBytes();
				pi.SendByteData(out, out.length, true);
				return true;
			} catch (PrivException e) {
				return false;
			}
		}
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free port. The socket is closed so the proxy or
		// stub can bind the port next.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void proxyHandsCode500ToItsAgentUntilShutdown() throws Exception {
		int port = freePort();
		MockWCCProxy proxy = new MockWCCProxy(port);
		proxy.setEvtReaderAgent(new SumAgent());
		Hashtable<String, String> clients = new Hashtable<String, String>();

		SumClient client = (SumClient) WCCProxyAgent.getAgent(SumClient.class, (short) 500,
				"localhost", port, clients, DefaultMC3.MIN_PROXY_VERSION, 1);
		assertNotNull(client);
		assertTrue(clients.containsKey("localhost"));
		// The mock proxy runs in this JVM, so the OS it reports in the handshake matches this
		// side's.
		assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version"),
				client.getPeerOSVersion());

		// little-endian ints, and only the first count of them cross
		client.SendPckHdr(new PckHdr(0, (short) 501, (short) 0, 8));
		// Count 2 sends only 40 and 2, never 99. netOrder false sends them byte-swapped with the
		// little-endian type byte, and GetData swaps them back, so the sum is 42.
		client.SendIntData(new int[] { 40, 2, 99 }, 2, false, true);
		assertEquals("sum 42", new String(client.GetByteData()));

		client.SendPckHdr(new PckHdr(0, (short) 501, (short) 0, 8));
		// The agent answers with a byte item. GetIntData sees the byte type marker and throws
		// instead of misreading the bytes as ints.
		client.SendIntData(new int[] { 1, 2 }, 2, true, true);
		try {
			client.GetIntData();
			fail("byte data read as ints");
		} catch (PrivException e) {
			// the item's type travels with it
		}

		client.close(clients);
		assertFalse(clients.containsKey("localhost"));

		proxy.shutdown();
		// The timed join keeps a proxy thread that never ends from hanging the test.
		proxy.m_thread.join(5000);
		assertFalse(proxy.m_thread.isAlive());
	}

	@Test
	public void getAgentGivesNullForAnOldProxyOrNoProxy() throws Exception {
		int port = freePort();
		MockWCCProxy proxy = new MockWCCProxy(port);
		Hashtable<String, String> clients = new Hashtable<String, String>();

		// The minimum is one above KprotocolVersion, so the mock proxy's version falls below it.
		// getAgent disconnects, returns null and records nothing.
		assertNull(WCCProxyAgent.getAgent(SumClient.class, (short) 500, "localhost", port,
				clients, PrivInterface.KprotocolVersion + 1, 1));
		assertTrue(clients.isEmpty());
		proxy.shutdown();
		proxy.m_thread.join(5000);

		// Nothing listens on this fresh port, so the single try fails. getAgent catches the
		// PrivException and returns null.
		assertNull(WCCProxyAgent.getAgent(SumClient.class, (short) 500, "localhost", freePort(),
				clients, DefaultMC3.MIN_PROXY_VERSION, 1));
		assertTrue(clients.isEmpty());
	}
}
