package cpi.banknotedevices;

/** <p>The enumeration defines the possible document routes for a banknote.</p> */
public enum DocumentRoute
{
	/** <p>No route selected.</p> */
	NO_ROUTE((byte)0x00),
	/** <p>Route document to customer from recycler.</p> */
	RECYCLER_TO_CUSTOMER((byte)0x01),
	/** <p>Route document to cassette from recycler.</p> */
	RECYCLER_TO_CASSETTE((byte)0x02),
	/** <p>Route document to recycler from customer.</p> */
	CUSTOMER_TO_RECYCLER((byte)0x80),
	/** <p>Route document to cassette from customer.</p> */
	CUSTOMER_TO_CASSETTE((byte)0x81),
	/** <p>Route document to escrow storage from customer.</p> */
	CUSTOMER_TO_ESCROW_STORAGE((byte)0x82),
	/** <p>Route document to inventory from escrow storage.</p> */
	ESCROW_STORAGE_TO_INVENTORY((byte)0x83);

	private final byte _bytValue;
    
    public byte getByteValue()
    {
        return _bytValue;
    }
    
    /**
     * The lookup compares signed bytes, so 0x80 from the device matches CUSTOMER_TO_RECYCLER. An
     * unmatched value throws, and %x shows a negative byte unsigned, for example "80".
     */
    public static DocumentRoute getEnum(byte value) throws NoSuchFieldException {
        for (DocumentRoute e : values())
        {
            if (e.getByteValue() == value) return e;
        }
        throw new NoSuchFieldException(String.format("Cannot find DocumentRoute enumeration with value of %x", value));
    }

    DocumentRoute(byte value)
    {
        _bytValue = value;
    }
};
