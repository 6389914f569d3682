/*
 * Summarises an escrow session as its status plus one report entry per document kind, with totals
 * computed on demand from those entries. Count totals add each entry's count. Value totals
 * multiply each count by the entry's value and add the results. When the multi-currency flag is
 * set, every value total returns -1 instead of a sum. None of the totals is cached, so each call
 * walks the whole array again.
 */
package cpi.banknotedevices.events;

import cpi.banknotedevices.DocumentReportEntry;
import cpi.banknotedevices.EscrowSessionStatus;

import java.util.EventObject;

public class EscrowSessionSummaryEvent extends EventObject 
{
	/**
	 * When true, all four getTotalValue methods return -1 rather than a sum; the count totals
	 * ignore this flag.
	 */
	private final boolean _isMultiCurrencyInstalled;
	
	private final EscrowSessionStatus _escrowSessionStatus;
	public EscrowSessionStatus getEscrowSessionStatus() {
		return _escrowSessionStatus;
	}
	
	/**
	 * The array is stored and returned as given, so changes made to it by a caller show up in
	 * later totals and in toString. Every total and toString loops over it, so it must not be
	 * null; an empty array gives totals of 0.
	 */
	private final DocumentReportEntry[] _documentEntries;
	public DocumentReportEntry[] getDocumentEntries() {
		return _documentEntries;
	}
	public int getTotalDocumentsMissing()
	{
		int iCount = 0;
		for(DocumentReportEntry entry : _documentEntries)
			iCount += entry.getMissingCount();
		return iCount;
	}
	public int getTotalDocumentsPendingStorage()
	{
		int iCount = 0;
		for(DocumentReportEntry entry : _documentEntries)
			iCount += entry.getPendingStorage();
		return iCount;
	}
	public int getTotalDocumentsStackedToCassette()
	{
		int iCount = 0;
		for(DocumentReportEntry entry : _documentEntries)
			iCount += entry.getStackedToCassetteCount();
		return iCount;
	}
	public int getTotalDocumentsStackedToRecycler()
	{
		int iCount = 0;
		for(DocumentReportEntry entry : _documentEntries)
			iCount += entry.getStackedToRecyclerCount();
		return iCount;
	}
	public double getTotalValueMissing()
	{
		// The -1f literal widens to -1.0 as a double; a caller can tell it apart from a real sum
		// only by its sign.
		if(_isMultiCurrencyInstalled)
			return -1f;
			
		double dblValue = 0.0;
		for(DocumentReportEntry entry : _documentEntries)
			dblValue += ((double)entry.getMissingCount() * entry.getValue());
		return dblValue;
	}
	public double getTotalValuePendingStorage()
	{
		if(_isMultiCurrencyInstalled)
			return -1f;
			
		double dblValue = 0.0;
		for(DocumentReportEntry entry : _documentEntries)
			dblValue += ((double)entry.getPendingStorage() * entry.getValue());
		return dblValue;
	}
	public double getTotalValueStackedToCassette()
	{
		if(_isMultiCurrencyInstalled)
			return -1f;
			
		double dblValue = 0.0;
		for(DocumentReportEntry entry : _documentEntries)
			dblValue += ((double)entry.getStackedToCassetteCount() * entry.getValue());
		return dblValue;
	}
	public double getTotalValueStackedToRecycler()
	{
		if(_isMultiCurrencyInstalled)
			return -1f;
			
		double dblValue = 0.0;
		for(DocumentReportEntry entry : _documentEntries)
			dblValue += ((double)entry.getStackedToRecyclerCount() * entry.getValue());
		return dblValue;
	}
			

	public EscrowSessionSummaryEvent(Object source, boolean isMultiCurrencyInstalled, EscrowSessionStatus escrowSessionStatus, DocumentReportEntry[] documentEntries)
	{
		super(source);
		_isMultiCurrencyInstalled = isMultiCurrencyInstalled;
		_escrowSessionStatus = escrowSessionStatus;
		_documentEntries = documentEntries;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Escrow Session Summary: %s", _escrowSessionStatus));
		for(DocumentReportEntry entry : _documentEntries){ 
			sb.append(System.getProperty("line.separator"));
			// One line per entry: the value string left-justified in 7 columns, then the pending
			// storage, cassette, recycler, missing and returned counts. The returned count appears
			// only here and has no total method.
			sb.append(String.format("   %-7s: ESC=%d CST=%d REC=%d MIS=%d RET=%d", 
					entry.getValueString(),
					entry.getPendingStorage(),
					entry.getStackedToCassetteCount(),
					entry.getStackedToRecyclerCount(),
					entry.getMissingCount(),
					entry.getReturnedCount()));
		}
		return sb.toString();
	}

}
