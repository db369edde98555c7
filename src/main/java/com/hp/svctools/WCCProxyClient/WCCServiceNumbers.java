package com.hp.svctools.WCCProxyClient;

/**
 * Marks the types that speak a proxy's service codes: MockWCCProxy answers them, and ISEE lists
 * its commands next to its code.
 */
public interface WCCServiceNumbers {
}
