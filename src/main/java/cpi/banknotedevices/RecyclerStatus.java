/*
 * Holds a snapshot of the note recycler, built from an EBDS status reply.
 * buildEntryFromEBDSMessage reads unit flags from the first byte, then a flags-and-count byte pair
 * for each of seven channels. It merges each pair with the matching entry of a note table fetched
 * beforehand and passes the seven new entries to the private constructor. The note table supplies
 * index, currency and value; the reply supplies the enabled, full and empty flags and the count;
 * capacity is derived from both. toString prints the unit flags and then one line per channel.
 */
package cpi.banknotedevices;

import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.presentation.EbdsMessage;

import java.util.List;

/**
 * This object is used to store information about the contents of the Note Recycler.
 */
public class RecyclerStatus {
	
	/**
	 * Each IndexN getter returns the entry that buildEntryFromEBDSMessage looked up for recycler
	 * index N, held in slot N - 1. In NULL_ENTRY every getter returns the shared
	 * RecyclerNoteTableEntry.NULL_ENTRY.
	 */
	public RecyclerNoteTableEntry getIndex1Status(){
		return _index1Status;
	}
	
	public RecyclerNoteTableEntry getIndex2Status(){
		return _index2Status;
	}
	
	public RecyclerNoteTableEntry getIndex3Status(){
		return _index3Status;
	}
	
	public RecyclerNoteTableEntry getIndex4Status(){
		return _index4Status;
	}
	
	public RecyclerNoteTableEntry getIndex5Status(){
		return _index5Status;
	}
	
	public RecyclerNoteTableEntry getIndex6Status(){
		return _index6Status;
	}
	
	public RecyclerNoteTableEntry getIndex7Status(){
		return _index7Status;
	}

	/**
	 * Set from bit 0x04 of the first reply byte.
	 */
	public boolean isFaultDetected() {
		return _bIsFaultDetected;
	}

	/**
	 * Set from bit 0x01 of the first reply byte; it also decides whether channel identities come
	 * from the note table.
	 */
	public boolean isUnitPresent() {
		return _bIsUnitPresent;
	}

	/**
	 * Set from bit 0x02 of the first reply byte.
	 */
	public boolean isUnknownDocumentPresent() {
		return _bIsUnknownDocumentPresent;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(_bIsUnitPresent ? "UNIT PRESENT" : "UNIT NOT PRESENT");
		// The unknown-document and fault texts are appended only when their flags are set.
		if(_bIsUnknownDocumentPresent) {
			sb.append("Unknown Documents Detected");
		}
		if(_bIsFaultDetected) {
			sb.append("Fault Detected");
		}
		sb.append(System.getProperty("line.separator"));
		sb.append("-----");
		sb.append(System.getProperty("line.separator"));
		// %-9s pads ENABLED or DISABLED, and %-10S upper-cases and pads the value string. Value
		// and count appear only for enabled channels, so a disabled channel shows its index,
		// DISABLED and any FULL or EMPTY suffix. The six blocks below repeat this layout for
		// indexes 2 to 7.
		sb.append(String.format("Index %d REC %-9s%-10S %-12s%s%s", 
				_index1Status.getIndex(), 
				(_index1Status.isRecyclingEnabled() ? "ENABLED" : "DISABLED"),
				(_index1Status.isRecyclingEnabled() ? ": " + _index1Status.getValueString() : ""), 
				(_index1Status.isRecyclingEnabled() ? String.format(": Count %d", _index1Status.getCount()) : ""),
				(_index1Status.isRecyclerFull() ? " FULL" : ""),
				(_index1Status.isRecyclerEmpty() ? " EMPTY" : "")));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("Index %d REC %-9s%-10S %-12s%s%s",
				_index2Status.getIndex(), 
				(_index2Status.isRecyclingEnabled() ? "ENABLED" : "DISABLED"),
				(_index2Status.isRecyclingEnabled() ? ": " + _index2Status.getValueString() : ""), 
				(_index2Status.isRecyclingEnabled() ? String.format(": Count %d", _index2Status.getCount()) : ""),
				(_index2Status.isRecyclerFull() ? " FULL" : ""),
				(_index2Status.isRecyclerEmpty() ? " EMPTY" : "")));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("Index %d REC %-9s%-10S %-12s%s%s",
				_index3Status.getIndex(), 
				(_index3Status.isRecyclingEnabled() ? "ENABLED" : "DISABLED"),
				(_index3Status.isRecyclingEnabled() ? ": " + _index3Status.getValueString() : ""), 
				(_index3Status.isRecyclingEnabled() ? String.format(": Count %d", _index3Status.getCount()) : ""),
				(_index3Status.isRecyclerFull() ? " FULL" : ""),
				(_index3Status.isRecyclerEmpty() ? " EMPTY" : "")));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("Index %d REC %-9s%-10S %-12s%s%s",
				_index4Status.getIndex(), 
				(_index4Status.isRecyclingEnabled() ? "ENABLED" : "DISABLED"),
				(_index4Status.isRecyclingEnabled() ? ": " + _index4Status.getValueString() : ""), 
				(_index4Status.isRecyclingEnabled() ? String.format(": Count %d", _index4Status.getCount()) : ""),
				(_index4Status.isRecyclerFull() ? " FULL" : ""),
				(_index4Status.isRecyclerEmpty() ? " EMPTY" : "")));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("Index %d REC %-9s%-10S %-12s%s%s",
				_index5Status.getIndex(), 
				(_index5Status.isRecyclingEnabled() ? "ENABLED" : "DISABLED"),
				(_index5Status.isRecyclingEnabled() ? ": " + _index5Status.getValueString() : ""), 
				(_index5Status.isRecyclingEnabled() ? String.format(": Count %d", _index5Status.getCount()) : ""),
				(_index5Status.isRecyclerFull() ? " FULL" : ""),
				(_index5Status.isRecyclerEmpty() ? " EMPTY" : "")));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("Index %d REC %-9s%-10S %-12s%s%s",
				_index6Status.getIndex(), 
				(_index6Status.isRecyclingEnabled() ? "ENABLED" : "DISABLED"),
				(_index6Status.isRecyclingEnabled() ? ": " + _index6Status.getValueString() : ""), 
				(_index6Status.isRecyclingEnabled() ? String.format(": Count %d", _index6Status.getCount()) : ""),
				(_index6Status.isRecyclerFull() ? " FULL" : ""),
				(_index6Status.isRecyclerEmpty() ? " EMPTY" : "")));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("Index %d REC %-9s%-10S %-12s%s%s",
				_index7Status.getIndex(), 
				(_index7Status.isRecyclingEnabled() ? "ENABLED" : "DISABLED"),
				(_index7Status.isRecyclingEnabled() ? ": " + _index7Status.getValueString()  : ""), 
				(_index7Status.isRecyclingEnabled() ? String.format(": Count %d", _index7Status.getCount()) : ""),
				(_index7Status.isRecyclerFull() ? " FULL" : ""),
				(_index7Status.isRecyclerEmpty() ? " EMPTY" : "")));
		
		return sb.toString();
	}
	private final boolean _bIsFaultDetected;
	private final boolean _bIsUnitPresent;
	private final boolean _bIsUnknownDocumentPresent;
	private final RecyclerNoteTableEntry _index1Status;
	private final RecyclerNoteTableEntry _index2Status;
	private final RecyclerNoteTableEntry _index3Status;
	private final RecyclerNoteTableEntry _index4Status;
	private final RecyclerNoteTableEntry _index5Status;
	private final RecyclerNoteTableEntry _index6Status;
	private final RecyclerNoteTableEntry _index7Status;
	
	private RecyclerStatus(boolean isUnitPresent, boolean isUnknownDocumentPresent, boolean isFaultDetected, RecyclerNoteTableEntry[] noteTable) {
		_bIsUnitPresent = isUnitPresent;
		_bIsUnknownDocumentPresent = isUnknownDocumentPresent;
		_bIsFaultDetected = isFaultDetected;
		// A null table, or one whose length is not exactly seven, sets all seven slots to the
		// shared NULL_ENTRY rather than filling some of them. NULL_ENTRY below relies on this by
		// passing null. Otherwise the array elements are stored by reference.
		if (noteTable == null || noteTable.length != 7) {
			RecyclerNoteTableEntry entry = RecyclerNoteTableEntry.NULL_ENTRY;
			_index1Status = _index2Status = _index3Status = 
			_index4Status = _index5Status = _index6Status = 
			_index7Status = entry;
		} else {
			_index1Status = noteTable[0];
			_index2Status = noteTable[1];
			_index3Status = noteTable[2];
			_index4Status = noteTable[3];
			_index5Status = noteTable[4];
			_index6Status = noteTable[5];
			_index7Status = noteTable[6];
		}		
	}

	/**
	 * The default RecyclerStatus object.
	 */	
	public static final RecyclerStatus NULL_ENTRY = new RecyclerStatus(false, false, false, null);
	
	/**
	 * Generates a RecyclerStatus object from an EBDS message.
	 * @param message The reply EBDS message that contains recycler status information.
	 * @param noteTable The recycler note table used to look up each recycler index.
	 * @return The RecyclerStatus object corresponding to the EBDS reply.
	 */
	static RecyclerStatus buildEntryFromEBDSMessage(EbdsMessage message, List<RecyclerNoteTableEntry> noteTable) throws NoSuchFieldException {

		// Holds one slot per recycler index, where slot k is index k + 1.
		RecyclerNoteTableEntry[] noteEntries = new RecyclerNoteTableEntry[7];
		// Byte 0 carries the unit flags, and bytes 1 to 14 form seven pairs of channel flags and
		// count, so at least 15 bytes are read.
		byte[] arrTmp = message.getResponseExtendedData();
		
		//Count the note table entries enabled for recycling
		int iNumNotesEnabledForRecycling = 0;
		// Counts enabled entries in the supplied note table, not in the reply; the capacity rule
		// below uses this number.
		for(RecyclerNoteTableEntry entry: noteTable) {
			if(entry.isRecyclingEnabled()) {
				iNumNotesEnabledForRecycling += 1;
			}
		}
		
		boolean bIsUnitPresent = ((arrTmp[0] & 0x01) > 0);
		// i takes the values 1, 3, and so on up to 13, so pair (i, i + 1) belongs to one channel.
		// For example, i = 5 is index 3, with flags in arrTmp[5] and count in arrTmp[6].
		for (int i = 1, iNoteEntryIndex = 0; i <= 13; i += 2, iNoteEntryIndex++) {
			
			boolean bEnabledTmp = ((arrTmp[i] & 0x01) > 0);
			boolean bFullTmp = ((arrTmp[i] & 0x02) > 0);
			boolean bEmtpyTmp = ((arrTmp[i] & 0x04) > 0);
			
			RecyclerNoteTableEntry entryTmp;
			// When the unit is absent, identity comes from NULL_ENTRY, giving index -1 and ISO
			// "XXX". The flags and count are still taken from the reply.
			if(bIsUnitPresent){
				//Always use data from Note Table Request
				entryTmp = Util.findRecyclerNoteTableEntry(iNoteEntryIndex + 1, noteTable);
			}else{
				entryTmp = RecyclerNoteTableEntry.NULL_ENTRY;
			}

			int iCapacityTmp;
			//Use Note Table Request data unless Recycler only has 1 denom to remember -- then assume 50/50 split
			if(bEnabledTmp){
				iCapacityTmp = (iNumNotesEnabledForRecycling == 1) ? (entryTmp.getCapacity()  / 2) : entryTmp.getCapacity() ;				
			}else{
				iCapacityTmp = 0;
			}
			
			// Builds a new entry rather than changing the note-table object, so the caller's table
			// keeps its own count and flags.
			noteEntries[iNoteEntryIndex] = new RecyclerNoteTableEntry(
				entryTmp.getIndex(),
				entryTmp.getISO(),
				entryTmp.getValue(),				
				//Count
				arrTmp[i + 1],
				//Capacity
				iCapacityTmp,
				//Recycling Enabled
				bEnabledTmp,
				//IsFull
				bFullTmp,
				//IsEmpty
				bEmtpyTmp);
		}
		
		// The unknown-document flag is bit 0x02 and the fault flag is bit 0x04 of byte 0.
		return new RecyclerStatus(
				bIsUnitPresent,
				((arrTmp[0] & 0x02) > 0),
				((arrTmp[0] & 0x04) > 0),
				noteEntries);
	}
}
