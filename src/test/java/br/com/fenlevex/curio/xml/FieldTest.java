/*
 * Checks that Field.parseNode builds a tree from XML text. It also checks that getXMLString and
 * GetFieldXMLString write that tree back, each in its own form.
 */
package br.com.fenlevex.curio.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FieldTest {

	private static Field parse(String piXml) throws Exception {
		Field lField = new Field();
		lField.parseNode(null, piXml, new Index());
		return lField;
	}

	@Test
	public void parseNodeReadsElementsAttributesTextAndCdata() throws Exception {
		// The input mixes a leading comment, single and double quotes, text before the first
		// child, CDATA and an empty element. getXMLString writes VAZIO's null data as an open and
		// close pair. GetFieldXMLString self-closes it, and it also indents children and escapes
		// text.
		Field lField = parse("<!-- pedido --><PEDIDO id='7' obs=\"a b\">texto<ITEM>caneta</ITEM><NOTA><![CDATA[<b>&</b>]]></NOTA><VAZIO/></PEDIDO>");

		assertEquals("PEDIDO", lField.getName());
		assertEquals("texto", lField.getData());
		assertEquals("7", lField.getAttributeData("id"));
		assertEquals("a b", lField.getAttributeData("obs"));
		assertEquals(3, lField.fieldCount());
		assertEquals("caneta", lField.getFirstChildFieldByName("ITEM").getData());
		assertEquals("<b>&</b>", lField.getFirstChildFieldByName("NOTA").getData());
		assertNull(lField.getFirstChildFieldByName("VAZIO").getData());

		assertEquals("<?xml version='1.0' encoding='ISO-8859-1' ?><PEDIDO id=\"7\" obs=\"a b\">texto<ITEM>caneta</ITEM><NOTA><b>&</b></NOTA><VAZIO></VAZIO></PEDIDO>", lField.getXMLString());
		assertEquals("<PEDIDO id=\"7\" obs=\"a b\">texto\n"
				+ "  <ITEM>caneta</ITEM>\n"
				+ "  <NOTA>&lt;b&gt;&amp;&lt;/b&gt;</NOTA>\n"
				+ "  <VAZIO/>\n"
				+ "</PEDIDO>\n", lField.GetFieldXMLString());
	}

	@Test
	public void parseXMLEscapesEachAttributeValueHoldingAnAmpersandOnce() throws Exception {
		// Only values holding & are escaped at parse time: & becomes &amp;, a double quote becomes
		// &quot; and a curly quote becomes a numeric reference. m, which has no &, keeps its bare
		// quote. Attribute values aren't escaped again, so GetFieldXMLString writes them as
		// stored.
		Field lField = parse("<A j='a&\"b' k=\"&b\" m='x\"y' n= '&\u201Cc\u201D'/>");

		assertEquals("a&amp;&quot;b", lField.getAttributeData("j"));
		assertEquals("&amp;b", lField.getAttributeData("k"));
		assertEquals("x\"y", lField.getAttributeData("m"));
		assertEquals("&amp;&#8220;c&#8221;", lField.getAttributeData("n"));
		assertEquals("<A j=\"a&amp;&quot;b\" k=\"&amp;b\" m=\"x\"y\" n=\"&amp;&#8220;c&#8221;\"/>\n", lField.GetFieldXMLString());
	}

	@Test
	public void spacesInANameBecomeUnderscoresInBothTagsAndQuotesNumericReferences() {
		Field lField = new Field();
		lField.setName("name with space");
		lField.setData("\u201Cz\u201D");

		assertEquals("<name_with_space>&#8220;z&#8221;</name_with_space>\n", lField.GetFieldXMLString());
	}

	@Test(expected = Exception.class)
	public void parseNodeRejectsAMismatchedEndTag() throws Exception {
		parse("<A><B>x</C></A>");
	}

}
