package cpi.banknotedevices;

/**
 * <p>The EscrowSessionStatus enumeration describes the possible escrow session status codes.</p>
 */
public enum EscrowSessionStatus
{
	/** <p>Storing of documents is complete.</p> */
	STORING_COMPLETE((byte)0),
	/** <p>Device is in an Escrow Session.</p> */
	IN_ESCROW_SESSION((byte)1),
	/** <p>The device is out of service.</p> */
	OUT_OF_SERVICE((byte)2),
	/** <p>Missing documents are reported.</p> */
	MISSING_DOCUMENTS((byte)3),
	/** <p>Returning of documents is complete.</p> */
	RETURNING_COMPLETE((byte)9);

	private final byte _bytValue;
    
    public byte getByteValue()
    {
        return _bytValue;
    }
    
    /**
     * Codes 4 to 8 and any other unlisted value throw NoSuchFieldException instead of returning a
     * default.
     */
    public static EscrowSessionStatus getEnum(byte value) throws NoSuchFieldException {
        for (EscrowSessionStatus e : values())
        {
            if (e.getByteValue() == value) return e;
        }
        throw new NoSuchFieldException(String.format("Cannot find EscrowSessionStatus enumeration with value of %x", value));
    }

    EscrowSessionStatus (byte value)
    {
        _bytValue = value;
    }
};
