package cpi.banknotedevices;

/**
 * This enumeration defines values for the possible algorithms that the hardware must use when dispensing "loose" value (not replenished into cassettes).
 */ 
public enum PayoutAlgorithm {
	/**
	 * This algorithm is used to minimize the number of unique denominations used in the dispense.
	 */
	BEST_CHANGE,
	/**
	 * This algorithm is used to optimize note throughput.
	 */
	BEST_FLOAT,
}
