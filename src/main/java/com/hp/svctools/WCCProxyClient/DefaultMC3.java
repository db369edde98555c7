/*
 * Talks to a remote MC3 service through the proxy agent connection that this class extends. Each
 * command sends a packet header carrying a command code (1701 ssidgen, 1702 setDebug, 1703
 * getLocale), reads an int status, and then reads reply data with getResults and GetData, all
 * while holding a lock on this object. getEntitlement chains ssidgen and getLocale, and parses the
 * key=value text that ssidgen returns. The debug level stored by setDebug changes what later
 * ssidgen calls return, and main drives these calls from the command line.
 */
package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultMC3 extends WCCProxyAgent implements MC3 {
    /**
     * Shared by every instance: getMC3 passes it to getAgent and close passes it to close, so both
     * work on the same static table.
     */
    private static Hashtable<String, String> s_clients = new Hashtable<String, String>();
    /**
     * Changed only after the remote side accepts a setDebug call; ssidgen reads bit 0 of it.
     */
    private int m_debugLevel = 0;

    public static final int MIN_PROXY_VERSION = 132;
    private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.MC3);

   /**
    * Uses port 7920 and PrivInterface.KmaxTry as maxTry, the same values main relies on when no
    * -port is given.
    */
   public static MC3 getMC3(String node) {
        return getMC3(node, 7920, PrivInterface.KmaxTry);
    }

    public static MC3 getMC3(String node, int port) {
        return getMC3(node, port, PrivInterface.KmaxTry);
    }

    public static MC3 getMC3(String node, int port, int maxTry) {
        // Service number 1700 and the shared table go to getAgent; main treats a null result as a
        // failed connection.
        return (MC3) getAgent(DefaultMC3.class, (short) 1700, node, port,
                s_clients, MIN_PROXY_VERSION, maxTry);
    }

    public void close() {
        close(s_clients);
    }

    public DefaultMC3(String node, int port, int maxTry) {
        super(port, node, maxTry);
    }

    /**
     * Sets m_testing and gives the superclass no node or port.
     */
    public DefaultMC3() {
        m_testing = true;
    }

    protected DefaultMC3(Socket sock) {
        super(sock);
    }

    @Override
    public boolean unitTest(String[] args) {
        return false;
    }

    /**
     * Logs the failure at INFO and returns without throwing. Status -2 gets a not-installed
     * message and any other status gets a generic one. In both branches getResults reads the error
     * text that follows the status, so that part of the reply is read before the next command.
     */
    private void handleError(String command, int status) throws PrivException {
        StringBuffer strBuf = null;
        if (status == -2) { // MC3 is not installed
            strBuf = new StringBuffer("MC3 is not installed on node "
                    + getPeerHostname() + " " + getPeerOSVersion() + "\n");
            strBuf.append("  Remote OS: " + getPeerOSVersion() + "\n");
            strBuf.append("  Error msg: " + getResults());
            s_logger.info(strBuf.toString());
        }
        else {
            strBuf = new StringBuffer("MC3 " + command + ": failure status "
                    + status + "\n");
            strBuf.append("  Remote OS: " + getPeerOSVersion() + "\n");
            strBuf.append("  Error msg: " + getResults());
            s_logger.info(strBuf.toString());
        }
    }

    /**
     * Reads one reply. If the first GetData value is a byte array, it is the whole reply.
     * Otherwise it is taken as an int array whose first element 1 means another byte chunk
     * follows, and each chunk is read, then the next flag. Each chunk gets a trailing newline, so
     * flags 1, "ab", 1, "cd", 0 give "ab\ncd\n". If the first flag is not 1, no chunk is read and
     * null is returned.
     */
    private String getResults() throws PrivException {
        LinkedList<String> lines = new LinkedList<String>();
        String ret = null;

        Object thisData = GetData();
        if (!(thisData instanceof byte[])) {
            int[] more = (int[]) thisData;
            while (more[0] == 1) {
                byte[] tmp = GetByteData();
                lines.add(new String(tmp));
                more = GetIntData();
            }
        }
        else {
            lines.add(new String((byte[]) thisData)); // one chunk only
        }

        if (!lines.isEmpty()) {
            StringBuffer tmp = new StringBuffer();
            while (lines.size() > 0) {
                tmp.append(lines.removeFirst()).append("\n");
            }
            ret = tmp.toString();
        }

        return ret;
    }

    /**
     * Sends command 1702 with the new level as a single int and returns the remote status, where 0
     * is success and a negative value is failure. The stored level changes only on success. On
     * failure handleError logs the reason, and any exception is logged at SEVERE and swallowed.
     */
    public int setDebug(int debugValue) {
        int ret = 0;
        try {
            // Holding the lock keeps this header, payload and status read from interleaving with
            // another thread's command on the same connection.
            synchronized (this) {
                PckHdr cmdPck = new PckHdr(0, (short) 1702, (short) 0, 4);
                SendPckHdr(cmdPck);
                int[] debugArr = new int[1];
                debugArr[0] = debugValue;
                SendIntData(debugArr, 1, true, true);
                int[] status = GetIntData();
                ret = status[0]; // 0=success, < 0 == failure
                if (ret < 0) {
                    handleError("MC3::setDebug", ret);
                }
                else {
                    m_debugLevel = debugValue;
                }
            }
        }
        catch (Exception e) {
            s_logger.log(Level.SEVERE, "Exception while changing MC3 debug level", e);
        }
        return ret;
    }

    /**
     * On success returns two strings, read with two GetData calls after getResults has read a
     * first reply that is only logged; main prints them as the CSID and OSID files. Returns null
     * on a negative status, on any exception, or when debug bit 0 is set, in which case the first
     * reply is printed to standard error instead.
     */
    public String[] ssidgen() {
        String[] ret = null;
        try {
            synchronized (this) {
                PckHdr cmdPck = new PckHdr(0, (short) 1701, (short) 0, 4);
                SendPckHdr(cmdPck);
                int[] status = GetIntData();
                int retStatus = status[0]; // 0 = success; < 0 = failure
                if (retStatus < 0) {
                    handleError("ssidgen", retStatus);
                }
                else if ((m_debugLevel & 0x1) == 1) { // debug level 1
                    System.err.println("Cmd for ssidgen: " + getResults());
                    ret = null;
                }
                else {
                    ret = new String[2];
                    String results = getResults();
                    s_logger.info("MC3 Results: " + results);
                    ret[0] = new String((byte[]) GetData());
                    ret[1] = new String((byte[]) GetData());
                }
            }
        }
        catch (Exception e) {
            s_logger.log(Level.SEVERE, "Exception while calling MC3 ssidgen", e);
        }
        return ret;
    }

    /**
     * Parses line-based key=value text, splitting each line at its first '=' and trimming both
     * sides, so "SystemModel = Srv (AB1)" maps SystemModel to "Srv (AB1)" and a value may itself
     * contain '='. Lines without '=', or starting with it, are skipped. A repeated key keeps its
     * last value, and empty text gives an empty table.
     */
    public static Hashtable<String, String> convertCfg(String cfg) {
        Hashtable<String, String> ret = new Hashtable<String, String>();
        BufferedReader in = new BufferedReader(new StringReader(cfg));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int pos;
                if ((pos = line.indexOf("=")) > 0) {
                    String key = line.substring(0,pos).trim();
                    String value = line.substring(pos+1).trim();
                    ret.put(key, value);
                }
            }
            in.close();
        }
        catch (IOException e) {
            s_logger.log(Level.SEVERE, "Error converting config data", e);
        }
        return ret;
    }

    /**
     * Returns null when ssidgen does. Otherwise returns a four-element array of serial number,
     * product number, locale from getLocale and a warranty lookup URL, built from the first
     * ssidgen string.
     */
    public String[] getEntitlement() {
        String[] ret = null;
        String[] retVal = ssidgen();
        if (retVal != null) {
            ret = new String[4];
            Hashtable<String, String> ht = convertCfg(retVal[0]);
            ret[0] = ht.get("UserApprovedSystemSerialNumber");
            // Falls back to the auto-detected serial when the user-approved one is missing or
            // empty.
            if ((ret[0]==null) || "".equals(ret[0])) {
                ret[0] = ht.get("AutoDetectedSystemSerialNumber");
            }
            String tmp = ht.get("SystemModel");
            int pos;
            // Keeps only the text inside the parentheses, so "Srv (AB1)" gives "AB1". With no '('
            // after the first character the whole model is kept, and with no later ')' everything
            // after '(' is kept.
            if ((tmp != null) && ((pos = tmp.indexOf("(")) > 0)) {
                tmp = tmp.substring(pos+1);
                if ((pos = tmp.indexOf(")")) > 0) {
                    tmp = tmp.substring(0, pos);
                }
            }
            ret[1] = tmp;
            // Makes a second round trip to the remote side. It may return null, and the URL below
            // then carries the text null as the country.
            ret[2] = getLocale();
            // The URL is built only when both serial and product number are known. The
            // one-argument URLEncoder.encode uses the platform default charset, and the country is
            // appended unencoded.
            if ((ret[0] != null) && (ret[1] != null)){
                ret[3] = "http://warranty.example/bizsupport/TechSupport/WarrantyResults.jsp?"
                    + "sn=" + URLEncoder.encode(ret[0])
                    + "&pn=" + URLEncoder.encode(ret[1])
                    + "&country=" + ret[2];
            } else {
                ret[3] = null;
            }
        }
        return ret;
    }

    /**
     * Sends command 1703. Status 0 or 1 is accepted and the trimmed reply is returned; any other
     * status goes to handleError and null is returned. With status 0, a reply whose first token is
     * "C" is reported as null, while status 1 keeps the text as it is. An all-blank reply with
     * status 0 makes nextToken throw; the catch logs it and the empty string is returned.
     */
    public String getLocale() {
        String ret = null;
        try {
            synchronized (this) {
                PckHdr cmdPck = new PckHdr(0, (short) 1703, (short) 0, 4);
                SendPckHdr(cmdPck);
                int[] status = GetIntData();
                int retStatus = status[0]; // 0 = success; < 0 = failure
                if ((retStatus != 1) && (retStatus != 0)) {
                    handleError("getLocale", retStatus);
                }
                else {
                    ret = getResults();
                    if (ret != null) {
                        ret = ret.trim();
                    }
                    if ((retStatus == 0) && (ret != null)) {
                        StringTokenizer toker = new StringTokenizer(ret);
                        String locale = toker.nextToken();
                        if (locale.equals("C")) {
                            ret = null;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            s_logger.log(Level.SEVERE, "Exception while calling MC3 getLocale", e);
        }
        return ret;
    }

    /**
     * -cmd is required; -node defaults to localhost and -port to 7920; -test sets the port to 0;
     * -echo sets debug level 1, which makes ssidgen print its reply and return null. An option
     * missing its value, or an unknown option, is ignored.
     */
    public static void main(String[] args) {
        String cmd = null;
        String node = "localhost";
        int port = 7920;
        DefaultMC3 test = null;
        boolean echo = false;

        try {
            for (int i = 0; i < args.length; i++) {
                // Each option that takes a value consumes the next argument through ++i, so the
                // loop does not read that value as an option.
                if (args[i].equals("-cmd") && ((i + 1 < args.length))) {
                    cmd = args[++i];
                }
                else if (args[i].equals("-node") && ((i + 1 < args.length))) {
                    node = args[++i];
                }
                else if (args[i].equals("-port") && ((i + 1 < args.length))) {
                    // A non-numeric port throws NumberFormatException, which the catch at the end
                    // prints as a stack trace.
                    port = Integer.parseInt(args[++i]);
                }
                else if (args[i].equals("-test")) {
                    port = 0;
                }
                else if (args[i].equals("-echo")) {
                    echo = true;
                }
            }

            // Caught by the same catch at the end, so the usage text is printed as part of a stack
            // trace.
            if (cmd==null)
                throw new UsageException();

            test = (DefaultMC3) DefaultMC3.getMC3(node, port);
            if (test == null) {
                System.out.println("Could not connect to node " + node);
                return;
            }

            // Must run before the command so that an ssidgen call in this run prints its reply
            // instead of returning it.
            if (echo) {
                test.setDebug(1);
            }

            if ("ssidgen".equals(cmd)) {
                String[] retVal = test.ssidgen();
                if (retVal != null) {
                    System.out.println("===== CSID FILE ====");
                    System.out.println(retVal[0]);
                    System.out.println("====================");
                    System.out.println("");
                    System.out.println("===== OSID FILE ====");
                    System.out.println(retVal[1]);
                    System.out.println("====================");
                }
            }
            else if ("entitle".equals(cmd)) {
                String[] retVal = test.getEntitlement();
                if (retVal != null) {
                    System.out.println("SerialNumber:  "+retVal[0]);
                    System.out.println("ProductNumber: "+retVal[1]);
                    System.out.println("Country:       "+retVal[2]);
                    // Null when the serial or product number was missing.
                    if (retVal[3] != null)
                        System.out.println("Warranty URL:  "+retVal[3]);
                }
            }
            else if ("locale".equals(cmd)) {
                System.out.println("locale: "+test.getLocale());
            }
            else {
                throw new UsageException();
            }

            System.out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message carries the full usage text, which printStackTrace in main shows.
     */
    static class UsageException extends Exception {
		private static final long serialVersionUID = 1L;
		public UsageException() {
            super("usage: [-node <nodename>] [-echo] [-test] [-port <portnumber>]\n"+
                    "        -cmd ssidgen\n" +
                    "        -cmd entitle\n" +
                    "        -cmd locale");
        }
    }

}
