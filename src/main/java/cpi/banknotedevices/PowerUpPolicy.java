package cpi.banknotedevices;

public enum PowerUpPolicy {
	/**
	 * A and R both map to 0x0, and B and S both map to 0x4, so a byte alone cannot tell them
	 * apart.
	 */
	A((byte)0x0),
	B((byte)0x4),
	C((byte)0x8),
	R((byte)0x0),
	S((byte)0x4);
	
	/**
	 * Returns the application-specific byte value for this enumeration constant.
	 * @return The byte value that corresponds to this Power-Up Policy enumeration constant.
	 */
	public byte getByteValue() { return _bytValue; }
	
	PowerUpPolicy(final byte value) {
		_bytValue = value;
	}

	private final byte _bytValue;
}
