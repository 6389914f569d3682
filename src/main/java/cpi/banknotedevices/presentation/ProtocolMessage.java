package cpi.banknotedevices.presentation;

import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.exceptions.InvalidMessageException;

/**
 * Base for messages held as a byte array. Each setter calls the subclass's validateMsg after
 * changing a byte.
 */
public abstract class ProtocolMessage
{
	protected byte[] _arrMessage;

	/**
	 * Gets a copy of the message
	 * 
	 * @return Copy of the message
	 */

	public byte[] getMessage()
	{
		// Returns a copy, so callers cannot change the held bytes without going through the
		// validating setters.
		return _arrMessage.clone();
	}

	private long _lTimeProcessed;

	public long getTimeProcessed()
	{
		return _lTimeProcessed;
	}

	public void setTimeProcessed(long lValue)
	{
		_lTimeProcessed = lValue;
	}

	/**
	 * <p>
	 * The C'tor simply records a copy of the byte array.
	 * </p>
	 * 
	 * @param message
	 *            The byte array from the device
	 */

	public ProtocolMessage(byte[] message)
	{
		// The input is copied, so later changes by the caller do not reach this message. A null
		// array throws NullPointerException.
		_arrMessage = message.clone();
	}
	
	/**
	 * <p>
	 * The C'tor copies the byte array and the processing time of another message.
	 * </p>
	 * 
	 * @param p
	 *            Protocol Message of which to copy the message
	 */

	public ProtocolMessage(ProtocolMessage p)
	{
		_arrMessage = p.getMessage();
		
		_lTimeProcessed = p.getTimeProcessed();
	}

	protected int getBitVal(int byt, int bit)
	{
		if (byt < 0 || byt >= _arrMessage.length || bit < 0 || bit > 7)
			throw new IndexOutOfBoundsException();

		// The bit is masked before the comparison, so bit 7 also reads 1: (byte) 0x80 & 0x80 gives
		// int 128, which is above 0.
		return (_arrMessage[byt] & (1 << bit)) > 0 ? 1 : 0;
	}

	protected void setBitVal(int byt, int bit, boolean bolValue) throws InvalidMessageException
	{
		if (byt < 0 || byt >= _arrMessage.length || bit < 0 || bit > 7)
			throw new IndexOutOfBoundsException();

		if (bolValue)
			_arrMessage[byt] |= (byte) (1 << bit);
		else
			_arrMessage[byt] &= (byte) (0xFF ^ (1 << bit));

		// If validation throws, the changed bit stays in the array.
		validateMsg();
	}

	protected int toggleBit(int byt, int bit) throws InvalidMessageException
	{
		if (byt < 0 || byt >= _arrMessage.length || bit < 0 || bit > 7)
			throw new IndexOutOfBoundsException();

		// The result is read back after the flip, so the return value is the new bit value.
		_arrMessage[byt] ^= (byte) (1 << bit);

		int ret = getBitVal(byt, bit);

		validateMsg();

		return ret;
	}

	protected int getByteVal(int byt)
	{
		if (byt < 0 || byt >= _arrMessage.length)
			throw new IndexOutOfBoundsException();

		// Returns 0 to 255, so a stored 0xFF reads 255, not -1.
		return Byte.toUnsignedInt(_arrMessage[byt]);
	}

	protected void setByteVal(int byt, byte bytValue) throws InvalidMessageException
	{
		if (byt < 0 || byt >= _arrMessage.length)
			throw new IndexOutOfBoundsException();

		_arrMessage[byt] = bytValue;

		validateMsg();
	}

	public abstract void validateMsg() throws InvalidMessageException;

	@Override
	public String toString()
	{
		return Util.stringifyByteArray(_arrMessage);
	}
}
