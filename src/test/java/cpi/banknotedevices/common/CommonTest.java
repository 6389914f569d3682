/*
 * Tests the shared helpers in three groups. A fixed-size CircularQueue refuses additions when full
 * and keeps first-in-first-out order after its slots wrap. DownloadFileParser cuts a file into
 * numbered packets, in byte form or in nibble form. Util converts nibble arrays to int, short and
 * Date, and bytes to hyphenated hex.
 */
package cpi.banknotedevices.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** The queue, the flash file packets and the nibble conversions that the jobs rest on. */
public class CommonTest
{
    @Test
    void theCircularQueueKeepsOrderAcrossTheWrapAndRefusesWhenFull()
    {
        CircularQueue<Integer> queue = new CircularQueue<>(Integer.class, 3);
        assertTrue(queue.isEmpty());
        assertTrue(queue.add(1) && queue.add(2) && queue.add(3));
        // With all three slots taken, add returns false instead of overwriting, and one take frees
        // a slot, so 4 is stored after the wrap and still comes out last.
        assertFalse(queue.add(4));
        assertEquals(1, queue.take());
        assertTrue(queue.add(4));
        assertEquals(3, queue.getCount());
        assertEquals(2, queue.take());
        assertEquals(3, queue.take());
        assertEquals(4, queue.take());
        assertTrue(queue.isEmpty());
        queue.add(5);
        queue.flush();
        assertTrue(queue.isEmpty());
    }

    @Test
    void flashFilesAreCutIntoNumberedPackets() throws Exception
    {
        // The 9600 bytes count up modulo 256, so each packet's first data byte shows which slice
        // of the file it came from.
        byte[] file = new byte[300 * 32];
        for (int i = 0; i < file.length; i++)
            file[i] = (byte) i;
        Path path = Files.createTempFile("firmware", ".bin");
        Files.write(path, file);

        DownloadFileParser fast = new DownloadFileParser(path.toString(), true);
        // With true, a packet carries 64 file bytes after a two-byte packet number, low byte
        // first. That gives 9600 / 64 = 150 packets, and the last one, index 149, starts at byte
        // 149 × 64.
        assertEquals(150, fast.getFinalPacketNumber());
        byte[] packet = fast.getData(149);
        assertEquals(66, packet.length);
        assertArrayEquals(new byte[]{(byte) 149, 0}, new byte[]{packet[0], packet[1]});
        assertEquals(file[149 * 64], packet[2]);

        DownloadFileParser legacy = new DownloadFileParser(path.toString(), false);
        // With false, a packet covers 32 file bytes, giving 300 packets. A four-nibble packet
        // number comes first (0x123 becomes 0, 1, 2, 3), then each byte split into a high and a
        // low nibble, so the length is 4 + 64 = 68.
        assertEquals(300, legacy.getFinalPacketNumber());
        byte[] nibbles = legacy.getData(0x123);
        assertEquals(68, nibbles.length);
        assertArrayEquals(new byte[]{0, 1, 2, 3}, new byte[]{nibbles[0], nibbles[1], nibbles[2], nibbles[3]});
        int first = file[0x123 * 32] & 0xFF;
        assertEquals(first >> 4, nibbles[4]);
        assertEquals(first & 0x0F, nibbles[5]);
    }

    @Test
    void nibbleFieldsConvertToNumbersAndDates()
    {
        byte[] data = {9, 0, 0, 0, 0, 0, 1, 2, 0x0F};
        // byteArrayToInt joins eight nibbles from the offset, here 0,0,0,0,0,1,2,F into 0x12F,
        // while byteArrayToShort joins four. From offset 2 a ninth element would be needed, so it
        // throws.
        assertEquals(0x12F, Util.byteArrayToInt(data, 1));
        assertEquals((short) 0x012F, Util.byteArrayToShort(data, 5));
        assertThrows(IndexOutOfBoundsException.class, () -> Util.byteArrayToInt(data, 2));

        Calendar date = Calendar.getInstance();
        // Eight nibbles from the offset make one Date; the assertions pin down the year, month,
        // day and hour it yields, and zeroing the final two nibbles changes the year to 1.
        date.setTime(Util.byteArrayToDate(new byte[]{1, 2, 3, 1, 2, 5, 2, 3}, 0));
        assertEquals(2025, date.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, date.get(Calendar.MONTH));
        assertEquals(31, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(23, date.get(Calendar.HOUR_OF_DAY));
        date.setTime(Util.byteArrayToDate(new byte[]{1, 2, 3, 1, 2, 5, 0, 0}, 0));
        assertEquals(1, date.get(Calendar.YEAR));

        // Each byte becomes two upper-case hex digits joined by hyphens; an empty array gives an
        // empty string.
        assertEquals("0A-FF", Util.stringifyByteArray(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", Util.stringifyByteArray(new byte[0]));
    }
}
