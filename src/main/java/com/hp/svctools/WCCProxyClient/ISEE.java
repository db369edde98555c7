/*
 * Declares a service client's operations with a short command code for each and int debug levels;
 * only signatures are given here.
 */
package com.hp.svctools.WCCProxyClient;

import java.util.Hashtable;

import org.jdom.Document;

public interface ISEE extends WCCServiceNumbers {
	/**
	 * Sixteen consecutive codes, 1201 to 1216.
	 */
	public static final short KsubmitIncident = 1201;
	public static final short KsubmitData = 1202;
	public static final short KgetPartnerValue = 1203;
	public static final short KreplacePartnerValue = 1204;
	public static final short KsetPartnerValue = 1205;
	public static final short KgetCoreValue = 1206;
	public static final short KreplaceCoreValue = 1207;
	public static final short KsetCoreValue = 1208;
	public static final short KsetDebug = 1209;
	public static final short KsubmitProxiedIncident = 1210;
	public static final short KsubmitProxiedData = 1211;
	public static final short KsubmitProxiedNewInstallation = 1212;
	public static final short KsubmitProxiedEntitlementIncident = 1213;
	public static final short KisV5Client = 1214;
	public static final short KsubmitIncidentExt = 1215;
	public static final short ksubmitProxiedIncidentExt = 1216;
	/**
	 * Debug levels are plain ints numbered 0 to 5, separate from the short command codes.
	 */
	public static final int KDebugNone = 0;
	public static final int KDebugKeepTemp = 1;
	public static final int KDebugBuildFiles = 2;
	public static final int KDebugNotInstalled = 3;
	public static final int KDebugProxyNotInstalled = 4;
	public static final int KDebugExtNotInstalled = 5;

	public String submitIncident(Hashtable parameters,
			String computer_system_product_number,
			String computer_system_serial_number, byte a_ISEE_extension[],
			String a_ISEE_PI_name);

	public boolean submitData(Hashtable parameters, byte a_ISEE[], String file);

	/**
	 * Takes partnerValues before coreValues, while the three proxied submit methods below take
	 * coreValues first; swapped arguments of the same type still compile.
	 */
	public boolean submitProxiedData(Hashtable parameters,
			Hashtable partnerValues, Hashtable coreValues, byte[] data,
			String file);

	/**
	 * This method and the next two proxied submits return a String and take a useBottleRocket flag
	 * along with the data bytes and file name.
	 */
	public String submitProxiedNewInstallation(Hashtable parameters,
			Hashtable coreValues, Hashtable partnerValues,
			boolean useBottleRocket, byte[] data, String fileName);

	public String submitProxiedEntitlementIncident(Hashtable parameters,
			Hashtable coreValues, Hashtable partnerValues,
			boolean useBottleRocket, byte[] data, String fileName);

	public String submitProxiedIncident(Hashtable parameters,
			String computer_system_product_number,
			String computer_system_serial_number, Hashtable coreValues,
			Hashtable partnerValues, boolean useBottleRocket, byte[] data,
			String fileName);

	/**
	 * Partner and core values each come as a get, replace and set trio keyed by attribute name.
	 * get returns the value, and the other two report success as a boolean.
	 */
	public String getPartnerValue(String attrName);

	public boolean replacePartnerValue(String attrName, String attrValue);

	public boolean setPartnerValue(String attrName, String attrValue);

	public String getCoreValue(String attrName);

	public boolean replaceCoreValue(String attrName, String attrValue);

	public boolean setCoreValue(String attrName, String attrValue);

	public boolean isV5Client();

	/**
	 * The Ext variants take the incident and its extension data as JDOM Documents instead of
	 * Hashtables.
	 */
	public String submitIncidentExt(String computerSystemProductNumber, String computerSystemSerialNumber, String shortDescription, Document incident, Document incidentDataExt, byte[] a_ISEE, String iSEEPIName);
	
	public String submitProxiedIncidentExt(String computerSystemProductNumber, String computerSystemSerialNumber, String shortDescription, Document incident, Document incidentDataExt, byte[] a_ISEE, String iSEEPIName);
	
	public void close();
}
