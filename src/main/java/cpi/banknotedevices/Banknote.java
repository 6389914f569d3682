package cpi.banknotedevices;

import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsMessageType;
import cpi.banknotedevices.presentation.EbdsType7Command;

import java.util.List;

/**
 * <p>This class contains information about a banknote in the banknote table (which is returned by the {@link IAcceptor#getBanknoteTable}).</p>
 */
public class Banknote implements IDocument
{
	/**
	 * _iIndex is rewritten after construction when a zero index is resolved against the banknote
	 * table.
	 */
	protected int _iIndex;
	protected boolean _bIsEnabled;
	protected boolean _bIsRecyclingEnabled;
	protected String _strISO;
	protected double _dblValue;
	protected String _strVersionCodes;
	
	/**
	 * <p>The Banknote Index is used to uniquely identify this entry in the Banknote Table.</p>
	 * 
	 * <p>NOTE: Index will be -1 (INVALID_INDEX) if no Banknote Table was available to locate the Note in.</p>
	 * 
	 * @return the index
	 */
	public int getIndex()
	{
		return _iIndex;
	}
	
	/**
	 * <p>An indication that this document will be accepted by the device.</p>
	 * 
	 * @return true if enabled; false otherwise
	 */
	public boolean isEnabled()
	{
		return _bIsEnabled;
	}
	/**
	 * The setters are package-private, so only code in this package can change the enable flags.
	 */
	void setEnabled(boolean value)
	{
		_bIsEnabled = value;
	}
	
	/**
	 * <p>An indication that recycling is enabled for this document.</p>
	 * 
	 * @return true if recycling enabled; false otherwise
	 */
	public boolean isRecyclingEnabled()
	{
		return _bIsRecyclingEnabled;
	}
	void setRecyclingEnabled(boolean value)
	{
		_bIsRecyclingEnabled = value;
	}
	
	/**
	 * <p>An indication that this banknote is valid and has data.</p>
	 * 
	 * @return true if ISO is set; false otherwise
	 */
	public boolean getIsValid()
	{
		// "XXX" is the marker used by NULL_ENTRY and UNKNOWN_ENTRY, so both report as invalid.
		return !getISO().equals("XXX");
	}
	
	/**
	 * <p>The ISO Code of the currency.</p>
	 * 
	 * @return the ISO code (ex: USD, CAD, EUR, etc...)
	 */
	public String getISO()
	{
		return _strISO;
	}
	
	/**
	 * <p>The banknote denomination.</p>
	 * 
	 * @return the denomination as a double
	 */
	public double getValue()
	{
		return _dblValue;
	}
	
	/**
	 * <p>The value of the document as a string (including the ISO code)</p>
	 * 
	 * @return the value as a string
	 */
	@Override
	public String getValueString()
	{
		if(getISO().equals("XXX"))
		{
			return "NULL";
		}
		
		// %.0f rounds fractions to whole units, so a value of 2.5 prints as "USD 3".
		return String.format("%s %.0f", _strISO, _dblValue);
	}

	/**
	 * <p>The version codes of the denomination.</p>
	 * 
	 * @return the version codes
	 */
	public String getVersionCodes()
	{
		return _strVersionCodes;
	}
	
	/**
	 * Null entries print "NULL " with a trailing space because their version codes are empty.
	 */
	@Override
	public String toString()
	{
		return String.format("%s %s", getValueString(), _strVersionCodes);
	}
	
	/**
	 * <p>Banknote Entry constructor.</p>
	 * 
	 * @param index Banknote Index
	 * @param iso ISO Code (ie: USD, CAD, EUR, etc...)
	 * @param value the banknote denomination
	 * @param isEnabled Note Acceptance indicator
	 * @param isRecyclingEnabled Note Recycling Indicator
	 * @param versionCodes 4-byte string containing version codes for the document
	 */
	private Banknote(int index, String iso, double value, boolean isEnabled, boolean isRecyclingEnabled, String versionCodes) 
	{
		_iIndex = index;
		_strISO = iso;
		_dblValue = value;
		_bIsEnabled = isEnabled;
		_bIsRecyclingEnabled = isRecyclingEnabled;
		_strVersionCodes = versionCodes;
	}
	
	/**
	 * <p>Default Banknote Entry with Invalid Index value.</p>
	 */
	public static final Banknote NULL_ENTRY = new Banknote(-1, "XXX", 0, false, false, "");
	
	/** <p>Special index value that indicates that the note index is unknown.</p> */
	public static final int UNKNOWN_INDEX = 0x7E;
	
	/** <p>Special Banknote Entry with a valid index, but null values otherwise.</p> */
	public static final Banknote UNKNOWN_ENTRY = new Banknote(UNKNOWN_INDEX, "XXX", 0, false, false, "");
	
	/** <p>Default Banknote Index used when a matching entry cannot be found.</p> */
	public static final int INVALID_INDEX = -1;
	
	/**
	 * <p>Constructs a Banknote Entry from an EBDS Extended Message.  Can handle results from either Extended Note Message or Recycler Poll.</p> 
	 * 
	 * @param message the response from the device
	 * @param banknoteTable the banknote entry used to find the banknote index (may be null)
	 * @return the banknote entry object
	 */
	static Banknote buildEntryFromEBDSMessage(EbdsMessage message, List<Banknote> banknoteTable) throws NoSuchFieldException
	{
		// Any message that is not an extended reply gives NULL_ENTRY rather than null.
		if ((message == null) || (!message.isReply() || (message.getMessageType() != EbdsMessageType.EXTENDED)))
		{
			return NULL_ENTRY;
		}
		
		byte[] arrExtData = message.getResponseExtendedData();
		boolean bIsRecyclingEnabled = false;
		
		try
		{
			// Recycler Poll data carries two extra leading bytes
			int iOffset;
			switch (EbdsType7Command.getEnum(message.getSubtype()))
			{
				case EXTENDED_NOTE_MESSAGE:
					iOffset = 0;
					break;
					
				case RECYCLER_POLL:
					iOffset = 2;
					// The recycling flag comes only from a Recycler Poll. Extended Note Message
					// entries always report it as false.
					bIsRecyclingEnabled = message.isRecyclingEnabled();
					break;
				
				default:
					return NULL_ENTRY;
			}
			
			// The byte is sign-extended, so index bytes above 0x7F become negative ints.
			int iIndex = arrExtData[0 + iOffset];
			
			// Field layout relative to iOffset: index at 0, ISO at 1-3, base value at 4-6, sign at
			// 7, exponent at 8-9, version codes at 11-14. Byte 10 is not read.
			byte[] arrTmp = message.getResponseExtendedData(1 + iOffset, 3);
			// An all-zero ISO field marks an empty slot, so no entry is built for it.
			if((arrTmp[0] == 0) && (arrTmp[1] == 0) && (arrTmp[2] == 0))
			{
				return NULL_ENTRY;
			}
			String strISO = new String(arrTmp);
			
			arrTmp = message.getResponseExtendedData(4 + iOffset, 3);
			// Non-digit bytes make parseInt throw NumberFormatException. The catch below turns
			// that into NULL_ENTRY.
			int iBaseValue = Integer.parseInt(new String(arrTmp));
			
			arrTmp = message.getResponseExtendedData(7 + iOffset, 1);
			String strSign = new String(arrTmp);
			
			arrTmp = message.getResponseExtendedData(8 + iOffset, 2);
			int iExponent = Integer.parseInt(new String(arrTmp));
			
			arrTmp = message.getResponseExtendedData(11 + iOffset, 4);
			String strVersionCodes = new String(arrTmp);
			
			// Value is base × 10^exponent, and any sign other than "+" makes the exponent
			// negative. Example: "005", "+", "01" gives 50.0; "025", "-", "02" gives 0.25. Entries
			// built here are always enabled.
			Banknote bnReturn = new Banknote(iIndex, strISO, iBaseValue * Math.pow(10, strSign.equals("+") ? iExponent : -iExponent), true, bIsRecyclingEnabled, strVersionCodes);
			
			// A zero index is resolved through the banknote table, if one is provided.
			if(bnReturn.getIndex() == 0)
			{
				// With no table the index becomes INVALID_INDEX. With a table but no match, the
				// index stays 0.
				if(banknoteTable != null)
				{
					// Find the matching Entry in the Banknote Table.
					Banknote bnTmp = Util.findBanknoteEntry(
							bnReturn.getISO(),
							bnReturn.getValue(),
							bnReturn.getVersionCodes(),
							banknoteTable);
					
					if(bnTmp != null)
					{
						bnReturn._iIndex = bnTmp.getIndex();
					}			
				}
				else
				{
					bnReturn._iIndex = INVALID_INDEX;
				}
			}
			
			return bnReturn;
		}
		catch(NoSuchFieldException | NumberFormatException ex)
		{
			// Only these two exception types are swallowed. Any other exception propagates to the
			// caller.
			Logger.log("Exception while building the Banknote Entry", ex);
		}
		
		return NULL_ENTRY;
	}
}
