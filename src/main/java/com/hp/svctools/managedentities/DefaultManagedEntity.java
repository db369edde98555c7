/*
 * Keeps one managed entity's attributes in a HashtableIgnoreCase cache and stores them as a small
 * XML file with one element per attribute under a root element. Reads and writes take two guards
 * in a fixed order: first the static s_ioInProgress monitor, which serializes file work inside
 * this JVM, then a ManagedEntityLock on a sibling ".lck" file, which serializes it across
 * processes and counts nested acquisitions by the same instance. The cache is reloaded only when
 * the file's modification time is newer than the last read or write. A write first derives the
 * file name from serial, product, name or IP, which can rename or delete the file, then writes a
 * ".tmp" file and renames it over the old one. Files carrying a different format version are
 * migrated as they are loaded.
 */
package com.hp.svctools.managedentities;

import com.hp.svctools.LoggerRegistry;
import com.hp.svctools.util.HashtableIgnoreCase;
import com.hp.svctools.util.XMLdata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DefaultManagedEntity implements ManagedEntity
{
    /**
     * Lock file handle, its channel and the held lock. They belong to the outer instance, so every
     * ManagedEntityLock made by the same entity shares them, and cleanup sets all three back to
     * null.
     */
    private RandomAccessFile m_lockRAFile = null;
    private FileChannel m_fc = null;
    private FileLock m_fl = null;
    /**
     * Nesting depth of ManagedEntityLock acquisitions on this instance. The OS lock is taken when
     * the first one starts and released when release brings this back to zero.
     */
    private int FileLockCount = 0;
    
    /**
     * Reentrant per-entity lock on the storage path plus ".lck". Constructing it acquires the
     * lock, or joins one this instance already holds, and each construction is paired with one
     * release after the guarded work.
     */
    private class ManagedEntityLock {
    	/**
    	 * FileChannel.lock blocks while another process holds the lock; only attempts that throw,
    	 * such as an overlapping lock from another channel in this JVM, are retried. There are up
    	 * to 50 of them with 100 ms sleeps, about five seconds in all, and an interrupt ends the
    	 * retries early. On giving up, a FileNotFoundException is rethrown with the fields
    	 * untouched; any other IOException, or an OverlappingFileLockException, is rethrown after
    	 * cleanup closes whatever was opened.
    	 */
    	public ManagedEntityLock(File storageFile)
            throws IOException, FileNotFoundException, OverlappingFileLockException {
    		
	    	Exception se = null;
	    	int timeout = 50;
	    	while ( timeout-- > 0 )
	        {	  
		        try {
		        	// If the lock file hasn't been created, create it
		        	if (m_lockRAFile == null) {
		        		String lockFileName = storageFile.getAbsolutePath() + ".lck";
		        		// "rw" creates the lock file when it is absent. Its contents are never
		        		// read or written; only its channel is locked.
		        		m_lockRAFile = new RandomAccessFile(lockFileName, "rw"); 
		        		m_fc = m_lockRAFile.getChannel();
		        	}
		        	// if we haven't locked, lock. 
		        	if (m_fl == null)
		        		m_fl = m_fc.lock();
		        	// A second construction on the same instance finds m_fl already set and only
		        	// counts, so nested guarded calls such as setName inside initialize do not
		        	// lock the same file twice.
		        	FileLockCount++;
		        	return;
		        } catch (FileNotFoundException e) {
		        	se = e;
		        } catch (IOException e) {
		        	se = e;
		        } catch (OverlappingFileLockException e) {
		        	se = e;
		        }

		        // Set on any failed attempt and never cleared in this class; getContentionDetected
		        // reports it.
		        contentionDetected = true;
		        
		        try {
		        	Thread.sleep(100);
		        } catch ( InterruptedException ie ){
		        	break;
		        }
	        }
	    	
	    	s_errorCount++;
	    	// FileNotFoundException is a subclass of IOException, so it must be tested first for
	    	// its case to skip cleanup.
	    	if (se instanceof FileNotFoundException) {
	    		throw (FileNotFoundException)se;
	    	}
	        if (se instanceof IOException) {
	        	cleanup();
	        	throw (IOException)se;
	        }
	        cleanup();
	        throw (OverlappingFileLockException)se;
    	}
    	
    	/**
    	 * Tears down in dependency order: release the lock, close the channel that owns it, then
    	 * close the file. The file is kept: another process may be waiting for a lock on it, and a
    	 * new file under the same name would let a third one lock that at the same time. Each
    	 * field is nulled even when closing fails, so the next constructor opens everything afresh.
    	 */
    	private void cleanup() {
    		if (m_lockRAFile != null) {
	        	if ( m_fl != null )
	        	{
	        		try {
	        			m_fl.release();
	        			m_fl = null;
	        		} catch (IOException e) {
	        			s_logger.log(Level.SEVERE, "Failed to release lock", e);
	        			s_errorCount++;
	        			m_fl = null;
	        		}
	        	}
	        	
	        	if (m_fc != null) {
	        		try {
	        			m_fc.close();
	        			m_fc = null;
	        		} catch (IOException e) {
	        			s_logger.log(Level.SEVERE, "Failed to close channel", e);
	        			s_errorCount++;
	        			m_fc = null;
	        		}
	        	}
	        	
	        	try {
	        		m_lockRAFile.close();
	        		m_lockRAFile = null;
	        	} catch (IOException e) {
	    			s_logger.log(Level.SEVERE, "Failed to close lock file", e);
	    			s_errorCount++;
	    			m_lockRAFile = null;
	    		}
        	}
    	}
    	
    	/**
    	 * When the count reaches zero, the lock file is released and closed. Calling this more
    	 * times than the lock was acquired leaves the count below zero, and cleanup is never
    	 * reached again.
    	 */
    	public void release() {
    		FileLockCount--;
    		if (FileLockCount == 0) {
    			cleanup();
    		}
    	}
    }

    /**
     * Root element that writeFile writes. loadFile falls back to oldRootTag only when no element
     * with this name is present.
     */
    public static final String rootTag = "ManagedEntity";
    public static final String oldRootTag = "ManagedSystem";

    /**
     * Key holding the format version inside the file. entityFixup writes it, and loadFile compares
     * it and then removes it, so it never stays in a loaded table.
     */
    public static final String MANAGEDENTITYVERSION = "MANAGEDENTITY_VERSION";
    /**
     * Internal key carrying the storage file name. loadFile adds it, the constructors read and
     * strip it, and entityFixup removes it, so it is never written.
     */
    private static final String FILESPEC     = "FILESPEC";
    private static final String TIME         = "TIME";

    /**
     * Type that entityFixup stamps into SYSTEM_TYPE through getType; it is also given to the
     * placeholder tables that load(name, dir) builds.
     */
    static final String THISTYPE = "unknown";

    /**
     * Registry of allowed attribute keys. Element 0 of each array is the display label, and any
     * further elements list permitted values, as for ENTITLEMENT_TYPE and, after setTypes,
     * SYSTEM_TYPE. updateCache skips keys absent from it, and old-format files lose them.
     */
    protected static HashtableIgnoreCase<String, String[]> s_varDefinition = new HashtableIgnoreCase<String, String[]>();
    /**
     * Keys in the order toString prints them.
     */
    protected static Vector<String> s_displayOrder = new Vector<String>();
    /**
     * Keys that deleteAcquired clears together.
     */
    protected static Vector<String> s_acquiredData = new Vector<String>();
    protected static String[] s_empty = new String[0];
    /**
     * Monitor for every file operation in this JVM, shared by all instances. Building it with new
     * String gives it an identity no interned literal shares. It is needed because a FileChannel
     * lock is held for the whole JVM: a second overlapping lock from another channel in the same
     * process throws OverlappingFileLockException instead of waiting.
     */
    private static final String s_ioInProgress = new String("");
    private static Logger s_logger=LoggerRegistry.getLogger(LoggerRegistry.MANAGEDENTITY);
    /**
     * Running count of the failures logged by any instance.
     */
    public static int s_errorCount = 0;

    static
    {
        // FILESPEC gets an empty array. isValidKey accepts it, but toString skips it because it
        // has no label.
        s_varDefinition.put(FILESPEC,                     s_empty );
        s_varDefinition.put("SERIAL_NUMBER",              makeArray("Entered Serial Number") );
        s_varDefinition.put("ACQUIRED_SERIAL_NUMBER",     makeArray("Acquired Serial Number") );
        s_varDefinition.put("MODEL_NUMBER",               makeArray("Model Number") );
        s_varDefinition.put("SYSTEM_PRODUCTID",           makeArray("Entered Product Number") );
        s_varDefinition.put("ACQUIRED_SYSTEM_PRODUCTID",  makeArray("Acquired Product Number") );
        s_varDefinition.put("ACQUIRED_MACADDRESS",        makeArray("Acquired MAC") );
        s_varDefinition.put("SYSTEM_NAME",                makeArray("Entity") );
        s_varDefinition.put("SYSTEM_IP",                  makeArray("Entity Ip Address") );
        s_varDefinition.put("SYSTEM_TYPE",                makeArray("Type") );
        s_varDefinition.put("CONTACT_NAME",               makeArray("Contact") );
        s_varDefinition.put("CONTACT_PHONE",              makeArray("Phone") );
        s_varDefinition.put("CONTACT_EMAIL",              makeArray("Email") );
        s_varDefinition.put("CONTACT_FAX",                makeArray("Fax") );
        s_varDefinition.put("CONTACT_ADDNL1",             makeArray("Additional Contact Info1") );
        s_varDefinition.put("CONTACT_ADDNL2",             makeArray("Additional Contact Info2") );
        s_varDefinition.put("CONTACT_ADDNL3",             makeArray("Additional Contact Info3") );
        s_varDefinition.put("CUSTOMER_NAME",              makeArray("Customer Name") );
        s_varDefinition.put("CUSTOMER_STREET",            makeArray("Customer Street") );
        s_varDefinition.put("CUSTOMER_STREET2",           makeArray("Customer Street2") );
        s_varDefinition.put("CUSTOMER_CITY",              makeArray("Customer City") );
        s_varDefinition.put("CUSTOMER_STATE",             makeArray("Customer State") );
        s_varDefinition.put("CUSTOMER_COUNTRY",           makeArray("Customer Country") );
        s_varDefinition.put("CUSTOMER_POSTALCODE",        makeArray("Customer Postal Code") );
        s_varDefinition.put("PHYSICAL_LOCATION",          makeArray("Location") );
        s_varDefinition.put("ENTITLEMENT_TYPE",
                            makeArray("Entitlement Type", ENTITLEMENT_TYPES) );
        s_varDefinition.put("ENTITLEMENT_ID",             makeArray("Entitlement ID") );
        s_varDefinition.put("OBLIGATION_ID",              makeArray("Obligation ID") );

        s_displayOrder.add("SYSTEM_NAME");
        s_displayOrder.add("SYSTEM_IP");
        s_displayOrder.add("ACQUIRED_MACADDRESS");
        s_displayOrder.add("SYSTEM_TYPE");
        s_displayOrder.add("MODEL_NUMBER");
        s_displayOrder.add("SERIAL_NUMBER");
        s_displayOrder.add("ACQUIRED_SERIAL_NUMBER");
        s_displayOrder.add("SYSTEM_PRODUCTID");
        s_displayOrder.add("ACQUIRED_SYSTEM_PRODUCTID");
        s_displayOrder.add("PHYSICAL_LOCATION");
        s_displayOrder.add("CONTACT_NAME");
        s_displayOrder.add("CONTACT_PHONE");
        s_displayOrder.add("CONTACT_EMAIL");
        s_displayOrder.add("CONTACT_FAX");
        s_displayOrder.add("CONTACT_ADDNL1");
        s_displayOrder.add("CONTACT_ADDNL2");
        s_displayOrder.add("CONTACT_ADDNL3");
        s_displayOrder.add("CUSTOMER_NAME");
        s_displayOrder.add("CUSTOMER_STREET");
        s_displayOrder.add("CUSTOMER_STREET2");
        s_displayOrder.add("CUSTOMER_CITY");
        s_displayOrder.add("CUSTOMER_STATE");
        s_displayOrder.add("CUSTOMER_POSTALCODE");
        s_displayOrder.add("CUSTOMER_COUNTRY");
        s_displayOrder.add("ENTITLEMENT_TYPE");
        s_displayOrder.add("ENTITLEMENT_ID");
        s_displayOrder.add("OBLIGATION_ID");

        s_acquiredData.add("ACQUIRED_MACADDRESS");
        s_acquiredData.add("ACQUIRED_SERIAL_NUMBER");
        s_acquiredData.add("ACQUIRED_SYSTEM_PRODUCTID");
    }

    /**
     * Prints only the keys in s_displayOrder that have a non-empty label and a non-blank cached
     * value. It reads the cache as it stands and does not reload the file.
     */
    public String toString()
    {
        StringBuffer b = new StringBuffer("-- Managed Entity Information from database --\n");
        for (int i = 0; i < s_displayOrder.size(); i++)
        {
            String key = s_displayOrder.elementAt(i);
            String[] displayName = s_varDefinition.get(key);
            if (displayName != null &&
                displayName.length > 0 &&
                displayName[0]!= null &&
                displayName[0].length() >0 )
            {
                putLine(b, displayName[0], get(key));
            }
        }
        return b.toString();
    }

    /**
     * Null or whitespace-only values produce no line, so absent fields leave no empty labels.
     */
    protected static void putLine(StringBuffer b, String label, String val)
    {
        if (val != null && val.trim().length() > 0)
            b.append("    " + label + ": " + val + "\n");
    }

    protected static String[] makeArray( String s )
    {
        String[] rval    = new String[1];
        rval[0]          = s;
        return rval;
    }

    /**
     * Puts the label in front of a copy of the value list; for example, makeArray("Type",
     * {"a","b"}) gives {"Type","a","b"}.
     */
    protected static String[] makeArray( String s, String[] sa )
    {
        String[] rval = new String[1 + sa.length];
        rval[0] = s;

        for (int i = 1; i < rval.length; i++)
            rval[i] = sa[i - 1];

        return(rval);
    }

    /**
     * Builds an entity with no storage file. The static load uses one only as the owner of a
     * ManagedEntityLock's fields.
     */
    protected DefaultManagedEntity()
    {

    }

    /**
     * Starts with an empty cache, so initialize writes nothing itself. Its setName call reloads
     * the file if it is present and writes only if the stored name differs. The name serves as
     * both the file name and the entity name.
     */
    public DefaultManagedEntity( File storageDir, String name )
    {
        synchronized(s_ioInProgress){
	        initialize( storageDir,
	                    name, // fileName
	                    name );  // Entity Name
        }
    }

    /**
     * The passed cvars table itself becomes the cache, so removing FILESPEC also changes the
     * caller's table. Because the cache is then non-empty, initialize writes it when the file does
     * not exist yet. The nvars are merged afterwards, with a second write only if they change a
     * value.
     */
    public DefaultManagedEntity( File storageDir, HashtableIgnoreCase<String, String> cvars,
            HashtableIgnoreCase<String, String> nvars )
    {

        synchronized(s_ioInProgress){

	        m_cache = cvars;
	        String entityName   = cvars.get("SYSTEM_NAME");
	        String fileSpec = cvars.get(FILESPEC);
	
	        cvars.remove(FILESPEC);
	
	        initialize( storageDir, fileSpec, entityName );
	
	        updateCache( nvars );
        }
    }

    /**
     * Only the values of vars are merged; the table itself is not kept. Its FILESPEC entry names
     * the file and is removed from vars before the merge.
     */
    public DefaultManagedEntity( File storageDir, HashtableIgnoreCase<String, String> vars )
    {
        
        synchronized(s_ioInProgress){

	        String entityName   = vars.get("SYSTEM_NAME");
	        String fileSpec = vars.get(FILESPEC);
	
	        vars.remove(FILESPEC);
	
	        initialize( storageDir, fileSpec, entityName );
	
	        updateCache( vars );
        }
    }

    /**
     * Merges only keys known to s_varDefinition and trims each value. An empty or blank value
     * never clears an existing one, and an equal value is ignored, so the file is written at most
     * once and only when something changed. The comparison is against the cache as it stands,
     * without reloading the file first.
     */
    private void updateCache( HashtableIgnoreCase<String, String> vars )
    {
        boolean changeMade = false;
        if (vars == null)
            return;
        for (Enumeration<String> en = vars.keys(); en.hasMoreElements();)
        {

            String key = en.nextElement();

            if (!isValidKey(key))
                continue;

            String oldValue = get(key);
            String newValue = vars.get(key).trim();

            if (newValue.length() > 0 && (oldValue == null || !oldValue.equals(newValue)))
            {
                m_cache.put(key, newValue);
                changeMade = true;
            }

        }

        if (changeMade)
            write();
    }

    /**
     * Exact, case-sensitive match against the interface's ENTITLEMENT_TYPES; null gives false.
     */
    public static boolean isEntitlementTypeValid(String et) {
        boolean rval=false;
        if (et != null) {
            for (int i = 0; i < ENTITLEMENT_TYPES.length; i++) {
                if (et.equals(ENTITLEMENT_TYPES[i])) {
                    rval = true;
                    break;
                }
            }
        }
        return rval;
    }

    /* Is the entitlement type SAID */
    public static boolean isEntitlementTypeSAID(String et) {
        if(et!=null&& et.equals(ENTITLEMENT_TYPES[ENTITLEMENT_SAID])) {
            return true;
        }
        return false;
    }

    /* Is the entitlement type a warranty */
    public static boolean isEntitlementTypeWARRANTY(String et) {
        if(et!=null&& et.equals(ENTITLEMENT_TYPES[ENTITLEMENT_WARRANTY])) {
            return true;
        }
        return false;
    }

    public static boolean isValidKey( String key )
    {
        return( s_varDefinition.containsKey(key) );
    }

    /**
     * Picks the file name: the given one, else the entity name, else "~newentity". The cache is
     * written only if it already holds data and the file is missing, after entityFixup points it
     * at the derived name. The entity name is then applied through setName, which only nests this
     * lock. A lock failure is logged and counted but not thrown, so the entity remains with
     * m_storageFile set.
     */
    protected void initialize( File storageDir, String fileName, String entityName )
    {
        if ( !storageDir.exists() )
            storageDir.mkdirs();
        if ( fileName == null )
        {
            fileName = entityName;
            if ( fileName == null || fileName.trim().length() == 0 )
                fileName = "~newentity";
        }
        m_storageFile = new File( storageDir, fileName );

        ManagedEntityLock fl = null;
        try {
            fl = new ManagedEntityLock(m_storageFile);

            if(!m_storageFile.exists() && m_cache.size()!=0) {
                // sanity check that the name of the file is related to the entity name
                entityFixup();
                writeFile();
            }
            setName(entityName);
            
            fl.release();
        } catch (Exception e) {
        	s_logger.log(Level.SEVERE, "Failed to get file lock", e);
        	s_errorCount++;
        }
    }

    /**
     * Takes the monitor and then the file lock, the same order as every other guarded path, then
     * refreshes the cache if the file changed. It does nothing while no storage file is set.
     */
    protected void load()
    {
        if(m_storageFile!=null) { 
        	ManagedEntityLock fl = null;
      
            synchronized (s_ioInProgress){
                try {
                    fl = new ManagedEntityLock(m_storageFile);
                    
                    loader();
                    
                    fl.release();
                
                } catch (Exception e) {
                	s_logger.log(Level.SEVERE, "Failed to get file lock",
                			e);
                	s_errorCount++;
                }
            }
        }
    }
    
    /**
     * Replaces the whole cache instead of merging, so unsaved in-memory values are lost when the
     * file is newer. A missing file leaves the cache untouched.
     */
    private void loader() {
        // load cache if it is out of date
        if ( m_storageFile.exists() && cacheStale() )
        {
            // The loaded table carries FILESPEC; entityFixup strips it before the next write.
            m_cache = loadFile(m_storageFile);
            // Recording the file time means later calls read the file again only after some other
            // writer changes it.
            m_cacheTime = m_storageFile.lastModified();
            m_diagnostic_readCount++;
        }
    }

    /**
     * Reads name plus ".xml" from the directory. For example, load("Host1", dir) with no such file
     * gives {SYSTEM_NAME=host1, SYSTEM_TYPE=unknown}. A file that fails to lock or parse gives the
     * same placeholder, since both cases return an empty table.
     */
    protected static HashtableIgnoreCase<String, String> load( String name, File storageDir )
    {
        if ( !storageDir.exists() )
            storageDir.mkdirs();

        HashtableIgnoreCase<String, String> rval = load(new File( storageDir, name + ".xml" ));
        if(rval.size()==0){ // if we cant find entity return a "fake" one for use in contact mgmt
            rval.put("SYSTEM_NAME", name.toLowerCase());
            rval.put("SYSTEM_TYPE", DefaultManagedEntity.THISTYPE);
        }
        return rval;
    }

    /**
     * Returns an empty table when the lock can't be had or when the file is missing or unreadable.
     */
    protected static HashtableIgnoreCase<String, String> load( File storageFile )
    {
        HashtableIgnoreCase<String, String> ret = new HashtableIgnoreCase<String, String>();
        synchronized (s_ioInProgress) {
        
            ManagedEntityLock fl = null;
            
            try {
                // A throwaway instance owns the lock fields, so its lock file is closed when
                // release brings its count to zero.
                fl = (new DefaultManagedEntity()).new ManagedEntityLock(storageFile); 
                ret = loadFile(storageFile);
                fl.release();
            } catch (Exception e) {
            	s_logger.log(Level.SEVERE, "Failed to get file lock", e);
            	s_errorCount++;
            }
        }
        return ret;
    }

    /**
     * Cuts trailing characters that are not letters or digits and logs only the first one cut. For
     * "AB12#-" the scan stops at '2' with i=3, the post-increment makes i=4, '#' is logged and
     * "AB12" is stored. A value with no letter or digit becomes empty. An empty value is left as
     * it is, since i and length()-1 are both -1.
     */
    private static void letterOrDigitCheck(HashtableIgnoreCase<String, String> htic, String property) {
        String value = htic.get(property);
        if(value!=null) {
            int i = value.length()-1;
            for(; i >=0; i--) {
                char c = value.charAt(i);
                if(Character.isLetterOrDigit(c)) {
                    break;
                }
            }
            if(i++!=value.length()-1) {
                // we found a character we do not like!
                char bad = value.charAt(i);
                s_logger.info("Invalid character 0x" + Integer.toHexString(bad) + " in " + property + " " + htic.get("SYSTEM_NAME"));
                value = value.substring(0, i);
            }
            htic.put(property, value);
        }
    }

    /**
     * Parses the file into a table mapping each child element's name to its trimmed text.
     * Whitespace text nodes and empty elements have no first child and are skipped. Any exception
     * during parsing or migration discards everything read and returns an empty table. A missing
     * file also returns an empty table, with nothing logged.
     */
    private static HashtableIgnoreCase<String, String> loadFile( File storageFile )
    {
        HashtableIgnoreCase<String, String> ret = new HashtableIgnoreCase<String, String>();

        if ( storageFile != null && storageFile.exists() )
        {
            try
            {
                BufferedReader br = new BufferedReader(new FileReader( storageFile ));

                try
                {

                    DOMParser parser = new DOMParser();
                    // reject DOCTYPE declarations so no external entities are resolved
                    parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    parser.parse(new InputSource( br ));

                    Document doc = parser.getDocument();

                    NodeList fields = doc.getElementsByTagName( rootTag );
                    
                    if ( fields.getLength() == 0 )
                        fields = doc.getElementsByTagName(oldRootTag);

                    // Every matching root element is read, so a duplicate key in a later one
                    // overwrites the earlier value.
                    for ( int index = 0; index < fields.getLength(); index++ )
                    {
                        NodeList children = fields.item( index ).getChildNodes();
                        for ( int childIndex = 0; childIndex < children.getLength(); childIndex ++ )
                        {
                            Node childNode = children.item( childIndex );
                            String name = childNode.getNodeName();
                            Node item = childNode.getChildNodes().item( 0 );
                            if ( item != null )
                            {
                                String value = item.getNodeValue();
                                ret.put(name, value.trim());
                            }
                        }
                    }

                    String meVersion = ret.get( MANAGEDENTITYVERSION );

                    // A file whose version differs from the interface's managedEntityVersion, or
                    // that carries none, is migrated before it is returned. Current files keep any
                    // extra keys.
                    if ( meVersion == null || !meVersion.equals( managedEntityVersion ) )
                    {
                        // old, rename COUNTRY to CUSTOMER_COUNTRY
                        String country = ret.get( "COUNTRY" );
                        if ( country != null )
                        {
                            ret.remove("COUNTRY");
                            ret.put("CUSTOMER_COUNTRY", country);
                        }

                        // old, remove non-standard properties
                        for ( Enumeration<String> keys = ret.keys(); keys.hasMoreElements(); )
                        {
                            String key = keys.nextElement();
                            if ( !s_varDefinition.containsKey( key ) )
                            {
                                ret.remove( key );
                                System.out.println("DefaultManagedEntity.load: removing " + key);
                            }
                        }

                        // When SYSTEM_IP is absent, a file name made of four dot-separated numbers
                        // before ".xml" is taken as the IP, after lowercasing and cutting at
                        // ".xml".
                        if(ret.get("SYSTEM_IP")==null) {
                            String filename = storageFile.getName().toLowerCase();
                            int i = filename.indexOf(".xml");
                            if(i>0) {
                                filename = filename.substring(0,i);
                            }
                            if(isIp(filename)) {
                                ret.put("SYSTEM_IP", filename);
                            }
                        }

                        letterOrDigitCheck(ret, "SYSTEM_PRODUCTID");
                        letterOrDigitCheck(ret, "SERIAL_NUMBER");
                    }
                    // FILESPEC is always set to the bare file name, and the version key is always
                    // removed, for migrated and current files alike.
                    ret.put(FILESPEC, storageFile.getName());
                    ret.remove(DefaultManagedEntity.MANAGEDENTITYVERSION);
                    
                }
                catch ( Exception e )
                {
                    s_logger.log(Level.WARNING,  "Error Loading ManagedEntity: " + storageFile, e );
                    ret = new HashtableIgnoreCase<String,String>();
                    s_errorCount++;
                }
                finally
                {
                    br.close();
                }
            }
            catch ( FileNotFoundException e )
            {
                s_logger.log(Level.WARNING,  "Error Loading ManagedEntity: " + storageFile, e );
                s_errorCount++;
            }
            catch ( IOException e )
            {
                s_logger.log(Level.WARNING,  "Error Loading ManagedEntity: " + storageFile, e );
                s_errorCount++;
            }
        }

        

        return ret;
    }

    /**
     * Trims the value, and a blank one becomes null, so createStorageFilename treats it as absent.
     */
    private static String insureValid(String s) {
        if(s!=null) {
            s=s.trim();
            if(s.length()==0) {
                s=null;
            }
        }
        return s;
    }

    /**
     * For example, "srv.a" gives "srv_a".
     */
    private String fn(String somename) {
        return( somename.replace('.', '_') );
    }
    
    /**
     * Derives the file name from the cache in priority order: the serial first, paired with the
     * product or "none"; else the entity name; else the IP; else null. For SERIAL_NUMBER "SN1"
     * with no product this gives "none-SN1.xml", and with product "P.2" it gives "P_2-SN1.xml". A
     * change of serial therefore moves the entity to a new file.
     */
    private String createStorageFilename() {
        String rval = null;
        String entityName    = insureValid(m_cache.get("SYSTEM_NAME"));
        String entitySerial  = insureValid(m_cache.get("SERIAL_NUMBER"));
        String entityProduct = insureValid(m_cache.get("SYSTEM_PRODUCTID"));
        String entityIp      = insureValid(m_cache.get("SYSTEM_IP"));

        if(entitySerial!=null) {
            if(entityProduct==null) {
                entityProduct="none";
            }
            // name is product-serial
            rval = fn(entityProduct) + "-" + fn(entitySerial) + ".xml";
        } else {
            if(entityName!=null) {
                rval = fn(entityName) + ".xml";
            } else {
                // entity name is blank and no serial number
                if(entityIp!=null) {
                    rval = fn(entityIp) + ".xml";
                }
            }
        }        
        return rval;
    }

    /**
     * Returns false when no name can be derived, as well as when the current file name does not
     * end with the derived one.
     */
    private boolean isStorageFileConsistent() {
        String filename = createStorageFilename();
        if(m_storageFile!=null && filename!=null && m_storageFile.getName().endsWith(filename)) {
            return true;
        }
        return false;
    }

    /**
     * Prepares the cache and the file for a write. It returns true when no file name can be
     * derived, which tells write to delete instead of save. When the derived name differs from the
     * current one, the old file is deleted and m_revised is set, so callers see the rename through
     * isStorageNameRevised. It always strips FILESPEC and stamps SYSTEM_TYPE and the version;
     * since set ignores SYSTEM_TYPE, this is what puts getType() into every file written.
     */
    private boolean entityFixup() {
        boolean rval = false;
        String filename = createStorageFilename();
        m_cache.remove(FILESPEC); // remove file spec if it is there.
        if(m_storageFile==null) {
            if(filename!=null) {
                m_storageFile =  new File( ManagedEntityFactory.getSaveDir(), filename );
            } else {
                s_logger.log(Level.WARNING,  "Entity Name is not set before write");
                s_errorCount++;
                rval = true;
                m_revised = true;
            }
        } else {
            if(filename!=null) {
                if(!m_storageFile.getName().endsWith(filename)) {
                    if(m_storageFile.exists()) {
                        m_storageFile.delete();
                        m_revised = true;
                    }                    
                    // The new file stays in the old file's directory.
                    m_storageFile =  new File( m_storageFile.getParentFile(), filename );
                }
            } else {
                rval = true;
            }
        }
        m_cache.put("SYSTEM_TYPE", getType());
        m_cache.put(MANAGEDENTITYVERSION, managedEntityVersion);
        return rval;
    }

    /**
     * Rewrites the entity under its derived name if the current name no longer matches. An
     * existing file with that name is overwritten, with an info log.
     */
    public void makeConsistent() {
    	synchronized(s_ioInProgress){
            if(!isStorageFileConsistent()) {
                String filename = createStorageFilename();
                if(filename!=null) {
                    File file = new File(m_storageFile.getParentFile(), filename);
                    if(file.exists()) {
                        s_logger.info("Overwriting managed entity " + filename);
                    }
                }
                write();
            }
    	}
    }
    
    /**
     * entityFixup must run first because it may change m_storageFile. The lock is taken after it,
     * on the path being written, unless this instance already holds one.
     */
    protected void write() {
    	ManagedEntityLock fl = null;
    	
    	synchronized(s_ioInProgress) { 
	        if(entityFixup()) {
	            // destroying corrupt data
	            delete();
	        } else {
	            try {
	            	fl = new ManagedEntityLock(m_storageFile);
	            	writeFile();
	            	fl.release();
	            } catch (Exception e) {
	            	s_logger.log(Level.SEVERE, "Failed to get file lock",
	            			e);
	            	s_errorCount++;
	            }
	        }
    	}
    }

    /**
     * Callers hold the monitor and the file lock. Writing to ".tmp" first means a failed write
     * never truncates the stored file: the temp file is deleted and the old one is kept. Blank
     * values are left out, so a key set to "" disappears from the file.
     */
    private void writeFile() {
        // write to temp file, then move
        boolean corrupt = false;
        File tempFile = new File( m_storageFile.getAbsolutePath() + ".tmp" );
        int localCount = ++m_diagnostic_writeCount;

        try
        {
            PrintWriter pw = new PrintWriter( tempFile );
            pw.println("<?xml version=\"1.0\"?>");

            pw.println("\r\n<" + rootTag + ">");

            Iterator<String> e =  m_cache.keySet().iterator();

            while ( e.hasNext() )
            {
                String key = e.next();
                String value = XMLdata.encode(m_cache.get(key).trim());

                if ( value.trim().length() == 0 )
                    continue;

                pw.println("\t<" + key + ">" + value + "</" + key + ">");
            }
            pw.println("</" + rootTag + ">");
            // checkError flushes and reports any write error, because PrintWriter itself never
            // throws on write.
            corrupt = pw.checkError();
            pw.close();

        }
        catch ( FileNotFoundException e )
        {
            s_logger.log(Level.WARNING,  "Error Opening ManagedEntity: " + tempFile + writeSeq(), e );
            corrupt = true;
            s_errorCount++;
        }
        finally
        {
            if ( !corrupt )
            {
                // If the old file can't be deleted, the rename below is skipped and the temp file
                // remains.
                if ( m_storageFile.exists() && !m_storageFile.delete() )
                {
                    s_logger.log(Level.WARNING,  "Error deleting ManagedEntity: " + m_storageFile + writeSeq() );
                    s_errorCount++;
                }
                if ( !m_storageFile.exists() )
                {
                    if ( !tempFile.renameTo( m_storageFile ) )
                    {
                        s_logger.log(Level.WARNING,  "Error renaming ManagedEntity: " + tempFile + " to " + m_storageFile + writeSeq());
                        s_errorCount++;
                    }
                    else
                    {
                        // Matching the new file time keeps the next load from reading again what
                        // was just written.
                        m_cacheTime = m_storageFile.lastModified();
                    }
                }
            }
            else
            {
                if ( tempFile.exists() && !tempFile.delete() )
                {
                    s_logger.log(Level.WARNING,  "Error writing and deleting ManagedEntity: " + tempFile + writeSeq() );
                    s_errorCount++;
                }
                else
                {
                    s_logger.log(Level.WARNING, "Error Writing ManagedEntity: " + m_storageFile + writeSeq());
                    s_errorCount++;
                }
            }
        }
        // A different count means another writeFile on this instance ran in between, which the
        // monitor and the lock are meant to exclude.
        if ( localCount != m_diagnostic_writeCount )
            s_logger.log(Level.SEVERE, "Method synchronization failure " + localCount + " " + m_diagnostic_writeCount);
    }


    private String writeSeq() {
        return " seq" + m_diagnostic_writeCount;
    }

    /**
     * Deletes only the file, without taking a lock; the cache keeps its values.
     */
    public void delete()
    {
        if ( m_storageFile != null )
            m_storageFile.delete();
    }

    /**
     * Reads the cache without reloading it and returns null when the field is absent; gets below
     * returns "" instead.
     */
    public String get(String field)
    {
        String ret = null;
        if (m_cache.containsKey(field))
            ret = m_cache.get(field);
        
        return ret;
    }

    public String gets(String field)
    {
        String ret = "";
        if (m_cache.containsKey(field))
            ret = m_cache.get(field);
        return ret;
    }

    /**
     * Reloads first so the comparison uses the stored value, then writes only when value is
     * non-null and different. SYSTEM_TYPE is ignored. Unlike updateCache, the key isn't checked
     * against s_varDefinition and the value isn't trimmed. For example, changing SERIAL_NUMBER
     * from SN1 to SN2 makes write move "none-SN1.xml" to "none-SN2.xml" and set m_revised.
     */
    public synchronized void set(String attrib, String value)
    {
        if(!attrib.equals("SYSTEM_TYPE")) {
	    	load();
	        String current   = m_cache.get( attrib );
	        if ( value != null && ( current == null || !current.equals( value ) ) )
	        {
	            m_cache.put( attrib, value);
	            write();
	        }
        }
    }

    /**
     * Merges without reloading the file first.
     */
    public synchronized void set(HashtableIgnoreCase<String, String> attributes)
    {
        updateCache( attributes );
    }

    /**
     * Reloads, then fills each requested key from the cache; keys that the cache lacks are removed
     * from the caller's table.
     */
    public synchronized void get( HashtableIgnoreCase<String, String> attributes )
    {
        load();

        for ( Enumeration<String> en = attributes.keys(); en.hasMoreElements(); )
        {
            String key = en.nextElement();
            String value = m_cache.get( key );
            if ( value != null )
                attributes.put( key, value );
            else
                attributes.remove( key );
        }
    }

    public String getModelNumber()
    {
        return get( "MODEL_NUMBER" );
    }

    public String getSerialNumber()
    {
        return get( "SERIAL_NUMBER" );
    }

    public String getName()
    {
        return get( "SYSTEM_NAME" );
    }

    public void setModelNumber(String modelNumber)
    {
        set("MODEL_NUMBER",modelNumber);
    }
    public void setName(String name) {
        set("SYSTEM_NAME",name);
    }
    public void setSerialNumber(String serialNumber)
    {
        set("SERIAL_NUMBER",serialNumber);
    }
    public void setAcquiredSerialNumber(String acquiredSerialNumber)
    {
        set("ACQUIRED_SERIAL_NUMBER",acquiredSerialNumber);
    }
    public void setProductNumber( String productNumber )
    {
        set("SYSTEM_PRODUCTID", productNumber);
    }
    public void setAcquiredProductNumber( String acquiredProductNumber )
    {
        set("ACQUIRED_SYSTEM_PRODUCTID", acquiredProductNumber);
    }

    public String getContact()
    {
        return get( "CONTACT_NAME" );
    }

    public String getEmail()
    {
        return get( "CONTACT_EMAIL" );
    }

    public String getLocation()
    {
        return get( "PHYSICAL_LOCATION" );
    }

    public String getCountry()
    {
        return get( "CUSTOMER_COUNTRY" );
    }

    public String getPhone()
    {
        return get( "CONTACT_PHONE" );
    }

    public String getType()
    {
        return THISTYPE; 
    }

    public String getFax()
    {
        return get( "CONTACT_FAX" );
    }

    public String getAddnlCi1()
    {
        return get( "CONTACT_ADDNL1" );
    }

    public String getAddn2Ci1()
    {
        return get( "CONTACT_ADDNL2" );
    }

    public String getAddn3Ci1()
    {
        return get( "CONTACT_ADDNL3" );
    }

    public String getCustomerName()
    {
        return get( "CUSTOMER_NAME" );
    }

    public String getCustomerStreet()
    {
        return get( "CUSTOMER_STREET" );
    }

    public String getCustomerStreet2()
    {
        return get( "CUSTOMER_STREET2" );
    }

    public String getCustomerCity()
    {
        return get( "CUSTOMER_CITY" );
    }

    public String getCustomerState()
    {
        return get( "CUSTOMER_STATE" );
    }

    public String getCustomerPostalCode()
    {
        return get( "CUSTOMER_POSTALCODE" );
    }

    public String getEntitlementId()
    {
        return get("ENTITLEMENT_ID");
    }

    public String getObligationId()
    {
        return get("OBLIGATION_ID");
    }

    public String getEntitlementType()
    {
        return get("ENTITLEMENT_TYPE");
    }

    public void setContact(String contact)
    {
        set("CONTACT_NAME",contact);
    }

    public void setEmail(String email)
    {
        set("CONTACT_EMAIL",email);
    }

    public void setLocation(String location)
    {
        set("PHYSICAL_LOCATION",location);
    }

    public void setCountry(String country)
    {
        set("CUSTOMER_COUNTRY",country);
    }

    public void setPhone(String phone)
    {
        set("CONTACT_PHONE",phone);
    }

    public void setFax(String fax)
    {
        set("CONTACT_FAX",fax);
    }

    public void setAddnlCi1(String customerInfo)
    {
        set("CONTACT_ADDNL1",customerInfo);
    }

    public void setAddn2Ci1(String customerInfo)
    {
        set("CONTACT_ADDNL2",customerInfo);
    }

    public void setAddn3Ci1(String customerInfo)
    {
        set("CONTACT_ADDNL3",customerInfo);
    }

    public void setCustomerName(String name)
    {
        set("CUSTOMER_NAME",name);
    }

    public void setCustomerStreet(String street)
    {
        set("CUSTOMER_STREET",street);
    }

    public void setCustomerStreet2(String street2)
    {
        set("CUSTOMER_STREET2",street2);
    }

    public void setCustomerCity(String city)
    {
        set("CUSTOMER_CITY",city);
    }

    public void setCustomerState(String state)
    {
        set("CUSTOMER_STATE",state);
    }

    public void setCustomerPostalCode(String postalCode)
    {
        set("CUSTOMER_POSTALCODE",postalCode);
    }

    public void setEntitlementId(String entitlementId)
    {
        set("ENTITLEMENT_ID",entitlementId);
    }

    public void setObligationId(String obligationId)
    {
        set("OBLIGATION_ID",obligationId);
    }

    /**
     * type indexes ENTITLEMENT_TYPES directly, so an index outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setEntitlementType(int type)
    {
        set("ENTITLEMENT_TYPE",ENTITLEMENT_TYPES[type]);
    }

    /**
     * Refreshes from disk, removes the key and rewrites the file under the lock. Unlike write, it
     * ignores entityFixup's result and always writes. A lock failure is logged without its
     * exception and is not counted.
     */
    public void remove( String key )
    {
        ManagedEntityLock fl = null;
    	
        synchronized(s_ioInProgress){
            
        	try {
        		fl = new ManagedEntityLock(m_storageFile);
            	
	            loader();
	            m_cache.remove( key );
	            entityFixup();
	            writeFile();
	            
	            fl.release();
        	} catch (Exception e) {
        		s_logger.log(Level.SEVERE, "Failed to get file lock");
        	}
            
        }
    }

    /**
     * The cache is stale only when the file is strictly newer than the last read or write.
     * m_cacheTime starts at 0, so the first load reads any existing file.
     */
    private boolean cacheStale() {
        if ( m_cacheTime < m_storageFile.lastModified() )
            return true;
        return false;
    }

    /**
     * Returns the stored file's raw text, or "" when there is no file or any step fails. The bytes
     * are decoded with the platform default charset.
     */
    protected String toXML() {
        StringBuffer ret = new StringBuffer("");
        FileInputStream in = null;
        synchronized(s_ioInProgress){
        	ManagedEntityLock fl;
			try {
				fl = new ManagedEntityLock(m_storageFile);
				if ( m_storageFile != null && m_storageFile.exists() ) {
		            try{
		                in= new FileInputStream(m_storageFile);
		                // at least one byte, so reading an empty file reaches end of stream
		                byte[] buff = new byte[Math.max(1, (int)m_storageFile.length())];
		                int read; 
		                // Reads in chunks the size of the file; a short read appends only the
		                // bytes actually read.
		                while(-1!=(read=in.read(buff, 0, buff.length))) {
		                    if(read<buff.length) {
		                        if(read>0) { 
		                            byte[] buff2 = new byte[read];
		                            System.arraycopy(buff,0,buff2,0,read);
		                            ret.append(new String(buff2));
		                        }
		                    } else {
		                        ret.append(new String(buff));
		                    }
		                }
		            } catch (Exception e) {
		                s_logger.log(Level.SEVERE, "Error reading xml file "+m_storageFile, e);
		            } finally {
		                if(in!=null) {
		                    try{
		                        in.close();
		                    } catch(Exception e) {
		                        // ignore
		                    }
		                }
		            }
		        }
				fl.release();
			} catch (Exception e1) { 
				s_logger.log(Level.SEVERE, "Error reading xml file "+m_storageFile, e1);
			}
		
        }
        return ret.toString();
    }

    /**
     * Replaces the allowed SYSTEM_TYPE values for all instances and keeps the label;
     * setTypes({"a","b"}) stores {"Type","a","b"}.
     */
    static public void setTypes(String[] types)
    {
        s_varDefinition.put("SYSTEM_TYPE",
                            makeArray(s_varDefinition.get("SYSTEM_TYPE")[0],
                                      types)
                            );
    }

    /**
     * Strips the label; before any call to setTypes this returns an empty array.
     */
    static public String[] getTypes()
    {
        String[] types = s_varDefinition.get("SYSTEM_TYPE");
        String[]    rval  = new String[types.length - 1];
        System.arraycopy(types, 1, rval, 0, rval.length);
        return(rval);
    }

    /**
     * Empty and final: the type comes only from getType, which entityFixup stamps on each write.
     */
    public final void setType() {
    	// not allowed
    }

    /**
     * Counts actual file reads by loader, not cache hits.
     */
    public int getDiagReadCount() {
        return m_diagnostic_readCount;
    }

    /**
     * Counts writeFile calls, failed ones included.
     */
    public int getDiagWriteCount() {
        return m_diagnostic_writeCount;
    }

    public boolean getContentionDetected()
    {
        return contentionDetected;
    }
    
    public String getAcquiredSerialNumber()
    {
        return get( "ACQUIRED_SERIAL_NUMBER" );
    }

    public String getProductNumber()
    {
        return get( "SYSTEM_PRODUCTID" );
    }

    public String getAcquiredProductNumber()
    {
        return get( "ACQUIRED_SYSTEM_PRODUCTID" );
    }

    public String getStorageName() {
        if(m_storageFile!=null) {
            return m_storageFile.getName();
        }
        return null;
    }

    public boolean exists() {
        if(m_storageFile!=null && m_storageFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Reports the flag set by entityFixup and clears it, so each rename or unnamed write is
     * reported once.
     */
    public synchronized boolean isStorageNameRevised() {
        boolean rval = m_revised;
        m_revised = false;
        return rval;
    }

    /**
     * Each key goes through remove, so the file is reloaded and rewritten once per key, three
     * times in all.
     */
    public void deleteAcquired() {
        for ( int i = 0; i < s_acquiredData.size(); i++ )
        {
            String key = s_acquiredData.elementAt(i);
            remove(key);
        }
    }

    /**
     * True only for exactly four dot-separated tokens that each parse as a non-negative base-10
     * int. StringTokenizer skips empty tokens and no upper bound is checked, so doubled dots count
     * as one separator and a part of 300 passes. Three parts, or a part of -4, fail.
     */
    private static boolean isIp(String nameOrIp) {
        boolean rval = false;
        if(nameOrIp!=null && nameOrIp.length()>0) {
            rval=true;
            StringTokenizer st = new StringTokenizer(nameOrIp, ".");
            if(st.countTokens()==4) {
                for(int i=0; i<4; i++) {
                    try {
                        int n = Integer.parseInt(st.nextToken(), 10); 
                        if(n<0) { // has - or other sign on it
                            rval = false;
                            break;
                        }
                    } catch (Exception e) {
                        rval = false;
                        break;
                    }
                }
            } else {
                rval = false;
            }
        }
        return rval;
    }

    /**
     * The entity's XML file; entityFixup may replace it with a file of the derived name.
     */
    private File m_storageFile = null;
    /**
     * Set when entityFixup deletes an outdated file or finds nothing to name the file by;
     * isStorageNameRevised clears it.
     */
    private boolean m_revised = false;
    
    protected HashtableIgnoreCase<String, String> m_cache = new HashtableIgnoreCase<String, String>();
    /**
     * Modification time of the file at the last load or successful write.
     */
    private long m_cacheTime = 0;
    protected boolean m_valid = true;
    private int m_diagnostic_writeCount = 0;
    private int m_diagnostic_readCount = 0;
    private boolean contentionDetected = false;
}
