package nodestub;

import com.hp.svctools.WCCProxyClient.DefaultMockAgent;
import com.hp.svctools.WCCProxyClient.PckHdr;
import com.hp.svctools.WCCProxyClient.PrivException;
import com.hp.svctools.WCCProxyClient.PrivInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * STAND-IN for the proxy on a node and the MC3 agent behind it (code 1700), which run on other
 * machines and can't be had here. It listens on a port, takes each connection through
 * PrivInterface as MockWCCProxy does, and answers MC3's commands from two files: 1701 ssidgen
 * sends the CSID and OSID files' texts, 1702 keeps the debug level, 1703 sends the locale. It runs
 * nothing on this machine. Without the files it answers every command as a node without MC3.
 *
 * usage: MC3NodeStub [-port <portnumber>] [<csid file> <osid file>]
 */
public class MC3NodeStub implements Runnable {
	private PrivInterface m_listener;
	private String m_csidFile;
	private String m_osidFile;
	private String m_lang;

	public MC3NodeStub(int port, String csidFile, String osidFile, String lang) {
		m_listener = new PrivInterface((short) 0, port, null, null);
		m_csidFile = csidFile;
		m_osidFile = osidFile;
		m_lang = lang;
	}

	/**
	 * Serves one connection at a time; a connection whose header is command 3 ends it.
	 */
	public void run() {
		boolean running = true;
		while (running) {
			PrivInterface pi;
			try {
				pi = m_listener.Listen();
			} catch (PrivException e) {
				e.printStackTrace();
				return;
			}
			try {
				PckHdr ph = pi.getHeaderPck();
				if (ph.m_Cmd == 1700) {
					pi.clientHandshake();
					new MC3Agent().serve(pi);
				} else if (ph.m_Cmd == 3) {
					running = false;
				} else {
					System.out.println("No agent for code " + ph.m_Cmd);
				}
			} catch (PrivException e) {
				System.out.println("Connection dropped: " + e.getMessage());
			}
			pi.Disconnect();
		}
	}

	/** One connection's MC3 agent; its debug level lasts as long as the connection. */
	class MC3Agent extends DefaultMockAgent {
		private int m_debugLevel = 0;

		public boolean dispatch(PrivInterface pi, PckHdr packet) {
			try {
				switch (packet.m_Cmd) {
				case 1702:
					int level = pi.GetIntData()[0];
					if (notInstalled(pi)) {
						break;
					}
					m_debugLevel = level;
					sendInt(pi, 0);
					break;
				case 1701:
					if (!notInstalled(pi)) {
						ssidgen(pi);
					}
					break;
				case 1703:
					if (!notInstalled(pi)) {
						sendInt(pi, 0);
						sendText(pi, m_lang == null ? "C" : m_lang);
					}
					break;
				default:
					System.out.println("Unknown MC3 command " + packet.m_Cmd);
					return false;
				}
				return true;
			} catch (PrivException e) {
				System.out.println("Connection dropped: " + e.getMessage());
				return false;
			}
		}

		private boolean notInstalled(PrivInterface pi) throws PrivException {
			if (m_csidFile != null) {
				return false;
			}
			sendInt(pi, -2);
			sendText(pi, "MC3 not installed");
			return true;
		}

		/**
		 * Status 0, the result text as flagged chunks (1, text, 0), then the CSID and OSID texts.
		 * With debug bit 0 set, only the command it would run.
		 */
		private void ssidgen(PrivInterface pi) throws PrivException {
			if ((m_debugLevel & 0x1) == 1) {
				sendInt(pi, 0);
				sendText(pi, "ssidgen " + m_csidFile + " " + m_osidFile);
				return;
			}
			String csid;
			String osid;
			try {
				csid = new String(Files.readAllBytes(Paths.get(m_csidFile)));
				osid = new String(Files.readAllBytes(Paths.get(m_osidFile)));
			} catch (IOException e) {
				sendInt(pi, -1);
				sendText(pi, "cannot read " + e.getMessage());
				return;
			}
			sendInt(pi, 0);
			sendInt(pi, 1);
			sendText(pi, "CSID and OSID collected");
			sendInt(pi, 0);
			sendText(pi, csid);
			sendText(pi, osid);
		}
	}

	private static void sendInt(PrivInterface pi, int value) throws PrivException {
		pi.SendIntData(new int[] { value }, 1, true, true);
	}

	private static void sendText(PrivInterface pi, String text) throws PrivException {
		byte[] data = text.getBytes();
		pi.SendByteData(data, data.length, true);
	}

	public static void main(String[] args) {
		int port = 7920;
		int i = 0;
		if ((args.length >= 2) && args[0].equals("-port")) {
			port = Integer.parseInt(args[1]);
			i = 2;
		}
		if ((args.length - i != 0) && (args.length - i != 2)) {
			System.out.println("usage: MC3NodeStub [-port <portnumber>] [<csid file> <osid file>]");
			return;
		}
		String csid = (args.length > i) ? args[i] : null;
		String osid = (args.length > i) ? args[i + 1] : null;
		System.out.println("MC3 node stand-in on port " + port
				+ (csid == null ? ", MC3 not installed" : ", CSID " + csid + ", OSID " + osid));
		new MC3NodeStub(port, csid, osid, System.getenv("LANG")).run();
	}
}
