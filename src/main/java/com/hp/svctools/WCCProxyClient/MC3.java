package com.hp.svctools.WCCProxyClient;

/**
 * The operations of the MC3 agent on a node, reached through its proxy.
 */
public interface MC3 {

	public int setDebug(int debugValue);

	public String[] ssidgen();

	public String[] getEntitlement();

	public String getLocale();

	public void close();
}
