/*
 * Keeps an in-memory registry of managed entities stored as ".xml" files in a save directory, and
 * finds them by serial number, MAC address, name or IP. Entity classes register through a static
 * THISTYPE string. The newEntity, newEntityName and loadEntityFromFile methods load stored values,
 * pick the registered class for SYSTEM_TYPE and build it reflectively through a (File,
 * HashtableIgnoreCase, HashtableIgnoreCase) constructor. add, addToDataStore and
 * removeFromDataStore keep m_systems, m_filenames and the lookup tables in step, settle conflicts
 * when two entities claim one host, MAC or IP, and report changes to an optional callback.
 * managedEntityLookup tries those tables in a fixed order and writes the caller's identifiers back
 * into the entity it finds, all under the class monitor and the s_entityTypes lock.
 */
package com.hp.svctools.managedentities;

import com.hp.svctools.LoggerRegistry;
import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class ManagedEntityFactory
{

    /**
     * Reserved names: both newEntity methods that take a name refuse to build an entity when the
     * name equals either of these, ignoring case.
     */
    public static final String                               UNINITIALIZED       = "Uninitialized Storage System";
    public static final String                               UNKNOWN             = "Unknown Storage System";

    /**
     * Maps each registered THISTYPE string to the class name recorded by registerClass, and every
     * factory method falls back to the "unknown" entry when a type is missing here. The table is
     * also the lock object for all index updates.
     */
    private static HashtableIgnoreCase<String, String>       s_entityTypes       = new HashtableIgnoreCase<String, String>();
    /**
     * Holds the object returned by a registered class's static getSpecials, keyed by type; a type
     * whose class has no such method, or returns null, has no entry.
     */
    private static HashtableIgnoreCase<String, ManagedEntitiesSpecials> s_entitySpecials = new HashtableIgnoreCase<String, ManagedEntitiesSpecials>();
    /**
     * Starts as the working directory; the constructor replaces it with its absolute form, while
     * setSaveDir stores whatever File it is given.
     */
    private static File                                      s_saveDir           = new File( "." );
    /**
     * The type list last passed to setTypes, which also hands it to DefaultManagedEntity.
     */
    private static String[]                                  s_systemTypes       = new String[0];
    private static Logger                                    s_logger            = LoggerRegistry
                                                                                         .getLogger( LoggerRegistry.MANAGEDENTITY );

    /**
     * Maps the host part of SYSTEM_NAME either to the single entity with that host or, once two
     * domains share it, to a nested Hashtable from domain (or "none") to entity. m_Domainnames
     * records the domain only while the single form is in use; addKeyInfo, removeKeyInfo and
     * lookup keep this two-form layout.
     */
    private static HashtableIgnoreCase<String, Object>       m_Hostnames;
    private static HashtableIgnoreCase<String, String>       m_Domainnames;
    /**
     * The MAC and IP indexes hold one owner per key; updatePreviousOwner decides who keeps a
     * contested key.
     */
    private static Hashtable<String, ManagedEntity>          m_macAddress;
    private static Hashtable<String, ManagedEntity>          m_ips;
    /**
     * Every indexed entity in insertion order, read by entities() and getSystemCount; m_filenames
     * maps each storage name to the same entities.
     */
    private static Vector<ManagedEntity>                     m_systems;
    private static HashtableIgnoreCase<String, ManagedEntity>      m_filenames;

    /**
     * Acquired serial number to entity, with the acquired product id as secondary key, in the same
     * two-form layout as m_Hostnames.
     */
    private static HashtableIgnoreCase<String, Object>       m_acquiredSerialNumber;
    private static HashtableIgnoreCase<String, String>       m_acquiredSerialNumberAux;

    /**
     * Entered SERIAL_NUMBER to entity, with SYSTEM_PRODUCTID as secondary key, in the same
     * two-form layout.
     */
    private static HashtableIgnoreCase<String, Object>       m_enteredSerialNumber;
    private static HashtableIgnoreCase<String, String>       m_enteredSerialNumberAux;

    /**
     * Optional listener told of reset, added and removed; while null no notifications are sent.
     */
    private static ManagedEntityFactoryCallback              s_notifyee;



    /**
     * Runs after the field initializers above, so the constructor's registerClass and setTypes
     * already find s_entityTypes, s_entitySpecials and s_logger set; the index tables created next
     * are not touched by the constructor.
     */
    static
    {
        new ManagedEntityFactory();                         // this is needed solely to initialize the static data members

        m_Hostnames = new HashtableIgnoreCase<String, Object>();
        m_Domainnames = new HashtableIgnoreCase<String, String>();
        m_macAddress = new Hashtable<String, ManagedEntity>();
        m_ips = new Hashtable<String, ManagedEntity>();
        m_systems = new Vector<ManagedEntity>();
        m_filenames = new HashtableIgnoreCase<String, ManagedEntity>();

        m_acquiredSerialNumber = new HashtableIgnoreCase<String, Object>();
        m_acquiredSerialNumberAux = new HashtableIgnoreCase<String, String>();

        m_enteredSerialNumber = new HashtableIgnoreCase<String, Object>();
        m_enteredSerialNumberAux = new HashtableIgnoreCase<String, String>();

        s_notifyee = null;                                  // set up to no managed entity factory callbacks
    }





    /**
     * Registers DefaultManagedEntity and makes its type the initial type list, then resolves
     * s_saveDir once against the working directory at class load.
     */
    private ManagedEntityFactory()
    {
        String[] types = { registerClass( DefaultManagedEntity.class ) };
        setTypes( types );

        s_saveDir = new File( s_saveDir.getAbsolutePath() );
    }





    public static void setLogger( Logger logger )
    {
        s_logger = logger;
    }





    /**
     * Stores the array by reference, not a copy, and passes the same array to
     * DefaultManagedEntity.
     */
    public static void setTypes( String[] types )
    {
        s_systemTypes = types;

        DefaultManagedEntity.setTypes( types );
    }





    public static String[] getTypes()
    {
        return s_systemTypes;
    }





    /**
     * Reads the static String field THISTYPE of theClass by reflection and maps that type to the
     * class name, replacing any class registered earlier for the same type, then records its
     * specials. A missing, non-static, inaccessible or non-String field is logged at INFO and null
     * is returned, leaving the class unregistered.
     */
    public static String registerClass( Class theClass )
    {
        String type = null;

        synchronized( s_entityTypes )
        {
            try
            {
                Field thistype = theClass.getDeclaredField( "THISTYPE" );

                type = (String) thistype.get( null );
                s_entityTypes.put( type, theClass.getName() );
                addSpecial( type, theClass.getName() );
            }
            catch( Exception err )
            {
                s_logger.log( Level.INFO, "Class " + theClass.getName() + " no THISTYPE string" ,err );
            }
        }

        return type;
    }




    /**
     * Calls the public getSpecials() of the class with a null receiver, so only a static method
     * works. A class without the method is skipped silently; any other failure, including an
     * instance method, is logged as a warning. A null result adds no entry.
     */
    private static void addSpecial( String type, String className )
    {
        try
        {
            if( className != null )
            {
                Class typeClass = Class.forName( className );
                Method getSpecials = typeClass.getMethod("getSpecials");

                if( getSpecials != null )
                {
                    ManagedEntitiesSpecials specials = (ManagedEntitiesSpecials)getSpecials.invoke(null);

                    if( specials != null )
                    {
                        s_entitySpecials.put( type, specials );
                    }
                }
            }
        }
        catch( NoSuchMethodException e )
        {
            // quiet!
        }
        catch( Exception e )
        {
            s_logger.log(Level.WARNING, "Error adding special tags for type: " + type ,e );
        }
    }




    /**
     * Called by initialize with the entity that add displaced; when there is one, both are printed
     * to standard output and nothing else happens.
     */
    private static void mergeEntity( ManagedEntity ms, ManagedEntity old )
    {
        if( old != null )
        {
            System.out.println( "old entity" + old );
            System.out.println( "new entity" + ms );
        }
    }




    /**
     * Rebuilds every index from the files in the save directory. s_entityTypes doubles as the lock
     * guarding the index tables. A method that takes it and then reaches a synchronized method
     * takes the class monitor first, so the two locks are always taken in that order.
     */
    synchronized public static void initialize( ManagedEntityFactoryCallback notifyee )
    {
        synchronized( s_entityTypes )
        {
            s_notifyee = notifyee;

            // reset must come first: with m_systems empty, entities() reads the files into a
            // separate list instead of returning m_systems' own iterator, which add would change
            // mid-loop and make the fail-fast Vector iterator throw.
            reset();

            ManagedEntity ms;
            s_logger.info( "Loading managed systems" );
            for( Iterator<ManagedEntity> systems = entities(); systems.hasNext(); )
            {
                ms = systems.next();
                ms.makeConsistent();
                // add unindexes any entity already registered under the same storage name and
                // returns it, so of two loaded entities sharing a storage name the later one stays
                // indexed.
                mergeEntity( ms, add( ms ) );
            }
        }

        s_logger.info( "Loaded " + getSystemCount() + " managed systems" );
    }






    /**
     * The stored values of known, the entity found for sn, else those of sn's own file.
     */
    private static HashtableIgnoreCase<String, String> load( String sn, ManagedEntity known )
    {
        return( ( known == null ) ? DefaultManagedEntity.load( sn, s_saveDir )
                : DefaultManagedEntity.load( new File( s_saveDir, known.getStorageName() ) ) );
    }




    /**
     * Loads sn from storage (the file of the entity indexed under that name, else sn's own),
     * builds it with the class registered for its SYSTEM_TYPE, and registers it, replacing any
     * entity with the same storage name. A missing or unregistered type becomes "unknown". An
     * entity found keeps its own name; otherwise the new one is named sn.
     */
    synchronized public static ManagedEntity newEntityName( String sn )
    {
        ManagedEntity ret = null;
        ManagedEntity known = getManagedSystemByName( sn );
        HashtableIgnoreCase<String, String> vars = load( sn, known );
        String type = vars.get( "SYSTEM_TYPE" );
        synchronized( s_entityTypes )
        {
            // A stored file without SYSTEM_TYPE is built as "unknown", and the value is written
            // back so the new entity carries it.
            if( type == null )
            {
                type = "unknown";
                vars.put( "SYSTEM_TYPE", type );
            }
            String className = s_entityTypes.get( type );

            // An unregistered type also falls back. If "unknown" itself is not registered,
            // className stays null, Class.forName throws, the error is logged and ret stays null,
            // which add ignores.
            if( className == null )
            {
                className = s_entityTypes.get( "unknown" );
                vars.put( "SYSTEM_TYPE", "unknown" );
            }

            try
            {
                // Every registered class needs a public constructor (File, HashtableIgnoreCase,
                // HashtableIgnoreCase); the third argument is null here, whereas
                // newEntity(HashtableIgnoreCase) passes the caller's new values there.
                Class sig[] =
                        { File.class, HashtableIgnoreCase.class, HashtableIgnoreCase.class };
                Object[] params =
                        { s_saveDir, vars, null };
                Class theClass = Class.forName( className );
                Constructor con = theClass.getConstructor( sig );
                ret = (ManagedEntity) con.newInstance( params );
                if( known == null )
                {
                    ret.setName( sn );
                }
            }
            catch( Exception err )
            {
                s_logger.log(Level.SEVERE, "Error constructing Managed Entity of type: " + type + " for name: " + sn , err );
            }

            // Registered even when this name was already indexed: add unindexes the old instance
            // and indexes the freshly loaded one, so callers get a new object each time.
            add( ret );
        }

        return ret;
    }




    /**
     * Rename an entity.
     *
     * @param oldsn
     * @param newsn
     */
    synchronized public static void renameEntity( String oldsn, String newsn )
    {
        synchronized( s_entityTypes )
        {
            // newEntityName reloads and re-registers the old entity; it is unindexed under the
            // old name before the rename and indexed again after.
            ManagedEntity old = newEntityName( oldsn );
            // When construction failed newEntityName returns null and nothing is renamed.
            if( old != null )
            {
                removeFromDataStore( old.getStorageName() );
                old.setName( newsn );
                addToDataStore( old );
            }
        }
    }





    /**
     * Builds an entity from one file with the same type fallback as newEntityName, but neither
     * renames nor indexes it; entities() relies on that so initialize can index each result
     * itself.
     */
    synchronized public static ManagedEntity loadEntityFromFile( File theFile )
    {
        ManagedEntity ret = null;

        HashtableIgnoreCase<String, String> vars = DefaultManagedEntity.load( theFile );
        String type = vars.get( "SYSTEM_TYPE" );
        synchronized( s_entityTypes )
        {
            if( type == null )
            {
                type = "unknown";
                vars.put( "SYSTEM_TYPE", type );
            }
            String className = s_entityTypes.get( type );

            if( className == null )
            {
                className = s_entityTypes.get( "unknown" );
                vars.put( "SYSTEM_TYPE", "unknown" );
            }

            Class sig[] =
                    { File.class, HashtableIgnoreCase.class, HashtableIgnoreCase.class };
            Object[] params =
                    { s_saveDir, vars, null };

            try
            {
                Class theClass = Class.forName( className );
                Constructor con = theClass.getConstructor( sig );
                ret = (ManagedEntity) con.newInstance( params );
            }
            catch( Exception err )
            {
                s_logger.log(Level.SEVERE, "Error constructing Managed Entity from file: " + theFile , err );
            }
        }

        return ret;
    }





    /**
     * The reserved names UNINITIALIZED and UNKNOWN give null and add nothing. The values come from
     * the file of the entity indexed under sn, else sn's own. A non-null type overrides the
     * stored SYSTEM_TYPE.
     */
    synchronized public static ManagedEntity newEntity( String sn, String type )
    {
        ManagedEntity ret = null;
        synchronized( s_entityTypes )
        {
            if( ( !UNINITIALIZED.equalsIgnoreCase( sn ) && !UNKNOWN.equalsIgnoreCase( sn ) ) )
            {
                HashtableIgnoreCase<String, String> vars = load( sn, getManagedSystemByName( sn ) );

                if( type == null )
                {
                    type = vars.get( "SYSTEM_TYPE" );
                    if( type == null )
                    {
                        type = "unknown";
                    }
                }

                // Written unconditionally, so an explicit type replaces the stored one in the
                // values the entity is built from; an unregistered type is rewritten to "unknown"
                // just below.
                vars.put( "SYSTEM_TYPE", type );

                String className = s_entityTypes.get( type );
                if( className == null )
                {
                    type = "unknown";
                    vars.put( "SYSTEM_TYPE", type );
                    className = s_entityTypes.get( type );
                }

                try
                {
                    Class sig[] =
                            { File.class, HashtableIgnoreCase.class, HashtableIgnoreCase.class };
                    Object[] params =
                            { s_saveDir, vars, null };

                    Class theClass = Class.forName( className );
                    Constructor con = theClass.getConstructor( sig );
                    ret = (ManagedEntity) con.newInstance( params );
                }
                catch( Exception err )
                {
                    s_logger.log(Level.SEVERE, "Error constructing Managed Entity of type: " + type + " for name: " + sn , err );
                }
            }

            // add ignores null, so a reserved name or a failed construction indexes nothing and
            // returns null.
            add( ret );
        }

        return ret;
    }





    /**
     * Looks up an existing entity by the identifiers in nvars first. If one is found, its stored
     * file is the base and nvars are the new values; otherwise sn's file is used, or with a null
     * sn none, and the file is named after the serial or IP in nvars.
     */
    synchronized public static ManagedEntity newEntity( HashtableIgnoreCase<String, String> nvars )
    {
        ManagedEntity ret = null;

        String sn = nvars.get( "SYSTEM_NAME" );
        String type = nvars.get( "SYSTEM_TYPE" );
        synchronized( s_entityTypes )
        {
            // A missing SYSTEM_NAME is let through; only the two reserved names are refused.
            if( sn == null || ( !UNINITIALIZED.equalsIgnoreCase( sn ) && !UNKNOWN.equalsIgnoreCase( sn ) ) )
            {
                // This lookup can already write nvars' identifiers into the found entity and
                // re-index it (see updateManagedEntity) before the replacement below is built.
                ret = managedEntityLookup( nvars );

                // With no match and no SYSTEM_NAME the base values are empty; with a match, the
                // matched entity's file is used even when sn names something else.
                HashtableIgnoreCase<String, String> cvars = ( ret == null && sn == null ) ? new HashtableIgnoreCase<String, String>()
                        : load( sn, ret );

                if( type == null )
                {
                    type = cvars.get( "SYSTEM_TYPE" );
                    if( type == null )
                    {
                        type = "unknown";
                    }
                }

                // Unlike newEntity(String, String), the chosen type is not written into the
                // values; cvars and nvars go to the constructor as they are.
                String className = s_entityTypes.get( type );
                if( className == null )
                {
                    type = "unknown";
                    className = s_entityTypes.get( type );
                }

                try
                {
                    Class sig[] =
                            { File.class, HashtableIgnoreCase.class, HashtableIgnoreCase.class };
                    Object[] params =
                            { s_saveDir, cvars, nvars };

                    Class theClass = Class.forName( className );
                    Constructor con = theClass.getConstructor( sig );
                    ret = (ManagedEntity) con.newInstance( params );
                }
                catch( Exception err )
                {
                    s_logger.log(Level.SEVERE, "Error constructing Managed Entity of type: " + type + " for name: " + sn , err );
                }

                // If the new instance shares the matched entity's storage name, add swaps them in
                // the indexes; otherwise both stay indexed.
                add( ret );
            }
        }

        return ret;
    }




    /**
     * Only a name present in the host index is loaded; newEntityName then reloads it from storage
     * and re-registers it, so each call returns a fresh instance.
     */
    synchronized public static ManagedEntity getManagedEntityByName(String name)
    {
        ManagedEntity rval = null;

        synchronized( s_entityTypes )
        {
            if( entityExists( name ) )
            {
                rval = newEntityName( name );
            }
            else
            {
                s_logger.finest( name + " does not exist" );
            }
        }

        return rval;
    }




    /**
     * sn is tested as a whole against host-index keys, which addToDataStore stores as host parts;
     * a dotted non-IP name such as host.example.com is therefore not found, while host is.
     */
    public static boolean entityExists( String sn )
    {
        return( m_Hostnames.containsKey( sn ) );
    }




    /**
     * Not read-only: managedEntityLookup writes ht's identifiers into any entity it finds and
     * re-indexes it.
     */
    public static boolean entityExists( HashtableIgnoreCase<String, String> ht )
    {
        if( managedEntityLookup( ht ) != null )
        {
            return( true );
        }
        else
        {
            return( false );
        }
    }




    /**
     * Returns the live table rather than a copy; the same object is the lock used throughout this
     * class.
     */
    public static HashtableIgnoreCase<String, String> getEntityTypes()
    {
        return( s_entityTypes );
    }





    /**
     * Returns the live table rather than a copy.
     */
    public static HashtableIgnoreCase<String, ManagedEntitiesSpecials> getEntitySpecials()
    {
        return( s_entitySpecials );
    }





    /**
     * Builds a DefaultManagedEntity in the save directory without consulting the type table and
     * without registering or indexing it.
     */
    public static ManagedEntity newEntity( String sn )
    {
        return( new DefaultManagedEntity( s_saveDir, sn ) );
    }





    /**
     * Same as remove(String) but without taking the class monitor first; the four-argument remove
     * takes it anyway.
     */
    public static ManagedEntity removeEntity( String hostName )
    {
        return remove( hostName, null, null, null );
    }





    synchronized public static ManagedEntity remove( String hostName )
    {
        return remove( hostName, null, null, null );
    }




    /**
     * Finds the entity by host, IP and entered serial and product (no acquired data, no message
     * id), unindexes it, then calls delete() on it. Because the lookup runs updateManagedEntity,
     * the entity may first be updated and re-indexed with these values. Returns the m_filenames
     * entry for its storage name, or null when nothing matched.
     */
    synchronized public static ManagedEntity remove( String hostName, String systemIp, String enteredSerialNumber, String enteredProductId )
    {
        ManagedEntity rval = null;

        synchronized( s_entityTypes )
        {
            ManagedEntity ms = managedEntityLookup( hostName, systemIp, null, null, null, enteredSerialNumber, enteredProductId, null );

            if( ms != null )
            {
                String name = ms.getStorageName();

                rval = removeFromDataStore( name );
                ms.delete();
            }
        }

        return rval;
    }





    /**
     * Matches as remove does but keeps the entity: it is unindexed before deleteAcquired changes
     * it and indexed again afterwards, so no index entry remains under values it no longer holds.
     */
    synchronized public static void removeAcquired( String hostName, String systemIp, String enteredSerialNumber, String enteredProductId )
    {
        synchronized( s_entityTypes )
        {
            ManagedEntity ms = managedEntityLookup( hostName, systemIp, null, null, null, enteredSerialNumber, enteredProductId, null );

            if( ms != null )
            {
                String name = ms.getStorageName();

                removeFromDataStore( name );
                ms.deleteAcquired();
                addToDataStore( ms );
            }
        }
    }





    /**
     * Returns the cached entities if there are any. Otherwise every ".xml" file in the save
     * directory that builds an entity is loaded, without indexing.
     */
    public static Iterator<ManagedEntity> entities()
    {
        // When m_systems is not empty this iterator runs over the live Vector; it is fail-fast, so
        // adding or removing entities while iterating throws ConcurrentModificationException.
        Iterator<ManagedEntity> rval = m_systems.iterator();

        if( m_systems.isEmpty() )
        {
            // Nothing cached, so load the entities from the save directory.
            LinkedList<ManagedEntity> llist = new LinkedList<ManagedEntity>();
            String[] files = s_saveDir.list();
            // File.list returns null when the directory is missing or unreadable; the loop then
            // yields nothing and an empty iterator is returned.
            for( int i = 0; ( files != null ) && ( i < files.length ); i++ )
            {
                // Only the suffix is tested, case-sensitively, so a file ending in ".XML" is
                // skipped.
                if( files[i].endsWith( ".xml" ) )
                {
                    ManagedEntity thisEntity = loadEntityFromFile( new File( s_saveDir, files[i] ) );
                    if( thisEntity != null )
                    {
                        llist.add( thisEntity );
                    }
                }
            }
            rval = llist.iterator();
        }

        return( rval );
    }





    public static File getSaveDir()
    {
        return s_saveDir;
    }





    /**
     * Entities already indexed stay as they are; initialize reloads from the new directory. A
     * relative path is kept relative, unlike the constructor's default, and a failed mkdirs is not
     * reported.
     */
    public static void setSaveDir( File saveDir )
    {
        s_saveDir = saveDir;
        if( !s_saveDir.exists() )
        {
            s_saveDir.mkdirs();
        }
    }





    private static boolean isFQDN( String s )
    {
        boolean rval = false;

        if( s != null )
        {
            if( !isIp( s ) )
            {
                int delimiter = s.indexOf( '.' );
                if( delimiter > 0 )
                {
                    rval = true;
                }
            }
        }

        return( rval );

    }





    private static boolean isIp( String s )
    {
        boolean rval = false;

        if( ( s != null ) && ( s.length() > 0 ) )
        {
            rval = true;

            StringTokenizer st = new StringTokenizer( s, "." );
            int count = st.countTokens();
            if( count == 4 )
            {
                for( int i = 0; i < 4; i++ )
                {
                    try
                    {
                        if( Integer.parseInt( st.nextToken(), 10 ) < 0 )
                        {
                            rval = false;
                            break;
                        }
                    }
                    catch( Exception e )
                    {
                        rval = false;
                        break;
                    }
                }
            }
            else
            {
                rval = false;
            }
        }

        return( rval );
    }





    /**
     * For a non-IP returns the text before the first dot (host.example.com gives host); an IP, a
     * dotless name or null comes back unchanged, and a leading dot gives the empty string.
     */
    private static String getHostName( String s )
    {
        String rval = s;

        if( s != null )
        {
            if( !isIp( s ) )
            {
                int delimiter = s.indexOf( '.' );
                if( delimiter > -1 )
                {
                    rval = s.substring( 0, delimiter );
                }
            }
        }

        return( rval );
    }





    /**
     * Returns the text after the first dot (host.example.com gives example.com), or null for an
     * IP, a dotless name or null; the index code turns that null into "none".
     */
    private static String getDomainName( String s )
    {
        String rval = null;

        if( s != null )
        {
            if( !isIp( s ) )
            {
                int delimiter = s.indexOf( '.' );
                if( delimiter > -1 )
                {
                    rval = s.substring( delimiter + 1 );
                }
            }
        }

        return( rval );
    }





    /**
     * Reads only the host index: a single entity under the host must also match the domain when s
     * has one, while a nested table picks by domain, or "none" when s has none. Unlike
     * managedEntityLookup, nothing is updated.
     */
    public static ManagedEntity getManagedSystemByName( String s )
    {
        String hostname = getHostName( s );
        String domainname = getDomainName( s );

        return( lookup( m_Hostnames, hostname, m_Domainnames, domainname ) );
    }





    /**
     * Evaluates sxpath on sidDoc and returns the value of the first attribute it selects; no
     * match, or a JDOMException logged with messageId, yields null.
     */
    private static String getXpathData( String messageId, Document sidDoc, String sxpath )
    {
        String rval = null;
        try
        {
            XPath x = XPath.newInstance( sxpath );
            Attribute a = (Attribute) x.selectSingleNode( sidDoc );
            if( a != null )
            {
                rval = a.getValue();
            }
        }
        catch( JDOMException e )
        {
            s_logger.log(Level.SEVERE,  messageId + " " + e.toString());
        }

        return rval;
    }





    /**
     * When sid is present, its SYSTEM_IDENTIFIERS properties replace the serial number, product
     * id, MAC and IP passed in, with null wherever a property is absent; name always comes from
     * the caller. A non-null messageId turns on managedEntityLookup's stricter checks and tags its
     * log lines.
     */
    synchronized public static ManagedEntity getManagedSystemBySid( String messageId, Element sid, String name, String IP, String macAddress, String acquiredSerialNumber, String acquiredProductNumber )
    {
        ManagedEntity ms = null;
        String s;

        synchronized( s_entityTypes )
        {
            if( sid != null )
            {
                // A JDOM Document can only take an element with no parent as its root;
                // detachRootElement at the end leaves sid parentless again so the caller can reuse
                // it.
                Document d = new Document( sid );
                s = getXpathData( messageId, d, "/HP_ObjectOfService/CSID/Section[attribute::name = \"SYSTEM_IDENTIFIERS\"]/Property[attribute::name = \"FQDN\"]/attribute::value" );

                s = getXpathData( messageId, d, "/HP_ObjectOfService/CSID/Section[attribute::name = \"SYSTEM_IDENTIFIERS\"]/Property[attribute::name = \"AutoDetectedSystemSerialNumber\"]/attribute::value" );
                acquiredSerialNumber = s;

                s = getXpathData( messageId, d, "/HP_ObjectOfService/CSID/Section[attribute::name = \"SYSTEM_IDENTIFIERS\"]/Property[attribute::name = \"ProductId\"]/attribute::value" );
                acquiredProductNumber = s;

                s = getXpathData( messageId, d, "/HP_ObjectOfService/CSID/Section[attribute::name = \"SYSTEM_IDENTIFIERS\"]/Property[attribute::name = \"MacAddress\"]/attribute::value" );
                macAddress = s;

                s = getXpathData( messageId, d, "/HP_ObjectOfService/CSID/Section[attribute::name = \"SYSTEM_IDENTIFIERS\"]/Property[attribute::name = \"IPAddress\"]/attribute::value" );
                IP = s;

                d.detachRootElement();
            }
            else
            {
                s_logger.info( "sid data null " + name );
            }

            ms = managedEntityLookup( name, IP, macAddress, acquiredSerialNumber, acquiredProductNumber, null, null, messageId );
        }

        return( ms );
    }





    /**
     * Reads the two-form index built by addKeyInfo. One entity under key1 is returned unless ht2
     * is given with a non-empty key2 that differs (by equals, so case matters) from the stored
     * secondary key; a nested table is searched by key2, or "none" when key2 is empty. Example:
     * after e1 (P1) and e2 (P2) share serial S, lookup of S with P2 gives e2, and lookup of S with
     * null finds only an entity stored without a product.
     */
    private static ManagedEntity lookup( Hashtable<String, Object> ht, String key1, Hashtable<String, String> ht2, String key2 )
    {
        ManagedEntity rval = null;

        if( key1 != null )
        {
            Object value = ht.get( key1 );
            if( value != null )
            {
                if( value instanceof ManagedEntity )
                {
                    rval = (ManagedEntity) value;
                    if( ( ht2 != null ) && ( key2 != null ) && ( key2.length() > 0 ) )
                    {
                        String entityKey2 = ht2.get( key1 );
                        if( entityKey2 == null || !entityKey2.equals( key2 ) )
                        {
                            rval = null;
                        }
                    }
                }
                else
                {
                    if( ( key2 == null ) || ( key2.length() == 0 ) )
                    {
                        key2 = "none";
                    }

                    rval = (ManagedEntity) ( (Hashtable) value ).get( key2 );
                }
            }
        }

        return rval;
    }





    /**
     * Collects only changed values so the entity is re-indexed at most once. An acquired serial or
     * product fills both its acquired and entered field, but only where empty; entered serial and
     * product, IP and MAC overwrite when different. Entered values are put after acquired ones, so
     * with no stored SERIAL_NUMBER, acquired A and entered E leave SERIAL_NUMBER as E.
     */
    private static void updateManagedEntity( ManagedEntity entity, String name, String systemIp, String macAddress, String enteredSerialNumber, String enteredProductId, String acquiredSerialNumber, String acquiredProductId )
    {
        HashtableIgnoreCase<String, String> htic = new HashtableIgnoreCase<String, String>();

        if( entity != null )
        {
            if( acquiredSerialNumber != null )
            {

                if( entity.get( "ACQUIRED_SERIAL_NUMBER" ) == null )
                {
                    htic.put( "ACQUIRED_SERIAL_NUMBER", acquiredSerialNumber );
                }

                if( entity.get( "SERIAL_NUMBER" ) == null )
                {
                    htic.put( "SERIAL_NUMBER", acquiredSerialNumber );
                }
            }

            if( acquiredProductId != null )
            {
                if( entity.get( "ACQUIRED_SYSTEM_PRODUCTID" ) == null )
                {
                    htic.put( "ACQUIRED_SYSTEM_PRODUCTID", acquiredProductId );
                }


               if( entity.get( "SYSTEM_PRODUCTID" ) == null )
                {
                    htic.put( "SYSTEM_PRODUCTID", acquiredProductId );
                }

            }

            if( enteredSerialNumber != null )
            {
                String entitysn = entity.get( "SERIAL_NUMBER" );
                if( entitysn == null || !entitysn.equals( enteredSerialNumber ) )
                {
                    htic.put( "SERIAL_NUMBER", enteredSerialNumber );
                }

            }


            if( enteredProductId != null )
            {
                String entitypn = entity.get( "SYSTEM_PRODUCTID" );
                if( entitypn == null || !entitypn.equals( enteredProductId ) )
                {
                    htic.put( "SYSTEM_PRODUCTID", enteredProductId );
                }
            }

            if( systemIp != null  )
            {

                String entityip = entity.get( "SYSTEM_IP" );
                if( entityip == null || !entityip.equals( systemIp ) )
                {
                    htic.put( "SYSTEM_IP", systemIp );
                }
            }


            if( macAddress != null )
            {
                  String entitymac = entity.get( "ACQUIRED_MACADDRESS" );
                if( entitymac == null || !entitymac.equals( macAddress ) )
                {
                    htic.put( "ACQUIRED_MACADDRESS", macAddress );
                }
            }

            // A name equal to the IP is skipped. Otherwise the name changes only if the stored
            // name matches neither the new host part nor the whole new name, ignoring case, and
            // the stored form is kept: a stored FQDN gets the full new name, a short one the host
            // part, so stored host1 and incoming host2.example.com give host2.
            if( name != null )
            {
                if( systemIp == null || !name.equals( systemIp ) )
                {
                    String hostName = getHostName( name );
                    String msName = entity.getName();

                    if( msName == null || !( msName.equalsIgnoreCase( hostName ) || msName.equalsIgnoreCase( name ) ) )
                    {
                        htic.put( "SYSTEM_NAME", isFQDN( msName ) ? name : getHostName( name ) );
                    }
                }
            }

            if( htic.size() > 0 )
            {
                // Every key set here is indexed (the acquired product keys the acquired serial
                // index), so the entity is unindexed under its old values before set() and
                // re-indexed after. Reversing the order leaves entries under the old keys.
                s_logger.finest( "Removing and adding " + entity.getStorageName() );
                removeFromDataStore( entity.getStorageName() );

                entity.set( htic );

                addToDataStore( entity );
            }
        }
    }






    /**
     * Filter for the weaker keys (MAC, name, IP): when the caller supplies an acquired serial, an
     * entity that already carries one is rejected, because the serial lookups tried before did not
     * select it. Any other match is logged with the prefix.
     */
    private static ManagedEntity checkasn( ManagedEntity entity, String acquiredSerialNumber, String messageId, String prefix )
    {
        if( entity != null )
        {
            if( acquiredSerialNumber != null && entity.getAcquiredSerialNumber() != null )
            {
                entity = null;
            }
            else
            {
                logMessage( messageId, prefix + " lookup match" );
            }
        }

        return( entity );
    }





    private static void logMessage( String messageId, String msg )
    {
        if( messageId != null )
        {
            s_logger.info( messageId + " " + msg );
        }
        else
        {
            s_logger.info( msg );
        }
    }





    /**
     * Turns a blank string into null, so "  " counts as absent in lookups; other strings come back
     * untrimmed.
     */
    private static String isValidString( String s )
    {
        if( ( s != null ) && ( s.trim().length() == 0 ) )
        {
            s = null;
        }

        return( s );
    }





    private static String toLower( String s )
    {
        if( s != null )
        {
           s = s.toLowerCase();
        }

        return( s );
    }





    /**
     * Tries the indexes in a fixed order and stops at the first hit: acquired serial, entered
     * serial, acquired serial in the entered table, MAC, name, IP. Whatever it finds is then
     * updated with every supplied identifier and re-indexed, so a lookup can change stored data. A
     * non-null messageId, as from getManagedSystemBySid, refuses entered-serial matches that
     * already hold an acquired serial and drops the domain check on names.
     */
    synchronized public static ManagedEntity managedEntityLookup( String name, String ip, String macAddr, String acquiredSerialNumber, String acquiredProductNumber, String enteredSerialNumber, String enteredProductNumber, String messageId )
    {

        ManagedEntity entity = null;

        // Only the name is lower-cased; a blank value of any argument is treated as absent.
        name = toLower( isValidString( name ) );
        ip = isValidString( ip );
        macAddr = isValidString( macAddr );
        acquiredSerialNumber = isValidString( acquiredSerialNumber );
        acquiredProductNumber = isValidString( acquiredProductNumber );
        enteredSerialNumber = isValidString( enteredSerialNumber );
        enteredProductNumber = isValidString( enteredProductNumber );

        synchronized( s_entityTypes )
        {
            // if acquired data present, lookup on acquired data

            if( acquiredSerialNumber != null )
            {
                // With the aux table given, a single entity under this serial must also have the
                // same acquired product id, unless no product id is supplied.
                entity = lookup( m_acquiredSerialNumber, acquiredSerialNumber, m_acquiredSerialNumberAux, acquiredProductNumber );

                if( entity != null )
                {
                    logMessage( messageId, "acquired data lookup match" );
                }
                else if( acquiredProductNumber != null )
                {
                    // retry without checking the stored product number, but require a matching mac address

                    entity = lookup( m_acquiredSerialNumber, acquiredSerialNumber, null, acquiredProductNumber );

                    // Example: stored serial S with product P1 and incoming S with P2 still match
                    // when both MAC addresses are present and equal; a different or missing MAC on
                    // either side gives no match.
                    if( entity != null )
                    {
                        String macAddress = entity.get("ACQUIRED_MACADDRESS");
                        if(( macAddress == null ) || ( macAddr == null ) || ( !macAddress.equals(macAddr)) )
                        {
                           entity = null;
                        }
                    }
                }
            }

            if( entity == null && enteredSerialNumber != null )
            {
                // ht2 is null, so a single entity under the entered serial matches whatever its
                // stored product; only a nested table uses the product to choose.
                entity = lookup( m_enteredSerialNumber, enteredSerialNumber, null, enteredProductNumber );

                if( entity != null )
                {
                    if( messageId != null && entity.getAcquiredSerialNumber() != null )
                    {
                        entity = null;
                    }
                    else
                    {
                        logMessage( messageId, "entered data lookup match" );
                    }
                }
            }

            if( entity == null && acquiredSerialNumber != null && enteredSerialNumber == null ) // no entered serial number, so also check the entered table with the acquired one
            {
                entity = lookup( m_enteredSerialNumber, acquiredSerialNumber, null, acquiredProductNumber );

                if( entity != null )
                {
                    if( messageId != null && entity.getAcquiredSerialNumber() != null )
                    {
                        entity = null;
                    }
                    else
                    {
                        logMessage( messageId, "entered data lookup match" );
                    }
                }
            }


            if( entity == null && macAddr != null )
            {
               entity = checkasn( m_macAddress.get( macAddr ), acquiredSerialNumber, messageId, "acquired mac address" );
            }

            // Skipped when the name equals the IP, since the name is then only an address, which
            // the IP lookup below covers.
            if( name != null && !name.equals( ip ) && entity == null )
            {
                String hostname = getHostName( name );
                String domainname = getDomainName( name );

                s_logger.finest( "Managed Entity lookup " + name );

                // With a message id, ht2 is null, so a single entity with this host part matches
                // whatever its domain; without one, the domain must match too.
                if( messageId != null )
                {
                    entity = checkasn( lookup( m_Hostnames, hostname, null, domainname ), acquiredSerialNumber, messageId, "name" );
                }
                else
                {
                    entity = checkasn( lookup( m_Hostnames, hostname, m_Domainnames, domainname ), acquiredSerialNumber, messageId, "name" );
                }

            }

            if( entity == null && ip != null )
            {
                entity = checkasn( m_ips.get( ip ), acquiredSerialNumber, messageId, "ip" );
            }

            // Runs on every call and does nothing when no entity was found.
            updateManagedEntity( entity, name, ip, macAddr, enteredSerialNumber, enteredProductNumber, acquiredSerialNumber, acquiredProductNumber );
        }

        if( entity == null )
        {
            logMessage( messageId, "lookup failed " + name + " " + ip + " " + macAddr + " " + acquiredSerialNumber + " " + acquiredProductNumber );
        }

        return( entity );
    }





    /**
     * Maps stored field names to lookup arguments: SERIAL_NUMBER and SYSTEM_PRODUCTID count as
     * entered values, and no message id is passed, so the stricter checks stay off. Like the other
     * overload, it updates the entity it finds.
     */
    public static ManagedEntity managedEntityLookup( HashtableIgnoreCase<String, String> ht )
    {
        ManagedEntity ms;
        String name, ip, macAddr , acquiredSerialNumber, acquiredProductNumber, enteredSerialNumber, enteredProductNumber;

        name = ht.get( "SYSTEM_NAME" );
        ip = ht.get( "SYSTEM_IP" );
        macAddr = ht.get( "ACQUIRED_MACADDRESS" );
        acquiredSerialNumber = ht.get( "ACQUIRED_SERIAL_NUMBER" );
        acquiredProductNumber = ht.get( "ACQUIRED_SYSTEM_PRODUCTID" );
        enteredSerialNumber = ht.get( "SERIAL_NUMBER" );
        enteredProductNumber = ht.get( "SYSTEM_PRODUCTID" );

        ms = managedEntityLookup( name, ip, macAddr, acquiredSerialNumber, acquiredProductNumber, enteredSerialNumber, enteredProductNumber, null );

        return( ms );
    }





    public static int getSystemCount()
    {
        return m_systems.size();
    }




    /**
     * Empties every index but not the type registry, and tells the callback; stored files are left
     * as they are.
     */
    private static void reset()
    {
        s_logger.finest( "Managed entity reset" );

        m_filenames.clear();
        m_systems.removeAllElements();
        m_Hostnames.clear();
        m_Domainnames.clear();
        m_acquiredSerialNumber.clear();
        m_acquiredSerialNumberAux.clear();
        m_enteredSerialNumber.clear();
        m_enteredSerialNumberAux.clear();
        m_macAddress.clear();
        m_ips.clear();

        if( s_notifyee != null )
        {
            s_notifyee.reset();
        }
    }





    /**
     * Inverse of addKeyInfo. A single entry is removed without checking its secondary key. In a
     * nested table the entry for key2 (or "none") is removed, and when exactly one remains it is
     * collapsed back to the single form with its key restored in ht2: S with {P1 e1, P2 e2} minus
     * P2 becomes S to e1 with ht2 S to P1. With nothing under key1, a stale ht2 entry is dropped.
     */
    private static void removeKeyInfo( Hashtable<String, Object> ht, String key1, Hashtable<String, String> ht2, String key2 )
    {
        if( ( key1 != null ) && ( key1.length() > 0 ) )
        {
            if( ( key2 == null ) || ( key2.length() == 0 ) )
            {
                key2 = "none";
            }

            Object value = ht.get( key1 );
            if( value != null )
            {
                if( value instanceof ManagedEntity )
                {
                    ht.remove( key1 );
                    ht2.remove( key1 );
                }
                else
                {
                    Hashtable<String, ManagedEntity> tmp = (Hashtable<String, ManagedEntity>) ht.get( key1 );
                    ManagedEntity ms = tmp.remove( key2 );

                    if( tmp.size() == 1 )
                    {
                        Enumeration<String> en = tmp.keys();

                        key2 = en.nextElement();
                        ms = tmp.remove( key2 );

                        ht.put( key1, ms );
                        ht2.put( key1, key2 );

                    }
                }
            }
            else
            {
                ht2.remove( key1 );
            }

        }
    }





    /**
     * Drops only the two serial-number indexes; removeFromDataStore handles host, MAC and IP
     * itself.
     */
    private static void removeKeyInfo( ManagedEntity ms )
    {
        String acquiredSerialNumber = ms.getAcquiredSerialNumber();
        String acquiredProductNumber = ms.getAcquiredProductNumber();
        String enteredSerialNumber = ms.getSerialNumber();
        String enteredProductNumber = ms.getProductNumber();

        removeKeyInfo( m_acquiredSerialNumber, acquiredSerialNumber, m_acquiredSerialNumberAux, acquiredProductNumber );
        removeKeyInfo( m_enteredSerialNumber, enteredSerialNumber, m_enteredSerialNumberAux, enteredProductNumber );
    }





    /**
     * Adds ms under key1 with secondary key key2 (empty becomes "none"). The first entity under
     * key1 is stored directly with its key2 in ht2; a later one with the same key2 replaces it,
     * while one with a different key2 turns the entry into a nested table holding both and drops
     * the ht2 entry. Returns true whenever key1 is non-empty, replaced or not.
     */
    @SuppressWarnings("unchecked")
    private static boolean addKeyInfo( Hashtable<String, Object> ht, String key1, Hashtable<String, String> ht2, String key2, ManagedEntity ms )
    {
        boolean added = false;

        if( ( key1 != null ) && ( key1.length() > 0 ) )
        {
            if( ( key2 == null ) || ( key2.length() == 0 ) )
            {
                key2 = "none";
            }

            added = true;
            Object value = ht.get( key1 );
            if( value != null )
            {
                if( value instanceof ManagedEntity )       // entry already exists
                {
                    if( ht2.get( key1 ).equals( key2 ) )                // replace old one
                    {
                        ht.put( key1, ms );
                    }
                    else
                    {
                        Hashtable<String, ManagedEntity> tmp = new Hashtable<String, ManagedEntity>();
                        ht.put( key1, tmp );
                        tmp.put( key2, ms );
                        // key2 is reused to file the earlier entity under its own recorded
                        // secondary key.
                        key2 = ht2.get( key1 );
                        tmp.put( key2, (ManagedEntity) value );
                        ht2.remove( key1 );
                    }
                }
                else
                {
                    ( (Hashtable<String, ManagedEntity>) value ).put( key2, ms );
                }

            }
            else
            {
                ht.put( key1, ms );
                ht2.put( key1, key2 );
            }
        }

        return( added );
    }





    /**
     * Decides whether currOwner may take a host, MAC or IP key held by prevOwner; true means take
     * it. A different entity (other object and storage name) loses the key when currOwner has no
     * acquired serial, but has its field blanked only if it has no acquired serial either; when
     * currOwner has one, currOwner yields. The same object gives false, since it is already
     * indexed; another object with the same storage name gives true.
     */
    private static boolean updatePreviousOwner( ManagedEntity prevOwner, ManagedEntity currOwner, String name, boolean keyDataValid )
    {
        boolean rval = true;

        if( prevOwner != null )
        {
            String filename = prevOwner.getStorageName();

            if( prevOwner != currOwner && !filename.equals( currOwner.getStorageName() ) )
            {
                if( !keyDataValid )
                {
                    String acquiredSerialNumber = prevOwner.get( "ACQUIRED_SERIAL_NUMBER" );
                    if( acquiredSerialNumber == null )
                    {
                        removeFromDataStore( filename );
                        prevOwner.set( name, "" );
                        addToDataStore( prevOwner );
                    }
                }
                else
                {
                    // conflict...
                    rval = false;
                }
            }
            else if( prevOwner == currOwner )
            {
                rval = false;
            }
        }

        return( rval );
    }





    /**
     * Appends ms to m_systems without checking for duplicates, so callers remove any earlier entry
     * first, as add, updateManagedEntity and removeAcquired do. The serial indexes go in before
     * host, MAC and IP because their result decides conflicts over those keys.
     */
    private static synchronized void addToDataStore( ManagedEntity ms )
    {
        String acquiredSerialNumber = ms.gets( "ACQUIRED_SERIAL_NUMBER" );
        String acquiredProductNumber = ms.gets( "ACQUIRED_SYSTEM_PRODUCTID" );
        String enteredSerialNumber = ms.gets( "SERIAL_NUMBER" );
        String enteredProductNumber = ms.gets( "SYSTEM_PRODUCTID" );
        String macAddr = ms.gets( "ACQUIRED_MACADDRESS" );
        String ip = ms.gets( "SYSTEM_IP" );
        String host = getHostName( ms.gets( "SYSTEM_NAME" ) );
        String domain = getDomainName( ms.gets( "SYSTEM_NAME" ) );
        String filename = ms.getStorageName();
        // Becomes true only when ms has a non-empty acquired serial; the entered serial does not
        // count.
        boolean keyDataValid = false;

        m_filenames.put( filename, ms );
        m_systems.addElement( ms );

        keyDataValid |= addKeyInfo( m_acquiredSerialNumber, acquiredSerialNumber, m_acquiredSerialNumberAux, acquiredProductNumber, ms );
        addKeyInfo( m_enteredSerialNumber, enteredSerialNumber, m_enteredSerialNumberAux, enteredProductNumber, ms );


        if( host != null && host.length() > 0 )
        {
            ManagedEntity prevOwner = lookup( m_Hostnames, host, m_Domainnames, domain );
            if( updatePreviousOwner( prevOwner, ms, "SYSTEM_NAME", keyDataValid ) )
            {
                addKeyInfo( m_Hostnames, host, m_Domainnames, domain, ms );
            }
        }

        if( macAddr != null && macAddr.length() > 0 )
        {
            ManagedEntity prevOwner = m_macAddress.get( macAddr );
            if( updatePreviousOwner( prevOwner, ms, "ACQUIRED_MACADDRESS", keyDataValid ) )
            {
                m_macAddress.put( macAddr, ms );
            }
        }

        if( ip != null && ip.length() > 0 )
        {
            ManagedEntity prevOwner = m_ips.get( ip );
            if( updatePreviousOwner( prevOwner, ms, "SYSTEM_IP", keyDataValid ) )
            {
                m_ips.put( ip, ms );
            }
        }

        if( s_notifyee != null )
        {
            s_notifyee.added( ms );
        }
    }





    /**
     * Drops the first entity in m_systems whose storage name equals name, ignoring case as
     * m_filenames does, and its serial index entries. The host, MAC and IP entries are dropped
     * only if they still point at this storage name, since a conflict may have left them with
     * another entity.
     */
    private static synchronized ManagedEntity removeFromDataStore( String name )
    {
        ManagedEntity msRemoved = null;

        // Linear scan over m_systems that stops at the first storage name matching without regard
        // to case.
        for( int index = 0; index < m_systems.size(); index++ )
        {
            String msName = m_systems.elementAt( index ).getStorageName();

            if( msName.equalsIgnoreCase( name ) )
            {
                msRemoved = m_systems.get( index );
                m_systems.removeElementAt( index );
                break;
            }
        }

        if( msRemoved != null )
        {
            String host = getHostName( msRemoved.get( "SYSTEM_NAME" ) );
            String domain = getDomainName( msRemoved.get( "SYSTEM_NAME" ) );

            if( host != null )
            {
                ManagedEntity msTemp = lookup( m_Hostnames, host, m_Domainnames, domain );
                if( msTemp != null && name.equalsIgnoreCase( msTemp.getStorageName() ) )
                {
                    removeKeyInfo( m_Hostnames, host, m_Domainnames, domain );
                }
            }

            removeKeyInfo( msRemoved );

            removeIfOwner( m_macAddress, msRemoved.get( "ACQUIRED_MACADDRESS" ), name );
            removeIfOwner( m_ips, msRemoved.get( "SYSTEM_IP" ), name );
        }

        // The callback hears of the removal even when no entity matched.
        if( s_notifyee != null )
        {
            s_notifyee.removed( name );
        }

        // Returns the entity m_filenames held under this storage name, which is null if none was
        // registered there.
        return( m_filenames.remove( name ) );
    }




    /**
     * Removes key only while it still points at the entity with this storage name, so a key
     * another entity has taken over is kept.
     */
    private static void removeIfOwner( Hashtable<String, ManagedEntity> ht, String key, String name )
    {
        if( key != null )
        {
            ManagedEntity msTemp = ht.get( key );
            if( msTemp != null && name.equalsIgnoreCase( msTemp.getStorageName() ) )
            {
                ht.remove( key );
            }
        }
    }




    /**
     * Calls delete() on every entity in m_filenames, then clears all indexes through reset, which
     * notifies the callback once; removed() is not sent for each entity.
     */
    public static synchronized void removeAll()
    {
        ManagedEntity ms;

        for( Enumeration<String> e = m_filenames.keys(); e.hasMoreElements(); )
        {
            String key = e.nextElement();
            ms = m_filenames.get( key );
            ms.delete();
        }

        reset();
    }





    /**
     * Replaces the entity indexed under the same storage name, if any, and returns it; a null
     * argument is ignored and null is returned.
     */
    synchronized private static ManagedEntity add( ManagedEntity ms )
    {
        ManagedEntity msReplaced = null;
        if( ms != null )
        {
            String name = ms.getStorageName();

            msReplaced = m_filenames.get( name );

            if( msReplaced != null )
            {
                removeFromDataStore( name );
            }

            addToDataStore( ms );
        }

        return msReplaced;
    }

}
