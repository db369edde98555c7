/*
 * Tests ManagedEntityFactory's static index over a temporary save directory. It covers making and
 * updating entities from property tables, and loading, skipping and migrating files on initialize.
 * It checks lookups by each identifier and their order, and which entity keeps an index slot when
 * two claim one IP, MAC or serial. Renaming, removal, registered entity types, and a lookup that
 * must not hold the index lock while it waits on the factory's class lock are covered too. The
 * factory's state outlives each test, so every test first points it at a fresh folder and
 * initializes it with no callback.
 */
package com.hp.svctools.managedentities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManagedEntityFactoryTest {
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	private File m_dir;

	/** A registered type with specials, as a caller of the library adds one. */
	public static class ServerEntity extends DefaultManagedEntity {
		public static final String THISTYPE = "server";

		public ServerEntity(File dir, HashtableIgnoreCase<String, String> cvars,
				HashtableIgnoreCase<String, String> nvars) {
			super(dir, cvars, nvars);
		}

		public String getType() {
			return THISTYPE;
		}

		public static ManagedEntitiesSpecials getSpecials() {
			ManagedEntitiesSpecials specials = new ManagedEntitiesSpecials();
			// Pairs the extra property RACK with its display label Rack. getEntitySpecials returns
			// this under the type server.
			specials.setAddProps(new String[] { "RACK" }, new String[] { "Rack" });
			return specials;
		}
	}

	/** A registered type that can't be built from a file: it lacks the constructor the factory calls. */
	public static class BrokenEntity extends DefaultManagedEntity {
		/**
		 * It registers under broken, but with no such constructor a file of this type can't be
		 * built, and initialize skips it.
		 */
		public static final String THISTYPE = "broken";
	}

	@Before
	public void setUp() {
		m_dir = m_tmp.getRoot();
		ManagedEntityFactory.setSaveDir(m_dir);
		ManagedEntityFactory.initialize(null);
	}

	/**
	 * Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException. Keys fold
	 * to one case, so system_productid matches the constant's key.
	 */
	static HashtableIgnoreCase<String, String> props(String... keysAndValues) {
		HashtableIgnoreCase<String, String> ret = new HashtableIgnoreCase<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			ret.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return ret;
	}

	private void writeFile(String name, String xml) throws Exception {
		Files.write(new File(m_dir, name).toPath(), xml.getBytes());
	}

	/**
	 * The argument order is name, IP, MAC, acquired serial, acquired product, entered serial,
	 * entered product, message id, as in managedEntityLookup.
	 */
	private static ManagedEntity lookup(String name, String ip, String mac, String asn, String apn,
			String esn, String epn, String messageId) {
		return ManagedEntityFactory.managedEntityLookup(name, ip, mac, asn, apn, esn, epn, messageId);
	}

	/**
	 * initialize rereads every file, so the entity returned reflects what was written to disk, not
	 * the object held in memory.
	 */
	private ManagedEntity reload(String name) {
		ManagedEntityFactory.initialize(null);
		return ManagedEntityFactory.getManagedSystemByName(name);
	}

	@Test
	public void newEntityCreatesAndUpdatesFromProperties() throws Exception {
		// The product AB1.2 and serial XY9 give AB1_2-XY9.xml: product, a dash, then the serial,
		// with the dot turned into an underscore.
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node1", ManagedEntity.SYSTEMIP,
				"10.0.0.1", "system_productid", "AB1.2", ManagedEntity.ENTERED_SERIAL, "XY9",
				ManagedEntity.ACQUIRED_SERIAL, "XY9", ManagedEntity.ACQUIRED_PRODUCTID, "AB12",
				ManagedEntity.ACQUIRED_MACADDRESS, "00:11:22:33:44:55", ManagedEntity.MODEL, "DL380",
				ManagedEntity.CONTACT, "Ann & Bob <ops>", ManagedEntity.PHONE, "555",
				ManagedEntity.EMAIL, "a@b", ManagedEntity.FAX, "556", ManagedEntity.LOCATION, "Lab 2",
				ManagedEntity.ADDNLCI1, "one", ManagedEntity.ADDNLCI2, "two", ManagedEntity.ADDNLCI3,
				"three", ManagedEntity.CUSTOMER_NAME, "Acme", ManagedEntity.CUSTOMER_STREET, "Main 1",
				ManagedEntity.CUSTOMER_STREET2, "Hall B", ManagedEntity.CUSTOMER_CITY, "Town",
				ManagedEntity.CUSTOMER_STATE, "ST", ManagedEntity.CUSTOMER_POSTALCODE, "12345",
				ManagedEntity.CUSTOMER_COUNTRY, "US", ManagedEntity.ENTITLEMENT_TYPE, "SAID",
				ManagedEntity.ENTITLEMENT_ID, "E1", ManagedEntity.OBLIGATION_ID, "O1"));
		assertTrue(new File(m_dir, "AB1_2-XY9.xml").exists());

		ManagedEntity me = reload("node1");
		assertEquals("AB1_2-XY9.xml", me.getStorageName());
		// Every field survives the write and reload, including a contact holding & and <. The type
		// defaults to unknown.
		assertArrayEquals(new String[] { "node1", "XY9", "XY9", "AB1.2", "AB12", "DL380",
				"Ann & Bob <ops>", "555", "a@b", "556", "Lab 2", "one", "two", "three", "Acme",
				"Main 1", "Hall B", "Town", "ST", "12345", "US", "SAID", "E1", "O1", "unknown" },
				new String[] { me.getName(), me.getSerialNumber(), me.getAcquiredSerialNumber(),
						me.getProductNumber(), me.getAcquiredProductNumber(), me.getModelNumber(),
						me.getContact(), me.getPhone(), me.getEmail(), me.getFax(), me.getLocation(),
						me.getAddnlCi1(), me.getAddn2Ci1(), me.getAddn3Ci1(), me.getCustomerName(),
						me.getCustomerStreet(), me.getCustomerStreet2(), me.getCustomerCity(),
						me.getCustomerState(), me.getCustomerPostalCode(), me.getCountry(),
						me.getEntitlementType(), me.getEntitlementId(), me.getObligationId(),
						me.getType() });
		assertEquals("00:11:22:33:44:55", me.get(ManagedEntity.ACQUIRED_MACADDRESS));

		// found by its serial, updated in place; blank values leave the stored ones
		ManagedEntity updated = ManagedEntityFactory.newEntity(props(ManagedEntity.ENTERED_SERIAL,
				"XY9", ManagedEntity.CONTACT, "Carl", ManagedEntity.PHONE, "  ", ManagedEntity.EMAIL, ""));
		assertEquals("AB1_2-XY9.xml", updated.getStorageName());
		me = reload("node1");
		assertEquals("Carl", me.getContact());
		assertEquals("555", me.getPhone());
		assertEquals("a@b", me.getEmail());
		assertEquals(1, ManagedEntityFactory.getSystemCount());

		// with no name the file is named after the IP
		ManagedEntity nameless = ManagedEntityFactory.newEntity(props(ManagedEntity.SYSTEMIP, "10.0.0.9"));
		assertEquals("10_0_0_9.xml", nameless.getStorageName());
		assertTrue(new File(m_dir, "10_0_0_9.xml").exists());
		assertSame(nameless, lookup(null, "10.0.0.9", null, null, null, null, null, null));
	}

	@Test
	public void initializeLoadsTheDirectoryAndTellsTheCallback() throws Exception {
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node1"));
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node2", ManagedEntity.ENTERED_SERIAL, "S2"));
		final List<String> heard = new ArrayList<String>();
		ManagedEntityFactoryCallback callback = new ManagedEntityFactoryCallback() {
			public void reset() {
				heard.add("reset");
			}

			public void added(ManagedEntity ms) {
				heard.add("added " + ms.getName());
			}

			public void removed(String name) {
				heard.add("removed " + name);
			}
		};

		// initialize calls reset first, then added once per loaded file, three calls for two
		// files; the order of the added calls is not fixed by the test.
		ManagedEntityFactory.initialize(callback);
		assertEquals("reset", heard.get(0));
		assertTrue(heard.contains("added node1"));
		assertTrue(heard.contains("added node2"));
		assertEquals(3, heard.size());
		assertEquals(2, ManagedEntityFactory.getSystemCount());
		List<String> names = new ArrayList<String>();
		for (Iterator<ManagedEntity> it = ManagedEntityFactory.entities(); it.hasNext();) {
			names.add(it.next().getStorageName());
		}
		// node2 has a serial but no product, so its file is none-S2.xml.
		assertTrue(names.contains("node1.xml") && names.contains("none-S2.xml"));

		heard.clear();
		// remove tells the callback the storage name node1.xml, not the entity name. It also
		// deletes the file, so the reload finds one entity.
		ManagedEntityFactory.remove("node1");
		assertTrue(heard.contains("removed node1.xml"));
		ManagedEntityFactory.initialize(null);
		assertEquals(1, ManagedEntityFactory.getSystemCount());
	}

	@Test
	public void initializeSkipsAFileItCannotBuildAndSerialsThatDifferInCase() throws Exception {
		String head = "<?xml version=\"1.0\"?>\n<ManagedEntity>";
		// a.xml and b.xml differ only in the case of their serial and both stay, while c.xml can't
		// be built and is skipped. That gives two entities from three files, and ABC1 with P2
		// finds n2, not n1.
		writeFile("a.xml", head + "<SYSTEM_NAME>n1</SYSTEM_NAME><SERIAL_NUMBER>abc1</SERIAL_NUMBER>"
				+ "<SYSTEM_PRODUCTID>P1</SYSTEM_PRODUCTID></ManagedEntity>\n");
		writeFile("b.xml", head + "<SYSTEM_NAME>n2</SYSTEM_NAME><SERIAL_NUMBER>ABC1</SERIAL_NUMBER>"
				+ "<SYSTEM_PRODUCTID>P2</SYSTEM_PRODUCTID></ManagedEntity>\n");
		ManagedEntityFactory.registerClass(BrokenEntity.class);
		writeFile("c.xml", head + "<SYSTEM_NAME>n3</SYSTEM_NAME><SYSTEM_TYPE>broken</SYSTEM_TYPE></ManagedEntity>\n");

		ManagedEntityFactory.initialize(null);
		assertEquals(2, ManagedEntityFactory.getSystemCount());
		assertEquals("n2", lookup(null, null, null, null, null, "ABC1", "P2", null).getName());
	}

	@Test
	public void aLookupHoldsNoIndexLockWhileAnotherThreadHoldsTheFactory() throws Exception {
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node1"));
		final CountDownLatch held = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// as renameEntity or remove does before it takes the index lock
		Thread holder = new Thread() {
			public void run() {
				synchronized (ManagedEntityFactory.class) {
					held.countDown();
					try {
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// ends the hold
					}
				}
			}
		};
		// The lookup gives node1 a new IP, so it must update the entity, and it waits while holder
		// keeps the factory lock.
		Thread lookup = new Thread() {
			public void run() {
				lookup("node1", "10.0.0.1", null, null, null, null, null, null);
			}
		};
		// A one-element array lets the anonymous thread set a flag this method can read.
		final boolean[] indexFree = { false };
		Thread index = new Thread() {
			public void run() {
				// Synchronizing on the type table getEntityTypes returns stands for taking the
				// index lock. It succeeds only if the blocked lookup does not hold that lock.
				synchronized (ManagedEntityFactory.getEntityTypes()) {
					indexFree[0] = true;
				}
			}
		};
		holder.start();
		held.await();
		lookup.start();
		// This gives the lookup time to reach its wait. It is not expected to finish while holder
		// keeps the lock.
		lookup.join(500);
		index.start();
		index.join(2000);
		// The flag is read before release so it shows the state while the lookup was still
		// blocked.
		boolean free = indexFree[0];
		release.countDown();
		lookup.join();
		assertTrue("the lookup kept the index lock while it waited for the factory", free);
		// After release the lookup finishes, and its IP update reaches node1.
		assertEquals("10.0.0.1", ManagedEntityFactory.getManagedSystemByName("node1").get(ManagedEntity.SYSTEMIP));
	}

	@Test
	public void oldFilesAreMigratedOnLoad() throws Exception {
		// This old-format file has a ManagedSystem root, a name taken from an IP, a COUNTRY key,
		// an unknown FOO, and trailing "- " and "#" on the serial and product.
		writeFile("10.0.0.7.xml", "<?xml version=\"1.0\"?>\n<ManagedSystem>\n"
				+ "<SYSTEM_NAME>old1</SYSTEM_NAME><COUNTRY>US</COUNTRY><FOO>bar</FOO>\n"
				+ "<SERIAL_NUMBER>AB12- </SERIAL_NUMBER><SYSTEM_PRODUCTID>P1#</SYSTEM_PRODUCTID>\n"
				+ "</ManagedSystem>\n");
		ManagedEntityFactory.initialize(null);

		// Loading moves COUNTRY to the customer country, drops FOO, and takes the IP from the old
		// file name. It trims the serial to AB12 and the product to P1.
		ManagedEntity me = ManagedEntityFactory.getManagedSystemByName("old1");
		assertEquals("US", me.getCountry());
		assertNull(me.get("COUNTRY"));
		assertNull(me.get("FOO"));
		assertEquals("10.0.0.7", me.get(ManagedEntity.SYSTEMIP));
		assertEquals("AB12", me.getSerialNumber());
		assertEquals("P1", me.getProductNumber());
		// made consistent: written as version 1.0 under the serial rule's name
		assertEquals("P1-AB12.xml", me.getStorageName());
		assertFalse(new File(m_dir, "10.0.0.7.xml").exists());
		String xml = new String(Files.readAllBytes(new File(m_dir, "P1-AB12.xml").toPath()));
		assertTrue(xml.contains("<ManagedEntity>"));
		assertTrue(xml.contains("<MANAGEDENTITY_VERSION>1.0</MANAGEDENTITY_VERSION>"));
		assertTrue(xml.contains("<CUSTOMER_COUNTRY>US</CUSTOMER_COUNTRY>"));
	}

	@Test
	public void lookupsFindEntitiesByEachIdentifier() {
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node1.lab", ManagedEntity.SYSTEMIP,
				"10.0.0.1", ManagedEntity.ACQUIRED_SERIAL, "AS1", ManagedEntity.ACQUIRED_PRODUCTID, "AP1",
				ManagedEntity.ACQUIRED_MACADDRESS, "mac1"));
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node2", ManagedEntity.SYSTEMIP,
				"10.0.0.2", ManagedEntity.ENTERED_SERIAL, "ES2", ManagedEntity.ENTERED_PRODUCTID, "EP2"));

		// An acquired serial with its product finds node1.lab, and an entered serial alone finds
		// node2. A MAC, a name in another case and an IP each find their entity, while a full set
		// of unknown identifiers gives null.
		assertEquals("node1.lab", lookup(null, null, null, "AS1", "AP1", null, null, null).getName());
		assertEquals("node2", lookup(null, null, null, null, null, "ES2", null, null).getName());
		assertEquals("node1.lab", lookup(null, null, "mac1", null, null, null, null, null).getName());
		assertEquals("node1.lab", lookup("NODE1.lab", null, null, null, null, null, null, null).getName());
		assertEquals("node2", lookup(null, "10.0.0.2", null, null, null, null, null, null).getName());
		assertNull(lookup("node3", "10.0.0.3", "mac3", "AS3", null, "ES3", null, null));
		// The table form of lookup takes the same identifiers as property keys.
		assertEquals("node2", ManagedEntityFactory.managedEntityLookup(
				props(ManagedEntity.SYSTEMIP, "10.0.0.2")).getName());

		assertEquals("node1.lab", ManagedEntityFactory.getManagedSystemByName("node1.lab").getName());
		// A name with the same host part but a different suffix finds nothing.
		assertNull(ManagedEntityFactory.getManagedSystemByName("node1.other"));

		// Builds an object-of-service tree with a CSID section of system identifiers. The
		// auto-detected serial AS1 and product AP1 in it match node1.lab's acquired pair.
		Element sid = new Element("HP_ObjectOfService");
		Element section = new Element("Section").setAttribute("name", "SYSTEM_IDENTIFIERS");
		sid.addContent(new Element("CSID").addContent(section));
		section.addContent(new Element("Property").setAttribute("name", "AutoDetectedSystemSerialNumber")
				.setAttribute("value", "AS1"));
		section.addContent(new Element("Property").setAttribute("name", "ProductId")
				.setAttribute("value", "AP1"));
		ManagedEntity bySid = ManagedEntityFactory.getManagedSystemBySid("msg1", sid, null, null, null,
				null, null);
		assertEquals("node1.lab", bySid.getName());
		// The tree has no parent afterwards, so the lookup did not attach it to any document.
		assertNull(sid.getParent());

		assertTrue(ManagedEntityFactory.entityExists("node2"));
		assertFalse(ManagedEntityFactory.entityExists("node3"));
		// entityExists takes a name or a property table. The table form matches here on the
		// entered serial ES2.
		assertTrue(ManagedEntityFactory.entityExists(props(ManagedEntity.ENTERED_SERIAL, "ES2")));
		ManagedEntity byName = ManagedEntityFactory.getManagedEntityByName("node2");
		// node2 has an entered serial and product, so its file is EP2-ES2.xml.
		assertEquals("EP2-ES2.xml", byName.getStorageName());
		assertNull(ManagedEntityFactory.getManagedEntityByName("node3"));
	}

	@Test
	public void entitiesAreMadeRenamedAndRemoved() {
		// newEntity(name, null) writes node1.xml and indexes it. The UNKNOWN name gives null and
		// no entity.
		ManagedEntity node1 = ManagedEntityFactory.newEntity("node1", null);
		assertTrue(new File(m_dir, "node1.xml").exists());
		assertSame(node1, ManagedEntityFactory.getManagedSystemByName("node1"));
		assertNull(ManagedEntityFactory.newEntity(ManagedEntityFactory.UNKNOWN, null));

		// An existing name returns the indexed entity rather than a second one, and the count
		// stays 1.
		ManagedEntity again = ManagedEntityFactory.newEntityName("node1");
		assertSame(again, ManagedEntityFactory.getManagedSystemByName("node1"));
		assertEquals(1, ManagedEntityFactory.getSystemCount());

		// newEntity with a name alone writes a file but leaves it out of the index. The name
		// lookup misses it, and removeAll later leaves its file.
		ManagedEntity loose = ManagedEntityFactory.newEntity("loose");
		assertTrue(loose.exists());
		assertNull(ManagedEntityFactory.getManagedSystemByName("loose"));

		// Renaming moves node1.xml to node9.xml and reindexes the entity under the new name only.
		ManagedEntityFactory.renameEntity("node1", "node9");
		assertFalse(new File(m_dir, "node1.xml").exists());
		assertTrue(new File(m_dir, "node9.xml").exists());
		assertEquals("node9", ManagedEntityFactory.getManagedSystemByName("node9").getName());
		assertNull(ManagedEntityFactory.getManagedSystemByName("node1"));

		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node2", ManagedEntity.SYSTEMIP,
				"10.0.0.2", ManagedEntity.ACQUIRED_SERIAL, "AS2", ManagedEntity.ACQUIRED_MACADDRESS, "mac2"));
		// removeAcquired clears node2's acquired serial and MAC, and AS2 no longer finds it.
		ManagedEntityFactory.removeAcquired("node2", null, null, null);
		ManagedEntity node2 = ManagedEntityFactory.getManagedSystemByName("node2");
		assertNull(node2.getAcquiredSerialNumber());
		assertNull(node2.get(ManagedEntity.ACQUIRED_MACADDRESS));
		assertNull(lookup(null, null, null, "AS2", null, null, null, null));

		// removeEntity returns the entity it removed and deletes its file. A second remove of the
		// same name returns null.
		assertEquals("node2.xml", ManagedEntityFactory.removeEntity("node2").getStorageName());
		assertFalse(new File(m_dir, "node2.xml").exists());
		assertNull(ManagedEntityFactory.remove("node2", null, null, null));
		// removeAll empties the index and deletes the files of indexed entities only.
		ManagedEntityFactory.removeAll();
		assertEquals(0, ManagedEntityFactory.getSystemCount());
		assertFalse(new File(m_dir, "node9.xml").exists());
		assertTrue(loose.exists());
	}

	@Test
	public void anEntityFoundUnderAnotherNameOrCaseStaysOneEntity() {
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "alpha", ManagedEntity.ENTERED_SERIAL, "SA1",
				ManagedEntity.ENTERED_PRODUCTID, "PA"));
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "beta.lab", ManagedEntity.SYSTEMIP, "10.0.0.2"));
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "hotel", ManagedEntity.SYSTEMIP, "10.0.0.8"));

		// The name lookup ignores case and finds beta.lab from beta alone. Neither match changes
		// the storage name.
		ManagedEntity me = ManagedEntityFactory.getManagedEntityByName("HOTEL");
		assertEquals("hotel", me.getName());
		assertEquals("hotel.xml", me.getStorageName());
		me = ManagedEntityFactory.getManagedEntityByName("beta");
		assertEquals("beta.lab", me.getName());
		assertEquals("beta_lab.xml", me.getStorageName());
		// An existing name returns that entity with its serial-named file PA-SA1.xml, so the count
		// stays 3.
		me = ManagedEntityFactory.newEntity("alpha", null);
		assertEquals("PA-SA1.xml", me.getStorageName());
		assertEquals("SA1", me.getSerialNumber());
		assertEquals(3, ManagedEntityFactory.getSystemCount());

		// Renaming accepts the old name in another case, moves hotel.xml to india.xml, and keeps
		// three entities.
		ManagedEntityFactory.renameEntity("HOTEL", "india");
		assertEquals("india.xml", ManagedEntityFactory.getManagedSystemByName("india").getStorageName());
		assertFalse(new File(m_dir, "hotel.xml").exists());
		assertEquals(3, ManagedEntityFactory.getSystemCount());

		// new values with the name in another case update the same entity
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "Echo", ManagedEntity.SYSTEMIP, "10.0.1.5"));
		// The second call finds Echo by name in another case and adds the contact there. The count
		// rises only to four, and the IP lookup shows the contact.
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "echo", ManagedEntity.CONTACT, "Eve"));
		assertEquals(4, ManagedEntityFactory.getSystemCount());
		assertEquals("Eve", lookup(null, "10.0.1.5", null, null, null, null, null, null).getContact());

		// lock files are kept for other processes
		ManagedEntityFactory.removeAll();
		// removeAll leaves only the .lck lock files in the folder.
		assertEquals(0, m_dir.list((dir, name) -> !name.endsWith(".lck")).length);
	}

	@Test
	public void registeredTypesBuildTheirOwnClass() {
		// registerClass returns the type from THISTYPE, and a class that is not a
		// DefaultManagedEntity gives null. The type table keys on SERVER with the class name,
		// while specials are found under server.
		assertEquals(ServerEntity.THISTYPE, ManagedEntityFactory.registerClass(ServerEntity.class));
		assertNull(ManagedEntityFactory.registerClass(String.class));
		assertEquals(ServerEntity.class.getName(), ManagedEntityFactory.getEntityTypes().get("SERVER"));
		assertArrayEquals(new String[] { "Rack" },
				ManagedEntityFactory.getEntitySpecials().get("server").getAddDisplay());
		// setTypes is global, so the finally block restores the single default type for the other
		// tests.
		ManagedEntityFactory.setTypes(new String[] { "unknown", "server" });
		try {
			assertArrayEquals(new String[] { "unknown", "server" }, ManagedEntityFactory.getTypes());
			assertArrayEquals(new String[] { "unknown", "server" }, DefaultManagedEntity.getTypes());

			ManagedEntityFactory.newEntity("srv1", "server");
			// After reload srv1 is built as a ServerEntity with TYPE server, while the
			// unregistered type comes back as unknown.
			ManagedEntityFactory.newEntity("box1", "no-such-type");
			ManagedEntityFactory.initialize(null);
			assertTrue(ManagedEntityFactory.getManagedSystemByName("srv1") instanceof ServerEntity);
			assertEquals("server", ManagedEntityFactory.getManagedSystemByName("srv1").get(ManagedEntity.TYPE));
			assertEquals("unknown", ManagedEntityFactory.getManagedSystemByName("box1").getType());
		} finally {
			ManagedEntityFactory.setTypes(new String[] { "unknown" });
		}
	}

	@Test
	public void lookupTakesTheFirstMatchInOrderAndUpdatesIt() {
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node1", ManagedEntity.ENTERED_SERIAL, "ES1",
				ManagedEntity.ACQUIRED_SERIAL, "AS1", ManagedEntity.ACQUIRED_PRODUCTID, "AP1",
				ManagedEntity.ACQUIRED_MACADDRESS, "mac1"));
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node2", ManagedEntity.ENTERED_SERIAL, "ES2",
				ManagedEntity.ACQUIRED_MACADDRESS, "mac2"));

		// acquired serial before MAC; the match takes the MAC given, but the MAC's owner keeps
		// the slot against an entity with an acquired serial
		ManagedEntity me = lookup(null, null, "mac2", "AS1", "AP1", null, null, null);
		assertEquals("node1", me.getName());
		// A later lookup by mac2 alone still finds node2, even though node1 now stores mac2.
		assertEquals("mac2", me.get(ManagedEntity.ACQUIRED_MACADDRESS));
		assertEquals("node2", lookup(null, null, "mac2", null, null, null, null, null).getName());
		// entered serial before MAC
		assertEquals("node1", lookup(null, null, "mac2", null, null, "ES1", null, null).getName());

		// an acquired serial with another product only matches with the same MAC
		assertNull(lookup(null, null, "mac9", "AS1", "AP9", null, null, null));
		// node1 now holds mac2, so AS1 with AP9 matches it through that MAC. The stored acquired
		// product stays AP1.
		me = lookup(null, null, "mac2", "AS1", "AP9", null, null, null);
		assertEquals("node1", me.getName());
		assertEquals("AP1", me.getAcquiredProductNumber());

		// received data (a message id) drops an entered-serial match bound to an acquired serial
		assertNull(lookup(null, null, null, "AS9", null, "ES1", null, "msg1"));
		assertEquals("node1", lookup(null, null, null, "AS9", null, "ES1", null, null).getName());
		assertEquals("node2", lookup(null, null, null, null, null, "ES2", null, "msg1").getName());

		// a MAC match is dropped when both sides carry an acquired serial
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node3", ManagedEntity.ACQUIRED_MACADDRESS,
				"mac3"));
		// node3 had no acquired serial, so the MAC match stands and node3 takes AS7. AS8 then
		// differs from AS7, and the match is dropped.
		assertEquals("node3", lookup(null, null, "mac3", "AS7", null, null, null, null).getName());
		assertEquals("AS7", ManagedEntityFactory.getManagedSystemByName("node3").getAcquiredSerialNumber());
		assertNull(lookup(null, null, "mac3", "AS8", null, null, null, null));
	}

	@Test
	public void indexSlotsGoToTheEntityWithAnAcquiredSerial() {
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node1", ManagedEntity.SYSTEMIP, "10.0.0.1"));
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node2", ManagedEntity.SYSTEMIP, "10.0.0.2"));
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node3", ManagedEntity.SYSTEMIP, "10.0.0.3",
				ManagedEntity.ACQUIRED_SERIAL, "AS3"));

		// without an acquired serial the new owner takes the IP and the old one loses it
		lookup("node2", "10.0.0.1", null, null, null, null, null, null);
		assertEquals("node2", lookup(null, "10.0.0.1", null, null, null, null, null, null).getName());
		assertEquals("", ManagedEntityFactory.getManagedSystemByName("node1").get(ManagedEntity.SYSTEMIP));

		// an owner with an acquired serial keeps its IP from one without
		lookup("node1", "10.0.0.3", null, null, null, null, null, null);
		assertEquals("10.0.0.3", ManagedEntityFactory.getManagedSystemByName("node3").get(ManagedEntity.SYSTEMIP));

		// one with an acquired serial does not take a slot that is held
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node4", ManagedEntity.SYSTEMIP, "10.0.0.4"));
		// node3 claims node4's held IP, and the slot stays with node4.
		lookup("node3", "10.0.0.4", null, null, null, null, null, null);
		assertEquals("node4", lookup(null, "10.0.0.4", null, null, null, null, null, null).getName());
	}

	@Test
	public void droppedAndMovedEntitiesLeaveNoStaleIndexEntries() {
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node1", ManagedEntity.SYSTEMIP, "10.0.0.1",
				ManagedEntity.ACQUIRED_MACADDRESS, "mac1"));
		ManagedEntityFactory.remove("node1", null, null, null);
		// remove clears the entity's IP and MAC slots, so neither finds anything afterwards.
		assertNull(lookup(null, "10.0.0.1", null, null, null, null, null, null));
		assertNull(lookup(null, null, "mac1", null, null, null, null, null));

		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node2", ManagedEntity.SYSTEMIP, "10.0.0.5",
				ManagedEntity.ACQUIRED_MACADDRESS, "mac5"));
		ManagedEntityFactory.newEntity(props(ManagedEntity.NAME, "node2", ManagedEntity.SYSTEMIP, "10.0.0.6"));
		assertNull(lookup(null, "10.0.0.5", null, null, null, null, null, null));
		assertEquals("node2", lookup(null, "10.0.0.6", null, null, null, null, null, null).getName());

		// A lookup by name with a new MAC replaces mac5, both in the index and in the stored
		// property.
		lookup("node2", null, "mac6", null, null, null, null, null);
		assertNull(lookup(null, null, "mac5", null, null, null, null, null));
		assertEquals("mac6", ManagedEntityFactory.getManagedSystemByName("node2").get(ManagedEntity.ACQUIRED_MACADDRESS));
	}
}
