package cpi.banknotedevices.transport;

import java.util.EventObject;

/**
 * The byte array event is used to pass byte arrays to classes using the ICommListener interface.
 * @see ICommListener
 */
public class ByteArrayEvent extends EventObject
{
    //region property _arrBytes
    /**
     * The array of bytes to be passed to the relevant ICommListener
     */
    private byte[] _arrBytes;

    public byte[] getValue()
    {
        // The array is returned as stored and not copied, so a listener that changes it changes it
        // for every later listener of the same event.
        return _arrBytes;
    }
    //endregion

    //region Parameterized ctor
    /**
     * The ByteArrayEvent constructor
     * @param source the source of the generated event
     * @param bytes the array of bytes to be passed to the relevant ICommListener
     */
    public ByteArrayEvent(Object source, byte[] bytes)
    {
        super(source);
        _arrBytes = bytes;
    }
    //endregion
}
