package cpi.banknotedevices;

/**
 * <p>This interface represents data about a document seen by the devices.</p>
 */
public interface IDocument
{
	/**
	 * <p>The value of the document as a string (including any applicable ISO code)</p>
	 * 
	 * @return the value as a string
	 */
	String getValueString();
}
