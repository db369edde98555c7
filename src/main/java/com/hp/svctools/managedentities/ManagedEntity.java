/*
 * Defines the key strings and accessor contract for a managed system record: its identity (serial,
 * product and model numbers, name, IP, MAC address), contact details, customer address and
 * entitlement data. Each property has a named key constant and a typed getter and setter. get and
 * set also address properties by key string, singly or through a HashtableIgnoreCase table.
 * Several properties come in an entered and an acquired form, with separate keys and methods.
 * Implementations also answer storage questions through getStorageName, exists and
 * isStorageNameRevised.
 */
package com.hp.svctools.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

/** 
    An interface that declares the standard properties and property accessor methods
    that must be implemented by a ManagedEntity. The constants in the interface
    define the property names.
    <p>
    The instance methods getContact, getEmail, getPhone, etc., return the
    contact-info property values.  */
public interface ManagedEntity {
    /**
     * The version value itself; MANAGEDENTITYVERSION below is the key name paired with it.
     */
    public static final String managedEntityVersion="1.0"; 
    public static final String MANAGEDENTITYVERSION="MANAGEDENTITY_VERSION";

    /**
     * Entered and acquired forms of a property use separate keys, with the acquired one prefixed
     * ACQUIRED_; the same holds for the product ID.
     */
    public static final String ENTERED_SERIAL="SERIAL_NUMBER";
    public static final String ACQUIRED_SERIAL="ACQUIRED_SERIAL_NUMBER";

    public static final String MODEL = "MODEL_NUMBER";
    /**
     * Same key string as MODEL, so a lookup by either constant names the same property.
     */
    public static final String PRODUCT = "MODEL_NUMBER";

    public static final String NAME="SYSTEM_NAME";  

    public static final String SYSTEMIP="SYSTEM_IP";
    public static final String ENTERED_PRODUCTID="SYSTEM_PRODUCTID";
    public static final String ACQUIRED_PRODUCTID="ACQUIRED_SYSTEM_PRODUCTID";
    public static final String ACQUIRED_MACADDRESS = "ACQUIRED_MACADDRESS";

    public static final String CONTACT="CONTACT_NAME";
    public static final String PHONE="CONTACT_PHONE";

    public static final String EMAIL="CONTACT_EMAIL";
    public static final String LOCATION="PHYSICAL_LOCATION";


    public static final String TYPE="SYSTEM_TYPE";

    public static final String FAX="CONTACT_FAX";


    public static final String ADDNLCI1="CONTACT_ADDNL1";  
    public static final String ADDNLCI2="CONTACT_ADDNL2";  
    public static final String ADDNLCI3="CONTACT_ADDNL3";  
    
    
//  ------------------------------------------------------------------------------------------  
//  ---------------------------   Adding the Customer Information ----------------------------
//  ------------------------------------------------------------------------------------------  
    public static final String CUSTOMER_NAME = "CUSTOMER_NAME";  
    public static final String CUSTOMER_STREET = "CUSTOMER_STREET";  
    public static final String CUSTOMER_STREET2 = "CUSTOMER_STREET2";  
    public static final String CUSTOMER_CITY = "CUSTOMER_CITY";  
    public static final String CUSTOMER_STATE = "CUSTOMER_STATE"; 
    public static final String CUSTOMER_COUNTRY = "CUSTOMER_COUNTRY";  
    /**
     * A distinct key, not equal to CUSTOMER_COUNTRY, so code keyed on one will not match the
     * other.
     */
    public static final String OLD_COUNTRY = "COUNTRY";
    public static final String CUSTOMER_POSTALCODE = "CUSTOMER_POSTALCODE";
    
    public final static String ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";
    /**
     * Unlike the other keys, the entitlement type names are mixed case.
     */
    public final static String SYSTEMHANDLE = "SystemHandle";
    public final static String SAID = "SAID";
    public final static String WARRANTY = "WARRANTY";
    public final static String CAREPACKID = "CarePackID";
    public final static String COMPAQID = "CompaqID";
    /**
     * Ordered to match the ENTITLEMENT_* ints below. Index 0 is the empty string for none, and
     * ENTITLEMENT_WARRANTY (3) gives WARRANTY.
     */
    public final static String[] ENTITLEMENT_TYPES = {"", SYSTEMHANDLE, SAID, WARRANTY, CAREPACKID, COMPAQID};
    public final static int  ENTITLEMENT_NONE = 0;
    public final static int  ENTITLEMENT_SYSTEMHANDLE = 1;
    public final static int  ENTITLEMENT_SAID = 2;
    public final static int  ENTITLEMENT_WARRANTY = 3;
    /**
     * Index 4, which selects CAREPACKID in ENTITLEMENT_TYPES.
     */
    public final static int  ENTITLEMENT_CARKPACKID = 4;
    public final static int  ENTITLEMENT_COMPAQID = 5;
    public final static String ENTITLEMENT_ID = "ENTITLEMENT_ID"; 
	public final static String OBLIGATION_ID = "OBLIGATION_ID"; 
    
    public abstract void delete();

    public abstract String getSerialNumber();

    public abstract String getAcquiredSerialNumber();

    public abstract String getProductNumber();

    public abstract String getAcquiredProductNumber();

    public abstract String getName();

    public abstract String getModelNumber();

    public abstract String getContact();

    public abstract String getPhone();

    public abstract String getEmail();

    public abstract String getLocation();

    public abstract String getType();

    public abstract String getFax();

    public abstract String getAddnlCi1();

    public abstract String getAddn2Ci1();

    public abstract String getAddn3Ci1();

//  ------------------------------------------------------------------------------------------  
//  ---------------------------   Adding the Customer Information ----------------------------
//  ------------------------------------------------------------------------------------------  
    public abstract String getCustomerName();
    public abstract String getCustomerStreet();
    public abstract String getCustomerStreet2();
    public abstract String getCustomerCity();
    public abstract String getCustomerState();
    public abstract String getCustomerPostalCode();
    public abstract String getCountry();
    /**
     * Returns a String, while setEntitlementType takes an int index; ENTITLEMENT_TYPES lines up
     * the two forms.
     */
    public abstract String getEntitlementType();
    public abstract String getEntitlementId();
	public abstract String getObligationId();

    /**
     * Generic read by property key, for use with the constants above; gets is a second single-key
     * reader.
     */
    public abstract String get(String key);

    public abstract String gets(String key);
    
    public abstract void setName(String val);

    public abstract void setSerialNumber(String val);

    public abstract void setAcquiredSerialNumber(String val);

    public abstract void setProductNumber(String val);

    public abstract void setAcquiredProductNumber(String val);

    public abstract void setModelNumber(String val);

    public abstract void setContact(String val);

    public abstract void setPhone(String val);

    public abstract void setEmail(String val);

    public abstract void setLocation(String val);

    /**
     * Unlike the other setters, it takes no value.
     */
    public abstract void setType();

    public abstract void setFax(String val);

    public abstract void setAddnlCi1(String val);

    public abstract void setAddn2Ci1(String val);

    public abstract void setAddn3Ci1(String val);

    public abstract void setCustomerName(String val);
    public abstract void setCustomerStreet(String val);
    public abstract void setCustomerStreet2(String val);
    public abstract void setCustomerCity(String val);
    public abstract void setCustomerState(String val);
    public abstract void setCustomerPostalCode(String val);
    public abstract void setCountry(String val);
    /**
     * Expects one of the ENTITLEMENT_* ints, 0 to 5, which index ENTITLEMENT_TYPES.
     */
    public abstract void setEntitlementType(int val);
    public abstract void setEntitlementId(String val);
	public abstract void setObligationId(String val);
 
    /**
     * Generic write by key, the counterpart of get(String).
     */
    public abstract void set(String key, String val);

    /**
     * Bulk form that takes many key/value pairs in one table.
     */
    public abstract void set(HashtableIgnoreCase<String, String> vals);

    /**
     * Returns void, so any values it produces can only go into the passed table.
     */
    public abstract void get(HashtableIgnoreCase<String, String> vals);

    /**
     * Storage-level queries and upkeep, kept apart from the property accessors.
     */
    public abstract String getStorageName();

    public abstract boolean exists();

    public abstract boolean isStorageNameRevised();

    public abstract void makeConsistent();
    
    public abstract void deleteAcquired();
}
