package cpi.banknotedevices.presentation;

/**
 * Plain enum with no byte codes and no getEnum; each constant is known only by its name and
 * ordinal.
 */
public enum RecyclerDirection
{
	/**
	 * No direction has / should be established
	 */

	NO_DIRECTION,

	/**
	 * From escrow into a recycler
	 */

	ESCROW_TO_RECYCLER,

	/**
	 * From escrow into the escrow's storage cassette
	 */

	ESCROW_TO_ESCROW_STORAGE,

	/**
	 * From a recycler into the recycler's cash box
	 */

	RECYCLER_TO_CASHBOX,

	/**
	 * From a recycler to the user
	 */

	RECYCLER_TO_CUSTOMER

	;
}
