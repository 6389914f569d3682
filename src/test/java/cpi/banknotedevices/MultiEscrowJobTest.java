package cpi.banknotedevices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpi.banknotedevices.events.EscrowSessionSummaryEvent;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;

import org.junit.jupiter.api.Test;

/** Multi-note escrow, against a stand-in that reports it in its capabilities. */
public class MultiEscrowJobTest
{
    @Test
    void notesHeldInEscrowStorageAreStoredOrReturned() throws Exception
    {
        try (DeviceStandIn device = new DeviceStandIn("--multi-escrow"))
        {
            DeviceStandIn.Events events = new DeviceStandIn.Events();
            Recycler recycler = device.open(events);
            assertTrue(recycler.getDeviceCapabilities().isMultiNoteEscrowSupported());
            // Storing is refused while no escrow session holds notes.
            assertThrows(OperationNotAllowedException.class, () -> recycler.storeEscrowedDocuments());
            // Array element 1 is the second recycler entry, the one expected to grow by one when
            // the stored 20 goes to the recycler.
            int twenties = recycler.getRecyclerNoteTable()[1].getCount();

            recycler.enableAcceptance();
            assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.IDLE, 3000));
            // On this device stackDocument sends each escrowed note to escrow storage, and the
            // device then waits in IDLE_IN_ESCROW_SESSION for the next note.
            for (int value : new int[]{20, 10})
            {
                events.clear();
                device.send("note " + value);
                events.awaitDocument(DocumentEvent.ESCROWED, 3000);
                assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.ESCROWED, 3000));
                recycler.stackDocument();
                assertEquals(DocumentRoute.CUSTOMER_TO_ESCROW_STORAGE, events.awaitDocument(DocumentEvent.STACKED, 3000).getRoute());
                assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.IDLE_IN_ESCROW_SESSION, 3000));
            }
            // Storing splits the session: the 20 goes to the recycler and the 10 to the cassette,
            // so each total is 1.
            recycler.storeEscrowedDocuments();
            EscrowSessionSummaryEvent stored = events.await("escrowSessionSummaryReported", 5000);
            assertEquals(EscrowSessionStatus.STORING_COMPLETE, stored.getEscrowSessionStatus());
            assertEquals(1, stored.getTotalDocumentsStackedToRecycler());
            assertEquals(1, stored.getTotalDocumentsStackedToCassette());
            assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.IDLE, 3000));
            assertEquals(twenties + 1, recycler.getRecyclerNoteTable()[1].getCount());

            events.clear();
            device.send("note 5");
            events.awaitDocument(DocumentEvent.ESCROWED, 3000);
            assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.ESCROWED, 3000));
            // stackDocumentToEscrow is called explicitly to hold the 5 in a new session, which
            // returnEscrowedDocuments then gives back.
            recycler.stackDocumentToEscrow();
            assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.IDLE_IN_ESCROW_SESSION, 3000));
            recycler.returnEscrowedDocuments();
            EscrowSessionSummaryEvent returned = events.await("escrowSessionSummaryReported", 5000);
            assertEquals(EscrowSessionStatus.RETURNING_COMPLETE, returned.getEscrowSessionStatus());
            // The returned note is counted on the first document entry of the summary, and a
            // RETURNED document event follows.
            assertEquals(1, returned.getDocumentEntries()[0].getReturnedCount());
            events.awaitDocument(DocumentEvent.RETURNED, 1000);
            recycler.close();
        }
    }
}
