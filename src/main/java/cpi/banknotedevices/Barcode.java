package cpi.banknotedevices;

import cpi.banknotedevices.presentation.EbdsMessage;

/**
 * <p>Contains information about a barcode that has passed through the device.</p>
 */
public class Barcode implements IDocument
{
	private String _strBarcode;	
	
	/** <p>Barcode value.</p> */
	public String getBarcodeValue()
	{
		return _strBarcode;
	}
	
	@Override
	public String getValueString()
	{
		return _strBarcode;
	}
	
	@Override
	public String toString()
	{
		return _strBarcode;
	}
	
	/**
	 * <p>Barcode Entry constructor.</p>
	 * 
	 * @param barcodeValue the barcode string value
	 */
	private Barcode(String barcodeValue)
	{
		_strBarcode = barcodeValue;
	}
	
	static Barcode buildEntryFromEBDSMessage(EbdsMessage message) throws NoSuchFieldException
	{
		// The whole extended data block is the barcode, decoded with the platform default charset.
		// A null message throws.
		return new Barcode(new String(message.getResponseExtendedData()));
	}
}
