/*
 * Summarizes the last note movement reported in an EBDS reply. buildEntryFromEbdsMessage decodes
 * the reply's extended data into a route, a termination condition, an unknown-document count and
 * one DocumentReportEntry for each recycler channel that moved notes. It then hands these to the
 * private constructor. The caller supplies the recycler note table, which gives each channel its
 * denomination. It also supplies the multi-currency flag, which decides whether getTotalValueMoved
 * can return a sum.
 */
package cpi.banknotedevices;

import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.presentation.EbdsMessage;

import java.util.ArrayList;
import java.util.List;

public class LastCashMovementSummary {
	
	public DocumentReportEntry[] getDocumentEntries() {
		return _documentEntries;
	}	
	public int getUnknownDocumentsMovedCount() {
		return _iUnknownDocumentsMovedCount;
	}	
	public DocumentRoute getRoute() {
		return _route;
	}	
	public TerminationCondtion getTerminationCondition() {
		return _terminationCondition;
	}	
	/**
	 * Each entry's count sits in only one of its two columns, chosen by route, so both columns are
	 * added. For example, entries of 3 and 2 plus 1 unknown document give 6.
	 */
	public int getTotalDocumentsMoved() {
		
		int iCount = 0;
		for (DocumentReportEntry entry : _documentEntries) {
			iCount += entry.getStackedToCassetteCount() + entry.getDispensedToCustomerCount();
		}
		
		//Add the unknown ones too
		iCount += _iUnknownDocumentsMovedCount;
		
		return iCount;
	}
	/**
	 * Returns -1 when no single sum exists: unknown documents have no denomination, and amounts in
	 * different currencies cannot be added. For example, 2 notes of 20 and 1 of 5 give 45.0.
	 */
	public double getTotalValueMoved() {
		//if UnkownDocsMoved Count > 0 or multiple currencies are recycled then return -1
		if (_iUnknownDocumentsMovedCount > 0 || _bAreMultipleCurrenciesBeingRecycled){
			return -1;
		}
		//Else Total  = Sum(Denom * Moved Count)
		double dblValue = 0;
		for (DocumentReportEntry entry : _documentEntries) {
			dblValue += ((entry.getStackedToCassetteCount() + entry.getDispensedToCustomerCount()) * entry.getValue());
		}		
		return dblValue;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Route                 : %s", _route));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("Termination Condition : %s", _terminationCondition));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("Unknown Docs       Moved Count: %d", _iUnknownDocumentsMovedCount));
		for (DocumentReportEntry entry : _documentEntries) {
			sb.append(System.getProperty("line.separator"));
			sb.append(String.format("Recycler Index %d %-10s Moved Count: %d", 
					entry.getRecyclerIndex(), 
					entry.getValueString(), 
					(entry.getStackedToCassetteCount() + entry.getDispensedToCustomerCount())));
		}
		return sb.toString();
	}
	
	private boolean _bAreMultipleCurrenciesBeingRecycled;
	private DocumentRoute _route;
	private TerminationCondtion _terminationCondition;
	private int _iUnknownDocumentsMovedCount;
	private DocumentReportEntry[] _documentEntries;
	
	private LastCashMovementSummary(boolean areMultipleCurrenciesBeingRecycled,
									 DocumentRoute route,									 
									 TerminationCondtion terminationCondition,
									 int unknownDocumentsMovedCount,
									 DocumentReportEntry[] documentReportEntries){
		_bAreMultipleCurrenciesBeingRecycled = areMultipleCurrenciesBeingRecycled;
		_route = route;
		_terminationCondition = terminationCondition;
		_iUnknownDocumentsMovedCount = unknownDocumentsMovedCount;
		_documentEntries = documentReportEntries;
	}			
	
	static LastCashMovementSummary buildEntryFromEbdsMessage(EbdsMessage message, 
			boolean areMultipleCurrenciesBeingRecycled,
			List<RecyclerNoteTableEntry> recyclerNoteTable) throws NoSuchFieldException{

		DocumentRoute route = null;
		TerminationCondtion terminationCondition = null;
		List<DocumentReportEntry> lstDocumentReportEntries = new ArrayList<DocumentReportEntry>();

		// Byte 0 holds the route, byte 1 the termination condition, byte 2 the unknown-document
		// count, and bytes 3 to 9 the counts for recycler indexes 1 to 7. At least ten bytes are
		// read.
		byte[] arrTmp = message.getResponseExtendedData();
		try{
			route = DocumentRoute.getEnum(arrTmp[0]);
		}catch(NoSuchFieldException ex) {
			// Rethrows with the raw byte in hex so the caller sees which value was not recognized.
			throw new NoSuchFieldException(String.format("Unexpected Document Route Value %x", arrTmp[0]));		
		}		
		
		try{
			terminationCondition = TerminationCondtion.getEnum(arrTmp[1]);
		}catch(NoSuchFieldException ex) {
			throw new NoSuchFieldException(String.format("Unexpected Termination Condition Value %x", arrTmp[1]));
		}
		
		// Byte i maps to recycler index i - 2, so arrTmp[5] is looked up as index 3. The test is
		// on a signed byte, so only counts from 1 to 127 create an entry.
		for (int i = 3, iNoteEntryIndex = 0; i <= 9; i++, iNoteEntryIndex++) {

			if(arrTmp[i] > 0) {

				RecyclerNoteTableEntry recyclerEntryTmp = Util.findRecyclerNoteTableEntry(iNoteEntryIndex + 1, recyclerNoteTable);

				// The count goes to the dispensed column only for RECYCLER_TO_CUSTOMER, and to the
				// cassette column only for RECYCLER_TO_CASSETTE. Under any other route both
				// columns stay zero and the entry adds nothing to the totals.
				lstDocumentReportEntries.add(new DocumentReportEntry(-1, 
						recyclerEntryTmp.getIndex(), 
						recyclerEntryTmp.getISO(), 
						recyclerEntryTmp.getValue(), 
						//Recycler Data:
						(route == DocumentRoute.RECYCLER_TO_CUSTOMER ? arrTmp[i] : 0), 
						//Escrow Data
						0, 
						0,
						//CCDM Data
						(route == DocumentRoute.RECYCLER_TO_CASSETTE ? arrTmp[i] : 0), 
						0,
						0));
			}
		}

		// The unknown-document count is byte 2, widened to int.
		return new LastCashMovementSummary(areMultipleCurrenciesBeingRecycled, 
				route,
				terminationCondition,
				arrTmp[2], 
				lstDocumentReportEntries.toArray(new DocumentReportEntry[0]));						
	}
	

}
