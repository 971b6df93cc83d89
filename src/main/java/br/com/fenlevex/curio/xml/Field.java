/*
 * Holds one node of an XML-like tree: a name and data inherited from Value, an ordered list of
 * child Fields and a set of attributes. parseNode fills the tree from text by recursive descent,
 * with every level moving one shared Index cursor. getXMLString writes compact XML and
 * GetFieldXMLString an indented form, both recursing through the children. serialize writes a
 * binary layout of flagged one-byte name lengths and 10-digit decimal sizes, which unserialize and
 * its two private helpers read back recursively.
 */
package br.com.fenlevex.curio.xml;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class Field extends Value {

	/**
	 * Used by both Date overloads of addAttribute; a null Date skips it and leaves the attribute
	 * data null.
	 */
	private final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/////////////////////////////
	// children
	/////////////////////////////
	private final Fields childFields;
	private final Attributes attributes;

	public String getAttributeData(String attributeName) {
		return hasAttribute(attributeName) ? attributeByName(attributeName).getData() : "";
	}

	public Field() {
		childFields = new Fields();
		attributes = new Attributes();
	}
	
	/**
	 * Parses one element at the cursor and returns true, or returns false when the next tag is a
	 * closing tag, leaving the cursor on its '<' so the caller's loop ends. Example: "<a
	 * x='1'>hi<b/></a>" gives name a, attribute text x='1', data hi and child b; the nested call
	 * then meets "/a", returns false, and the end tag is checked against a.
	 */
	public boolean parseNode(Field piParentField, String piXmlStr, Index piScan) throws Exception
	{
		piScan.set( piXmlStr.indexOf( "<", piScan.get() ) );
		if ( piScan.get() < 0 ) throw new Exception( "Missing <" );
		// Skips a single comment before the tag and moves on to the next '<'.
		if ( piXmlStr.startsWith( "<!--", piScan.get() ) ) {
			int p = piXmlStr.indexOf( "-->", piScan.get() );
			if ( p < 0 ) throw new Exception( "Missing comment terminator -->" );
			piScan.set( p + 3 );
			piScan.set( piXmlStr.indexOf( "<", piScan.get() ) );
			if ( piScan.get() < 0 ) throw new Exception( "Missing <" );
		}
		int p = piXmlStr.indexOf( ">", piScan.get() );
		if ( p < 0 ) throw new Exception( "Missing >" );
		String tag = piXmlStr.substring( piScan.get() + 1, p ).trim();
		boolean result = !tag.startsWith( "/" );
		if ( result )
		{
			piScan.set( p + 1 );
			// A trailing '/' marks a self-closing element such as <b/>; it is cut off so the name
			// parses as usual, and no text, children or end tag are read.
			boolean bShortcut = tag.startsWith( "/", tag.length() - 1 );
			if ( bShortcut ) tag = tag.substring( 0, tag.length() - 1 );
			p = tag.indexOf( " " );
			String tagname;
			String strAttributes;
			if ( p != -1 )
			{
				tagname = tag.substring( 0, p );
				strAttributes = tag.substring( p + 1 ).trim();
			}
			else
			{
				tagname = tag;
				strAttributes = "";
			}
			Field lNewNode;
			// Only the top-level call passes a null parent, so the root element fills this object
			// instead of a new child.
			if ( piParentField == null ) {
				lNewNode = this;
				lNewNode.setName( tagname );
			}
			else
			{
				lNewNode = piParentField.addField( tagname );
			}
			if ( !strAttributes.isEmpty() )
			{
				lNewNode.getAttributes().parseXML( strAttributes );
			}
			if ( !bShortcut )
			{
				// Data is the text up to the next '<'; text after the first child is not kept.
				int p1 = piXmlStr.indexOf( '<', piScan.get() );
				if ( p1 < 0 ) {
					throw new Exception( "Expected < when parsing text" );
				}
				// A CDATA section at that '<' supplies the data verbatim, between the 9-character
				// opener and "]]>".
				if ( piXmlStr.startsWith( "<![CDATA[", p1 ) )
				{
					piScan.set( p1 + 9 );
					p1 = piXmlStr.indexOf( "]]>", piScan.get() );
					if ( p1 < 0 ) throw new Exception( "Expected ]]> when parsing CDATA section" );
					lNewNode.setData( piXmlStr.substring(piScan.get(), p1) );
					piScan.set( p1 + 3 );
				}
				else
				{
					lNewNode.setData( piXmlStr.substring(piScan.get(), p1) );
					piScan.set( p1 );
				}
				while ( parseNode( lNewNode, piXmlStr, piScan ) ) {
					;
				}
				// The closing tag's name after '/' must equal this element's name exactly; the
				// cursor then moves past its '>'.
				piScan.set( piXmlStr.indexOf( '<', piScan.get() ) );
				if ( piScan.get() < 0 ) throw new Exception( "Missing <" );
				p = piXmlStr.indexOf( '>', piScan.get() );
				tag = piXmlStr.substring( piScan.get() + 1, p );
				if ( !tag.startsWith( "/" ) ) {
					throw new Exception( String.format( "Not a matching end tag %s",tag ) );
				}
				tag = tag.substring( 1 );
				if ( !tag.equals( lNewNode.getName() ) ) {
					throw new Exception( String.format( "'Opening and closing tags don't match %s %s",lNewNode.getName(),tag ) );
				}
				piScan.set( p + 1 );
			}
		}
		return result;
	}
	
	/**
	 * Compact form with no indentation or line breaks; null attributes are written with empty
	 * values, and a null node still gets both an open and a close tag.
	 */
	private String getFieldXMLString() {
		StringBuilder lXML = new StringBuilder();

		lXML.append( String.format( "<%1$s", getName() ) );

		Collection<Attribute> lAttCollection = attributes.values();

		for (Attribute lAtt : lAttCollection )
		{
			if ( !lAtt.isNull() )
			{
				lXML.append( String.format( " %1$s=\"%2$s\"", lAtt.getName(), lAtt.toString() ) );
			}
			else
			{
				lXML.append( String.format( " %1$s=\"%2$s\"", lAtt.getName(), "" ) );
			}
		}

		lXML.append( ">" );

		if ( !isNull() ) {
			lXML.append( String.format( "%1$s", this.toString() ) );
		}

		// Buscando se possui campos filhos
		for(Field lf : childFields )
		{
			lXML.append( lf.getFieldXMLString() );
		}

		lXML.append( String.format( "</%1$s>", getName() ) );
		
		return lXML.toString();
	}

	public String getXMLString() {
		return "<?xml version='1.0' encoding='ISO-8859-1' ?>" + this.getFieldXMLString();
	}

	public Field addField(Field piField)
	{
		childFields.addField(piField);
		return piField;
	}

	public Field addField(String piName)
	{
		Field field = childFields.addField(piName);
		// Only the by-name overloads link the new child back to this Field as its parent.
		field.setParentField(this);
		return field;
	}

	public Field addField(String piName, String piData)
	{
		Field field = addField(piName);
		field.setData(piData);
		field.setParentField(this);
		return field;
	}

	public Boolean hasFields()
	{
		return !childFields.isEmpty();
	}

	public Boolean hasField(String piName)
	{
		return childFields.hasField(piName);
	}

	public int fieldCount()
	{
		return childFields.fieldCount();
	}

	public Iterator<Field> getChildFields() {
		return childFields.iterator();
	}

	public Field getChildFieldByName(String piName) {
		Iterator<Field> iter = getChildFields();
		while ( iter.hasNext() ) {
			Field fieldAtual = iter.next();
			if (fieldAtual.getName().equals(piName)) {
				return fieldAtual;
			}
		}
		return null;
	}

	public Field getFirstChildFieldByName(String piName)
	{
		return childFields.getFirstChildFieldByName(piName);
	}

	public Field getFirstChild() {
		return childFields.getFirst();
	}
	
	public void clearFields()
	{
		childFields.clear();
	}

	public void removeField(Field field) {
		childFields.remove(field);
	}

	private Field parentField;

	public Field getParentField() {
		return parentField;
	}

	private void setParentField(Field parentField) {
		this.parentField = parentField;
	}
	
	/////////////////////////////
	// attributes
	/////////////////////////////
	public Attribute addAttribute(String piName)
	{
		// 127 is the largest length the seven low bits of serialize's name-length byte can hold.
		if ( piName.length() > 127 )
			throw new IllegalArgumentException("The maximum attribute name length quota (127) has been exceeded.");

		return attributes.addAttribute(piName);
	}

	public Attribute addAttribute(String piName, String piData)
	{
		Attribute lAtt = attributes.addAttribute(piName);
		lAtt.setData(piData);
		return lAtt;
	}

	public Attribute addAttributeIfNotNull(String piName, String piData)
	{
		if ( piData != null )
			return addAttribute(piName, piData);
		return null;
	}

	public Attribute addAttribute(String piName, Date piDate)
	{
		Attribute lAtt = attributes.addAttribute(piName);
		lAtt.setData(piDate != null ? df.format(piDate) : null );
		return lAtt;
	}

	public Attribute addAttribute(int piName, Date piDate)
	{
		Attribute lAtt = attributes.addAttribute(String.valueOf(piName));
		lAtt.setData(piDate != null ? df.format(piDate) : null );
		return lAtt;
	}

	public void removeAttribute(String piName) {
		attributes.remove(piName);
	}

	public Boolean hasAttributes()
	{
		return attributes.attributeCount() > 0;
	}

	public Boolean hasAttribute(String piName)
	{
		return attributes.hasAttribute(piName);
	}

	public int attributeCount()
	{
		return attributes.attributeCount();
	}
	
	public Attribute findAttribute(String piName)
	{
		return attributes.findAttribute(piName);
	}

	public Attribute attributeByName(String piName)
	{
		return attributes.findAttribute(piName);
	}
	
	public void clearAttributes()
	{
		attributes.clear();
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public int getSerializedSize() {
		return getName().length() + (this.isNull() ? 0 : getData().length()) + attributes.getSerializedSize() + childFields.getSerializedSize() + 21 + 10;
	}

	/**
	 * Writes this Field at piIndex and returns the bytes written, which lets the parent advance
	 * past it. Layout: length byte, name, 10-digit size of the rest of the block, 10-digit data
	 * length and data, 10-digit attribute-block size and attributes, 10-digit children size and
	 * children. The buffer must have room, or arraycopy throws.
	 */
	public int serialize(byte[] piBuffer, int piIndex) throws UnsupportedEncodingException
	{
		byte lTam = 0;
		int lTotalSerialized;
		
		// Prepara os dados a serem salvos
		lTam = (byte) getName().length();
		String lFieldData;
		// Adding 128 wraps the byte negative, the null flag the reader checks. Example: name "id"
		// with null data: 2 + 128 = 130, stored as -126; -126 & 0x7F gives back 2.
		if ( this.isNull() )
		{
			// Bit alto marca valor nulo
			lTam += 128;
			lFieldData = "";
		}
		else
		{
			lFieldData = getData();
		}
		
		/////////////////////////////////////
		// Escreve serialização do FIELD
		/////////////////////////////////////
		// Tamanho e nome do FIELD
		piBuffer[piIndex] = lTam;
		piIndex++;
		// ISO-8859-1 encodes each char as one byte, so String length equals the byte count copied.
		System.arraycopy(getName().getBytes(StandardCharsets.ISO_8859_1), 0, piBuffer, piIndex, getName().length());
		piIndex += getName().length();
		
		// Indice de onde sera colocado o tamanho do bloco de dados
		int lFieldDataBlockSizePos = piIndex;
		// Reserved now and filled in last, once attribute and child sizes are known; sizes use
		// "%010d", so 5 becomes 0000000005.
		piIndex += 10;
		
		// Conteudo do Field
		System.arraycopy(String.format("%010d",lFieldData.length()).getBytes(StandardCharsets.ISO_8859_1), 0, piBuffer, piIndex, 10);
		piIndex += 10;
		
		System.arraycopy(lFieldData.getBytes(StandardCharsets.ISO_8859_1), 0, piBuffer, piIndex, lFieldData.length());
		piIndex += lFieldData.length();
		
		////////////////////
		// Serializa atributos
		////////////////////
		int lAttributesSizePos = piIndex;
		piIndex += 10;
		
		int lAttributesTotalSize = 0;
		
		// lAttributesTotalSize counts every byte written, so the reader knows where the attributes
		// end.
		for(Attribute lAtt : attributes.values())
		{
			lTam = (byte) lAtt.getName().length();
			
			String lAttributeData;
			if ( lAtt.isNull() )
			{
				lTam += 128;
				lAttributeData = "";
			}
			else
			{
				lAttributeData = lAtt.getData();
			}
			
			piBuffer[piIndex] = lTam;
			piIndex++;
			lAttributesTotalSize++;
			System.arraycopy(lAtt.getName().getBytes( StandardCharsets.ISO_8859_1), 0, piBuffer, piIndex, lAtt.getName().length());
			piIndex += lAtt.getName().length();
			lAttributesTotalSize += lAtt.getName().length();

			// Conteudo do Attribute
			System.arraycopy(String.format("%010d",lAttributeData.length()).getBytes(StandardCharsets.ISO_8859_1), 0, piBuffer, piIndex, 10);
			piIndex += 10;
			lAttributesTotalSize += 10;

			System.arraycopy(lAttributeData.getBytes(StandardCharsets.ISO_8859_1), 0, piBuffer, piIndex, lAttributeData.length());
			piIndex += lAttributeData.length();
			lAttributesTotalSize += lAttributeData.length();
		}
		
		System.arraycopy(String.format("%010d",lAttributesTotalSize).getBytes(StandardCharsets.ISO_8859_1), 0, piBuffer, lAttributesSizePos, 10);
		
		////////////////////
		// Serializa campos filhos
		////////////////////
		int lChildrenBlockSizePos = piIndex;
		
		piIndex += 10;
		
		int lChildrenTotalSize = 0;
		// Each child writes itself recursively and returns its byte count, which advances piIndex
		// and grows the children size.
		for(Field lChild : childFields)
		{
			int lChildSize = lChild.serialize(piBuffer, piIndex);
			lChildrenTotalSize += lChildSize;
			piIndex += lChildSize;
		}
		
		System.arraycopy(String.format("%010d",lChildrenTotalSize).getBytes(StandardCharsets.ISO_8859_1), 0, piBuffer, lChildrenBlockSizePos, 10);
		
		// Grava valor do bloco de dados
		System.arraycopy(String.format("%010d",lFieldData.length() + lAttributesTotalSize + lChildrenTotalSize + 30).getBytes(StandardCharsets.ISO_8859_1), 0, piBuffer, lFieldDataBlockSizePos, 10);
		
		// The block size adds 30 for the three size fields inside it; the total adds 41, the
		// length byte plus all four size fields. Example: name "a", data "hi", nothing else: block
		// 2 + 30 = 32, total 1 + 2 + 41 = 44.
		lTotalSerialized = getName().length() + lFieldData.length() + lAttributesTotalSize + lChildrenTotalSize + 41;

		return lTotalSerialized;
	}

	/**
	 * Reads one attribute per call and recurses until piBeginIndex reaches piEndIndex. Example:
	 * length byte 2, "id", 0000000003, "abc" sets id to abc and resumes 16 bytes later (1 + 2 + 10
	 * + 3).
	 */
	private void unserializeAttributes(byte[] piAttributes, int piBeginIndex, int piEndIndex) throws NumberFormatException, UnsupportedEncodingException
	{
		int lPos = 0;
		if ( piBeginIndex < piEndIndex )
		{
			
			lPos = piAttributes[piBeginIndex];
			
			boolean lIsNull = lPos < 0;
			
			lPos = lPos & 0x7F; // O tamanho deve estar nos primeiros 7 bits
			
			int lTam = Integer.parseInt(new String(piAttributes, piBeginIndex + lPos + 1, 10, StandardCharsets.ISO_8859_1).trim());
			String lAttributeName = new String(piAttributes, piBeginIndex + 1, lPos, StandardCharsets.ISO_8859_1);
			
			if ( lIsNull )
			{
				addAttribute(lAttributeName);
			}
			else
			{
				Attribute lAttribute = addAttribute(lAttributeName);
				lAttribute.setData(new String(piAttributes, piBeginIndex + lPos + 11, lTam, StandardCharsets.ISO_8859_1));
			}
			
			unserializeAttributes(piAttributes, piBeginIndex + lPos + 11 + lTam, piEndIndex);
		}
	}
	
	/**
	 * The 10-digit value after the name is the child's block size: exactly the span given to its
	 * unserialize and the distance to the next sibling.
	 */
	private void unserializeChildFields(byte[] piFields, int piBeginIndex, int piEndIndex) throws NumberFormatException, UnsupportedEncodingException
	{
		int lPos = 0;
		if ( piBeginIndex < piEndIndex )
		{
			lPos = piFields[piBeginIndex];

			boolean lIsNull = lPos < 0;
			
			lPos = lPos & 0x7F; // O tamanho deve estar nos primeiros 7 bits
			
			int lTam = Integer.parseInt(new String(piFields, piBeginIndex + lPos + 1, 10, StandardCharsets.ISO_8859_1).trim());
			
			Field lField = addField(new String(piFields, piBeginIndex + 1, lPos, StandardCharsets.ISO_8859_1));
			
			// Non-null children get empty data first because unserialize calls setData only for a
			// non-zero length.
			if ( !lIsNull )
			{
				lField.setData("");
			}
			
			lField.unserialize(piFields, piBeginIndex + lPos + 11, piBeginIndex + lPos + 11 + lTam);
			
			unserializeChildFields(piFields, piBeginIndex + lPos + 11 + lTam, piEndIndex);
		}
	}
	
	/**
	 * Starts at the data-length field, not the name byte, so for a root the caller must begin past
	 * its length byte, name and block size; the root's name is not restored. An empty range reads
	 * nothing.
	 */
	public void unserialize(byte[] piField, int piBeginIndex, int piEndIndex) throws UnsupportedEncodingException
	{
		int lTam = 0;

		int lPos = 0;

		if ( piBeginIndex < piEndIndex )
		{
			lPos = piBeginIndex;

			// Ler Conteudo
			lTam = Integer.parseInt(new String(piField, lPos, 10, StandardCharsets.ISO_8859_1).trim());
			
			lPos += 10;
			
			if ( lTam != 0 )
				setData( new String(piField, lPos, lTam, StandardCharsets.ISO_8859_1) );
			
			lPos += lTam;

			// Ler atributos
			lTam = Integer.parseInt(new String(piField, lPos, 10, StandardCharsets.ISO_8859_1).trim());
			
			lPos += 10;
			
			unserializeAttributes(piField, lPos, lPos + lTam);
			
			///////////////////////////////
			// Ler campos filhos
			///////////////////////////////
			lPos += lTam;
			
			lTam = Integer.parseInt(new String(piField, lPos, 10, "ISO-8859-1").trim());
			
			lPos += 10;
			
			unserializeChildFields(piField, lPos, lPos + lTam);
		}
	}
	
	public static StringBuilder Ident(long piLevel, StringBuilder piStream ) {
		for ( int i = 0; i< piLevel; i++ )
			piStream.append("  ");
		return piStream;
	}

	/**
	 * '&' is replaced first so entities added later aren't escaped again: "a<b" gives "a&lt;b",
	 * not "a&amp;lt;b".
	 */
	@Override
	public String sanitize(String value){
		return value.replace("&", "&amp;")
				.replace("\"", "&quot;")
				.replace("“", "&#8220;")
				.replace("”", "&#8221;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("'", "&apos;");
	}

	/**
	 * Indented form with one element per line. Spaces in the element name, in both its tags, and
	 * in attribute keys become underscores.
	 */
	public StringBuilder GetFieldXMLString( long piLevel , StringBuilder piStream ) {
		Field.Ident(piLevel,piStream);

		piStream.append('<');
		String fieldName = getName().replace(' ', '_');
		piStream.append(fieldName);
		for(Map.Entry<String, Attribute> entry : attributes.entrySet())
		{
			String lKey = entry.getKey();
			Attribute lAtt = entry.getValue();
			
			piStream.append(' ');
			piStream.append(lKey.replace(" ", "_"));
			piStream.append("=\"");
			piStream.append(lAtt.getSanitizedData());
			piStream.append("\"");
		}
		// A null element without children closes itself as "<name/>" and gets no end tag below.
		if ( isNull() && !hasFields() ) {
			piStream.append("/>");
			piStream.append('\n');
		}
		else {
			piStream.append('>');
			piStream.append(this.getSanitizedData());
		}
		if ( hasFields() ) {
			piStream.append('\n');
			for( Field field : childFields ) {
				field.GetFieldXMLString( piLevel + 1L , piStream );
			}
		}
		if ( !isNull() || hasFields() ) {
			// The end tag is indented only after children, so a text-only element stays on one
			// line: at level 1, child b with data x gives two spaces, "<b>x</b>", newline.
			if ( hasFields() )
				Field.Ident(piLevel, piStream);
			piStream.append("</");
			piStream.append(fieldName);
			piStream.append(">");
			piStream.append("\n");
		}

		return piStream;
	}

	public String GetFieldXMLString() {
		StringBuilder builder = new StringBuilder();
		return GetFieldXMLString( 0, builder ).toString();
	}

}
