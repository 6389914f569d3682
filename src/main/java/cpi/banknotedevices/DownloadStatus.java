package cpi.banknotedevices;

/** <p>The enumeration defines the possible download states of the device.</p> */
public enum DownloadStatus
{
	/** <p>Download Failed.</p> */
	FAILED,
	/** <p>Download in Progress.</p> */
	IN_PROGRESS,
	/** <p>Download Completed.</p> */
	SUCCESSFUL
};
