package cpi.banknotedevices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpi.banknotedevices.audit.NoteTableAudit;
import cpi.banknotedevices.audit.ScrLifetimeAudit;
import cpi.banknotedevices.audit.ScrPerformanceAudit;
import cpi.banknotedevices.events.AsyncCompletedEvent;
import cpi.banknotedevices.events.DocumentStatusEvent;
import cpi.banknotedevices.events.MissingNotesEvent;
import cpi.banknotedevices.exceptions.DocumentIndexOutOfRangeException;
import cpi.banknotedevices.exceptions.InsufficientFundsException;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of Recycler, each driven through the device stand-in over a pseudo-terminal. One
 * stand-in and one open Recycler serve the whole class; every test leaves the device host-disabled.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RecyclerJobsTest
{
    private static DeviceStandIn device;
    private static Recycler recycler;
    private static Path logFolder;
    /**
     * Registered once in open and cleared before each test, so awaits mostly see events raised
     * since the test began.
     */
    private static final DeviceStandIn.Events events = new DeviceStandIn.Events();

    @BeforeAll
    static void open() throws Exception
    {
        device = new DeviceStandIn();
        logFolder = Files.createTempDirectory("recycler-log");
        // The log folder is read back at the end by theDebugLogRecordsExchangesAndEvents.
        recycler = new Recycler(logFolder.toString());
        recycler.addRecyclerListener(events);
        recycler.open(device.port);
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 15000), "state " + recycler.getDeviceState());
    }

    @AfterAll
    static void close() throws Exception
    {
        recycler.close();
        device.close();
    }

    @BeforeEach
    void clearEvents()
    {
        events.clear();
    }

    @AfterEach
    void hostDisabled() throws Exception
    {
        // Only IDLE is switched off here; any other state is waited out for up to 5 s. The wait's
        // result is not asserted, so a failure here cannot hide the test's own assertion.
        if (recycler.getDeviceState() == DeviceState.IDLE)
            recycler.disableAcceptance();
        DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 5000);
    }

    private static void accepting() throws Exception
    {
        recycler.enableAcceptance();
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.IDLE, 3000));
    }

    private static Banknote escrow(int value) throws Exception
    {
        device.send("note " + value);
        DocumentStatusEvent escrowed = events.awaitDocument(DocumentEvent.ESCROWED, 3000);
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.ESCROWED, 3000));
        return (Banknote) escrowed.getDocument();
    }

    private static RecyclerNoteTableEntry entry(int index) throws Exception
    {
        // Takes the 1-based entry number used by dispense and float calls, so entry(1) is USD 5
        // and entry(2) is USD 20.
        return recycler.getRecyclerNoteTable()[index - 1];
    }

    @Test
    void identityStringsComeFromTheDevice() throws Exception
    {
        assertEquals("SIM0000042", recycler.getSerialNumber());
        assertEquals("Recycler Stand-in", recycler.getDeviceModelType());
        assertEquals("286000001", recycler.getApplicationPartNumber());
        assertEquals("USD", recycler.getVariantName());
        assertEquals("286100001", recycler.getVariantPartNumber());
        // A Recycler that was never opened refuses the identity getters.
        assertThrows(OperationNotAllowedException.class, () -> new Recycler().getSerialNumber());
    }

    @Test
    void tablesAndCapabilitiesDescribeTheDevice() throws Exception
    {
        Banknote[] notes = recycler.getBanknoteTable();
        assertArrayEquals(new String[]{"USD 1", "USD 2", "USD 5", "USD 10", "USD 20", "USD 50", "USD 100"},
                Stream.of(notes).map(Banknote::getValueString).toArray());
        // getIndex is 1-based: array slot 4 holds index 5, USD 20.
        assertEquals(5, notes[4].getIndex());
        RecyclerNoteTableEntry[] entries = recycler.getRecyclerNoteTable();
        // Only two denominations recycle, USD 5 and USD 20, and capabilities report the same
        // maximum of 2.
        assertEquals(2, entries.length);
        assertEquals("USD 5", entries[0].getValueString());
        assertEquals("USD 20", entries[1].getValueString());
        assertEquals(60, entries[1].getCapacity());
        assertTrue(entries[0].isRecyclingEnabled());
        assertEquals(2, recycler.getDeviceCapabilities().getMaxNumberOfRecyclableDenominations());
        assertFalse(recycler.getDeviceCapabilities().isMultiNoteEscrowSupported());
        assertThrows(OperationNotAllowedException.class, () -> new Recycler().getBanknoteTable());
    }

    @Test
    void auditsFollowWhatTheDeviceHasDone() throws Exception
    {
        ScrLifetimeAudit lifetimeBefore = (ScrLifetimeAudit) recycler.getSystemLifetimeAudit();
        // Element 1 of getStackedData(0) belongs to USD 2, the second banknote, and the note
        // stacked below raises it by one.
        int stacked = recycler.getSystemNoteTableAudit().getStackedData(0)[1];
        accepting();
        escrow(2);
        // Audits are refused while a note sits in escrow.
        assertThrows(OperationNotAllowedException.class, () -> recycler.getSystemLifetimeAudit());
        // USD 2 has no recycler entry, so it goes to the cassette, and the lifetime audit counts
        // it as stacked to the cashbox.
        recycler.stackDocumentToCassette();
        events.awaitDocument(DocumentEvent.STACKED, 3000);
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.IDLE, 3000));
        recycler.disableAcceptance();

        ScrLifetimeAudit lifetime = (ScrLifetimeAudit) recycler.getSystemLifetimeAudit();
        assertEquals(lifetimeBefore.getTotalNotesStackedToCashbox() + 1, lifetime.getTotalNotesStackedToCashbox());
        assertEquals(lifetimeBefore.getTotalNotesRecognized() + 1, lifetime.getTotalNotesRecognized());
        NoteTableAudit noteTable = recycler.getSystemNoteTableAudit();
        assertEquals(8, noteTable.getMaximumNoteCount());
        assertEquals(stacked + 1, noteTable.getStackedData(0)[1]);

        accepting();
        // Index 2 (USD 2) is left out, so the inserted 2 is rejected and counted as a rejection of
        // a disabled document.
        recycler.setBanknoteEnables(new int[]{1, 3, 4, 5, 6, 7});
        device.send("note 2");
        events.awaitDocument(DocumentEvent.REJECTED, 3000);
        recycler.disableAcceptance();
        recycler.setBanknoteEnables(new int[]{1, 2, 3, 4, 5, 6, 7});
        assertTrue(((ScrPerformanceAudit) recycler.getSystemPerformanceAudit()).getTotalDocumentDisabledRejections() > 0);
        // Clearing is confirmed by a clearAuditCompleted event carrying true, after which the
        // counter reads 0.
        recycler.clearPerformanceAudit();
        assertTrue((Boolean) events.await("clearAuditCompleted", 3000));
        assertEquals(0, ((ScrPerformanceAudit) recycler.getSystemPerformanceAudit()).getTotalDocumentDisabledRejections());
    }

    @Test
    void insertedNotesAreEscrowedAndDisabledOnesRejected() throws Exception
    {
        accepting();
        Banknote note = escrow(20);
        assertEquals(20, note.getValue());
        assertEquals("USD 20", note.getValueString());
        recycler.returnDocument();
        // The returned document is compared by value string with the escrowed one.
        assertEquals(note.getValueString(), events.awaitDocument(DocumentEvent.RETURNED, 3000).getDocument().getValueString());
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.IDLE, 3000));

        recycler.disableAcceptance();
        // Enabling only 1 to 4 disables USD 20 in array slot 4, so an inserted 20 is rejected with
        // no document attached.
        recycler.setBanknoteEnables(new int[]{1, 2, 3, 4});
        assertFalse(recycler.getBanknoteTable()[4].isEnabled());
        accepting();
        device.send("note 20");
        assertNull(events.awaitDocument(DocumentEvent.REJECTED, 3000).getDocument());
        recycler.disableAcceptance();
        recycler.setBanknoteEnables(new int[]{1, 2, 3, 4, 5, 6, 7});
        // Index 8 is past the seven-entry table.
        assertThrows(DocumentIndexOutOfRangeException.class, () -> recycler.setBanknoteEnables(new int[]{8}));

        // With both timeout arguments set to 1, a note left in escrow is returned within the 4 s
        // wait. 30, 30 is restored after.
        recycler.setEscrowTimeout(1, 1);
        accepting();
        events.clear();
        escrow(10);
        events.awaitDocument(DocumentEvent.RETURNED, 4000);
        recycler.disableAcceptance();
        recycler.setEscrowTimeout(30, 30);

        // A note still in escrow when the cassette fills is returned as acceptance is disabled,
        // and the call ends once the device is idle again, though it stays disabled.
        accepting();
        events.clear();
        escrow(20);
        // "cassette full" disables the device while a 20 is in escrow.
        device.send("cassette full");
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISABLED, 3000));
        long start = System.currentTimeMillis();
        recycler.disableAcceptance();
        assertTrue(System.currentTimeMillis() - start < 3000, "disabling took " + (System.currentTimeMillis() - start) + " ms");
        // The note held at that moment is reported as REJECTED, not RETURNED.
        events.awaitDocument(DocumentEvent.REJECTED, 1000);
        device.send("cassette present");
        // With the cassette back and acceptance already off, the device settles at HOST_DISABLED.
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 3000));

        // A device that falls silent while acceptance is being disabled is polled again.
        accepting();
        // "power" silences the device just before disableAcceptance. Up to 20 s is allowed for the
        // library to notice and initialise again.
        device.send("power");
        recycler.disableAcceptance();
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 20000), "state " + recycler.getDeviceState());
    }

    @Test
    void escrowedNotesAreStackedOrReturned() throws Exception
    {
        // stackDocument with nothing in escrow is refused.
        assertThrows(OperationNotAllowedException.class, () -> recycler.stackDocument());
        int count = entry(2).getCount();
        accepting();
        // A 20 is recyclable, so stackDocument sends it to the recycler and entry 2 rises by one.
        assertTrue(escrow(20).isRecyclingEnabled());
        recycler.stackDocument();
        DocumentStatusEvent stacked = events.awaitDocument(DocumentEvent.STACKED, 3000);
        assertEquals(DocumentRoute.CUSTOMER_TO_RECYCLER, stacked.getRoute());
        assertEquals(count + 1, entry(2).getCount());

        events.clear();
        escrow(20);
        // stackDocumentToCassette sends even a recyclable 20 to the cassette, leaving entry 2 at
        // count + 1.
        recycler.stackDocumentToCassette();
        assertEquals(DocumentRoute.CUSTOMER_TO_CASSETTE, events.awaitDocument(DocumentEvent.STACKED, 3000).getRoute());
        assertEquals(count + 1, entry(2).getCount());

        events.clear();
        escrow(5);
        recycler.stackDocumentToRecycler();
        assertEquals(DocumentRoute.CUSTOMER_TO_RECYCLER, events.awaitDocument(DocumentEvent.STACKED, 3000).getRoute());
    }

    @Test
    void barcodeTicketsAreEscrowedWhileAccepting() throws Exception
    {
        accepting();
        device.send("barcode 1234567890");
        // With barcode acceptance off, a ticket raises no document event, and the device is still
        // IDLE 500 ms after it is turned on.
        assertTrue(events.all("documentStatusReported").isEmpty());
        recycler.setBarcodeAcceptanceEnabled(true);
        assertTrue(recycler.isBarcodeAcceptanceEnabled());
        Thread.sleep(500);
        assertEquals(DeviceState.IDLE, recycler.getDeviceState());
        device.send("barcode 1234567890");
        IDocument ticket = events.awaitDocument(DocumentEvent.ESCROWED, 3000).getDocument();
        assertInstanceOf(Barcode.class, ticket);
        assertEquals("1234567890", ((Barcode) ticket).getBarcodeValue());
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.ESCROWED, 3000));
        recycler.stackDocument();
        DocumentStatusEvent stacked = events.awaitDocument(DocumentEvent.STACKED, 3000);
        // stackDocument sends a ticket to the cassette, and the STACKED event still carries its
        // barcode value.
        assertEquals(DocumentRoute.CUSTOMER_TO_CASSETTE, stacked.getRoute());
        assertEquals("1234567890", ((Barcode) stacked.getDocument()).getBarcodeValue());
        // Turned off again, so the shared Recycler takes no barcodes in later tests.
        recycler.setBarcodeAcceptanceEnabled(false);
    }

    @Test
    void recyclerNoteTableEnablesAreSetAndCleared() throws Exception
    {
        // Enabling only entry 2 turns off recycling for entry 1. The call is made in
        // HOST_DISABLED, and the device settles back there.
        recycler.setRecyclerNoteTableEnables(new int[]{2});
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 5000));
        assertFalse(entry(1).isRecyclingEnabled());
        assertTrue(entry(2).isRecyclingEnabled());

        recycler.clearRecyclerNoteTableEnablesAsync();
        // The async forms report through their own completion events; a null error means the
        // enables are already applied when the next line reads them.
        assertNull(events.<AsyncCompletedEvent>await("clearRecyclerNoteTableEnablesCompleted", 10000).getError());
        assertFalse(entry(2).isRecyclingEnabled());

        recycler.setRecyclerNoteTableEnablesAsync(new int[]{1, 2});
        assertNull(events.<AsyncCompletedEvent>await("setRecyclerNoteTableEnablesCompleted", 10000).getError());
        // Both entries are enabled again for the tests that follow.
        assertTrue(entry(1).isRecyclingEnabled() && entry(2).isRecyclingEnabled());
        assertThrows(DocumentIndexOutOfRangeException.class, () -> recycler.setRecyclerNoteTableEnables(new int[]{8}));
    }

    @Test
    void notesAreDispensedByCountAndByValue() throws Exception
    {
        int twenties = entry(2).getCount();
        // One note more than the twenties held gives InsufficientFundsException.
        assertThrows(InsufficientFundsException.class, () -> recycler.dispenseByCount(2, twenties + 1));
        recycler.dispenseByCount(2, 2);
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISPENSING, 3000));
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 5000));
        // One DISPENSED event per note, both routed RECYCLER_TO_CUSTOMER, so the count is 2.
        assertEquals(2, events.all("documentStatusReported").stream()
                .filter(e -> ((DocumentStatusEvent) e).getEvent() == DocumentEvent.DISPENSED
                        && ((DocumentStatusEvent) e).getRoute() == DocumentRoute.RECYCLER_TO_CUSTOMER).count());
        assertEquals(twenties - 2, entry(2).getCount());
        // The summary's first document entry counts the two notes, with MOVE_SUCCESSFUL as the
        // termination condition.
        LastCashMovementSummary summary = recycler.getLastCashMovementSummary();
        assertEquals(DocumentRoute.RECYCLER_TO_CUSTOMER, summary.getRoute());
        assertEquals(TerminationCondtion.MOVE_SUCCESSFUL, summary.getTerminationCondition());
        assertEquals(2, summary.getDocumentEntries()[0].getDispensedToCustomerCount());
        // "take" has the customer remove the dispensed notes, and a RETRIEVED event follows for a
        // USD 20.
        device.send("take");
        assertEquals("USD 20", events.awaitDocument(DocumentEvent.RETRIEVED, 3000).getDocument().getValueString());

        int fives = entry(1).getCount();
        recycler.dispenseByCountAsync(1, 1);
        assertNull(events.<AsyncCompletedEvent>await("dispenseByCountCompleted", 10000).getError());
        assertEquals(fives - 1, entry(1).getCount());

        // 25 can be made as 20 + 5, but 3 cannot be made from fives and twenties.
        assertTrue(recycler.canDispenseValue(25));
        assertFalse(recycler.canDispenseValue(3));
        assertThrows(InsufficientFundsException.class, () -> recycler.dispenseByValue(3));
        // BEST_CHANGE pays 25 as one 20 and one 5. The twenties end 3 below the start (2 + 1) and
        // the fives 2 below (1 + 1).
        recycler.dispenseByValueAsync(25, PayoutAlgorithm.BEST_CHANGE);
        assertNull(events.<AsyncCompletedEvent>await("dispenseByValueCompleted", 10000).getError());
        assertEquals(twenties - 3, entry(2).getCount());
        assertEquals(fives - 2, entry(1).getCount());
    }

    @Test
    @Order(1)
    void bestFloatBreaksTheFullerDenomination() throws Exception
    {
        // Run first, while the fives are over 80% full: a float-minded payout of 20 takes four fives.
        int fives = entry(1).getCount(), twenties = entry(2).getCount();
        // BEST_FLOAT pays 20 as 4 × 5 and leaves the twenties alone. BEST_CHANGE below pays the
        // same 20 with a single twenty.
        recycler.dispenseByValue(20, PayoutAlgorithm.BEST_FLOAT);
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISPENSING, 3000));
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 10000));
        assertEquals(fives - 4, entry(1).getCount());
        assertEquals(twenties, entry(2).getCount());

        recycler.dispenseByValue(20, PayoutAlgorithm.BEST_CHANGE);
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISPENSING, 3000));
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 10000));
        assertEquals(twenties - 1, entry(2).getCount());
    }

    @Test
    void notesAreFloatedDownToTheCassette() throws Exception
    {
        int fives = entry(1).getCount();
        // Moves two fives from entry 1 to the cassette, passing through FLOATING_DOWN. The STACKED
        // event and the summary both give the route RECYCLER_TO_CASSETTE.
        recycler.floatDownByCount(1, 2);
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.FLOATING_DOWN, 3000));
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 5000));
        assertEquals(DocumentRoute.RECYCLER_TO_CASSETTE, events.awaitDocument(DocumentEvent.STACKED, 1000).getRoute());
        assertEquals(fives - 2, entry(1).getCount());
        assertEquals(DocumentRoute.RECYCLER_TO_CASSETTE, recycler.getLastCashMovementSummary().getRoute());

        recycler.floatDownByCountAsync(1, 1);
        assertNull(events.<AsyncCompletedEvent>await("floatDownByCountCompleted", 10000).getError());
        assertEquals(fives - 3, entry(1).getCount());
        // A count of 0 is refused with InsufficientFundsException.
        assertThrows(InsufficientFundsException.class, () -> recycler.floatDownByCount(1, 0));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void floatDownAllEmptiesTheRecycler() throws Exception
    {
        // Run last, as it leaves no notes to dispense.
        recycler.floatDownAllAsync();
        // Up to 30 s is allowed, as every note in both entries is moved.
        assertNull(events.<AsyncCompletedEvent>await("floatDownAllCompleted", 30000).getError());
        assertEquals(0, entry(1).getCount());
        assertEquals(0, entry(2).getCount());
        // With entry 1 empty, any dispense is refused.
        assertThrows(InsufficientFundsException.class, () -> recycler.dispenseByCount(1, 1));
    }

    @Test
    void unknownDocumentsAreMovedOut() throws Exception
    {
        // Refused while no unknown document is present.
        assertThrows(OperationNotAllowedException.class, () -> recycler.dispenseUnknownDocuments());
        // "unknown N" puts an unknown document in recycler N, which moves the device to
        // UNKNOWN_DOCUMENTS_DETECTED.
        device.send("unknown 1");
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.UNKNOWN_DOCUMENTS_DETECTED, 3000));
        assertTrue(recycler.getRecyclerStatus(1).isUnknownDocumentPresent());
        // The unknown document goes out through DISPENSING, and the flag on recycler 1 is then
        // cleared.
        recycler.dispenseUnknownDocuments();
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISPENSING, 3000));
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 5000));
        assertFalse(recycler.getRecyclerStatus(1).isUnknownDocumentPresent());

        // One call moves the unknown documents of both recyclers.
        device.send("unknown 1");
        device.send("unknown 2");
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.UNKNOWN_DOCUMENTS_DETECTED, 3000));
        recycler.floatDownUnknownDocumentsAsync();
        assertNull(events.<AsyncCompletedEvent>await("floatDownUnknownDocumentsCompleted", 10000).getError());
        assertFalse(recycler.getRecyclerStatus(1).isUnknownDocumentPresent());
        assertFalse(recycler.getRecyclerStatus(2).isUnknownDocumentPresent());
        assertEquals(DeviceState.HOST_DISABLED, recycler.getDeviceState());
        assertEquals(1, recycler.getLastCashMovementSummary().getUnknownDocumentsMovedCount());

        device.send("unknown 1");
        device.send("unknown 2");
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.UNKNOWN_DOCUMENTS_DETECTED, 3000));
        recycler.dispenseUnknownDocumentsAsync();
        assertNull(events.<AsyncCompletedEvent>await("dispenseUnknownDocumentsCompleted", 10000).getError());
        assertFalse(recycler.getRecyclerStatus(1).isUnknownDocumentPresent());
        assertFalse(recycler.getRecyclerStatus(2).isUnknownDocumentPresent());
        assertEquals(DeviceState.HOST_DISABLED, recycler.getDeviceState());
    }

    @Test
    void cancelStopsARunningMovement() throws Exception
    {
        int fives = entry(1).getCount();
        // Asks for 8 fives and cancels once dispensing starts. The completion event is marked
        // cancelled, and fewer than 8 fives leave.
        recycler.dispenseByCountAsync(1, 8);
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISPENSING, 3000));
        recycler.cancelAsync();
        AsyncCompletedEvent completed = events.await("dispenseByCountCompleted", 10000);
        assertTrue(completed.isCancelled());
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 5000));
        assertTrue(entry(1).getCount() > fives - 8);
        assertEquals(TerminationCondtion.CANCELLED_BY_HOST, recycler.getLastCashMovementSummary().getTerminationCondition());

        recycler.floatDownByCount(1, 8);
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.FLOATING_DOWN, 3000));
        recycler.cancelNoteMovement();
        // The note in transit is finished before the device comes to rest.
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.FLOATING_DOWN, 3000));
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 3000));
        // The synchronous cancel ends with the same CANCELLED_BY_HOST condition as the async one.
        assertEquals(TerminationCondtion.CANCELLED_BY_HOST, recycler.getLastCashMovementSummary().getTerminationCondition());
    }

    @Test
    void deviceConditionsAreReportedOnce() throws Exception
    {
        // Removing the cassette raises REMOVED and disables the device with reason
        // CASSETTE_REMOVED.
        device.send("cassette removed");
        assertEquals(CassetteStatus.REMOVED, events.await("cassetteStatusChanged", 3000));
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISABLED, 3000));
        assertEquals(DisabledReason.CASSETTE_REMOVED, recycler.getDisabledReason());
        assertEquals(CassetteStatus.REMOVED, recycler.getCassetteStatus());
        device.send("cassette present");
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 3000));
        // Events raised with a state change are released just after it.
        events.await("cassetteStatusChanged", (CassetteStatus status) -> status == CassetteStatus.PRESENT, 3000);
        // Exactly two cassette events, REMOVED then PRESENT, so each change is reported once.
        assertEquals(2, events.all("cassetteStatusChanged").size());

        device.send("transport open");
        assertEquals(TransportStatus.OPENED, events.await("transportStatusChanged", 3000));
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISABLED, 3000));
        assertEquals(DisabledReason.TRANSPORT_OPENED, recycler.getDisabledReason());
        device.send("transport closed");
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 3000));
        assertEquals(TransportStatus.CLOSED, recycler.getTransportStatus());

        device.send("cheat");
        events.await("cheatDetected", 3000);
        Thread.sleep(600);
        // Still one cheat event after 600 ms, so the condition is not reported again.
        assertEquals(1, events.all("cheatDetected").size());

        int fives = entry(1).getCount();
        // "missing 1 2" reports two notes missing from entry 1. One MissingNotesEvent totals 2,
        // and the count of fives drops by 2.
        device.send("missing 1 2");
        MissingNotesEvent missing = events.await("missingNotesReported", 3000);
        assertEquals(2, missing.getTotalDocumentsMissing());
        assertEquals(fives - 2, entry(1).getCount());
        Thread.sleep(600);
        assertEquals(1, events.all("missingNotesReported").size());

        // A jam location query left unanswered gives an unknown location.
        device.send("jam silent");
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISABLED, 5000));
        assertEquals(DisabledReason.JAMMED_UNKNOWN_LOCATION, recycler.getDisabledReason());
        // A plain "jam" gets an answer. The reason may first read otherwise, so it is polled for
        // up to 5 s until it reads JAMMED_IN_RECYCLER_TRANSPORT.
        device.send("jam");
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISABLED, 3000));
        long end = System.currentTimeMillis() + 5000;
        while (recycler.getDisabledReason() != DisabledReason.JAMMED_IN_RECYCLER_TRANSPORT && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(DisabledReason.JAMMED_IN_RECYCLER_TRANSPORT, recycler.getDisabledReason());
        // An open transport, then "power", gives one transportOpenedWhilePoweredOff after the
        // device comes back. It stays DISABLED until the transport is closed.
        device.send("transport open");
        device.send("power");
        events.await("transportOpenedWhilePoweredOff", 20000);
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISABLED, 10000));
        device.send("transport closed");
        assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 3000));
        assertEquals(1, events.all("transportOpenedWhilePoweredOff").size());
    }

    @Test
    void rawMessagesGetTheDevicesReply() throws Exception
    {
        // The reply is checked bytewise: byte 1 must be 0x0B, and byte 2 masked with 0xF0 must be
        // 0x20.
        RawMessageResponse response = recycler.sendRawMessage(new byte[]{0x10, 0x00, 0x10, 0x00});
        assertTrue(response.wasAcknowledged());
        assertEquals(0x0B, response.getResponse()[1]);
        assertEquals(0x20, response.getResponse()[2] & 0xF0);
        // An empty message fails with exactly this text. A message starting 0x90 is refused too,
        // and a valid message still gets acknowledged afterwards.
        InvalidMessageException empty = assertThrows(InvalidMessageException.class, () -> recycler.sendRawMessage(new byte[0]));
        assertEquals("SendRawMessage: Message length cannot be '0'.", empty.getMessage());
        assertThrows(InvalidMessageException.class, () -> recycler.sendRawMessage(new byte[]{(byte) 0x90, 0x00}));
        assertTrue(recycler.sendRawMessage(new byte[]{0x10, 0x00, 0x10, 0x00}).wasAcknowledged());
    }

    @Test
    void theDebugLogRecordsExchangesAndEvents() throws Exception
    {
        // Joins the text of every file under the log folder; an unreadable file counts as empty.
        // The exchanges from the @BeforeAll open are already there, whatever the test order.
        try (Stream<Path> files = Files.walk(logFolder))
        {
            String log = files.filter(Files::isRegularFile).map(p -> {
                try { return Files.readString(p); } catch (Exception ex) { return ""; }
            }).reduce("", String::concat);
            assertTrue(log.contains("DeviceStateChanged"), log);
            assertTrue(log.contains("02-0A-7"), log);
        }
    }
}
