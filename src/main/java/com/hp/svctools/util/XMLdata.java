package com.hp.svctools.util;

/**
 * Text helpers for writing XML by hand.
 */
public class XMLdata {

	/**
	 * Escapes text for the content of an XML element: "a & <b>" gives "a &amp; &lt;b&gt;". A
	 * parser reads the result back as the text passed in.
	 */
	public static String encode(String text) {
		StringBuffer ret = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				ret.append("&amp;");
				break;
			case '<':
				ret.append("&lt;");
				break;
			case '>':
				ret.append("&gt;");
				break;
			default:
				ret.append(c);
				break;
			}
		}
		return ret.toString();
	}
}
