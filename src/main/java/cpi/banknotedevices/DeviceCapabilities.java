package cpi.banknotedevices;

/** <p>Contains information about devices and their capabilities.</p> */
public class DeviceCapabilities
{
	private boolean _bIsBarcodeAcceptanceSupported;
	private boolean _bIsMultiNoteEscrowSupported;
	private int _iMaxNumberOfRecyclableDenominations;
	
	/** <p>An indication that barcode acceptance is supported.</p> */
	public boolean isBarcodeAcceptanceSupported()
	{
		return _bIsBarcodeAcceptanceSupported;
	}
	/** <p>An indication that multi-note escrow counting is supported.</p> */
	public boolean isMultiNoteEscrowSupported()
	{
		return _bIsMultiNoteEscrowSupported;
	}
	/** <p>The maximum number of recyclable denominations that the device can support.</p> */
	public int getMaxNumberOfRecyclableDenominations()
	{
		return _iMaxNumberOfRecyclableDenominations;
	}

	/** <p>Constructor for the Device Capabilities class.</p> */
	public DeviceCapabilities(boolean isBarcodeAcceptanceSupported, boolean isMultiNoteEscrowSupported, int maxNumberOfRecyclableDenominations)
	{
		// There are no setters, so the capabilities are fixed once constructed.
		_bIsBarcodeAcceptanceSupported = isBarcodeAcceptanceSupported;
		_bIsMultiNoteEscrowSupported = isMultiNoteEscrowSupported;
		_iMaxNumberOfRecyclableDenominations = maxNumberOfRecyclableDenominations;
	}
	
	@Override
	public String toString()
	{
		// Every line, including the last, ends with the platform line separator, so the text ends
		// with a line break.
		StringBuilder sb = new StringBuilder();
		
		// Labels are padded so the colons line up.
		sb.append(String.format("Barcode Acceptance    : %s", _bIsBarcodeAcceptanceSupported ? "Supported" : "Not Supported"));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("Multi-Note Escrow     : %s", _bIsMultiNoteEscrowSupported ? "Supported" : "Not Supported"));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("Max Recyclable Denoms : %d", _iMaxNumberOfRecyclableDenominations));
		sb.append(System.getProperty("line.separator"));
		
		return sb.toString();
	}
}
