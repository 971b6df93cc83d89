/*
 * Ordered list of a Field's children, with name lookups by equals and a serialized size summed
 * over every child.
 */
package br.com.fenlevex.curio.xml;

import java.io.Serializable;
import java.util.LinkedList;

class Fields extends LinkedList<Field> implements Serializable {

	private static final long serialVersionUID = -5878555527676245835L;
	
	public int getSerializedSize() {
		int lTotalSize = 0;
		for(Field lf : this) {
			lTotalSize +=lf.getSerializedSize();
		}
		return lTotalSize;
	}

	public Field getFirstChildFieldByName(String piName) {
		for( Field lField : this ) {
			if ( lField.getName().equals( piName ))
				return lField;
		}
		return null;
	}

	/**
	 * Collects every match in list order; returns an empty list, not null, when none match.
	 */
	public Fields getChildFieldsByName(String piName)
	{
		Fields lReturnFields = new Fields();
		for( Field lField : this )
		{
			if ( lField.getName().equals( piName ) ) {
				lReturnFields.add( lField );
			}
		}
		return lReturnFields;
	}

	public Field addField(Field piField) {
		this.add(piField);
		return piField;
	}

	/**
	 * The parent link is set by Field.addField(String), not here.
	 */
	public Field addField(String piName) {
		Field newField = new Field();
		newField.setName(piName);
		return addField(newField);
	}

	public int fieldCount() {
		return this.size();
	}

	public Boolean hasField(String piName) {
		return getFirstChildFieldByName(piName) != null;
	}
}
