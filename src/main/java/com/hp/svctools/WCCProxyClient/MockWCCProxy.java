/*
 * Listens on one port in its own thread, started by the constructor, and handles one connection at
 * a time: serve reads each header and switches on its command number. Commands 200, 300 and 400
 * read an int offset and complete the handshake. Commands 500, 600 and 700 complete the handshake
 * and pass the connection to the event-reader agent. Other listed codes are only printed, and 3
 * stops the loop. The thread is already listening when the constructor returns, so
 * setEvtReaderAgent must be called before an event-reader client connects. shutdown connects to
 * the same port on localhost as an ordinary agent and calls SendBye.
 */
package com.hp.svctools.WCCProxyClient;

/**
 * A generic mock server that accepts connections on its port
 * and answers the incoming agent commands.
 *
 */
public class MockWCCProxy extends PrivInterface implements WCCServiceNumbers, Runnable {
	PrivInterface   m_pi       = null;
	protected MockAgent  m_evtReaderAgent = null;
	protected int       m_port  = 7920;
	protected Thread    m_thread = null;

	public MockWCCProxy(int port) {
		super((short) 0, port, null, null);
		m_port = port;
		m_thread = new Thread(this);
		m_thread.setName("Mock WCCProxy on port "+m_port);
		m_thread.start();
	}

	public MockWCCProxy() {
		this(7920);
	}

	public void setEvtReaderAgent(MockAgent agent) {
		m_evtReaderAgent = agent;
	}

	/**
	 * Serves any and all incoming requests.
	 * 
	 */
	private void serve() {
			try {
				PrivInterface pi;
				boolean running = true;
				int[] data;
				PckHdr ph;
				while (running) {
					System.out.println("Listening for a PI: ");
					// Takes the next accepted connection; each one is read, answered and
					// disconnected before the next is taken.
					pi = super.Listen();
					ph = pi.getHeaderPck();
					switch (ph.m_Cmd) {
					case 200:
					case 300:
					case 400:
						System.out.println("Requested: an EvtNotification, cmd: " + ph.m_Cmd);
						data = pi.GetIntData();
						System.out.println("File offset " + data[0]);
						pi.clientHandshake();
						break;
					case 500:
					case 600:
					case 700:
						System.out.println("Requested: an EvtInterface, cmd: " + ph.m_Cmd);
						pi.clientHandshake();
						// Without an agent the connection is still handshaken, then only logged
						// and disconnected.
						if (m_evtReaderAgent != null) {
							m_evtReaderAgent.serve(pi);
						} else {
							System.out.println("No agent set for EvtReader.");
						}
						break;
					case 800:
						System.out.println("Requested: an Indictment, cmd: " + ph.m_Cmd);
						break;
					case 1200:
						System.out.println("Requested: an ISEE, cmd: " + ph.m_Cmd);
						break;
					case 1300:
						System.out.println("Requested: an SNMPTrapHandler, cmd: " + ph.m_Cmd);
						break;
					case 1400:
						System.out.println("Requested: an VMSMail, cmd: " + ph.m_Cmd);
						break;
					case 1500:
						System.out.println("Requested: an EchoAgent, cmd: " + ph.m_Cmd);
						break;
					case 3:
						System.out.println("I got told to die, goodbye!! cmd = " + ph.m_Cmd);
						running = false;
						break;
					default:
						System.out.println("I don't know what to do with one of those: cmd = : " + ph.m_Cmd);
						break;
					}
					// Every connection is disconnected here, including those an agent has finished
					// serving.
					pi.Disconnect();
			}
		} catch (PrivException e) {
			e.printStackTrace();
		}
		// Closes this listening interface once the loop ends.
		Disconnect();
	}

	/**
	 * Exceptions are printed rather than thrown.
	 */
	public void shutdown() {
		try {
		WCCAgent agent = new WCCAgent(m_port, "localhost");
			agent.SendBye();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		new MockWCCProxy();
	}

	public void run() {
		this.serve();
	}
}
