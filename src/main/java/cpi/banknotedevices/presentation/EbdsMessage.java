/*
 * Wraps a raw EBDS frame held in the inherited _arrMessage array and reads it either as a host
 * command or as a device reply. A frame is laid out as STX, a length byte, a type byte, a payload,
 * ETX and an XOR checksum. The static factories build such frames, and the validating constructor
 * writes the checksum and checks the framing. Most accessors first call getMessageType, which
 * re-runs isFullyStructured on every call and yields UNKNOWN for a malformed frame, so those
 * accessors drop to their default branch. The reply flag fixed at construction selects host-side
 * or reply-side accessors, and extended frames are further split by subtype through getSubtype and
 * EbdsType7Command.
 */
package cpi.banknotedevices.presentation;

import cpi.banknotedevices.exceptions.InvalidMessageException;

/**
 * EBDS message protocol.
 */
public class EbdsMessage extends ProtocolMessage {
    /**
     * Recycler device identifier.
     */
    public static final byte BYT_DEVICE_RECYCLER = 2;

    /**
     * The minimum of 5 is a frame with an empty payload: STX, length, type, ETX and checksum.
     * isFullyStructured rejects any array outside 5 to 127 bytes before looking at its contents.
     */
    public static final int INT_MIN_LENGTH = 5;
    public static final int INT_MAX_LENGTH = 127;
    /**
     * Used in two ways: as the size of the copied standard reply data block, and in getBaudRate as
     * the whole frame length a download reply must have.
     */
    public static final int INT_LENGTH_REPLY_STD_DATA = 6;

    /**
     * Fixed byte positions shared by every frame: index 0 holds STX, 1 the declared length and 2
     * the type byte whose high nibble selects the message type.
     */
    public static final int INDEX_LENGTH = 1;
    public static final int INDEX_MESSAGE_TYPE = 2;
    /**
     * In extended frames the subtype sits at index 3, right after the type byte, and pushes host
     * data and reply data one byte further along than in standard frames.
     */
    public static final int INDEX_SUBTYPE_EXTENDED = 3;
    /**
     * Auxiliary host frames carry two data bytes at indices 3 and 4 before the subtype, so the
     * subtype lands at index 5; see the auxiliary buildHostMessage overload.
     */
    public static final int INDEX_SUBTYPE_AUXILIARY = 5;

    /**
     * Host data starts at 3 in standard frames and at 4 in extended frames, one past the subtype
     * byte.
     */
    public static final int INDEX_HOST_DATA_STD = 3;
    public static final int INDEX_HOST_DATA_EXT = 4;

    /**
     * Reply status bytes start at 3 for device replies and at 4 for extended replies, again
     * shifted by the subtype byte.
     */
    public static final int INDEX_REPLY_DATA_STD_TYPE_2 = 3;
    public static final int INDEX_REPLY_DATA_STD_TYPE_7 = 4;
    public static final int INDEX_REPLY_DATA_EXT_TYPE_6 = 3;
    /**
     * 10 is 4 plus the 6 standard reply bytes, so extended reply data begins right after the
     * standard status block of an extended reply.
     */
    public static final int INDEX_REPLY_DATA_EXT_TYPE_7 = 10;

    /**
     * STX and ETX frame every message; ENQ is recognised only as a frame of exactly one byte by
     * getMessageType.
     */
    public static final byte BYTE_STX = (byte) 0x02;
    public static final byte BYTE_ETX = (byte) 0x03;
    public static final byte BYTE_ENQ = (byte) 0x05;

    //Extended reply and command packet flags
	public static final byte MASK_MESSAGE_TYPE =  (byte) 0xF0;   //isolates the message type nibble of the third byte

    // Recycler poll flags
    public static final byte BYTE_REC_POLL_STACK_TO_RECYCLER = (byte) 0x01;
    public static final byte BYTE_REC_POLL_STACK_TO_ESCROW = (byte) 0x02;
    public static final byte BYTE_REC_POLL_ESCROW_STORE = (byte) 0x04;
    public static final byte BYTE_REC_POLL_ESCROW_RETURN = (byte) 0x08;

    /**
     * Set only by the constructors and never re-derived from the bytes; it decides whether
     * host-only or reply-only accessors may be called.
     */
    private boolean _bIsReply;
    /**
     * Not read from the frame bytes at all; it changes only through setNak or by copying another
     * message.
     */
    private boolean _bIsNAK;

    /**
     * Determines if this is a reply from the device.
     * @return 'true' if this is a reply; 'false' if this is a host command.
     */
    public boolean isReply() {
        return _bIsReply;
    }

    /**
     * Determines if the message fulfills the minimum requirement of a valid ebds message.
     * <br/>
     *  Min length = 5
     * <br/>
     *  Max length = 127
     * @return true if the message length is within min and max length and matches the length defined in the packet, it starts with STX, has ETX before the checksum, and the checksum is valid
     */
    public boolean isFullyStructured() {
        // Three length tests must all pass: the array size is within 5 to 127, and the length byte
        // at index 1 equals the array size. For example, an 8-byte array whose byte 1 holds 8
        // passes this step.
        if (_arrMessage.length < INT_MIN_LENGTH || _arrMessage.length > INT_MAX_LENGTH || getEBDSMessageLength() != _arrMessage.length) {
            return false;
        }
        // ETX is expected immediately before the final checksum byte, so in an 8-byte frame it
        // must sit at index 6.
        if (_arrMessage[0] != BYTE_STX || _arrMessage[_arrMessage.length - 2] != BYTE_ETX) {
            return false;
        }
        // The stored checksum is compared with a fresh XOR of the bytes from index 1 up to the
        // byte before ETX.
        if (calculateChecksum(_arrMessage) != _arrMessage[_arrMessage.length - 1]) {
            return false;
        }
        return true;
    }

     /**
     * Gets the length of the EBDS message, not the length of the data provided as a byte array
     * in this object!
     *
     * @return length
     */
    public int getEBDSMessageLength() {
        // Returns the value stored in the frame's own length byte, which can differ from the array
        // size until isFullyStructured has confirmed that they match.
        return getByteVal(INDEX_LENGTH);
    }

    /**
     * Gets the message type from the type byte with its low nibble cleared
     * @return MessageType mask
     * @throws java.lang.NoSuchFieldException
     */
    public EbdsMessageType getMessageType() throws NoSuchFieldException{
        // The type is trusted only for a frame that passes every structural check. Since this runs
        // on every call, each accessor that uses the type re-verifies the length, framing and
        // checksum.
        if (isFullyStructured()){
            // Clearing the low nibble removes the toggle bit and the other low bits before the
            // lookup; a type byte of 0x71 is looked up as 0x70.
            return EbdsMessageType.getEnum((byte) (getByteVal(INDEX_MESSAGE_TYPE) & ~0x0F));
        }
        
        // A lone ENQ byte fails the length checks above, so it is matched here as a special case.
        if(_arrMessage.length == 1 && _arrMessage[0] == BYTE_ENQ){
            return EbdsMessageType.ENQ;
        }
        // Any frame that is neither fully structured nor a single ENQ is reported as UNKNOWN,
        // which makes type-dependent accessors fall through to their default branch.
        return EbdsMessageType.UNKNOWN;
    }

    /**
     * Reads the subtype from index 3 for extended frames, or from index 5 for auxiliary host
     * frames. Every other case throws NoSuchFieldException, and each branch test calls
     * getMessageType again.
     */
    public byte getSubtype() throws NoSuchFieldException{
        if (this.getMessageType() == EbdsMessageType.EXTENDED)
        {
            return (byte)getByteVal(INDEX_SUBTYPE_EXTENDED);
        }
        else if (this.getMessageType() == EbdsMessageType.AUXILIARY)
        {
            // Only auxiliary host commands carry the subtype at index 5, so an auxiliary reply is
            // rejected.
            if (!_bIsReply)
            {
              return (byte)getByteVal(INDEX_SUBTYPE_AUXILIARY);
            }
            else
            {
                throw new NoSuchFieldException(String.format("Subtype not available on '%s Device' message", getMessageType()));
            }
        }
        else
        {
            throw new NoSuchFieldException(String.format("Subtype not available on '%s' message", getMessageType()));
        }
    }

    /**
     * Gets current toggle state of the message
     * @return true if the toggle bit is set otherwise false
     */
    public boolean getToggleState() {
        // The toggle state is bit 0 of the type byte. getMessageType masks this bit away, so
        // flipping it never changes the reported type.
        return getBitVal(INDEX_MESSAGE_TYPE, 0) == 1;
    }

    /**
     * Sets the current toggle state of the message
     * @param value - true if the toggle bit should be set otherwise false
     */
    public void setToggleState(boolean value) throws InvalidMessageException {
        // The bit is flipped only when it differs from the requested value, which makes repeated
        // calls with the same value leave the frame unchanged.
        if (value != (getBitVal(INDEX_MESSAGE_TYPE, 0) == 1)) {
            toggleBit(INDEX_MESSAGE_TYPE, 0);
        }
    }

    // region Properties

    // region Shared Status Parameters
    //region isDisableCommand
    public boolean isDisableCommand() throws NoSuchFieldException{
        // Host-side accessors begin by rejecting replies with NoSuchFieldException; the reply-side
        // accessors further down use the opposite guard.
        if (this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isDisableCommand", "Reply"));
        }

        // Only HOST and EXTENDED host frames have this field; every other type, UNKNOWN included,
        // reaches the throw after the switch.
        switch(this.getMessageType()){
            case HOST:
                // For HOST the byte read is index 3, the first standard host data byte. A zero
                // there with barcodes not enabled counts as a disable command.
                return getByteVal(INDEX_SUBTYPE_EXTENDED) == 0 && !isBarcodeEnabled();
            case EXTENDED:
                // For EXTENDED the same test reads index 4, the first host data byte after the
                // subtype.
                return getByteVal(INDEX_HOST_DATA_EXT) == 0 && !isBarcodeEnabled();
            default:
                break;
        }
        throw new NoSuchFieldException(String.format("Cannot call '%s' on message type '%s'", "isDisableCommand", this.getMessageType()));
    }
    //endregion

        //region isBarcodeEnabled
    public boolean isBarcodeEnabled() throws NoSuchFieldException{
        if (this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isBarcodeEnabled", "Reply"));
        }
        switch(this.getMessageType()){
            case HOST:
                // Reads bit 1 of the third host data byte: index 5 in a standard frame and index 6
                // in an extended frame.
                return this.getBitVal(INDEX_HOST_DATA_STD + 2, 1) > 0;
            case EXTENDED:
                return this.getBitVal(INDEX_HOST_DATA_EXT + 2, 1) > 0;
            default:
                break;
        }
        throw new NoSuchFieldException(String.format("Cannot call '%s' on message type '%s'", "isBarcodeEnabled", this.getMessageType()));
    }
    //endregion

    //region isHostStackToCassetteCommand
    public boolean isHostStackToCassetteCommand() throws NoSuchFieldException{
        if (this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isHostStackToCassetteCommand", "Reply"));
        }

        switch(this.getMessageType()){
            case HOST:
                // Reads bit 5 of the second host data byte. Unlike the accessors above,
                // unsupported types return false here instead of throwing.
                return this.getBitVal(INDEX_HOST_DATA_STD + 1, 5) > 0;
            case EXTENDED:
                return this.getBitVal(INDEX_HOST_DATA_EXT + 1, 5) > 0;
            default:
                return false;
        }
    }
    //endregion

    //region isHostStackToRecyclerCommand
    public boolean isHostStackToRecyclerCommand() throws NoSuchFieldException{
        if (this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isHostStackToCassetteCommand", "Reply"));
        }
        switch(this.getMessageType()){
            case EXTENDED:
                // EbdsType7Command.getEnum maps the subtype byte; only the RECYCLER_POLL subtype
                // carries this flag, and every other subtype answers false.
                switch(EbdsType7Command.getEnum(this.getSubtype())){
                    case RECYCLER_POLL:
                        // Index 4 + 3 = 7 is the first byte after three host data bytes, where
                        // buildHostMessage places the extended data. This flag is bit 0 of that
                        // byte.
                        return this.getBitVal(INDEX_HOST_DATA_EXT + 3, 0) > 0;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }
    //endregion

    //region isHostStackToEscrowCommand
    public boolean isHostStackToEscrowCommand() throws NoSuchFieldException{
        if (this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isHostStackToEscrowCommand", "Reply"));
        }

        switch(this.getMessageType()){
            case EXTENDED:
                switch(EbdsType7Command.getEnum(this.getSubtype())){
                    case RECYCLER_POLL:
                        // Same byte as the stack-to-recycler flag, but bit 1.
                        return this.getBitVal(INDEX_HOST_DATA_EXT + 3, 1) > 0;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }
    //endregion
    // endregion

    // region Nak Parameters
    public boolean isNak() { return _bIsNAK; }
    /**
     * The NAK state is kept apart from the frame bytes, so setting it leaves the message contents
     * and checksum untouched.
     */
    public void setNak(boolean value) { _bIsNAK = value; }
    // endregion

    // region Nri-Idle Parameters

    public boolean isIdle() throws NoSuchFieldException{
        // Reply-side accessors reject host commands. Reply types without this status block answer
        // false rather than throwing.
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isIdle", "Host"));
        }

        switch(this.getMessageType()){
            case EXTENDED:
                // Status byte 0 of the reply is at index 4 in an extended reply and at index 3 in
                // a device reply. Bits 0 to 6 of that byte feed the methods from isIdle to
                // isReturned.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7, 0) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2, 0) > 0;
            default:
                return false;
        }
    }

    // endregion

    // region Note Acknowledgement Parameters

    public boolean isAccepting() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isAccepting", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                // Bit 1 of status byte 0, in the same byte isIdle reads.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7, 1) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2, 1) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isEscrowed() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isEscrowed", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                // Bit 2 of status byte 0.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7, 2) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2, 2) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isStacking() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isStacking", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                // Bit 3 of status byte 0.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7, 3) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2, 3) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isStacked() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isStacked", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                // Bit 4 of status byte 0.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7, 4) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2, 4) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isReturning() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isReturning", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                // Bit 5 of status byte 0.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7, 5) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2, 5) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isReturned() throws NoSuchFieldException {
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isReturned", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                // Bit 6 of status byte 0.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7, 6) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2, 6) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isCheated() throws NoSuchFieldException {
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isCheated", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                // Status byte 1. Its bits 0 to 6 are cheated, rejected, jammed, cassette full,
                // cassette present, paused and calibrating.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 1, 0) > 0;
            case DEVICE:
                // In a device reply, status byte 1 is at index 4; in an extended reply it is at
                // index 5.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 1, 0) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isRejected() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isRejected", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 1, 1) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 1, 1) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isJammed() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isJammed", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 1, 2) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 1, 2) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isCassetteFull() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isCassetteFull", "Host"));
        }
            
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 1, 3) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 1, 3) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isCassettePresent() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isCassettePresent", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 1, 4) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 1, 4) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isPaused() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isPaused", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 1, 5) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 1, 5) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isCalibrating() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isCalibrating", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 1, 6) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 1, 6) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isPowerUp() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isPowerUp", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                // Status byte 2 lies two bytes past the start of the status block, at index 5 in
                // device replies and index 6 in extended replies. The methods from isPowerUp to
                // isTransportOpen read it.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 2, 0) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 2, 0) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isInvalidCommand() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isInvalidCommand", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 2, 1) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 2, 1) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isFailure() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isFailure", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 2, 2) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 2, 2) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isTransportOpen() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isTransportOpen", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                // Bit 6 of status byte 2; bits 3 to 5 of that byte are not read by any accessor
                // here.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 2, 6) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 2, 6) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isFlashDownload() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isFlashDownload", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                // Status byte 3 is at index 7 in extended replies and index 6 in device replies;
                // bits 1 to 5 feed the methods from isFlashDownload to isDisabled.
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 3, 1) > 0;
            case DEVICE:
            // DOWNLOAD frames are read with the device reply layout, so this flag is also
            // available on download replies.
            case DOWNLOAD:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 3, 1) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isPreStack() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isPreStack", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 3, 2) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 3, 2) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isRawBarcode() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isRawBarcode", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 3, 3) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 3, 3) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isDeviceCapabilities() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isDeviceCapabilities", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 3, 4) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 3, 4) > 0;
            default:
                break;
        }
        return false;
    }

    public boolean isDisabled() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isDisabled", "Host"));
        }
        switch (this.getMessageType()) {
            case EXTENDED:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_7 + 3, 5) > 0;
            case DEVICE:
                return this.getBitVal(INDEX_REPLY_DATA_STD_TYPE_2 + 3, 5) > 0;
            default:
                break;
        }
        return false;
    }
    // endregion

    // region Flash Download Parameters

    public DownloadBaudRate getBaudRate() throws NoSuchFieldException{
        // No reply guard here, so any DOWNLOAD frame of the right length is accepted, whether it
        // is a host frame or a reply.
        switch (this.getMessageType())
        {
            case DOWNLOAD:
                // Only a 6-byte download frame carries a baud rate, held in its single payload
                // byte at index 3.
                if (this.getEBDSMessageLength() == INT_LENGTH_REPLY_STD_DATA)
                {
                    try {
                         // A byte that DownloadBaudRate.getEnum cannot map makes it throw
                         // NoSuchFieldException, which is turned into BAUD_INVALID here instead of
                         // propagating.
                         return DownloadBaudRate.getEnum((byte)this.getByteVal(INDEX_REPLY_DATA_STD_TYPE_2));
                    }
                    catch (NoSuchFieldException ex) {
                        return DownloadBaudRate.BAUD_INVALID;
                    }
                }
                else
                {
                    // A DOWNLOAD frame of any other length has no baud rate field.
                    throw new NoSuchFieldException(String.format("Cannot call '%s' on this flash download Message", "getBaudRate"));
                }
            default:
                break;
        }
        // Every non-DOWNLOAD type, UNKNOWN included, reaches this throw.
        throw new NoSuchFieldException(String.format("Cannot call '%s' on message type '%s'", "getBaudRate", this.getMessageType()));
    }

    public int getLastSuccessfulDownloadPacket() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "getLastSuccessfulDownloadPacket", "Host"));
        }
        switch (this.getMessageType())
        {
            case DOWNLOAD:
                // A 7-byte download reply holds the packet number as two bytes, low byte first:
                // 0x34 at index 3 and 0x12 at index 4 give 0x1234.
                if (this.getEBDSMessageLength() == 7)
                {
                    return (this.getByteVal(INDEX_REPLY_DATA_STD_TYPE_2 ) + (this.getByteVal(INDEX_REPLY_DATA_STD_TYPE_2 + 1) << 8));
                }
                else if (this.getEBDSMessageLength() == 9)
                {
                    // A 9-byte download reply spreads the number over four bytes, one nibble each,
                    // most significant first. Bytes 1, 2, 3 and 4 give 0x1234, and only the last
                    // three bytes are masked to their low nibble.
                    return ((this.getByteVal(INDEX_REPLY_DATA_STD_TYPE_2)<< 12) + ((this.getByteVal(INDEX_REPLY_DATA_STD_TYPE_2 + 1) & 0x0F) << 8) + ((this.getByteVal(INDEX_REPLY_DATA_STD_TYPE_2 + 2) & 0x0F) << 4) + (this.getByteVal(INDEX_REPLY_DATA_STD_TYPE_2 + 3) & 0x0F));
                }
                else
                {
                    // Download replies of any other length carry no packet number.
                    throw new NoSuchFieldException(String.format("Cannot call '%s' on this flash download Message", "getLastSuccessfulDownloadPacket"));
                }
            default:
                break;
        }
        throw new NoSuchFieldException(String.format("Cannot call '%s' on message type '%s'", "getLastSuccessfulDownloadPacket", this.getMessageType()));
    }

    // endregion

    // region Recycler Parameters

    public boolean isRecyclingEnabled() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isRecyclingEnabled", "Host"));
        }
        switch (this.getMessageType())
        {
        case EXTENDED:
            // Three extended subtypes share the recycler status layout. Each is tested against the
            // byte at index 10, the first byte after the standard reply status block.
            switch (EbdsType7Command.getEnum(this.getSubtype()))
            {
                case RECYCLER_POLL:
                case REQUEST_RECYCLER_TABLE:
                case PHYSICAL_RECYCLER_STATUS:
                    // Bit 0 of the first extended reply data byte; bits 1 and 2 of the same byte
                    // feed isRecyclerFull and isRecyclerEmpty.
                    return this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7, 0) > 0;
                default:
                    break;
            }
            break;
        default:
            break;
        }
        return false;
    }

    public boolean isRecyclerFull() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isRecyclerFull", "Host"));
        }
        switch (this.getMessageType())
        {
        case EXTENDED:
            switch (EbdsType7Command.getEnum(this.getSubtype()))
            {
                case RECYCLER_POLL:
                case REQUEST_RECYCLER_TABLE:
                case PHYSICAL_RECYCLER_STATUS:
                    // Bit 1 of the byte at index 10.
                    return this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7, 1) > 0;
                default:
                    break;
            }
            break;
        default:
            break;
        }
        return false;
    }

    public boolean isRecyclerEmpty() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isRecyclerEmpty", "Host"));
        }
        switch (this.getMessageType())
        {
        case EXTENDED:
            switch (EbdsType7Command.getEnum(this.getSubtype()))
            {
                case RECYCLER_POLL:
                case REQUEST_RECYCLER_TABLE:
                case PHYSICAL_RECYCLER_STATUS:
                    // Bit 2 of the byte at index 10.
                    return this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7, 2) > 0;
                default:
                    break;
            }
            break;
        default:
            break;
        }
        return false;
    }

    public RecyclerDirection getRecyclerDirection() throws NoSuchFieldException, Exception{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "getRecyclerDirection", "Host"));
        }
        switch (this.getMessageType())
        {
        case EXTENDED:
            switch (EbdsType7Command.getEnum(this.getSubtype()))
            {
                case RECYCLER_POLL:
                    // Bits 3 to 6 of the byte at index 10 each name one note movement, and at most
                    // one of them may be set.
                    boolean bToRecycler = this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7, 3) > 0;
                    boolean bToCashbox = this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7, 4) > 0;
                    boolean bToCustomer = this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7, 5) > 0;
                    boolean bToEscrowStorage = this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7, 6) > 0;

                    int iActiveCount = 0;
                    if (bToRecycler) iActiveCount++;
                    if (bToCashbox) iActiveCount++;
                    if (bToCustomer) iActiveCount++;
                    if (bToEscrowStorage) iActiveCount++;

                    // For example, if bits 3 and 5 are both set, the count reaches 2 and the call
                    // throws instead of picking one direction.
                    if (iActiveCount > 1){
                        //More than one set at the same time is protocol violation
                        throw new Exception("Critical error: Two or more mutually exclusive events set for RecyclerDirection");
                    }

                    // With at most one bit set, the checks below are exclusive and their order
                    // does not matter.
                    if (bToRecycler) return RecyclerDirection.ESCROW_TO_RECYCLER;
                    if (bToCashbox) return RecyclerDirection.RECYCLER_TO_CASHBOX;
                    if (bToCustomer) return RecyclerDirection.RECYCLER_TO_CUSTOMER;
                    if (bToEscrowStorage) return RecyclerDirection.ESCROW_TO_ESCROW_STORAGE;
                    // No movement bit set in a recycler poll reply means no direction; other
                    // subtypes and types get the same answer below.
                    return RecyclerDirection.NO_DIRECTION;
                default:
                    break;
            }
            break;
        default:
            break;
        }
        return RecyclerDirection.NO_DIRECTION;
    }

    public boolean isDispensed() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isDispensed", "Host"));
        }
        switch (this.getMessageType())
        {
        case EXTENDED:
            switch (EbdsType7Command.getEnum(this.getSubtype()))
            {
                case RECYCLER_POLL:
                    // The second extended reply byte at index 11 holds bits 0 to 6, read by the
                    // methods from isDispensed to isEscrowStorageFull; all of them apply only to
                    // RECYCLER_POLL replies.
                    return this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7 + 1, 0) > 0;
                default:
                    break;
            }
            break;
        default:
            break;
        }
        return false;
    }

    public boolean isRetrieved() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isRetrieved", "Host"));
        }
        switch (this.getMessageType())
        {
        case EXTENDED:
            switch (EbdsType7Command.getEnum(this.getSubtype()))
            {
                case RECYCLER_POLL:
                    return this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7 + 1, 1) > 0;
                // A NOTE_RETRIEVED reply is read differently: its whole byte at index 10 must
                // equal 0x7F, instead of a single bit being tested.
                case NOTE_RETRIEVED:
                    return this.getByteVal(INDEX_REPLY_DATA_EXT_TYPE_7) == 0x7F;
                default:
                    break;
            }
            break;
        default:
            break;
        }
        return false;
    }

    public boolean isUnknownDocumentsDetected() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isUnknownDocumentsDetected", "Host"));
        }
        switch (this.getMessageType())
        {
            case EXTENDED:
                switch (EbdsType7Command.getEnum(this.getSubtype()))
                {
                    case RECYCLER_POLL:
                        // Bit 2 of the byte at index 11.
                        return this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7 + 1, 2) > 0;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public boolean isMissingNotesReportReady() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isMissingNotesReportReady", "Host"));
        }
        switch (this.getMessageType())
        {
            case EXTENDED:
                switch (EbdsType7Command.getEnum(this.getSubtype()))
                {
                    case RECYCLER_POLL:
                        // Bit 3 of the byte at index 11.
                        return this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7 + 1, 3) > 0;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public boolean isEscrowSessionReportReady() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isEscrowSessionReportReady", "Host"));
        }
        switch (this.getMessageType())
        {
            case EXTENDED:
                switch (EbdsType7Command.getEnum(this.getSubtype()))
                {
                    case RECYCLER_POLL:
                        // Bit 4 of the byte at index 11.
                        return this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7 + 1, 4) > 0;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public boolean areEscrowedDocsInSystem() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "areEscrowedDocsInSystem", "Host"));
        }
        switch (this.getMessageType())
        {
            case EXTENDED:
                switch (EbdsType7Command.getEnum(this.getSubtype()))
                {
                    case RECYCLER_POLL:
                        // Bit 5 of the byte at index 11.
                        return this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7 + 1, 5) > 0;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public boolean isEscrowStorageFull() throws NoSuchFieldException{
        if (!this.isReply()){
            throw new NoSuchFieldException(String.format("Cannot call '%s' on %s Message", "isEscrowStorageFull", "Host"));
        }
        switch (this.getMessageType())
        {
            case EXTENDED:
                switch (EbdsType7Command.getEnum(this.getSubtype()))
                {
                    case RECYCLER_POLL:
                        // Bit 6 of the byte at index 11.
                        return this.getBitVal(INDEX_REPLY_DATA_EXT_TYPE_7 + 1, 6) > 0;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // endregion

    // endregion

    // region Raw Access Methods

    public byte[] getHostData() throws NoSuchFieldException {
        // Host data is always taken as exactly three bytes; the buffer is allocated before the
        // reply check and simply dropped when the message is a reply.
        byte[] arrReturn = new byte[3];

        // Replies have no host data, so an empty array is returned instead of throwing, unlike the
        // flag accessors.
        if (_bIsReply) return new byte[0];      // Return empty array.

        switch(this.getMessageType()) {
            case HOST:
            case HOST_W_BOOKMARK:
                // HOST_W_BOOKMARK frames share the standard layout, so both copy indices 3 to 5.
                System.arraycopy(_arrMessage, INDEX_HOST_DATA_STD, arrReturn, 0, arrReturn.length);
                return arrReturn;
            case EXTENDED:
                // Extended frames copy indices 4 to 6, skipping the subtype at index 3.
                System.arraycopy(_arrMessage, INDEX_HOST_DATA_EXT, arrReturn, 0, arrReturn.length);
                return arrReturn;
            default:
                return new byte[0];
        }
    }

    public byte[] getResponseStandardData() throws NoSuchFieldException {
        // Host frames get an empty array; callers can tell it apart from the fixed 6-byte result
        // that replies produce.
        if(!_bIsReply) return new byte[0];      // Return empty array

        switch(this.getMessageType()) {
            case EXTENDED:
                // Copies the six status bytes starting at index 4, one past the subtype of an
                // extended reply.
                byte[] arrReturn = new byte[INT_LENGTH_REPLY_STD_DATA];
                System.arraycopy(_arrMessage, INDEX_REPLY_DATA_STD_TYPE_7, arrReturn, 0, arrReturn.length);
                return arrReturn;
            case DEVICE:
                // Device replies copy the same six bytes starting at index 3.
                arrReturn = new byte[INT_LENGTH_REPLY_STD_DATA];
                System.arraycopy(_arrMessage, INDEX_REPLY_DATA_STD_TYPE_2, arrReturn, 0, arrReturn.length);
                return arrReturn;
            default:
                return new byte[0];
        }
    }

    public byte[] getResponseExtendedData() throws NoSuchFieldException {
        if(!_bIsReply) return new byte[0];

        switch (this.getMessageType()) {
            case EXTENDED:
                // Everything between the standard reply data and ETX/checksum
                byte[] arrReturn = new byte[_arrMessage.length - INDEX_REPLY_DATA_EXT_TYPE_7 - 2];
                // A 30-byte extended reply yields 30 - 10 - 2 = 18 bytes, copied from indices 10
                // to 27.
                System.arraycopy(_arrMessage, INDEX_REPLY_DATA_EXT_TYPE_7, arrReturn, 0, arrReturn.length);
                return arrReturn;
            case AUXILIARY:
                // For auxiliary replies everything after the type byte, up to but not including
                // ETX and checksum, counts as extended data: an 8-byte reply gives 3 bytes from
                // indices 3 to 5.
                arrReturn = new byte[_arrMessage.length - INT_MIN_LENGTH];
                System.arraycopy(_arrMessage, INDEX_HOST_DATA_STD, arrReturn, 0, arrReturn.length);
                return arrReturn;
            default:
                return new byte[0];
        }
    }

    public byte[] getResponseExtendedData(int startingIndex, int length) throws NoSuchFieldException {
        // The slice is cut from the full extended data block, so startingIndex 0 means the first
        // byte after the standard reply status block, not the start of the frame.
        byte[] arrData = getResponseExtendedData();

        // The requested range must lie inside the extended data; host messages and types without
        // extended data give an empty block, so any positive length fails here.
        if(startingIndex < 0 || startingIndex + length > arrData.length) throw new IndexOutOfBoundsException();

        byte[] tmp = new byte[length];
        System.arraycopy(arrData, startingIndex, tmp, 0, length);

        return tmp;
    }
    // endregion

    // region Constructors

    public EbdsMessage(byte[] msg, boolean isReply) throws InvalidMessageException {
        // Uses the bytes as they are, without validation and without writing a checksum.
        this(msg, isReply, false);
    }

    public EbdsMessage(byte[] msg, boolean isReply, boolean requiresValidation) throws InvalidMessageException {
        super(msg);
        _bIsReply = isReply;

        // When validation is requested, validateMsg overwrites the last byte with the computed
        // checksum and then throws InvalidMessageException if STX, ETX or the length byte is
        // wrong.
        if(requiresValidation) validateMsg();
    }

    public EbdsMessage(EbdsMessage eMsg) {
        // Copies the reply and NAK flags explicitly because they are stored outside the frame
        // bytes passed to the superclass.
        super(eMsg);
        _bIsReply = eMsg.isReply();
        _bIsNAK = eMsg.isNak();
    }
    // endregion

    // region Helper Methods

    // Store the checksum in the last byte, then verify
    // STX, ETX and the length byte.
    @Override
    public final void validateMsg() throws InvalidMessageException {
        // The checksum is written before the checks, so callers may leave the last byte at any
        // value; the XOR only covers bytes 1 to length minus 3, so writing it cannot change its
        // own input.
        _arrMessage[_arrMessage.length - 1] = calculateChecksum(_arrMessage);
        // The length byte must equal the array size, so a frame longer than a byte can count would
        // fail this comparison.
        if((getByteVal(0) != BYTE_STX) || (getByteVal(_arrMessage.length - 2) != BYTE_ETX)
                || getByteVal(INDEX_LENGTH) != _arrMessage.length) {
            throw new InvalidMessageException(_arrMessage);
        }
    }

    // Calculate the crc byte.
    private byte calculateChecksum(byte[] message) {
        // Starts at zero and XORs the length byte, the type byte and the payload. For an 8-byte
        // frame that is indices 1 to 5, leaving out STX, ETX and the checksum itself.
        byte crc = 0x00;

        // XOR all the bytes from the length byte up to, but not including, ETX
        for(int i = 1; i < message.length - 2; i++)
            crc ^= message[i];

        return crc;
    }
    // endregion

    //region Static Factory Methods
    public static EbdsMessage buildHostMessage(byte[] hostData)
            throws InvalidMessageException {
        // Defaults to the standard HOST type, with the host data starting at index 3.
        return buildHostMessage(EbdsMessageType.HOST, hostData);
    }

    public static EbdsMessage buildHostMessage(EbdsMessageType messageType, byte[] hostData)
            throws InvalidMessageException {
        // Five framing bytes plus the payload: three host bytes give an 8-byte frame with data at
        // indices 3 to 5, ETX at 6 and the checksum at 7.
        byte[] arrMessage = new byte[INT_MIN_LENGTH + hostData.length];

        arrMessage[0] = BYTE_STX;
        arrMessage[INDEX_LENGTH] = (byte) arrMessage.length;
        // ORs 0x02 into the low nibble of the type value; getMessageType clears that nibble again
        // when it reads the type.
        arrMessage[INDEX_MESSAGE_TYPE] = (byte) (messageType.getByteValue() | 0x02);
        System.arraycopy(hostData, 0, arrMessage, INDEX_HOST_DATA_STD, hostData.length);
        arrMessage[arrMessage.length - 2] = BYTE_ETX;
        // validateMsg, run by the constructor below, overwrites this byte with the XOR checksum.
        arrMessage[arrMessage.length - 1] = 0;

        // Built as a host message with validation on, so the frame is returned already
        // checksummed.
        return new EbdsMessage(arrMessage, false, true);
    }

    public static EbdsMessage buildHostMessage(EbdsType7Command subtype, byte[] hostData) throws InvalidMessageException {
        // Without extended data the frame holds only the subtype and the host data.
        return buildHostMessage(subtype, hostData, new byte[0]);
    }

    public static EbdsMessage buildHostMessage(EbdsType7Command subtype, byte[] hostData, byte extendedData) throws InvalidMessageException {
        // Wraps the single extended byte in a one-element array so that both overloads share one
        // builder.
        return buildHostMessage(subtype, hostData, new byte[]{extendedData});
    }

    public static EbdsMessage buildHostMessage(EbdsType7Command subtype, byte[] hostData, byte[] extendedDataArray) throws InvalidMessageException {
        // One extra byte for the subtype
        byte[] arrMessage = new byte[INT_MIN_LENGTH + 1 + hostData.length + extendedDataArray.length];

        // Frame size is 5 plus 1 for the subtype, plus the host data and extended data: three host
        // bytes and one extended byte give 10 bytes, with the subtype at 3, host data at 4 to 6,
        // extended data at 7, ETX at 8 and the checksum at 9.
        arrMessage[0] = BYTE_STX;
        arrMessage[INDEX_LENGTH] = (byte) arrMessage.length;
        arrMessage[INDEX_MESSAGE_TYPE] = (byte) (EbdsMessageType.EXTENDED.getByteValue() | 0x02);
        arrMessage[INDEX_SUBTYPE_EXTENDED] = subtype.getByteValue();

        // Host data starts at index 4 and extended data follows it directly, so its position
        // depends on the length of hostData.
        System.arraycopy(hostData, 0, arrMessage, INDEX_HOST_DATA_EXT, hostData.length);
        System.arraycopy(extendedDataArray, 0, arrMessage, INDEX_HOST_DATA_EXT + hostData.length, extendedDataArray.length);

        arrMessage[arrMessage.length - 2] = BYTE_ETX;
        arrMessage[arrMessage.length - 1] = 0;

        return new EbdsMessage(arrMessage, false, true);
    }

    public static EbdsMessage buildHostMessage(EbdsType6Command subtype) throws InvalidMessageException {
        // Both auxiliary data bytes default to zero.
        return buildHostMessage(subtype, (byte)0, (byte)0);
    }

    public static EbdsMessage buildHostMessage(EbdsType6Command subtype, byte dataA, byte dataB) throws InvalidMessageException
    {
        // Auxiliary frames always have 8 bytes: STX, length, type, two data bytes, subtype, ETX
        // and checksum.
        byte[] arrMessage = new byte[8];

        arrMessage[0] = BYTE_STX;
        arrMessage[INDEX_LENGTH] = (byte) arrMessage.length;
        arrMessage[INDEX_MESSAGE_TYPE] = (byte) (EbdsMessageType.AUXILIARY.getByteValue() | 0x02);
        arrMessage[3] = dataA;
        arrMessage[4] = dataB;
        // The subtype comes after the two data bytes here, the reverse of extended frames, which
        // is why getSubtype reads index 5 for auxiliary commands.
        arrMessage[INDEX_SUBTYPE_AUXILIARY] = subtype.getByteValue();
        arrMessage[6] = BYTE_ETX;
        arrMessage[7] = 0;

        return new EbdsMessage(arrMessage, false, true);
    }

    public static EbdsMessage buildRawMessage(byte[] data) throws InvalidMessageException {
        // Four bytes for STX, length, ETX and checksum around the data: 3 data bytes give a 7-byte
        // frame.
        byte[] arrMessage = new byte[2 + 2 + data.length];

        arrMessage[0] = BYTE_STX;
        arrMessage[INDEX_LENGTH] = (byte) arrMessage.length;
        // No type byte is written; the data starts at index 2, so its first byte becomes the type
        // byte that getMessageType reads.
        System.arraycopy(data, 0, arrMessage, 2, data.length);
        arrMessage[arrMessage.length - 2] = BYTE_ETX;
        arrMessage[arrMessage.length - 1] = 0;

        // Marked as a host message and validated, so the checksum is filled in and the framing
        // checked like the other builders.
        return new EbdsMessage(arrMessage, false, true);
    }
    // endregion

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Clones go through the copy constructor, which carries the reply and NAK flags along with
        // the frame.
        return new EbdsMessage(this);
    }
}
