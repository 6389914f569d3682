/*
 * Represents a document with no denomination; its value string and toString both give "No Value".
 */
package cpi.banknotedevices;

public class NoValueDocument implements IDocument {

	@Override
	public String getValueString() {
		return "No Value";
	}
	
	@Override
	public String toString() {
		return getValueString();
	}

}
