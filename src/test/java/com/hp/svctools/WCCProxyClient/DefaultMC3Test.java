/*
 * Tests DefaultMC3 against MC3NodeStub, which each test starts on a daemon thread at a free local
 * port with chosen CSID and OSID files and a lang value. The tests check that ssidgen returns the
 * two files' texts, and that getEntitlement gives serial, product, country and a results address.
 * They also check that getLocale mirrors the stub's lang, and that debug bit 0 or a failing status
 * turns results into null. The @After hook closes whatever client connect opened, even when an
 * assertion fails.
 */
package com.hp.svctools.WCCProxyClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import nodestub.MC3NodeStub;

import org.junit.After;
import org.junit.Test;

public class DefaultMC3Test {
	/**
	 * These are relative to the working directory. The expected values come from text(), which
	 * reads the same files, so the tests hold whatever the samples contain.
	 */
	private static final String CSID = "stubs/csid.sample";
	private static final String OSID = "stubs/osid.sample";
	private MC3 m_mc3 = null;

	/** Starts the node stand-in on a free port and returns the port. */
	private static int startStub(String csid, String osid, String lang) throws Exception {
		int port = WCCProxyClientTest.freePort();
		Thread t = new Thread(new MC3NodeStub(port, csid, osid, lang));
		// As a daemon, a stub still waiting on its socket does not keep the JVM alive after the
		// tests end.
		t.setDaemon(true);
		t.start();
		return port;
	}

	/** Starts the node stand-in and connects DefaultMC3 to it. */
	private MC3 connect(String csid, String osid, String lang) throws Exception {
		// The client is kept in m_mc3 so close() in @After releases it.
		m_mc3 = DefaultMC3.getMC3("localhost", startStub(csid, osid, lang), 1);
		return m_mc3;
	}

	@After
	public void close() {
		if (m_mc3 != null) {
			m_mc3.close();
		}
	}

	private static String text(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()));
	}

	@Test
	public void ssidgenReturnsTheCsidAndOsidTexts() throws Exception {
		String[] ret = connect(CSID, OSID, null).ssidgen();
		assertArrayEquals(new String[] { text(CSID), text(OSID) }, ret);
	}

	@Test
	public void entitlementGivesSerialProductCountryAndWarrantyUrl() throws Exception {
		String[] ret = connect(CSID, OSID, "de_DE").getEntitlement();
		assertArrayEquals(new String[] { "SGH1234ABC", "AB123C", "de_DE",
				"http://warranty.example/bizsupport/TechSupport/WarrantyResults.jsp?"
						+ "sn=SGH1234ABC&pn=AB123C&country=de_DE" }, ret);
	}

	/**
	 * The user-approved serial is empty, so the entitlement falls back to the auto-detected AUTO42
	 * and reports the model Box as the product.
	 */
	@Test
	public void entitlementFallsBackToTheAutoDetectedSerial() throws Exception {
		File csid = File.createTempFile("csid", ".txt");
		csid.deleteOnExit();
		Files.write(csid.toPath(), ("UserApprovedSystemSerialNumber=\n"
				+ "AutoDetectedSystemSerialNumber=AUTO42\nSystemModel=Box\n").getBytes());
		String[] ret = connect(csid.getPath(), OSID, "de_DE").getEntitlement();
		assertEquals("AUTO42", ret[0]);
		assertEquals("Box", ret[1]);
	}

	@Test
	public void mainEntitleWithEchoPrintsOnlyTheCommand() throws Exception {
		String port = String.valueOf(startStub(CSID, OSID, null));
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// main with -echo writes the ssidgen command, including the CSID path, to standard error.
		// The finally block restores the real stream so later tests print normally.
		System.setErr(new PrintStream(buf, true));
		try {
			DefaultMC3.main(new String[] { "-node", "localhost", "-port", port, "-echo", "-cmd", "entitle" });
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString(), buf.toString().startsWith("Cmd for ssidgen: ssidgen " + CSID));
		assertFalse(buf.toString(), buf.toString().contains("Exception"));
	}

	@Test
	public void localeIsTheNodesLang() throws Exception {
		assertEquals("en_US.UTF-8", connect(CSID, OSID, "en_US.UTF-8").getLocale());
	}

	@Test
	public void localeCGivesNull() throws Exception {
		// A stub started with no lang makes getLocale return null.
		assertNull(connect(CSID, OSID, null).getLocale());
	}

	@Test
	public void debugBitZeroMakesSsidgenReturnNull() throws Exception {
		MC3 mc3 = connect(CSID, OSID, null);
		// setDebug returns 0 on a working node both when setting and clearing the bit. With bit 0
		// set, ssidgen gives null.
		assertEquals(0, mc3.setDebug(1));
		assertNull(mc3.ssidgen());
		// the command text was read off, so the next command still works
		assertNull(mc3.getLocale());
		assertEquals(0, mc3.setDebug(0));
		assertEquals(2, mc3.ssidgen().length);
	}

	@Test
	public void failureStatusesGiveNull() throws Exception {
		// With neither file the node reports failure. setDebug returns -2, and every query returns
		// null, even getLocale, although a lang was given.
		MC3 mc3 = connect(null, null, "de_DE");
		assertEquals(-2, mc3.setDebug(1));
		assertNull(mc3.ssidgen());
		assertNull(mc3.getEntitlement());
		assertNull(mc3.getLocale());
		mc3.close();

		// Only the OSID file is missing here, so ssidgen fails while getLocale still returns the
		// lang.
		mc3 = connect(CSID, "no-such-osid-file", "de_DE");
		assertNull(mc3.ssidgen());
		assertEquals("de_DE", mc3.getLocale());
	}
}
