/*
 * Reports download progress as a status plus completed and total packet counts. The completion
 * fraction is derived from those counts on demand, and toString shows it as a rounded percentage.
 */
package cpi.banknotedevices.events;

import cpi.banknotedevices.DownloadStatus;

import java.util.EventObject;

public class DownloadProgressEvent extends EventObject 
{
	private final DownloadStatus _downloadStatus;
	public DownloadStatus getDownloadStatus() {
		return _downloadStatus;
	}

	private final int _iPacketsComplete;	
	public int getPacketsComplete() {
		return _iPacketsComplete;
	}
	/**
	 * Returns a fraction from 0 to 1, not a percent: 50 of 200 packets gives 0.25. A negative
	 * completed count yields 0 instead of a negative fraction.
	 */
	public float getPercentageComplete() {
		return(_iPacketsComplete >= 0 ? (float)_iPacketsComplete / _iTotalPackets : 0.0f);
	}
	
	private final int _iTotalPackets;
	public int getTotalPackets() {
		return _iTotalPackets;
	}

	public DownloadProgressEvent(Object source, DownloadStatus downloadStatus, int packetsCompleted, int totalPackets)
	{
		super(source);
		_downloadStatus  = downloadStatus;
		_iPacketsComplete = packetsCompleted;
		_iTotalPackets = totalPackets;
	}
	
	public String toString()
	{
		// The fraction is scaled by 100 and printed with no decimals, so 50 of 200 packets reads
		// "25% complete 50 of 200 packets."
		return String.format("Download Progress Event : %s %.0f%% complete %d of %d packets.", 
				_downloadStatus,
				getPercentageComplete() * 100.0f,
				_iPacketsComplete,
				_iTotalPackets);
	}
	
}
