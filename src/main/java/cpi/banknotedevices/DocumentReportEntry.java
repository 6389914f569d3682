package cpi.banknotedevices;

import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.Util;

import java.util.List;

/**
 * <p>This class contains data about a banknote as reported in a document report.</p>
 */
public class DocumentReportEntry
{
	//Report Entries:
	protected int _iBanknoteIndex;							//from Banknote Table
	protected int _iDispensedToCustomerCount;
	protected String _strISO;
	protected int _iMissingCount;
	protected int _iReturnedCount;
	protected int _iPendingStorage;
	protected int _iRecyclerIndex;
	protected int _iStackedToCassetteCount;
	protected int _iStackedToRecyclerCount;					//Stored into recycler
	protected double _dblValue;
	
	/**
	 * <p>Banknote Index.</p>
	 * 
	 * <p>NOTE: Index will be -1 (INVALID_INDEX) if it failed to locate the Note in the Banknote Table.</p>
	 * 
	 * @return the banknote index
	 */
	public int getBanknoteIndex()
	{
		return _iBanknoteIndex;
	}
	
	/** <p>Documents Dispensed to Customer.</p> */
	public int getDispensedToCustomerCount()
	{
		return _iDispensedToCustomerCount;
	}
	
	/** <p>ISO Code for the banknote.</p> */
	public String getISO()
	{
		return _strISO;
	}
	
	/** <p>Quantity of documents Missing.</p> */
	public int getMissingCount()
	{
		return _iMissingCount;
	}
	
	/** <p>Quantity of documents Returned.</p> */
	public int getReturnedCount()
	{
		return _iReturnedCount;
	}
	
	/** <p>Quantity of documents Pending Storage.</p> */
	public int getPendingStorage()
	{
		return _iPendingStorage;
	}
	
	/** <p>Recycler Number.</p>
	 * <p>NOTE: Index will be -1 (INVALID_INDEX) if it failed to locate the Note in the Recycler Note Table.</p> */
	public int getRecyclerIndex()
	{
		return _iRecyclerIndex;
	}
	
	/** <p>Quantity of documents Stacked to Cassette.</p> */
	public int getStackedToCassetteCount()
	{
		return _iStackedToCassetteCount;
	}
		
	/** <p>Quantity of documents Stacked to Recycler.</p> */
	public int getStackedToRecyclerCount()
	{
		return _iStackedToRecyclerCount;
	}
	
	/**
	 * <p>Total count of documents dispensed to the customer, stacked to the cassette and stacked to the recycler.</p>
	 */
	public int getTotalDocumentsMovedCount()
	{
		// Returned, missing and pending documents are excluded. For example, 2 to the customer, 3
		// to the cassette and 1 to the recycler gives 6.
		return _iDispensedToCustomerCount + _iStackedToCassetteCount + _iStackedToRecyclerCount;
	}
	
	/** <p> Value of Document in currency. </p> */
	public double getValue()
	{
		return _dblValue;
	}
	
	/**
	 * <p>The value of the document as a string (including ISO code)</p>
	 * 
	 * @return the value as a string
	 */
	public String getValueString()
	{
		// "XXX" is the marker set by NULL_ENTRY.
		if(getISO().equals("XXX"))
		{
			return "NULL";
		}
		
		return String.format("%s %.0f", _strISO, _dblValue);
	}
	
	@Override
	public String toString()
	{
		if(getISO().equals("XXX"))
		{
			return "NULL";
		}
		
		StringBuilder sb = new StringBuilder();

		// This puts the value before the ISO code, the reverse of getValueString.
		sb.append(String.format("%.0f %s ", _dblValue, _strISO));
		sb.append(String.format("%d ->Missing; %d ->Customer; %d ->Recycler; %d ->Cassette; %d ->Returned",
				_iMissingCount,
				_iDispensedToCustomerCount,
				_iStackedToRecyclerCount,
				_iStackedToCassetteCount,
				_iReturnedCount));
		
		return sb.toString();
	}
	
	/**
	 * <p>Constructor used to build a report entry with all counts set to zero.</p>
	 * 
	 * @param banknoteIndex Banknote Index
	 * @param recyclerIndex Recycler Index
	 * @param iso ISO Code (ie: USD, CAD, EUR, etc...)
	 * @param value the banknote denomination
	 */
	DocumentReportEntry(int banknoteIndex, int recyclerIndex, String iso, double value)
	{
		// All six counts start at zero.
		this(banknoteIndex, recyclerIndex, iso, value, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * <p>Constructor used to build a report entry with count information.</p>
	 * 
	 * @param banknoteIndex Banknote Index
	 * @param recyclerIndex Recycler Index
	 * @param iso ISO Code (ie: USD, CAD, EUR, etc...)
	 * @param value the banknote denomination
	 * @param dispensedToCustomerCount Documents Dispensed to Customer
	 * @param pendingStorage Documents Pending Storage
	 * @param missingCount Documents Missing
	 * @param stackedToCassetteCount Documents Stacked to Cassette
	 * @param stackedtoRecyclerCount Documents Stacked to Recycler
	 * @param ReturnedCount Documents Returned
	 */
	DocumentReportEntry(int banknoteIndex, int recyclerIndex, String iso, double value, int dispensedToCustomerCount, int pendingStorage, int missingCount, int stackedToCassetteCount, int stackedtoRecyclerCount, int ReturnedCount) 
	{
		_iBanknoteIndex = banknoteIndex;
		_iRecyclerIndex = recyclerIndex;
		_strISO = iso;
		_dblValue = value;
		_iDispensedToCustomerCount = dispensedToCustomerCount;
		_iPendingStorage = pendingStorage;
		_iMissingCount = missingCount;
		_iStackedToCassetteCount = stackedToCassetteCount;
		_iStackedToRecyclerCount = stackedtoRecyclerCount;
		_iReturnedCount = ReturnedCount;
	}
	
	/**
	 * <p>Default Banknote Entry with Invalid Index value.</p>
	 */
	public static final DocumentReportEntry NULL_ENTRY = new DocumentReportEntry(-1, -1, "XXX", 0);
	
	//Methods to build the summary from different parts of code:
	static DocumentReportEntry buildEntryFromEscrowSessionData(byte[] escrowSessionData, List<RecyclerNoteTableEntry> recyclerNoteTable, List<Banknote> banknoteTable)
	{
		// The session data must be exactly 6 bytes. Byte 0 is the 1-based banknote index (or
		// UNKNOWN_INDEX), then pending storage, cassette, recycler, missing, and returned.
		if ((escrowSessionData == null) || (escrowSessionData.length != 6))
		{
			return NULL_ENTRY;
		}
		else
		{
			try
			{
				int index = 0;	
				Banknote bn;
			    // UNKNOWN_INDEX is cast to byte so that the comparison matches the signed byte
			    // read from the data.
			    if(escrowSessionData[index] == (byte)Banknote.UNKNOWN_INDEX) {
			    	bn = Banknote.UNKNOWN_ENTRY;
			    }
			    else {
			    	// Device indexes are 1-based, so byte 1 maps to element 0. A zero or negative
			    	// byte, or a null table, throws and is handled by the catch below.
			    	bn = banknoteTable.get(escrowSessionData[index] - 1); // use index value to lookup banknote
			    }
			
				// Recycler entries are matched by value string, such as "USD 20". UNKNOWN_ENTRY's
				// string is "NULL".
				RecyclerNoteTableEntry scrNoteEntry = Util.findRecyclerNoteTableEntry(bn.getValueString(), recyclerNoteTable);
							
				// Count bytes are signed, so a count above 127 would come out negative.
				return new DocumentReportEntry(
						bn.getIndex(),
						scrNoteEntry != null ? scrNoteEntry.getIndex() : -1,
						bn.getISO(),
						bn.getValue(),
						0, // dispensed to customer is not part of the session data
						escrowSessionData[1],	// pending storage
						escrowSessionData[4],	// missing
						escrowSessionData[2],	// stacked to cassette
						escrowSessionData[3],	// stacked to recycler
						escrowSessionData[5]); // returned
			}
			catch(Exception ex)
			{
				Logger.log(String.format("Critical Exception while building DocumentReportEntry with values '%s'", Util.stringifyByteArray(escrowSessionData)), ex);
				
				// The exception is rethrown after logging, so a bad index reaches the caller
				// instead of becoming NULL_ENTRY.
				throw ex;
			}
		}
	}	
}
