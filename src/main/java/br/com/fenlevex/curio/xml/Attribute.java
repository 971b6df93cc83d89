/*
 * Named Value that reports its own serialized length.
 */
package br.com.fenlevex.curio.xml;

public class Attribute extends Value {

	/**
	 * Name length, plus data length counted as 0 when null, plus 11; for example, name id and data
	 * 42 give 2 + 2 + 11 = 15.
	 */
	public int getSerializedSize() {
		return getName().length()
				+ (isNull() ? 0 : getData().length())
				+ 11;
	}
	
}
