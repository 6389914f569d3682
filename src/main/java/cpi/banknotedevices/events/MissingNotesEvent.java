/*
 * Event listing the missing documents as report entries. It derives a total missing count and a
 * total missing value by summing across those entries on each call.
 */
package cpi.banknotedevices.events;

import cpi.banknotedevices.DocumentReportEntry;

import java.util.EventObject;

public class MissingNotesEvent extends EventObject 
{	
	/**
	 * When true, getTotalValueMissing returns -1 instead of a sum; getTotalDocumentsMissing
	 * ignores this flag.
	 */
	private final boolean _bAreMultipleCurrenciesBeingRecycled;
	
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
	public double getTotalValueMissing()
	{
		if(_bAreMultipleCurrenciesBeingRecycled)
			return -1f;
			
		double dblValue = 0.0;
		for(DocumentReportEntry entry : _documentEntries)
			dblValue += ((double)entry.getMissingCount() * entry.getValue());
		return dblValue;
	}
	

	public MissingNotesEvent(Object source, boolean areMultipleCurrenciesBeingRecycled, DocumentReportEntry[] documentEntries)
	{
		super(source);
		_bAreMultipleCurrenciesBeingRecycled = areMultipleCurrenciesBeingRecycled;
		_documentEntries = documentEntries;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Missing Note Event");
		for(DocumentReportEntry entry : _documentEntries){ 
			sb.append(System.getProperty("line.separator"));
			// Every entry gets its own line, including entries with a missing count of 0. Each
			// line starts with the platform's line separator.
			sb.append(String.format("   Missing: %dx %s", entry.getMissingCount(), entry.getValueString()));
		}
		return sb.toString();
	}
}
