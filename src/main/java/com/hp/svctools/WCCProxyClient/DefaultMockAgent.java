/*
 * Reads packet headers from one connection and passes each to the subclass's dispatch until
 * command 3 arrives, dispatch returns false, or an exception ends the loop.
 */
package com.hp.svctools.WCCProxyClient;

abstract public class DefaultMockAgent implements MockAgent {

	public abstract boolean dispatch(PrivInterface pi, PckHdr packet);

	public void serve(PrivInterface pi) {
		try {
			boolean running = true;
			while (running) {
				PckHdr packet = pi.getHeaderPck();
				if (3 == packet.m_Cmd) {
					running = false;
				} else {
					running = dispatch(pi, packet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
