/*
 * Runs the managed-entity factory against a save directory. It sets the directory, loads the files
 * already there, adds three entities from property tables, and looks them up by entered serial, by
 * IP and by name. It then removes one and reloads the directory with a callback that prints each
 * step of the reload. All factory calls are static, so setSaveDir must come before the first
 * initialize, and each later call works on the index that initialize built.
 */
package example;

import com.hp.svctools.managedentities.ManagedEntity;
import com.hp.svctools.managedentities.ManagedEntityFactory;
import com.hp.svctools.managedentities.ManagedEntityFactoryCallback;
import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

/**
 * Keeps three managed entities in a directory, finds them, removes one and loads the directory
 * again. usage: ManagedEntitiesExample [<directory>]
 */
public class ManagedEntitiesExample {

	/**
	 * Keys fold to one case in HashtableIgnoreCase. Serial and product go in together, and only
	 * when serial is non-null, so node2 gets neither and its file is named after the entity name
	 * instead.
	 */
	private static ManagedEntity add(String name, String ip, String serial, String product, String contact) {
		HashtableIgnoreCase<String, String> props = new HashtableIgnoreCase<String, String>();
		props.put(ManagedEntity.NAME, name);
		props.put(ManagedEntity.SYSTEMIP, ip);
		if (serial != null) {
			props.put(ManagedEntity.ENTERED_SERIAL, serial);
			props.put(ManagedEntity.ENTERED_PRODUCTID, product);
		}
		props.put(ManagedEntity.CONTACT, contact);
		ManagedEntity me = ManagedEntityFactory.newEntity(props);
		System.out.println("Added " + name + " as " + me.getStorageName());
		return me;
	}

	public static void main(String[] args) {
		// With no argument the directory is "entities", relative to the working directory.
		File dir = new File(args.length > 0 ? args[0] : "entities");
		ManagedEntityFactory.setSaveDir(dir);
		ManagedEntityFactory.initialize(null);
		System.out.println("Save directory " + dir.getAbsolutePath() + " holds "
				+ ManagedEntityFactory.getSystemCount() + " entities");

		add("node1", "10.0.0.1", "SGH1234ABC", "AB123C", "Ann & Bob <ops>");
		add("node2", "10.0.0.2", null, null, "Carl");
		add("node3", "10.0.0.3", "CZJ9876XYZ", "XY987Z", "Dora");

		System.out.println("By serial SGH1234ABC:");
		// The arguments are positional: name, IP, MAC, acquired serial, acquired product, entered
		// serial, entered product, message id. Only the entered serial is given here.
		System.out.print(ManagedEntityFactory.managedEntityLookup(null, null, null, null, null,
				"SGH1234ABC", null, null));
		System.out.println("By IP 10.0.0.2:");
		System.out.print(ManagedEntityFactory.managedEntityLookup(null, "10.0.0.2", null, null,
				null, null, null, null));
		System.out.println("By name node3:");
		System.out.print(ManagedEntityFactory.getManagedSystemByName("node3"));

		// The three nulls leave the IP, MAC and serial unused, so node2 is matched by name alone.
		ManagedEntity removed = ManagedEntityFactory.remove("node2", null, null, null);
		System.out.println("Removed " + removed.getStorageName());

		// This second initialize clears the index and rereads every file in the directory. The
		// callback hears reset first, then added for each entity it loads.
		ManagedEntityFactory.initialize(new ManagedEntityFactoryCallback() {
			public void reset() {
				System.out.println("Reloading " + ManagedEntityFactory.getSaveDir());
			}

			public void added(ManagedEntity ms) {
				System.out.println("  loaded " + ms.getName() + " from " + ms.getStorageName());
			}

			public void removed(String name) {
				System.out.println("  dropped " + name);
			}
		});
		System.out.println("Loaded " + ManagedEntityFactory.getSystemCount() + " entities");
	}
}
