package cpi.banknotedevices;

/** <p>The enumeration defines the possible removal status of the cassette.</p> */
public enum CassetteStatus
{
	/** <p>Cassette Full.</p> */
	FULL,
	/** <p>Cassette Present.</p> */
	PRESENT,
	/** <p>Cassette Removed.</p> */
	REMOVED
};
