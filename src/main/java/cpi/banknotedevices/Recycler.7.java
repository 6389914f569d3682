package cpi.banknotedevices;

import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.OutboundEventController;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.events.DeviceStateEvent;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.NegativeAcknowledgementException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsMessageType;
import cpi.banknotedevices.presentation.EbdsType7Command;
import cpi.banknotedevices.presentation.JammedReason;
import cpi.banknotedevices.transport.EbdsMessenger;
import cpi.banknotedevices.transport.IMessageListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Recycler device driven by EBDS messages. Poll replies go through processReply, which updates
 * state, raises events and runs initialization tasks.
 */
public class Recycler implements IRecycler, IMessageListener {

    private EbdsMessenger _messenger;
    private final OutboundEventController _eventController;

    private List<RecyclerNoteTableEntry> _lstSCRNoteTable;
    private List<Banknote> _lstBanknoteTable;
    private DeviceCapabilities _deviceCapabilities;

    // Document whose event has not been acknowledged yet
    private IDocument _docEventNotAcked;
    /**
     * Last jam location reported in a state-change event. It is only ever set to a value other
     * than NO_JAM.
     */
    private JammedReason _eJammedReason;

    /**
     * Counts replies up to 2. Until then processReply does only minimal handling.
     */
    private int _iPollCount;
    private boolean _bInitializationLock;
    private boolean _bNeedToEnableNoteRetrievedFeature;
    private boolean _bNeedToFetchSCRNoteTable;
    private boolean _bNeedToFetchBanknoteTable;
    private boolean _bNeedToSetBanknoteEnables;
    /**
     * Set when an escrow summary arrived while the recycler note table was outdated.
     */
    private boolean _bSkipInternalCountAdjustmentForEscrowSummary;
    /**
     * Set when a missing-notes report arrived while the recycler note table was outdated.
     */
    private boolean _bSkipInternalCountAdjustmentForMissingSummary;

    private boolean _bIsMultiVariantCurrencyInstalled;
    private boolean _bAreMultipleCurrenciesBeingRecycled;

    /**
     * Jammed replies left before the next jam location query; reset to 4 after each query.
     */
    private int _iJamLocationTestInterval = 4;

    private int _iInitializationAttemptFailedCount;

    private final STRUCT_DispenseByValueDetails _stDispenseByValueDetails = new STRUCT_DispenseByValueDetails();
    private final STRUCT_FloatDownAllDetails _stFloatDownAllDetails = new STRUCT_FloatDownAllDetails();
    private final STRUCT_ProcessUnknownDocumentsDetails _stProcessUnknownDocumentsDetails = new STRUCT_ProcessUnknownDocumentsDetails();

    private IDocument _docInTransaction;

    private DeviceState _deviceState;

    @Override
    public void stackDocument() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException {
        if (_deviceState != DeviceState.ESCROWED) {
            OperationNotAllowedException ex = new OperationNotAllowedException("StackDocument", _deviceState);
            Logger.log(ex);
            throw ex;
        }

        // When multi-note escrow is supported, the cassette/recycler choice is skipped entirely.
        if (_deviceCapabilities != null && _deviceCapabilities.isMultiNoteEscrowSupported()) {
            stackDocumentToEscrow();
        } else {
            boolean bIsRecycled = false;
            // Defaults to full, so a note with no banknote, recycling disabled, or no note table
            // entry goes to the cassette.
            boolean bIsRecyclerFull = true;

            // Grab the _banknote for the inserted _document
            Banknote banknoteTmp = (Banknote) _docInTransaction;

            if (banknoteTmp != null) {
                bIsRecycled = banknoteTmp.isRecyclingEnabled();

                if (bIsRecycled) {
                    // Find the note's recycler note table entry
                    RecyclerNoteTableEntry recyclerEntryTmp =
                            Util.findRecyclerNoteTableEntry(banknoteTmp.getValueString(), _lstSCRNoteTable);

                    if (recyclerEntryTmp != null) {
                        bIsRecyclerFull = recyclerEntryTmp.isRecyclerFull();
                    }

                }
            }

            // If the _document is notRecyclable OR the _document is enabled for recyclable but the recyclable hoppers are full.
            if (!bIsRecycled || bIsRecyclerFull) {
                stackDocumentToCassette();
            } else {
                stackDocumentToRecycler();
            }
        }
    }

    @Override
    public void stackDocumentToCassette() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException {
        try {
            if (_deviceState != DeviceState.ESCROWED) {
                OperationNotAllowedException ex = new OperationNotAllowedException("StackDocumentToCassette", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            byte[] arrHostDataBytes = _messenger.getStandardPoll().getHostData();
            // Only the cassette path sets bit 0x20 in the second host data byte. The last argument
            // also differs between paths: 0 here, 1 for recycler, 2 for escrow, 4 for storing
            // escrowed documents.
            arrHostDataBytes[1] |= 0x20;

            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 0);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

            // A null reply throws here and never reaches processReply, so it does not count toward
            // the five-null re-initialization.
            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to StackDocumentToCassette");
                Logger.log(invEx);
                throw invEx;
            } else if (msgReply.isNak()) {
                NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                        String.format("'%s' was negatively acknowledged while in device state '%s'",
                                "StackDocumentToCassette",
                                _deviceState),
                        "StackDocumentToCassette");
                Logger.log(nakEx);
                throw nakEx;
            } else {
                processReply(msgHost, msgReply);
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during stackDocumentToCassette", ex);
        }
    }

    @Override
    public void stackDocumentToEscrow() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException {
        try {
            if (_deviceState != DeviceState.ESCROWED) {
                OperationNotAllowedException ex = new OperationNotAllowedException("StackDocumentToEscrow", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            byte[] arrHostDataBytes = _messenger.getStandardPoll().getHostData();
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 2);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to StackDocumentToEscrow");
                Logger.log(invEx);
                throw invEx;
            } else if (msgReply.isNak()) {
                NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                        String.format("'%s' was negatively acknowledged while in device state '%s'",
                                "StackDocumentToEscrow",
                                _deviceState),
                        "StackDocumentToEscrow");
                Logger.log(nakEx);
                throw nakEx;
            } else {
                processReply(msgHost, msgReply);
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during stackDocumentToEscrow", ex);
        }
    }

    @Override
    public void stackDocumentToRecycler() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException {
        try {
            if (_deviceState != DeviceState.ESCROWED) {
                OperationNotAllowedException ex = new OperationNotAllowedException("StackDocumentToRecycler", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            byte[] arrHostDataBytes = _messenger.getStandardPoll().getHostData();
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 1);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to StackDocumentToRecycler");
                Logger.log(invEx);
                throw invEx;
            } else if (msgReply.isNak()) {
                NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                        String.format("'%s' was negatively acknowledged while in device state '%s'",
                                "StackDocumentToRecycler",
                                _deviceState),
                        "StackDocumentToRecycler");
                Logger.log(nakEx);
                throw nakEx;
            } else {
                processReply(msgHost, msgReply);
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during stackDocumentToRecycler", ex);
        }
    }

    @Override
    public void storeEscrowedDocuments() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException {
        try {
            // Storing escrowed documents is allowed only while an escrow session is idle,
            // host-disabled or full.
            switch (_deviceState) {
                case IDLE_IN_ESCROW_SESSION:
                case HOST_DISABLED_IN_ESCROW_SESSION:
                case ESCROW_STORAGE_FULL:
                    byte[] arrHostDataBytes = _messenger.getStandardPoll().getHostData();
                    EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 4);
                    EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

                    if (msgReply == null) {
                        InvalidMessageException invEx = new InvalidMessageException("NULL response to StoreEscrowedDocuments");
                        Logger.log(invEx);
                        throw invEx;
                    } else if (msgReply.isNak()) {
                        NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                                String.format("'%s' was negatively acknowledged while in device state '%s'",
                                        "StoreEscrowedDocuments",
                                        _deviceState),
                                "StoreEscrowedDocuments");
                        Logger.log(nakEx);
                        throw nakEx;
                    } else {
                        processReply(msgHost, msgReply);
                    }
                    break;
                default:
                    OperationNotAllowedException ex = new OperationNotAllowedException("StoreEscrowedDocuments", _deviceState);
                    Logger.log(ex);
                    throw ex;
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during storeEscrowedDocuments", ex);
        }
    }

    private boolean areBanknoteTablesComplete() {
        return !_bNeedToFetchSCRNoteTable && !_bNeedToFetchBanknoteTable;
    }

    /**
     * Initialization is complete once both tables are fetched, enables are set, the note-retrieved
     * feature is on and capabilities are known.
     */
    private boolean isInitializationComplete() {
        return areBanknoteTablesComplete()
                && !_bNeedToSetBanknoteEnables
                && !_bNeedToEnableNoteRetrievedFeature
                && _deviceCapabilities != null;
    }

    /**
     * True only in idle, disabled and power-up states, including their escrow-session variants.
     */
    private boolean isSafeToSendBasicQueries() {
        switch (_deviceState) {
            case IDLE:
            case IDLE_IN_ESCROW_SESSION:
            case HOST_DISABLED:
            case HOST_DISABLED_IN_ESCROW_SESSION:
            case ESCROW_STORAGE_FULL:
            case POWERING_UP:
            case DISABLED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Counts null replies passed to processReply. Any non-null reply resets it to 0, and five in a
     * row re-initialize the system state.
     */
    private int _iConsecutiveNullResponses = 0;

    private void processReply(EbdsMessage host, EbdsMessage reply) {
        try {
            if (reply == null) {
                _iConsecutiveNullResponses++;

                if (_iConsecutiveNullResponses >= 5) {
                    initSystemState();
                }

                return;
            }

            _iConsecutiveNullResponses = 0;

            // A NAK ends processing with no state change. A download reply only switches the state
            // to DOWNLOADING.
            if (reply.isNak() || reply.getMessageType() == EbdsMessageType.DOWNLOAD) {
                if (reply.getMessageType() == EbdsMessageType.DOWNLOAD) {
                    setDeviceState(DeviceState.DOWNLOADING);
                }

                return;
            }

            // The first two non-null, non-NAK, non-download replies are handled only in part. Only
            // document status and a transport-opened-while-powered-off event are processed. No
            // state change, report or initialization step runs for them.
            if (_iPollCount < 2)
            {
                _iPollCount++;

                // Process minimal reply info to get device state ready to support queries.
                if (reply.isStacked() || reply.isDispensed() || reply.isRetrieved()) {
                    processReply_DocumentStatus(reply);
                }

                if (reply.isTransportOpen() && reply.isPowerUp()) {
                    Logger.log("TransportOpenedWhilePoweredOff", _eventController.getListenerCount());
                    _eventController.raiseEvent("transportOpenedWhilePoweredOff", null);
                }

                return;
            }
            DisabledReason disabledReason_Previous = getDisabledReason();
            DeviceState deviceState_Previous = _deviceState;

            // Hold all events that are raised in following processReply calls.
            _eventController.setHoldEvents(true);

            processReply_CassetteTransport(reply);

            // The unacknowledged document event survives only a power-up reply that is not
            // escrowed.
            if (!reply.isPowerUp() || reply.isEscrowed()) {
                // Clear the unacknowledged document event.
                _docEventNotAcked = null;
            }

            processReply_DocumentStatus(reply);
            processReply_MiscResponses(reply);
            processReply_DeviceState(host, reply);

            // -------------------------------------------------
            // Raise all held events
            // -------------------------------------------------
            _eventController.setHoldEvents(false);

            // Dont process the missing notes summary yet if the scrnote table is outdated
            if (reply.isMissingNotesReportReady()) {
                // If the recycler note table is outdated, the missing-notes report is skipped, and
                // the flag records that its store counts must not be adjusted later.
                if (!_bNeedToFetchSCRNoteTable) {
                    processMissingNotesDetected(_lstSCRNoteTable);
                    _bSkipInternalCountAdjustmentForMissingSummary = false;
                } else {
                    _bSkipInternalCountAdjustmentForMissingSummary = true; // cant allow processMissingNotesDetected to update stores
                }
            }

            // Dont process the escrow summary yet if one or both of the banknote and scrnote tables is outdated
            if (reply.isEscrowSessionReportReady()) {
                // The escrow summary needs both tables to be current. If only the banknote table
                // is outdated, the report is left unprocessed and the skip flag keeps its previous
                // value.
                if (!_bNeedToFetchSCRNoteTable && !_bNeedToFetchBanknoteTable) {
                    processEscrowSessionSummaryReport(_lstSCRNoteTable, _lstBanknoteTable);
                    _bSkipInternalCountAdjustmentForEscrowSummary = false;
                } else if (_bNeedToFetchSCRNoteTable)
                {
                    _bSkipInternalCountAdjustmentForEscrowSummary = true; // cant allow processEscrowSessionSummaryReport to update stores
                }
            }

            //----------------------------------------------------------------
            // Device state actions
            //
            //  Perform any updates for pending operations if required.
            // -------------------------------------------------
            if (_iInitializationAttemptFailedCount >= 10) {
                Logger.log("Unable to initialize the API. Intermittent communications are probably to blame.");
                close();
                return;
            }

            switch (_deviceState) {
                case IDLE:
                case HOST_DISABLED:
                    // Unknown-document processing ends whenever the device returns to idle or
                    // host-disabled.
                    _stProcessUnknownDocumentsDetails.active = false;
                    break;

                case POWERING_UP:
                    // Enable the note-retrieved feature on power up, if needed
                    if (_bNeedToEnableNoteRetrievedFeature && !_bInitializationLock) {
                        _bInitializationLock = true;

                        if (enableNoteRetreivedFeature()) {
                            _bNeedToEnableNoteRetrievedFeature = false;
                        } else {
                            _iInitializationAttemptFailedCount++;
                        }

                        _bInitializationLock = false;
                    }
                    break;

                case FAILURE:
                    // If we've fallen into a Failure we need to reset all run-down operations
                    _stDispenseByValueDetails.active = false;
                    _stFloatDownAllDetails.active = false;
                    _stProcessUnknownDocumentsDetails.active = false;

                    break;

                case DISABLED:
                    // An event is raised only when the device was already disabled for some reason
                    // and that reason has changed.
                    if (disabledReason_Previous != DisabledReason.NOT_DISABLED
                            && disabledReason_Previous != getDisabledReason()) {
                        Logger.log("DeviceStateChanged", _eventController.getListenerCount(),
                                String.format("Device State = %s : Disabled Reason changed from %s to %s",
                                _deviceState, disabledReason_Previous, getDisabledReason()));

                        _eventController.raiseEvent("deviceStateChanged", new DeviceStateEvent(this, _deviceState));
                    }

                    if (reply.isJammed()) {
                        // Throttle attempts to update jam location
                        if (_iJamLocationTestInterval-- <= 0) {
                            JammedReason eJamLocTmp = determineJammedReason();

                            // A NO_JAM result never replaces the stored reason, so the last real
                            // jam location is kept.
                            if (_eJammedReason != eJamLocTmp && eJamLocTmp != JammedReason.NO_JAM) {
                                Logger.log("DeviceStateChanged", _eventController.getListenerCount(),
                                        String.format("Device State = %s : Jam Location changed from %s to %s",
                                        _deviceState, _eJammedReason, eJamLocTmp));

                                _eJammedReason = eJamLocTmp;

                                _eventController.raiseEvent("deviceStateChanged", new DeviceStateEvent(this, _deviceState));
                            }

                            _iJamLocationTestInterval = 4;
                        }
                    }

                    break;

                case INITIALIZING:
                    // If any of these tasks are neccessary, attempt to complete them one at a time.
                    if (_deviceCapabilities == null && !_bInitializationLock) {
                        if (!fetchDeviceCapabilities()) {
                            _iInitializationAttemptFailedCount++;
                        }
                    }
                    if (_bNeedToFetchBanknoteTable && !_bInitializationLock) {
                        _bInitializationLock = true;

                        // Passes true only when the reply is neither escrowed nor reporting full
                        // escrow storage.
                        if (fetchBanknoteTable(!reply.isEscrowed() && !reply.isEscrowStorageFull())) {
                            _bNeedToFetchBanknoteTable = false;

                            /*
                             * To determine if we're installed for Multi Variant Currency we can look for unique
                             * ISO values in the Banknote table.
                             */
                            List<String> lstCurrencyCodes = new ArrayList<>();

                            for (Banknote note : _lstBanknoteTable) {
                                if (!lstCurrencyCodes.contains(note.getISO())) {
                                    lstCurrencyCodes.add(note.getISO());
                                }
                            }

                            // One distinct ISO code means a single currency. For example, three
                            // notes with two different codes give true.
                            _bIsMultiVariantCurrencyInstalled = lstCurrencyCodes.size() > 1;
                        } else {
                            _iInitializationAttemptFailedCount++;
                        }

                        _bInitializationLock = false;
                    }

                    if (_bNeedToFetchSCRNoteTable && !_bInitializationLock) {
                        _bInitializationLock = true;

                        if (fetchRecyclerNoteTable(!reply.isEscrowed() && !reply.isEscrowStorageFull())) {
                            _bNeedToFetchSCRNoteTable = false;

                            /*
                             * Now that we know about the different Banknotes and RecyclerCurrencies,
                             * let's see if we're recycling more than one currency
                             */
                            List<String> lstCurrencyCodes = new ArrayList<>();

                            for (RecyclerNoteTableEntry note : _lstSCRNoteTable) {
                                if (note.isRecyclingEnabled() && !lstCurrencyCodes.contains(note.getISO())) {
                                    lstCurrencyCodes.add(note.getISO());
                                }
                            }

                            // Only recycling-enabled entries count, so a second currency that is
                            // present but not recycled leaves this false.
                            _bAreMultipleCurrenciesBeingRecycled = lstCurrencyCodes.size() > 1;
                        } else {
                            _iInitializationAttemptFailedCount++;
                        }

                        _bInitializationLock = false;
                    }

                    // Enables wait for the banknote table. Every table entry's index is enabled.
                    // On any exception the flag stays set, and the step is retried on a later
                    // reply.
                    if (_bNeedToSetBanknoteEnables && !_bNeedToFetchBanknoteTable && !_bInitializationLock) {
                        _bInitializationLock = true;
                        int[] arrBanknoteEnables = new int[_lstBanknoteTable.size()];

                        for (int i = 0; i < _lstBanknoteTable.size(); i++) {
                            arrBanknoteEnables[i] = _lstBanknoteTable.get(i).getIndex();
                        }

                        try {
                            setBanknoteEnables(arrBanknoteEnables, true);
                            _bNeedToSetBanknoteEnables = false;
                        } catch (Exception e) {
                            // Do nothing. The task will be reattempted on a later processReply call.
                        }

                        _bInitializationLock = false;
                    }

                    // If the call to enableNoteRetreivedFeature failed the first time,
                    // and we are still in the initialization state processReply will attempt to call it again.
                    if (_bNeedToEnableNoteRetrievedFeature && !_bInitializationLock) {
                        _bInitializationLock = true;

                        if (enableNoteRetreivedFeature()) {
                            _bNeedToEnableNoteRetrievedFeature = false;
                        } else {
                            _iInitializationAttemptFailedCount++;
                        }

                        _bInitializationLock = false;
                    }

                    break;

                default:
                    break;
            }

        } catch (Exception ex) {
            Logger.log("Exception during processReply", ex);
        }
    }

    /**
     * Precedence is removed, then full, then present. A missing cassette is never reported as
     * full.
     */
    private void processReply_CassetteTransport(EbdsMessage reply) throws NoSuchFieldException {
        // Determine cassette status from poll reply.
        if (!reply.isCassettePresent()) {
            setCassetteStatus(CassetteStatus.REMOVED);
        } else if (reply.isCassetteFull()) {
            setCassetteStatus(CassetteStatus.FULL);
        } else {
            setCassetteStatus(CassetteStatus.PRESENT);
        }

        // Determine transport status from poll reply.
        setTransportStatus(reply.isTransportOpen() ? TransportStatus.OPENED : TransportStatus.CLOSED);
    }
}
