/*
 * Checks EbdsMessage in both directions: frames built from type 7 or type 6 commands or raw bytes,
 * and device replies parsed into a message type, toggle, status flags, extended data and download
 * packet numbers. Each frame is STX 0x02, a length byte counting the whole frame, the body, ETX
 * 0x03, and a checksum equal to the XOR of the length and body bytes. A wrong checksum leaves a
 * reply UNKNOWN, and a buffer shorter than its length byte makes the three-argument constructor
 * throw.
 */
package cpi.banknotedevices.presentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class EbdsMessageTest
{
    /** The given values as bytes; the serial framing test uses it too. */
    public static byte[] bytes(int... values)
    {
        byte[] data = new byte[values.length];
        // The cast keeps only the low eight bits, so callers can write protocol bytes such as 0xFF
        // as plain ints.
        for (int i = 0; i < values.length; i++)
            data[i] = (byte) values[i];
        return data;
    }

    @Test
    void hostMessagesCarryLengthTypeToggleAndChecksum() throws Exception
    {
        EbdsMessage poll = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, bytes(0x00, 0x1C, 0x10), (byte) 0);
        // The checksum 0x61 is the XOR of 0x0A, 0x72, 0x15, 0x00, 0x1C, 0x10 and 0x00. The byte
        // passed as the third argument follows the three data bytes.
        assertArrayEquals(bytes(0x02, 0x0A, 0x72, 0x15, 0x00, 0x1C, 0x10, 0x00, 0x03, 0x61), poll.getMessage());
        // Setting the toggle flips the low bit of the third byte, 0x72 to 0x73, and the checksum
        // follows from 0x61 to 0x60.
        poll.setToggleState(true);
        assertArrayEquals(bytes(0x02, 0x0A, 0x73, 0x15, 0x00, 0x1C, 0x10, 0x00, 0x03, 0x60), poll.getMessage());
        assertTrue(poll.isFullyStructured());
        assertTrue(poll.isDisableCommand());

        // With 0x7F in place of 0x00 as the first data byte, the message no longer reads as a
        // disable command, and getHostData returns exactly the data bytes passed in.
        EbdsMessage accepting = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, bytes(0x7F, 0x1C, 0x12), (byte) 0);
        assertFalse(accepting.isDisableCommand());
        assertTrue(accepting.isBarcodeEnabled());
        assertArrayEquals(bytes(0x7F, 0x1C, 0x12), accepting.getHostData());

        // Here 0x08 XOR 0x62 XOR 0x05 gives 0x6F. A raw message wraps the given bytes unchanged,
        // and its checksum is 0x08 XOR 0x10 XOR 0x10 = 0x08.
        assertArrayEquals(bytes(0x02, 0x08, 0x62, 0x00, 0x00, 0x05, 0x03, 0x6F),
                EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_SERIAL_NUMBER).getMessage());
        assertArrayEquals(bytes(0x02, 0x08, 0x10, 0x00, 0x10, 0x00, 0x03, 0x08),
                EbdsMessage.buildRawMessage(bytes(0x10, 0x00, 0x10, 0x00)).getMessage());
    }

    @Test
    void repliesAreParsedFromStatusAndExtendedBytes() throws Exception
    {
        // In these 32 bytes, the type 0x71 (low bit set, so the toggle reads true) and subtype
        // 0x15 come first, then six status bytes. The extended data runs from index 10 up to ETX
        // and the checksum, so it is 32 - 12 = 20 bytes long.
        EbdsMessage escrowed = new EbdsMessage(bytes(0x02, 0x20, 0x71, 0x15, 0x04, 0x10, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00,
                0x04, 0x55, 0x53, 0x44, 0x30, 0x30, 0x32, 0x2B, 0x30, 0x31, 0x00, 0x41, 0x41, 0x41, 0x41, 0x00, 0x00, 0x00, 0x03, 0x0F), true);
        assertEquals(EbdsMessageType.EXTENDED, escrowed.getMessageType());
        assertEquals(0x15, escrowed.getSubtype());
        assertTrue(escrowed.getToggleState());
        assertTrue(escrowed.isEscrowed());
        assertFalse(escrowed.isIdle());
        assertTrue(escrowed.isCassettePresent());
        assertTrue(escrowed.isRecyclingEnabled());
        assertEquals(RecyclerDirection.NO_DIRECTION, escrowed.getRecyclerDirection());
        assertEquals(20, escrowed.getResponseExtendedData().length);
        assertEquals(0x04, escrowed.getResponseExtendedData()[2]);

        // With the third constructor argument true, these replies carry a zero checksum and are
        // still parsed.
        EbdsMessage dispensing = new EbdsMessage(bytes(0x02, 0x20, 0x70, 0x15, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x21, 0x01,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x03, 0x00), true, true);
        assertEquals(RecyclerDirection.RECYCLER_TO_CUSTOMER, dispensing.getRecyclerDirection());
        assertTrue(dispensing.isDispensed());
        assertTrue(dispensing.isRecyclingEnabled());

        // Byte 10 set to 0x18 instead of 0x21 names two directions at once, and
        // getRecyclerDirection throws instead of choosing one.
        EbdsMessage twoDirections = new EbdsMessage(bytes(0x02, 0x0E, 0x70, 0x15, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x18, 0x00, 0x03, 0x00), true, true);
        assertThrows(Exception.class, twoDirections::getRecyclerDirection);

        // One short DEVICE frame with status bytes 0x14, 0x41 and 0x20 sets all five flags.
        EbdsMessage device = new EbdsMessage(bytes(0x02, 0x0B, 0x21, 0x01, 0x14, 0x41, 0x20, 0x00, 0x00, 0x03, 0x00), true, true);
        assertEquals(EbdsMessageType.DEVICE, device.getMessageType());
        assertTrue(device.isIdle());
        assertTrue(device.isJammed());
        assertTrue(device.isPowerUp());
        assertTrue(device.isTransportOpen());
        assertTrue(device.isDisabled());
    }

    @Test
    void aBadChecksumOrLengthLeavesTheMessageUntyped() throws Exception
    {
        // This is the serial test's VALID frame with checksum 0x3C instead of 0x3B. Parsing stops,
        // so the flags read false and the extended data is empty.
        EbdsMessage badChecksum = new EbdsMessage(bytes(0x02, 0x0B, 0x21, 0x01, 0x10, 0x00, 0x00, 0x00, 0x00, 0x03, 0x3C), true);
        assertFalse(badChecksum.isFullyStructured());
        assertEquals(EbdsMessageType.UNKNOWN, badChecksum.getMessageType());
        assertFalse(badChecksum.isIdle());
        assertEquals(0, badChecksum.getResponseExtendedData().length);
        // The length byte claims 9 bytes, but only 6 are given.
        assertThrows(Exception.class, () -> new EbdsMessage(bytes(0x02, 0x09, 0x21, 0x01, 0x03, 0x00), true, true));
    }

    @Test
    void downloadRepliesGiveThePacketInBytesOrNibbles() throws Exception
    {
        // Type 0x51 gives the packet number in two bytes, low byte first, so 0x02, 0x01 is 0x0102.
        // Type 0x50 spreads it over four nibbles, high first, so 0, 2, 1, 0 is 0x0210.
        assertEquals(0x0102, new EbdsMessage(bytes(0x02, 0x07, 0x51, 0x02, 0x01, 0x03, 0x00), true, true).getLastSuccessfulDownloadPacket());
        assertEquals(0x0210, new EbdsMessage(bytes(0x02, 0x09, 0x50, 0x00, 0x02, 0x01, 0x00, 0x03, 0x00), true, true).getLastSuccessfulDownloadPacket());
        // Four body bytes after 0x51 read as a flash download. Three bytes fit neither form, so
        // asking for the packet number throws NoSuchFieldException.
        assertTrue(new EbdsMessage(bytes(0x02, 0x09, 0x51, 0x00, 0x00, 0x00, 0x02, 0x03, 0x00), true, true).isFlashDownload());
        assertThrows(NoSuchFieldException.class,
                () -> new EbdsMessage(bytes(0x02, 0x08, 0x51, 0x00, 0x00, 0x00, 0x03, 0x00), true, true).getLastSuccessfulDownloadPacket());
    }
}
