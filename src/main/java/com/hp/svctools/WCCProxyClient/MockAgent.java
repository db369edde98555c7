/*
 * Contract for a handler that MockWCCProxy hands an event-reader connection to after the
 * handshake.
 */
package com.hp.svctools.WCCProxyClient;

public interface MockAgent  {

    void serve(PrivInterface pi);
}
