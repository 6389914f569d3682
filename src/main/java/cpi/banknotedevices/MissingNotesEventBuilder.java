package cpi.banknotedevices;

import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.events.MissingNotesEvent;
import cpi.banknotedevices.presentation.EbdsMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Package-scope builder of missing notes events from EBDS messages.
 */
class MissingNotesEventBuilder {
    /**
     * Builds a missing notes event from the first 7 extended data bytes of the message. Each non-zero byte is the
     * missing count for the recycler note table entry at that position (1-based).
     */
    static MissingNotesEvent buildEntryFromEbdsMessage(Object source, EbdsMessage message, boolean areMultipleCurrenciesBeingRecycled, List<RecyclerNoteTableEntry> recyclerNoteTable) throws NoSuchFieldException {
        List<DocumentReportEntry> lstDocumentReportEntries = new ArrayList<>();
        byte[] arrTmp = message.getResponseExtendedData(0, 7);
        int iNoteEntryIndex = 0;
        RecyclerNoteTableEntry recyclerEntryTmp;
        
        for (int i = 0; i <= 6; i++) {
            // Bytes are signed, so a count of 0x80 or above reads as negative and is skipped just
            // like zero.
            if (arrTmp[i] > 0) {
                // Table entries are 1-based and the index advances on every byte, so byte i always
                // maps to entry i + 1, even after skipped bytes.
                recyclerEntryTmp = Util.findRecyclerNoteTableEntry(iNoteEntryIndex + 1, recyclerNoteTable);
                lstDocumentReportEntries.add(new DocumentReportEntry(-1, recyclerEntryTmp.getIndex(), recyclerEntryTmp.getISO(), recyclerEntryTmp.getValue(), 0, 0, arrTmp[i], 0, 0, 0));
            }
            iNoteEntryIndex++;
        }
        return new MissingNotesEvent(source, areMultipleCurrenciesBeingRecycled, lstDocumentReportEntries.toArray(new DocumentReportEntry[0]));
    }
}
