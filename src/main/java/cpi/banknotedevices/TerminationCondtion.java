package cpi.banknotedevices;

/**
 * This enumeration is used for representing the results of a note movement operation such as Note Recycling or Stack Notes.
 */ 

public enum TerminationCondtion {
	/**
	 * There was no problem with note movement and the operation completed successfully.
	 */
	MOVE_SUCCESSFUL((byte) 0x00),
	/**
	 * The note movement failed due to a note being jammed in a path or gate.
	 */
	NOTE_JAM((byte) 0x01),
	/**
	 * The operation failed due to a lack of any/adequate documents. If one or more notes were moved before this condition occurred they will be present in the cassettes.
	 */
	INSUFFICIENT_INVENTORY((byte) 0x02),
	/**
	 * The operation failed due to a lack of adequate storage. If one or more notes were moved before this condition occurred they will be present in the cassettes.
	 */
	INSUFFICIENT_STORAGE((byte) 0x03),
	/**
	 * The operation was cancelled by a host command.
	 */
	CANCELLED_BY_HOST((byte) 0x04),
	/**
	 * The operation failed due to an RBV reject event.
	 */
	CHEAT_DETECTED((byte) 0x05),
	/**
	 * The operation was cancelled by a loss of power to the note module.
	 */
	POWER_FAILED((byte) 0x06),
	/**
	 * The operation failed because there were no documents to move, so no action was completed.
	 */
	NO_DOCUMENTS_TO_MOVE((byte) 0x07),
	/**
	 * The operation failed because another operation was in progress, so no action was completed.
	 */
	MOVEMENT_IN_PROGRESS((byte) 0x08),
	/**
	 * The operation failed because the unit is currently out of service, so no action was completed.
	 */
	SYSTEM_OUT_OF_SERVICE((byte) 0x09),
	/**
	 * The operation failed due to an inventory error.
	 */
	INVENTORY_ERROR((byte) 0x0A);	
	
	/**
	 * Returns the byte value that corresponds to the enumeration constant.
	 * @return The byte value that corresponds to the enumeration constant.
	 */
	public byte getByteValue() { return _bytValue; }
	/**
	 * Returns the TerminationCondtion enumeration constant that corresponds to a byte value.
	 * @param value The byte value used to find the corresponding TerminationCondtion enumeration constant.
	 * @return The TerminationCondtion enumeration constant that corresponds to the byte value.
	 */
	public static TerminationCondtion getEnum(final byte value) throws NoSuchFieldException {
		// This linear scan returns the first constant with a matching code, so codes must stay
		// unique. Known codes run 0x00 to 0x0A. Any other byte throws NoSuchFieldException, and %x
		// prints negative bytes unsigned, for example (byte)0xFF as "ff".
		for (TerminationCondtion e : TerminationCondtion.values()) {
			if (e.getByteValue() == value) {
				return e;
			}
		}
		throw new NoSuchFieldException(String.format("Cannot find TerminationCondtion enumeration with value of %x", value));
	}
	
	TerminationCondtion(final byte value) {
		_bytValue = value;
	}

	private final byte _bytValue;
}
