package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;
import com.hp.svctools.util.Networking;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One end of a connection to a proxy or agent, over TCP. A header crosses the wire as its four
 * values. Each data item after it carries a type byte and an element count before its elements,
 * so GetData can tell an int[] from a byte[].
 */
public class PrivInterface {
	/** How many times a client tries to connect by default. */
	public static final int KmaxTry = 3;
	/** The protocol version that clientHandshake sends. */
	public static final int KprotocolVersion = 140;

	/** Item types: ints in network byte order, ints in little-endian order, bytes. */
	private static final byte KintData = 'I';
	private static final byte KintDataSwapped = 'i';
	private static final byte KbyteData = 'B';

	private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.WCCPROXY);

	private ServerSocket m_listener = null;
	private Socket m_socket = null;
	private DataInputStream m_in = null;
	private DataOutputStream m_out = null;
	/** Why there is no connection; the first send or read reports it. */
	private String m_error = "not connected";
	protected int m_peerVersion = 0;
	private String m_peerHostname = null;
	private String m_peerOSVersion = null;

	/**
	 * No connection at all, for an agent under test.
	 */
	protected PrivInterface() {
	}

	/**
	 * With a socket, talks over it. Else with a node, connects to node:port, trying up to maxTry
	 * times a second apart. With neither, listens on port for Listen. A failure is kept, and the
	 * first send, read or Listen throws it as a PrivException.
	 */
	public PrivInterface(short maxTry, int port, String node, Socket sock) {
		try {
			if ((sock == null) && (node == null)) {
				m_listener = new ServerSocket(port);
			} else {
				for (int i = 1; (sock == null) && (i <= maxTry); i++) {
					try {
						sock = new Socket(node, port);
					} catch (IOException e) {
						m_error = "no connection to " + node + ":" + port + " (" + e.getMessage() + ")";
						s_logger.fine("Try " + i + " of " + maxTry + ": " + m_error);
						if (i < maxTry) {
							Thread.sleep(1000);
						}
					}
				}
				if (sock != null) {
					m_socket = sock;
					m_in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
					m_out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
				}
			}
		} catch (IOException e) {
			m_error = e.toString();
			s_logger.log(Level.WARNING, "Could not open port " + port, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Blocks until a peer connects to the listening port and returns the connection.
	 */
	public PrivInterface Listen() throws PrivException {
		if (m_listener == null) {
			throw new PrivException("Not listening: " + m_error);
		}
		try {
			return new PrivInterface((short) 0, m_listener.getLocalPort(), null, m_listener.accept());
		} catch (IOException e) {
			throw new PrivException("Listen failed on port " + m_listener.getLocalPort(), e);
		}
	}

	private void checkConnected() throws PrivException {
		if (m_socket == null) {
			throw new PrivException(m_error);
		}
	}

	public void SendPckHdr(PckHdr ph) throws PrivException {
		checkConnected();
		try {
			m_out.writeInt(ph.m_Id);
			m_out.writeShort(ph.m_Cmd);
			m_out.writeShort(ph.m_Flags);
			m_out.writeInt(ph.m_Len);
			m_out.flush();
		} catch (IOException e) {
			throw new PrivException("Could not send header " + ph.m_Cmd, e);
		}
	}

	public PckHdr getHeaderPck() throws PrivException {
		checkConnected();
		try {
			return new PckHdr(m_in.readInt(), m_in.readShort(), m_in.readShort(), m_in.readInt());
		} catch (IOException e) {
			throw new PrivException("Could not read a header", e);
		}
	}

	/**
	 * Sends the first count ints of data as one item. netOrder false sends them little-endian,
	 * as such a peer keeps them; the item says which, and GetData reads either. flush false
	 * leaves the item buffered until a later send flushes.
	 */
	public void SendIntData(int[] data, int count, boolean netOrder, boolean flush) throws PrivException {
		checkConnected();
		try {
			m_out.writeByte(netOrder ? KintData : KintDataSwapped);
			m_out.writeInt(count);
			for (int i = 0; i < count; i++) {
				m_out.writeInt(netOrder ? data[i] : Integer.reverseBytes(data[i]));
			}
			if (flush) {
				m_out.flush();
			}
		} catch (IOException e) {
			throw new PrivException("Could not send int data", e);
		}
	}

	/**
	 * Sends the first count bytes of data as one item; flush as for SendIntData.
	 */
	public void SendByteData(byte[] data, int count, boolean flush) throws PrivException {
		checkConnected();
		try {
			m_out.writeByte(KbyteData);
			m_out.writeInt(count);
			m_out.write(data, 0, count);
			if (flush) {
				m_out.flush();
			}
		} catch (IOException e) {
			throw new PrivException("Could not send byte data", e);
		}
	}

	/**
	 * Reads the next item: an int[] or a byte[], whichever came.
	 */
	public Object GetData() throws PrivException {
		checkConnected();
		try {
			byte type = m_in.readByte();
			int count = m_in.readInt();
			if (type == KbyteData) {
				byte[] ret = new byte[count];
				m_in.readFully(ret);
				return ret;
			}
			if ((type != KintData) && (type != KintDataSwapped)) {
				throw new PrivException("Unknown data item type " + type);
			}
			int[] ret = new int[count];
			for (int i = 0; i < count; i++) {
				ret[i] = (type == KintData) ? m_in.readInt() : Integer.reverseBytes(m_in.readInt());
			}
			return ret;
		} catch (IOException e) {
			throw new PrivException("Could not read data", e);
		}
	}

	public int[] GetIntData() throws PrivException {
		Object data = GetData();
		if (!(data instanceof int[])) {
			throw new PrivException("Expected int data, got byte data");
		}
		return (int[]) data;
	}

	public byte[] GetByteData() throws PrivException {
		Object data = GetData();
		if (!(data instanceof byte[])) {
			throw new PrivException("Expected byte data, got int data");
		}
		return (byte[]) data;
	}

	/**
	 * Both ends run this: each sends its protocol version, host name and OS, then reads the
	 * peer's.
	 */
	public void clientHandshake() throws PrivException {
		String host = Networking.getNetworkingInstance().getThisMachineHostName();
		byte[] hostBytes = (host == null ? "" : host).getBytes();
		byte[] osBytes = (System.getProperty("os.name") + " " + System.getProperty("os.version")).getBytes();
		SendIntData(new int[] { KprotocolVersion }, 1, true, false);
		SendByteData(hostBytes, hostBytes.length, false);
		SendByteData(osBytes, osBytes.length, true);
		m_peerVersion = GetIntData()[0];
		m_peerHostname = new String(GetByteData());
		m_peerOSVersion = new String(GetByteData());
	}

	public String getPeerHostname() {
		return m_peerHostname;
	}

	public String getPeerOSVersion() {
		return m_peerOSVersion;
	}

	/**
	 * Closes the connection, or stops listening; the next send, read or Listen throws.
	 */
	public void Disconnect() {
		if (m_listener != null) {
			try {
				m_listener.close();
			} catch (IOException e) {
				s_logger.log(Level.FINE, "Error closing listener", e);
			}
		}
		if (m_socket != null) {
			try {
				m_socket.close();
			} catch (IOException e) {
				s_logger.log(Level.FINE, "Error closing connection", e);
			}
			m_socket = null;
			m_error = "connection closed";
		}
	}
}
