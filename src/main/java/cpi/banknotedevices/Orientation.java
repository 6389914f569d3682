package cpi.banknotedevices;

/**
 * This enumeration is used for representing the current and desired facing + orientation for a note.
 */ 
public enum Orientation {
	/**
	 * getByteValue returns these codes unchanged, and the four facings use 0x0 to 0x3.
	 */
	RIGHT_UP((byte)0x0),
	RIGHT_DOWN((byte)0x1),
	LEFT_UP((byte)0x2),
	LEFT_DOWN((byte)0X3);
	public byte getByteValue() { return _bytValue; }
	Orientation(final byte value) {
		_bytValue = value;
	}	
	private final byte _bytValue;
}
