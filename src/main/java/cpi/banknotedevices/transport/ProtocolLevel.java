package cpi.banknotedevices.transport;

/**
 * The protocol level in use by the peripheral communications layer
 */
public enum ProtocolLevel
{
    /**
     * The default operational state and consequently the lowest protocol level
     */
    STANDARD,
    /**
     * Fast download mode for the serial devices
     */
    FAST_DOWNLOAD_SERIAL
}
