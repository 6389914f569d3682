package cpi.banknotedevices;

import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsMessageType;
import cpi.banknotedevices.presentation.EbdsType7Command;

/**
 * This object is used to store information about the contents of 1 cell/channel/location in the recycler.
 */
public class RecyclerNoteTableEntry {
	
	/**
	 * Index carried by NULL_ENTRY. Entries parsed from a reply always have an index above 0.
	 */
	public static final int INVALID_INDEX = -1;
	
	/**
	 * Returns the maximum number of documents that can be placed in this recycler channel.
	 * @return The document capacity of this recycler channel
	 */
	public int getCapacity() { return _iCapacity; }
	/**
	 * Returns the number of documents in this recycler channel.
	 * @return The number of documents in this recycler channel.
	 */
	public int getCount() { return _iCount; }
	
	/**
	 * These adjust the count with no check against 0 or the capacity.
	 */
	void addCount(final int value) { _iCount += value; }	
	void subtractCount(final int value) { _iCount -= value; }
	
	/**
	 * Defines the recycler index
	 * @return The recycler index.
	 */
	public int getIndex() { return _iIndex; }
	
	/**
	 * Returns a value indicating whether this recycler cell is empty.
	 * @return will be <computeroutput>true</computeroutput> if this recycler cell is empty.
	 */
	public boolean isRecyclerEmpty() { return _bIsRecyclerEmpty; }
	void setRecyclerEmpty(final boolean value){
		_bIsRecyclerEmpty = value;
	}
	
	/**
	 * Returns a value indicating whether this recycler cell is full.
	 * @return <computeroutput>true</computeroutput> if this recycler cell is full.
	 */
	public boolean isRecyclerFull() { return _bIsRecyclerFull; }
	void setRecyclerFull(final boolean value){
		_bIsRecyclerFull = value;
	}
	
	/**
	 * Returns a value indicating whether the reycling feature is available for this recycler cell.
	 * @return <computeroutput>true</computeroutput> if the recycling feature is available for this recycler cell.
	 */
	public boolean isRecyclingEnabled() { return _bIsRecyclingEnabled; }
	
	/**
	 * Returns a value indicating whether this a valid recyler cell.
	 * @return <computeroutput>true</computeroutput> if the ISO code of this cell is not the placeholder "XXX".
	 */
	public boolean isValid(){
		// The ISO code "XXX" marks NULL_ENTRY. getValueString and toString print "NULL" for such
		// entries.
		return !this.getISO().equals("XXX");
	}
	
	/**
	 * Returns the 3-character string corresponding to the ISO Currency Code for this recycler cell.
	 * @return The 3-character ISO currency code that is assigned to this recycler cell.
	 */
	public String getISO() { return _strISO; }
	/**
	 * Returns the numeric value of the objects in this recycler cell.
	 * @return The numeric value of the objects in this recycler cell.
	 */
	public double getValue() { return _dblValue; }
	
	public String getValueString(){
		// Example: ISO "USD" with value 20 gives "USD 20". Because %.0f rounds, a value of 0.25
		// prints as "USD 0".
		return isValid() ? String.format("%s %.0f", _strISO, _dblValue) : "NULL";
	}
	@Override
	public String toString() {
		if (this.getISO().equals("XXX")) { return "NULL"; }
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%.0f %s", this._dblValue, this._strISO));
		if (_bIsRecyclerEmpty) {
			sb.append(" EMPTY");
		}
		if (_bIsRecyclerFull) {
			sb.append(" FULL");
		}
		if (_bIsRecyclingEnabled) {
			sb.append(String.format(" REC Enabled: Count %d; Capacity %d", 
					_iCount, 
					_iCapacity));
		} else {
			sb.append(" REC Disabled");
		}
		return sb.toString();
	}
	
	RecyclerNoteTableEntry(int index, String iso, double value, int count, int capacity, boolean isRecyclingEnabled, boolean isRecyclerFull, boolean isRecyclerEmpty) {
		
		_iIndex = index;
		_strISO = iso;
		_dblValue = value;
		_iCount = count;
		_iCapacity = capacity;
		_bIsRecyclingEnabled = isRecyclingEnabled;
		_bIsRecyclerFull = isRecyclerFull;
		_bIsRecyclerEmpty = isRecyclerEmpty;
	}
	protected int _iIndex;
	protected boolean _bIsRecyclerEmpty;
	protected boolean _bIsRecyclerFull;
	protected boolean _bIsRecyclingEnabled;
	protected int _iCount;
	protected int _iCapacity;
	protected String _strISO;
	protected double _dblValue;
	
	public static final RecyclerNoteTableEntry NULL_ENTRY = new RecyclerNoteTableEntry(INVALID_INDEX, "XXX", 0, 0, 0, false, false, false);
	
	/**
	 * Only a reply of type EXTENDED with the REQUEST_RECYCLER_TABLE subtype is parsed. A null or
	 * other message, an index of 0 or less, or unparsable text all give NULL_ENTRY. Layout: byte 0
	 * holds flags, 2 the count, 3 the capacity, 4 the index, 5 to 7 the ISO code, 8 to 10 the base
	 * value digits, 11 the sign, and 12 to 13 the exponent digits.
	 */
	static RecyclerNoteTableEntry buildEntryFromEBDSMessage(EbdsMessage message) throws NoSuchFieldException {
		if (message != null
				&& message.isReply()
				&& message.getMessageType() == EbdsMessageType.EXTENDED
				&& message.getSubtype() == EbdsType7Command.REQUEST_RECYCLER_TABLE.getByteValue()) {
			
			byte[] arrExtData = message.getResponseExtendedData();
			int iIndex = arrExtData[4];
			
			if (iIndex > 0) {
				try {
					byte[] arrTmp = message.getResponseExtendedData(5, 3);
					String strISO = new String(arrTmp);
					arrTmp = message.getResponseExtendedData(8, 3);
					int iBaseValue = Integer.parseInt(new String(arrTmp));
					arrTmp = message.getResponseExtendedData(11, 1);
					String strSign = new String(arrTmp);
					arrTmp = message.getResponseExtendedData(12, 2);
					int iExponent = Integer.parseInt(new String(arrTmp));
					// The value is base * 10^exponent, with the exponent negated unless the sign
					// is "+". Example: "025", "-", "02" give 0.25, and "001", "+", "02" give 100.
					// Flag bits of byte 0 are 0x01 recycling, 0x02 full and 0x04 empty.
					return new RecyclerNoteTableEntry(iIndex,
						strISO,
						//Value
						iBaseValue * Math.pow(10d, (strSign.equals("+") ? iExponent : -iExponent)),
						//Count
						arrExtData[2],
						//Capacity
						arrExtData[3],
						//Recycling Supported
						(arrExtData[0] & 0x01) > 0,
						//Recycler Full
						(arrExtData[0] & 0x02) > 0,
						//Recycler Empty
						(arrExtData[0] & 0x04) > 0);
				} catch (NoSuchFieldException | NumberFormatException ex) {
					// Parse failures are logged and end as NULL_ENTRY instead of propagating.
					Logger.log("Exception while building the SCR NoteTable Entry", ex);
					return RecyclerNoteTableEntry.NULL_ENTRY;
				}
			}
		}
		return RecyclerNoteTableEntry.NULL_ENTRY;
	}
}
