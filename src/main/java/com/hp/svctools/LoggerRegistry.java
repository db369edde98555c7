/*
 * Builds full logger names by joining one shared package prefix to each subsystem key, and returns
 * java.util.logging loggers by name, so the same name always yields the same shared logger.
 */
package com.hp.svctools;

import java.util.logging.Logger;

public class LoggerRegistry {
	static final private String PREFIX = "com.hp.svctools.";
	public static final String SIDLOGGER = PREFIX + "SIDBUILDER";
	public static final String WCCPROXY = PREFIX + "WCCPROXY";
	public static final String ISEE = PREFIX + "ISEE";
	public static final String MC3 = PREFIX + "MC3";
	public static final String SNMP = PREFIX + "SNMP";
	public static final String UTIL = PREFIX + "UTIL";
	public static final String MANAGEDENTITY = PREFIX + "MANAGEDENTITY";
	public static final String HIBERNATE = PREFIX + "HIBERNATE";
	public static final String WBEM_ENGINE = PREFIX + "WBEM";
	
	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
