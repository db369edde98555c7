/*
 * Tests DefaultManagedEntity one entity at a time in a fresh temporary save directory. It covers
 * the text report, removing single properties and all acquired ones, and the XML file written on
 * each change. It also checks file names, which follow the entered serial, then the name, then the
 * IP, and the rename when that source changes. Each test first points the factory at the folder
 * and initializes it with no callback, so entities from newEntity are written there and indexed.
 */
package com.hp.svctools.managedentities;

import static com.hp.svctools.managedentities.ManagedEntityFactoryTest.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultManagedEntityTest {
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	private File m_dir;

	@Before
	public void setUp() {
		m_dir = m_tmp.getRoot();
		// setSaveDir must come first so initialize loads this empty folder rather than the one
		// used by the previous test.
		ManagedEntityFactory.setSaveDir(m_dir);
		ManagedEntityFactory.initialize(null);
	}

	private DefaultManagedEntity entity(String... keysAndValues) {
		// props takes alternating keys and values. The cast is needed because these tests call
		// DefaultManagedEntity methods the interface lacks.
		return (DefaultManagedEntity) ManagedEntityFactory.newEntity(props(keysAndValues));
	}

	@Test
	public void oneEntityReportsRemovesAndWritesItsProperties() throws Exception {
		DefaultManagedEntity me = entity(ManagedEntity.NAME, "node1", ManagedEntity.CONTACT, "Ann",
				ManagedEntity.PHONE, "555", ManagedEntity.ENTERED_SERIAL, "ES1",
				ManagedEntity.ENTERED_PRODUCTID, "EP1", ManagedEntity.ACQUIRED_SERIAL, "AS1",
				ManagedEntity.ACQUIRED_PRODUCTID, "AP1", ManagedEntity.ACQUIRED_MACADDRESS, "mac1");
		// The acquired MAC comes right after the entity name. Type shows unknown when none was
		// given, and fields never set are left out of the report.
		assertEquals("-- Managed Entity Information from database --\n"
				+ "    Entity: node1\n    Acquired MAC: mac1\n    Type: unknown\n"
				+ "    Entered Serial Number: ES1\n    Acquired Serial Number: AS1\n"
				+ "    Entered Product Number: EP1\n    Acquired Product Number: AP1\n"
				+ "    Contact: Ann\n    Phone: 555\n", me.toString());

		me.remove(ManagedEntity.PHONE);
		assertNull(me.getPhone());
		// For the same removed key, get returns null while gets returns the empty string.
		assertEquals("", me.gets(ManagedEntity.PHONE));
		// deleteAcquired drops the acquired serial, product and MAC but leaves the entered serial
		// in place.
		me.deleteAcquired();
		assertNull(me.getAcquiredSerialNumber());
		assertNull(me.getAcquiredProductNumber());
		assertNull(me.get(ManagedEntity.ACQUIRED_MACADDRESS));
		assertEquals("ES1", me.getSerialNumber());

		String xml = me.toXML();
		// The file on disk matches toXML with no save call, so each change is written as it is
		// made. At this point the file is EP1-ES1.xml.
		assertEquals(xml, new String(Files.readAllBytes(new File(m_dir, me.getStorageName()).toPath())));
		// The contact is stored under CONTACT_NAME, and removed or deleted keys leave no element
		// at all.
		assertTrue(xml.contains("<CONTACT_NAME>Ann</CONTACT_NAME>"));
		assertFalse(xml.contains("CONTACT_PHONE"));
		assertFalse(xml.contains("ACQUIRED"));

		// removing the serial that named the file renames it after the entity
		me.remove(ManagedEntity.ENTERED_SERIAL);
		assertEquals("node1.xml", me.getStorageName());
		// isStorageNameRevised returns true once after a rename and false on the next call, so
		// reading it clears it.
		assertTrue(me.isStorageNameRevised());
		assertFalse(me.isStorageNameRevised());
		assertFalse(new File(m_dir, "EP1-ES1.xml").exists());

		// get(Hashtable) fills each key asked for with the stored value. FAX has no stored value,
		// so it is removed from the table rather than left blank.
		HashtableIgnoreCase<String, String> asked = props(ManagedEntity.CONTACT, "", ManagedEntity.FAX, "");
		me.get(asked);
		assertEquals("Ann", asked.get(ManagedEntity.CONTACT));
		assertFalse(asked.containsKey(ManagedEntity.FAX));
	}

	@Test
	public void makeConsistentRenamesAFileNamedOtherwise() throws Exception {
		// The file's name does not follow the naming rule. loadEntityFromFile keeps wrong.xml
		// until makeConsistent renames it to node5.xml, after the name, and deletes the old file.
		Files.write(new File(m_dir, "wrong.xml").toPath(), ("<?xml version=\"1.0\"?>\n<ManagedEntity>"
				+ "<MANAGEDENTITY_VERSION>1.0</MANAGEDENTITY_VERSION><SYSTEM_NAME>node5</SYSTEM_NAME>"
				+ "<SYSTEM_TYPE>unknown</SYSTEM_TYPE></ManagedEntity>\n").getBytes());
		ManagedEntity me = ManagedEntityFactory.loadEntityFromFile(new File(m_dir, "wrong.xml"));
		assertEquals("wrong.xml", me.getStorageName());
		me.makeConsistent();
		assertEquals("node5.xml", me.getStorageName());
		assertTrue(me.isStorageNameRevised());
		assertFalse(new File(m_dir, "wrong.xml").exists());
		assertTrue(me.exists());
	}

	@Test
	public void keysAndEntitlementTypesAreChecked() {
		// isValidKey ignores case. COUNTRY is refused because a stored country lives under
		// CUSTOMER_COUNTRY.
		assertTrue(DefaultManagedEntity.isValidKey("system_name"));
		assertFalse(DefaultManagedEntity.isValidKey("COUNTRY"));
		assertTrue(DefaultManagedEntity.isEntitlementTypeValid("CarePackID"));
		// An empty entitlement type is valid and null is not; lower-case said is refused.
		assertTrue(DefaultManagedEntity.isEntitlementTypeValid(""));
		assertFalse(DefaultManagedEntity.isEntitlementTypeValid("said"));
		assertFalse(DefaultManagedEntity.isEntitlementTypeValid(null));

		ManagedEntity me = ManagedEntityFactory.newEntity("node1", null);
		me.setEntitlementType(ManagedEntity.ENTITLEMENT_SAID);
		assertTrue(DefaultManagedEntity.isEntitlementTypeSAID(me.getEntitlementType()));
		assertFalse(DefaultManagedEntity.isEntitlementTypeWARRANTY(me.getEntitlementType()));
		me.setEntitlementType(ManagedEntity.ENTITLEMENT_WARRANTY);
		assertTrue(DefaultManagedEntity.isEntitlementTypeWARRANTY(me.getEntitlementType()));
		assertFalse(DefaultManagedEntity.isEntitlementTypeSAID(me.getEntitlementType()));
		assertFalse(DefaultManagedEntity.isEntitlementTypeSAID(null));
	}

	@Test
	public void fileNamesFollowSerialThenNameThenIp() {
		// An entered serial with no product gives none-<serial>.xml, which wins over the name n2.
		assertEquals("none-XY8.xml", entity(ManagedEntity.NAME, "n2", ManagedEntity.ENTERED_SERIAL,
				"XY8").getStorageName());
		// Dots turn into underscores, so node3.lab gives node3_lab.xml. The entity with only an
		// IP, built directly with the directory, gets 10_0_0_4.xml.
		assertEquals("node3_lab.xml", entity(ManagedEntity.NAME, "node3.lab").getStorageName());
		DefaultManagedEntity byIp = new DefaultManagedEntity(m_dir, props(ManagedEntity.SYSTEMIP, "10.0.0.4"));
		assertEquals("10_0_0_4.xml", byIp.getStorageName());

		// a change of serial renames the file once
		ManagedEntity me = entity(ManagedEntity.ENTERED_SERIAL, "XY8", ManagedEntity.ENTERED_PRODUCTID, "P8");
		// There is no name, so serial XY8 finds the entity made above and updates it. With product
		// P8 its file moves from none-XY8.xml to P8-XY8.xml.
		assertEquals("P8-XY8.xml", me.getStorageName());
		assertFalse(new File(m_dir, "none-XY8.xml").exists());
		// Changing the serial renames the file to P8-XY7.xml and deletes P8-XY8.xml.
		me.setSerialNumber("XY7");
		assertEquals("P8-XY7.xml", me.getStorageName());
		assertTrue(me.isStorageNameRevised());
		assertFalse(me.isStorageNameRevised());
		assertFalse(new File(m_dir, "P8-XY8.xml").exists());
	}
}
