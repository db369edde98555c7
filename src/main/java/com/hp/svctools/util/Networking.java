package com.hp.svctools.util;

import com.hp.svctools.LoggerRegistry;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps some operations on the network layer and caches their results to reduce the number
 * of calls to the network layer.
 *
 */
public class Networking {
    
    /** s_logger is used for logging tracing messages. */
    private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.UTIL);
    
    /** Cached host name of this machine. */
    private String hostName;

    /** Cached address string of this machine. */
    private String hostAddress;
    
    /**
     * Private so that instances come only from getNetworkingInstance.
     */
    private Networking() {
		super();
    }
    
    private static Networking networking;

    /**
     * Get the single instance of the <code>Networking</code> object.
     * 
     * @return The single instance of the <code>Networking</code> object.
     */
    public synchronized static Networking getNetworkingInstance() {
        // Synchronized so that concurrent first calls create only one instance.
        if (networking == null) {
            networking = new Networking();
        }
        return networking;
    }
    
    public String getThisMachineHostName() {
    	// If the lookup fails, hostName stays null. This call returns null and the next call tries
    	// again.
    	if (hostName == null) {    	
	        try
	        {
	            InetAddress inetAddress = InetAddress.getLocalHost();
	            hostName = inetAddress.getHostName();
	        }
	        catch( UnknownHostException uhe )
	        {
	            s_logger.log(Level.SEVERE, "Problem getting the director's host InetAddress -> ", uhe);
	        } catch (Exception e) {
	            s_logger.log(Level.SEVERE, "Problem getting the director's host name -> ", e );
	        }
    	}
        return hostName;
    }

    public String getThisMachineAddress() {
    
        // As with the host name, a failed lookup leaves this null, so later calls retry.
        if (hostAddress == null) {
            
            try
            {
                InetAddress addr=InetAddress.getLocalHost();
                hostAddress=addr.getHostAddress();
            }
            catch ( UnknownHostException uhe)
            {
                
                 s_logger.log(Level.SEVERE, "Problem getting the director's host InetAddress when getting host's address -> ", uhe);

            } catch (Exception e) {
                s_logger.log(Level.SEVERE, "Problem getting the director's address string -> ",e );
            }
        }
        return hostAddress;
    }
    
	/**
	 * Clears both cached values so the next getter calls query the network layer again.
	 */
	public void reset() {
		hostName = null; 
		hostAddress = null;
	}
}
