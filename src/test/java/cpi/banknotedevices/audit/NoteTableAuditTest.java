/*
 * Checks that NoteTableAudit sizes its tables from the constructor arguments and writes four-byte
 * values into the dataset a call names. It also checks that calls whose buffer, dataset,
 * identifier or extent does not fit are rejected.
 */
package cpi.banknotedevices.audit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class NoteTableAuditTest
{
    @Test
    void valuesLandByDatasetAndMayNotPassTheTable() throws Exception
    {
        NoteTableAudit audit = new NoteTableAudit(127, 50, 4);
        assertEquals(128, audit.getMaximumNoteCount());
        assertEquals(3, audit.getNumberOfDatasets());

        // The expected values read each byte as one nibble: 0, 0, 1, 2 give 0x12, and 0x1F, 0x10,
        // 0, 3 give 0xF003, with the high bits of 0x1F and 0x10 left out.
        audit.appendResults(0x17, 2, 1, new byte[]{0, 0, 1, 2, 0x1F, 0x10, 0, 3});
        int[] recognized = audit.getRecognizedData(2);
        assertEquals(0x12, recognized[50]);
        assertEquals(0xF003, recognized[51]);
        assertEquals(0, audit.getRecognizedData(0)[50]);

        assertThrows(Exception.class, () -> audit.appendResults(0x18, 0, 0, new byte[3]));
        // Twenty-nine four-byte values overrun the 128-entry table, where the twenty-eight of the
        // later call fit.
        assertThrows(Exception.class, () -> audit.appendResults(0x19, 0, 2, new byte[4 * 29]));
        assertThrows(IllegalArgumentException.class, () -> audit.appendResults(0x17, 4, 0, new byte[4]));
        assertThrows(IllegalArgumentException.class, () -> audit.appendResults(0x16, 0, 0, new byte[4]));
        audit.appendResults(0x19, 1, 2, new byte[4 * 28]);
        assertArrayEquals(new int[128], audit.getStackedData(1));
    }
}
