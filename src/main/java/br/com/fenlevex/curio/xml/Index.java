/*
 * Mutable int cursor, starting at 0, shared by recursive parseNode calls.
 */
package br.com.fenlevex.curio.xml;

public class Index { int index=0; public void set(int value) { index = value; } public int get() { return index; } }
