package br.com.fenlevex.curio.xml;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Insertion order is kept. A repeated name replaces the value but keeps its first position.
 */
public class Attributes extends LinkedHashMap<String, Attribute> implements Serializable {

	private static final long serialVersionUID = 3181341470751571482L;

	/**
	 * The quote characters accepted as value delimiters.
	 */
	private static final String DELIMS = "\"\'";

	/**
	 * Gets the serialized size.
	 *
	 * @return the serialized size
	 */
	public int getSerializedSize() {
		int lTotalSize = 0;
		for (Attribute lAtt : values())
			lTotalSize += lAtt.getSerializedSize();
		// Adds a fixed 10 to the attribute sizes, so an empty map gives 10.
		return lTotalSize + 10;
	}

	/**
	 * Returns the Attribute with the Name passed
	 * 
	 * @param piName
	 *            the name of the Attribute to be located
	 * @return an Attribute object with the name specified, null if not found
	 */
	public Attribute findAttribute(String piName) {
		return get(piName);
	}

	/**
	 * Returns an Attribute with the Name passed
	 * 
	 * @param piName
	 *            the name of the Attribute to be located
	 * @return a Attribute object with the name specified null if not found
	 */
	public Attribute attributeByName(String piName) {
		return findAttribute(piName);
	}

	/**
	 * Creates an Attribute with the Name passed
	 * <P>
	 * 
	 * @param piName
	 *            the name of the Attribute to be created
	 * @return the Attribute object created
	 */
	public Attribute addAttribute(String piName) {
		Attribute att = new Attribute();
		att.setName(piName);
		// Data starts null and counts as 0 in the size until it is set.
		att.setData(null);
		put(piName, att);
		return att;

	}

	/**
	 * Creates Attributes by parsing an xml stream of 0 or more attributes
	 * 
	 * @param piAttXML
	 *            The attributes in xml format
	 * @return The attributes object with those given in piAttXML
	 */
	public Attributes parseXML(String piAttXML) throws Exception {
		// Parsed attributes go into this map and this is returned. Empty or blank input adds
		// nothing.
		int lPos2 = 0;
		String lStrAttr = piAttXML.trim();
		while (!lStrAttr.isEmpty()) {
			int lPos1 = lStrAttr.indexOf("=");

			if (lPos1 < 0)
				throw new Exception("missing = when parsing attributes");

			// Skips spaces after '='. Input ending there makes charAt throw
			// StringIndexOutOfBoundsException.
			while (lStrAttr.charAt(lPos1 + 1) == ' ') {
				lPos1++;
			}

			char lDelim = lStrAttr.charAt(lPos1 + 1);

			if (Attributes.DELIMS.indexOf(lDelim) < 0)
				throw new Exception("missing value delimiter when parsing attributes");

			// The closing quote must match the opening one. The other quote kind may appear
			// inside, e.g. a='x"y' gives x"y.
			lPos2 = lStrAttr.indexOf(lDelim, lPos1 + 2);

			if (lPos2 < 0)
				throw new Exception("Expected closing " + lDelim + " when parsing attributes");

			String lAttValue = lStrAttr.substring(lPos1 + 2, lPos2);
			String lAttName = lStrAttr.substring(0, lStrAttr.indexOf("=")).trim();

			// Escaping runs only when the value holds '&'. '&' is replaced first, so the
			// entities added after it are not escaped again: a&"b becomes a&amp;&quot;b.
			if (lAttValue.indexOf('&') >= 0) {
				String lNew = lAttValue;
				lNew = lNew.replace("&", "&amp;");
				lNew = lNew.replace("\"", "&quot;");
				lNew = lNew.replace("\u201C", "&#8220;");
				lNew = lNew.replace("\u201D", "&#8221;");
				lNew = lNew.replace("<", "&lt;");
				lNew = lNew.replace(">", "&gt;");
				lNew = lNew.replace("\'", "&apos;");

				lAttValue = lNew;
			}

			addAttribute(lAttName).setData(lAttValue);

			// Continues after the closing quote. Any text before the next '=' becomes part of the
			// next name.
			lStrAttr = lStrAttr.substring(lPos2 + 1).trim();
		}
		return this;
	}

	/**
	 * Checks if there is an Attribute with the name passed as parameter
	 * <P>
	 * 
	 * @return TRUE if there is an Attribute with that name
	 */
	public Boolean hasAttribute(String piName) {
		return containsKey(piName);
	}

	/**
	 * Returns the number of attributes in this object
	 */
	public int attributeCount() {
		return size();
	}

}
