package com.hp.svctools.WCCProxyClient;

/**
 * The header that starts each exchange with a proxy or agent. m_Cmd is the service code or
 * command (3 says bye); it crosses the wire as its four values, in this order.
 */
public class PckHdr {
	public int m_Id;
	public short m_Cmd;
	public short m_Flags;
	public int m_Len;

	public PckHdr(int id, short cmd, short flags, int len) {
		m_Id = id;
		m_Cmd = cmd;
		m_Flags = flags;
		m_Len = len;
	}
}
