package br.com.fenlevex.curio.xml;

/**
 * A name and its data, the base of Field and Attribute. Null data marks a null value.
 */
public class Value {

	private String name;
	private String data;

	public String getName() {
		return name;
	}

	public void setName(String piName) {
		this.name = piName;
	}

	public String getData() {
		return data;
	}

	public void setData(String piData) {
		this.data = piData;
	}

	public boolean isNull() {
		return data == null;
	}

	/**
	 * The data escaped by sanitize, or "" when null.
	 */
	public String getSanitizedData() {
		return isNull() ? "" : sanitize(data);
	}

	/**
	 * Returns the value as it is. Attribute values stored by Attributes.parseXML are escaped
	 * already, and Field overrides this to escape its text.
	 */
	public String sanitize(String value) {
		return value;
	}

	@Override
	public String toString() {
		return data;
	}

}
