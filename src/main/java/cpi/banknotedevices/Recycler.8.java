package cpi.banknotedevices;

import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.OutboundEventController;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.events.BoolResponseEvent;
import cpi.banknotedevices.events.DocumentStatusEvent;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsMessageType;
import cpi.banknotedevices.presentation.EbdsType7Command;
import cpi.banknotedevices.presentation.JammedReason;
import cpi.banknotedevices.transport.IMessageListener;
import java.util.Calendar;
import java.util.List;

/**
 * Turns each poll reply from the recycler into document status events, misc responses and a device
 * state.
 */
public class Recycler implements IRecycler, IMessageListener {
    private final OutboundEventController _eventController;

    /**
     * When null, note counts and full or empty flags are not tracked.
     */
    private List<RecyclerNoteTableEntry> _lstSCRNoteTable;

    // Starts at the minimum value until a power up has been seen
    private long _dtPowerUpTimestamp = Long.MIN_VALUE;
    /**
     * The stacked or dispensed document whose event still awaits acknowledgement. While set,
     * stacked replies raise nothing and dispensed replies only clear the shadow configuration.
     */
    private IDocument _docEventNotAcked;
    private JammedReason _eJammedReason;
    private boolean _bAreAllBanknotesDisabled;

    /**
     * Reset to 4 whenever a reply reports no jam.
     */
    private int _iJamLocationTestInterval = 4;

    /**
     * Counts down one per reply after power up. While above zero, disabled replies keep the
     * current state.
     */
    private int _iSuppressDisabledPollsAfterPowerUpCounter;

    // Holds back initialization until the device no longer reports disabled
    private boolean _bWaitForDisabledToClearBeforeResumingInit;

    private boolean _IsMultiEscrow;

    /**
     * Each of these operation details carries an active flag. The device-state pass advances the
     * operation only when that flag is set.
     */
    private final STRUCT_DispenseByValueDetails _stDispenseByValueDetails = new STRUCT_DispenseByValueDetails();
    private final STRUCT_FloatDownAllDetails _stFloatDownAllDetails = new STRUCT_FloatDownAllDetails();
    private final STRUCT_ProcessUnknownDocumentsDetails _stProcessUnknownDocumentsDetails = new STRUCT_ProcessUnknownDocumentsDetails();

    /**
     * Cleared after an escrowed event is raised. Set again by any reply that does not qualify for
     * one.
     */
    private boolean _bCanRaiseEscrowEvent;


    /**
     * Document currently being operated on in the current transaction
     */
    private IDocument _docInTransaction;

    /**
     * NO_ROUTE whenever no route applies, including right after a document is escrowed, stacked,
     * rejected or retrieved.
     */
    private DocumentRoute _docInTransactionRoute;

    /**
     * The last state set. Several branches reuse it to keep the state unchanged.
     */
    private DeviceState _deviceState;

    /**
     * Analyzes recycler poll states. Events such as document stacked and escrowed are handled here.
     */
    private void processReply_DocumentStatus(EbdsMessage reply) throws
            NoSuchFieldException, Exception {
        // The escrowed event is raised once per escrow. Any reply that is not an escrowed extended
        // recycler poll after initialization re-arms it. The document is still rebuilt on every
        // escrowed poll, even when the event is held back.
        if (
            reply.isEscrowed() &&
            isInitializationComplete() &&
            reply.getMessageType() == EbdsMessageType.EXTENDED && reply.getSubtype()
                    == EbdsType7Command.RECYCLER_POLL.getByteValue()
        ) {
            _docInTransaction = buildDocumentObject(reply);
            _docInTransactionRoute = DocumentRoute.NO_ROUTE;
            if (_bCanRaiseEscrowEvent) {
                Logger.log(
                      "DocumentStatusReported",
                      _eventController.getListenerCount(),
                      String.format(
                            "Document Status = %s; %s",
                            DocumentEvent.ESCROWED,
                            _docInTransaction != null ? _docInTransaction.toString() : "NULL"
                      )
                );
                _eventController.raiseEvent(
                        "documentStatusReported",
                        new DocumentStatusEvent(
                        this,
                        DocumentEvent.ESCROWED,
                        _docInTransaction,
                        _docInTransactionRoute
                ));
            }

            _bCanRaiseEscrowEvent = false;

        } else {
            _bCanRaiseEscrowEvent = true;
        }



        // Raise the document stacked event
        if (reply.isStacked() && _docEventNotAcked == null) {
            // This only runs while no stacked or dispensed document is waiting for
            // acknowledgement. Setting _docEventNotAcked below keeps repeated stacked replies from
            // raising the event again while it stays set.
            loadShadowConfigurationIfApplicable();

            IDocument docTmp = buildDocumentObject(reply);
            // The escrowed document leaves the transaction and becomes the one waiting for
            // acknowledgement.
            _docInTransaction = null;
            _docInTransactionRoute = DocumentRoute.NO_ROUTE;
            _docEventNotAcked = docTmp;

            DocumentRoute docRouteTmp;
            switch (reply.getRecyclerDirection()) {
                case ESCROW_TO_RECYCLER:
                    docRouteTmp = DocumentRoute.CUSTOMER_TO_RECYCLER;
                    break;
                case RECYCLER_TO_CASHBOX:
                    docRouteTmp = DocumentRoute.RECYCLER_TO_CASSETTE;
                    break;
                case ESCROW_TO_ESCROW_STORAGE:
                    docRouteTmp = DocumentRoute.CUSTOMER_TO_ESCROW_STORAGE;
                    break;
                default:
                    // With multiple escrow, an unrecognized direction means a note is moving from
                    // escrow storage to inventory. The event then carries no document.
                    if (_IsMultiEscrow) {
                        docRouteTmp = DocumentRoute.ESCROW_STORAGE_TO_INVENTORY;
                        docTmp = null;
                    } else {
                        docRouteTmp = DocumentRoute.CUSTOMER_TO_CASSETTE;
                    }
                    break;
            }

            // Moves into or out of escrow storage never touch the recycler note table.
            switch (docRouteTmp) {
                case CUSTOMER_TO_ESCROW_STORAGE:
                    break;
                case ESCROW_STORAGE_TO_INVENTORY:
                    break;
                default:
                    // Update the recycler note table
                    if (_lstSCRNoteTable != null && docTmp != null) {
                        // The Shadow Configuration document value string can be compared to the Recycler note table.
                        RecyclerNoteTableEntry entryTmp = Util.findRecyclerNoteTableEntry(
                                docTmp.getValueString(),
                                _lstSCRNoteTable
                        );
                        // Counts change only for entries with recycling enabled. Notes to the
                        // cassette leave the count as is but still refresh the flags.
                        if (entryTmp != null && entryTmp.isRecyclingEnabled()) {
                            // Update the count of stacked notes
                            switch (reply.getRecyclerDirection()) {
                                case ESCROW_TO_RECYCLER:
                                    entryTmp.addCount(1);
                                    break;
                                case RECYCLER_TO_CASHBOX:
                                    entryTmp.subtractCount(1);
                                    break;
                                default:
                                    break;
                            }
                            // Set recycler full and empty flags
                            entryTmp.setRecyclerEmpty(entryTmp.getCount() == 0);
                            // Full means the count equals the capacity exactly. With a capacity of
                            // 30, a count of 30 is full and 29 is not.
                            entryTmp.setRecyclerFull(entryTmp.getCount() == entryTmp.getCapacity());
                        }
                    }
                    break;
            }

            Logger.log(
                    "DocumentStatusReported",
                    _eventController.getListenerCount(),
                    String.format(
                            "Document Status = %s; %s",
                            DocumentEvent.STACKED,
                            docTmp != null ? docTmp.toString() : "NULL"
                    )
            );
            _eventController.raiseEvent(
                    "documentStatusReported",
                    new DocumentStatusEvent(
                            this,
                            DocumentEvent.STACKED,
                            docTmp,
                            docRouteTmp
                    )
            );
        }

        if (reply.isRejected()) {
            // The rejected event reports whatever document is still in transaction, with no route.
            _docInTransactionRoute = DocumentRoute.NO_ROUTE;
            loadShadowConfigurationIfApplicable();
            Logger.log(
                    "DocumentStatusReported",
                    _eventController.getListenerCount(),
                    String.format(
                            "Document Status = %s; %s",
                            DocumentEvent.REJECTED,
                            _docInTransaction != null ? _docInTransaction.toString() : "NULL"
                    )
            );
            _eventController.raiseEvent(
                    "documentStatusReported",
                    new DocumentStatusEvent(
                            this,
                            DocumentEvent.REJECTED,
                            _docInTransaction,
                            _docInTransactionRoute
                    )
            );

            // No document is expected in transaction at a reject. A leftover one is only logged,
            // after the event, and is left in place.
            if (_docInTransaction != null) {
                Logger.log(String.format(
                        "RUN TIME EXCEPTION - Document object is not null during the rejected event; %s",
                        _docInTransaction.toString()
                ));
            }
        }

        // Raise the dispensed event
        if (
                reply.getMessageType() == EbdsMessageType.EXTENDED &&
                reply.getSubtype() == EbdsType7Command.RECYCLER_POLL.getByteValue() &&
                reply.isDispensed()
        ) {
            // A dispensed reply while a document still awaits acknowledgement raises no event and
            // only clears the shadow configuration.
            if (_docEventNotAcked != null) {
                clearShadowConfiguration();
            } else {
                loadShadowConfigurationIfApplicable();
                _docInTransaction = buildDocumentObject(reply);
                _docInTransactionRoute = DocumentRoute.RECYCLER_TO_CUSTOMER;
                _docEventNotAcked = _docInTransaction;
                // Only the first entry with a matching value string is decremented. Unlike the
                // stacked path, this does not depend on recycling being enabled.
                if (_lstSCRNoteTable != null && _docInTransaction != null) {
                    for (var entry : _lstSCRNoteTable) {
                        if (entry.getValueString().equals(_docInTransaction.getValueString())) {
                            // Update the count of stacked notes
                            entry.subtractCount(1);
                            // Set recycler full and empty flags
                            entry.setRecyclerEmpty(entry.getCount() == 0);
                            entry.setRecyclerFull(entry.getCount() == entry.getCapacity());
                            break;
                        }
                    }
                }
                Logger.log(
                        "DocumentStatusReported",
                        _eventController.getListenerCount(),
                        String.format(
                                "Document Status = %s; %s",
                                DocumentEvent.DISPENSED,
                                _docInTransaction != null ? _docInTransaction.toString() : "NULL"
                        )
                );
                _eventController.raiseEvent(
                        "documentStatusReported",
                        new DocumentStatusEvent(
                                this,
                                DocumentEvent.DISPENSED,
                                _docInTransaction,
                                _docInTransactionRoute
                        )
                );
                // A dispensed report carried on a power-up reply leaves no document in transaction
                // once the event has been raised.
                if (reply.isPowerUp()) {
                    _docInTransaction = null;
                    _docInTransactionRoute = DocumentRoute.NO_ROUTE;
                }
            }
        }

        // Raise the shuttle/document returned event
        if (reply.isReturned()) {
            loadShadowConfigurationIfApplicable();
            Logger.log(
                    "DocumentStatusReported",
                    _eventController.getListenerCount(),
                    String.format(
                            "Document Status = %s; %s",
                            DocumentEvent.RETURNED,
                            _docInTransaction != null ? _docInTransaction.toString() : "NULL"
                    )
            );
            _eventController.raiseEvent(
                    "documentStatusReported",
                    new DocumentStatusEvent(
                            this,
                            DocumentEvent.RETURNED,
                            _docInTransaction,
                            _docInTransactionRoute
                    )
            );
        }

        // Raise the document retrieved event
        if (
                reply.getMessageType() == EbdsMessageType.EXTENDED &&
                reply.getSubtype() == EbdsType7Command.RECYCLER_POLL.getByteValue() &&
                reply.isRetrieved()
        ) {
            loadShadowConfigurationIfApplicable();
            // The document and route are copied before clearing, so the event carries what was in
            // transaction.
            IDocument docTmp = _docInTransaction;
            DocumentRoute docRouteTmp = _docInTransactionRoute;
            _docInTransaction = null;
            _docInTransactionRoute = DocumentRoute.NO_ROUTE;
            Logger.log(
                    "DocumentStatusReported",
                    _eventController.getListenerCount(),
                    String.format(
                            "Document Status = %s; %s",
                            DocumentEvent.RETRIEVED,
                            docTmp != null ? docTmp.toString() : "NULL"
                    )
            );
            _eventController.raiseEvent(
                    "documentStatusReported",
                    new DocumentStatusEvent(
                            this,
                            DocumentEvent.RETRIEVED,
                            docTmp,
                            docRouteTmp
                    )
            );
        }
    }

    /**
     * Handles jam tracking, cheat detection and extended replies that carry a single data byte.
     * DEVICE and EXTENDED replies share the same jam and cheat handling.
     */
    private void processReply_MiscResponses(EbdsMessage reply) throws
            NoSuchFieldException, Exception {
        switch (reply.getMessageType()) {
            case DEVICE:
                if (reply.isJammed()) {
                    // Only the first jammed reply after a clear sets the reason. Later jammed
                    // replies keep it until a non-jammed reply resets it to NO_JAM.
                    if (_eJammedReason == JammedReason.NO_JAM) {
                        _eJammedReason = determineJammedReason();
                    }
                } else {
                    _eJammedReason = JammedReason.NO_JAM;
                    // Any non-jammed reply restores the jam location test interval to its starting
                    // value.
                    _iJamLocationTestInterval = 0x04;
                }

                if (reply.isCheated()) {
                    Logger.log("CheatDetected", _eventController.getListenerCount());
                    _eventController.raiseEvent("cheatDetected", null);
                }

                break;
            case EXTENDED:
                if (reply.isJammed()) {
                    if (_eJammedReason == JammedReason.NO_JAM) {
                        _eJammedReason = determineJammedReason();
                    }
                } else {
                    _eJammedReason = JammedReason.NO_JAM;
                    _iJamLocationTestInterval = 0x04;
                }

                if (reply.isCheated()) {
                    Logger.log("CheatDetected", _eventController.getListenerCount());
                    _eventController.raiseEvent("cheatDetected", null);
                }

                byte[] arrData;
                switch (EbdsType7Command.getEnum(reply.getSubtype())) {
                    case NOTE_RETRIEVED:
                        arrData = reply.getResponseExtendedData();
                        {
                            // Exactly one data byte is accepted. 0x7F raises a retrieved event
                            // with no route, 0x01 is ignored, and any other byte or length is
                            // logged and thrown.
                            if (arrData.length == 1) {
                                if ((0x7F) == (arrData[0])) {
                                    loadShadowConfigurationIfApplicable();
                                    Logger.log(
                                            "DocumentStatusReported",
                                            _eventController.getListenerCount(),
                                            String.format(
                                                    "Document Status = %s; %s",
                                                    DocumentEvent.RETRIEVED,
                                                    _docInTransaction != null ? _docInTransaction.toString() : "NULL"
                                            )
                                    );
                                    _eventController.raiseEvent(
                                            "documentStatusReported",
                                            new DocumentStatusEvent(
                                                    this,
                                                    DocumentEvent.RETRIEVED,
                                                    _docInTransaction,
                                                    DocumentRoute.NO_ROUTE
                                            )
                                    );
                                } else if (0x01 == arrData[0]) {
                                    // No error
                                } else {
                                    Exception ex = new Exception(String.format(
                                            "Unexpected data for 'Note Retrieved' event message. " +
                                            "Received a data byte of %02X",
                                            arrData[0]
                                    ));
                                    Logger.log(ex);
                                    throw ex;
                                }
                            } else {
                                Exception ex = new Exception(String.format(
                                        "Unexpected data length for 'Note Retrieved' event message. " +
                                        "Received a data length of %02X",
                                        arrData.length
                                ));
                                Logger.log(ex);
                                throw ex;
                            }
                            break;
                        }
                    case CLEAR_AUDIT_DATA:
                        arrData = reply.getResponseExtendedData();
                        // 0x10 and 0x11 raise clearAuditCompleted with false and true
                        // respectively. 0x00 and 0x01 are ignored. Unlike the note retrieved case,
                        // unexpected values or lengths are only logged and never thrown.
                        if (arrData.length == 1) {
                            switch (arrData[0]) {
                                case 0x10:
                                    Logger.log(
                                            "clearAuditCompleted",
                                            _eventController.getListenerCount()
                                    );
                                    _eventController.raiseEvent(
                                            "clearAuditCompleted",
                                            new BoolResponseEvent(
                                                    this,
                                                    false
                                            )
                                    );
                                    break;
                                case 0x11:
                                    Logger.log(
                                            "clearAuditCompleted",
                                            _eventController.getListenerCount()
                                    );
                                    _eventController.raiseEvent(
                                            "clearAuditCompleted",
                                            new BoolResponseEvent(
                                                    this,
                                                    true
                                            )
                                    );
                                    break;
                                case 0x00:
                                    break;
                                case 0x01:
                                    break;
                                default:
                                    Logger.log(String.format(
                                            "Unexpected value for Clear Audit Response. Detected %s",
                                            Util.stringifyByteArray(arrData)
                                    ));
                                    break;
                            }
                        } else {
                            Logger.log(String.format(
                                    "Unexpected number of data bytes for Clear Audit Response. " +
                                    "Expected 1 but detected %d : %s",
                                    arrData.length,
                                    Util.stringifyByteArray(arrData)
                            ));
                            break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case CALIBRATION:
                break;
            default:
                break;
        }
    }

    private void processReply_DeviceState(EbdsMessage host, EbdsMessage reply) throws
            NoSuchFieldException, Exception {
        // Message types not listed below leave the device reported as DISCONNECTED.
        DeviceState stateTmp = DeviceState.DISCONNECTED;
        switch (reply.getMessageType()) {
            case DEVICE:
            case CALIBRATION:
            case EXTENDED:
                // Failure bit overrides all other bits
                if (reply.isFailure()) {
                    stateTmp = DeviceState.FAILURE;

                } else if (reply.isCalibrating()) {
                    stateTmp = DeviceState.CALIBRATING;

                } else if (reply.isDisabled() && (
                        // Disabled and Unsafe here
                        // If disabled bit is set and any of the following are true: Unsafe bit [cassette door open], cassette full or not present bits [cassette out or full], or jam bit
                        !reply.isCassettePresent() ||
                        reply.isCassetteFull() ||
                        reply.isTransportOpen() ||
                        reply.isJammed()
                )) {
                    stateTmp = DeviceState.DISABLED;

                } else if (reply.isUnknownDocumentsDetected()) {
                    stateTmp = DeviceState.UNKNOWN_DOCUMENTS_DETECTED;
                    switch (reply.getRecyclerDirection()) {
                        case RECYCLER_TO_CASHBOX:
                            stateTmp = DeviceState.FLOATING_DOWN;
                            break;
                        case RECYCLER_TO_CUSTOMER:
                            stateTmp = DeviceState.DISPENSING;
                            break;
                        default:
                            break;
                    }

                } else if (reply.isEscrowed()) {
                    stateTmp = DeviceState.ESCROWED;

                } else if (isEscrowStoring(reply)) {
                    // Escrow storing is reported only once stacking is seen or the storage status
                    // is complete. Until then the previous state is kept.
                    if (reply.isStacking() || isESSRStatusComplete(reply)) {
                        stateTmp = DeviceState.ESCROW_STORING;
                    } else {
                        stateTmp = _deviceState;
                    }
                } else if (reply.isStacking()) {
                    stateTmp = DeviceState.STACKING;

                } else if (isRecyclerOperationInProgress(reply)) {
                    switch (reply.getRecyclerDirection()) {
                        case ESCROW_TO_RECYCLER:
                            if (reply.isIdle()) {
                                stateTmp = DeviceState.IDLE;
                            } else {
                                stateTmp = DeviceState.STACKING;
                            }
                            break;
                        case RECYCLER_TO_CASHBOX:
                            // A stacked status reported on power up keeps the current device state
                            stateTmp = reply.isPowerUp() && reply.isStacked() ? _deviceState : DeviceState.FLOATING_DOWN;
                            break;
                        case ESCROW_TO_ESCROW_STORAGE:
                            if (reply.isIdle()) {
                                if (reply.isEscrowStorageFull()) {
                                    stateTmp = DeviceState.ESCROW_STORAGE_FULL;
                                } else if (host.isDisableCommand() || _bAreAllBanknotesDisabled) {
                                    stateTmp = DeviceState.HOST_DISABLED_IN_ESCROW_SESSION;
                                } else {
                                    stateTmp = DeviceState.IDLE_IN_ESCROW_SESSION;
                                }
                            } else {
                                stateTmp = DeviceState.ESCROW_STAGING;
                            }
                            break;
                        case RECYCLER_TO_CUSTOMER:
                            // If a dispensed status is reported on power up, then don't change the devicestate to dispensing
                            stateTmp = reply.isPowerUp() && reply.isDispensed() ? _deviceState : DeviceState.DISPENSING;
                            break;
                        default:
                            break;
                    }

                } else if (reply.isReturning()) {
                    stateTmp = DeviceState.RETURNING;

                } else if (reply.isAccepting()) {
                    stateTmp = DeviceState.ACCEPTING;

                } else if (reply.isEscrowStorageFull()) {
                    stateTmp = DeviceState.ESCROW_STORAGE_FULL;

                } else if (reply.isPowerUp()) {
                    // The power-up time is recorded only when no earlier condition in this chain
                    // matched the reply.
                    _dtPowerUpTimestamp = Calendar.getInstance().getTimeInMillis();
                    stateTmp = DeviceState.POWERING_UP;

                } else if (reply.isDisabled() && !isRecyclerOperationInProgress(reply)) {
                    stateTmp = DeviceState.DISABLED;

                    // Disabled replies shortly after power up keep the current device state
                    if (_iSuppressDisabledPollsAfterPowerUpCounter > 0) {
                        stateTmp = _deviceState;
                    } else if (host.getMessageType() == EbdsMessageType.EXTENDED) {
                        switch(EbdsType7Command.getEnum(host.getSubtype())) {
                            case NOTE_RETRIEVED:
                                // fall through
                            case SET_EXTENDED_NOTE_INHIBITS:
                                stateTmp = _deviceState;
                                break;
                            default:
                            break;
                        }
                    }
                } else if (reply.isEscrowSessionReportReady() || reply.isMissingNotesReportReady()) {
                    // While a session or missing notes report is pending, the state does not
                    // change.
                    stateTmp = _deviceState;

                } else if (host.isDisableCommand() || _bAreAllBanknotesDisabled) {
                    stateTmp = reply.areEscrowedDocsInSystem() ?
                            DeviceState.HOST_DISABLED_IN_ESCROW_SESSION :
                            DeviceState.HOST_DISABLED
                    ;
                }
                else if (reply.isIdle()) {
                    stateTmp = reply.areEscrowedDocsInSystem() ?
                            DeviceState.IDLE_IN_ESCROW_SESSION :
                            DeviceState.IDLE
                    ;
                }
                break;

            case DOWNLOAD:
                stateTmp = DeviceState.DOWNLOADING;
                break;

            case AUXILIARY:
                // Auxiliary replies never change the device state.
                stateTmp = _deviceState;
                break;

            default:
                break;
        }




        // Once the device no longer reports disabled, clear the flag that holds back initialization
        if (!reply.isDisabled()) {
            _bWaitForDisabledToClearBeforeResumingInit = false;
        }

        // While initialization is incomplete, every state is reported as INITIALIZING. Two
        // exceptions pass through: the wait-for-disabled flag being set, or a POWERING_UP state
        // with neither the escrow session report nor the missing notes report ready.
        if (
                !(
                        isInitializationComplete() ||
                        _bWaitForDisabledToClearBeforeResumingInit ||
                        (
                            stateTmp == DeviceState.POWERING_UP &&
                            !reply.isMissingNotesReportReady() &&
                            !reply.isEscrowSessionReportReady()
                        )
                )
        ) {
            stateTmp = DeviceState.INITIALIZING;
        }

        // The float-down step runs only on an idle or host-disabled poll. While it stays active
        // the state reads FLOATING_DOWN, which also stops the dispense step below from running on
        // the same poll.
        if (_stFloatDownAllDetails.active) {
            if (DeviceState.IDLE == stateTmp || DeviceState.HOST_DISABLED == stateTmp) {
                floatDownAll_Execution(_stFloatDownAllDetails);
                if (_stFloatDownAllDetails.active) {
                    stateTmp = DeviceState.FLOATING_DOWN;
                }
            }
        }

        // The dispense-by-value step advances only on an idle or host-disabled poll. While it
        // stays active the reported state is DISPENSING rather than the idle state seen between
        // steps.
        if (_stDispenseByValueDetails.active) {
            if (DeviceState.IDLE == stateTmp || DeviceState.HOST_DISABLED == stateTmp) {
                dispenseByValue_Execution(_stDispenseByValueDetails);
                if (_stDispenseByValueDetails.active) {
                    stateTmp = DeviceState.DISPENSING;
                }
            }
        }

        // Unknown documents are processed only while that state is reported. A DISPENSE_BILLS
        // operation reads as DISPENSING, and every other operation reads as FLOATING_DOWN.
        if (_stProcessUnknownDocumentsDetails.active) {
            if (DeviceState.UNKNOWN_DOCUMENTS_DETECTED == stateTmp) {
                processUnknownDocuments_Execution(_stProcessUnknownDocumentsDetails);
                if (_stProcessUnknownDocumentsDetails.active) {
                    switch (_stProcessUnknownDocumentsDetails.operation) {
                        case DISPENSE_BILLS:
                            stateTmp = DeviceState.DISPENSING;
                            break;
                        default:
                            stateTmp = DeviceState.FLOATING_DOWN;
                            break;
                    }
                }
            }
        }

        // Every power-up reply rearms the counter to 10. The decrement runs after the check
        // further up, so the next ten replies see 10 down to 1 there and keep the previous state
        // when disabled. The eleventh reply sees 0.
        if (reply.isPowerUp()) {
            // Suppress disabled states reported during the first 10 polls after power up
            _iSuppressDisabledPollsAfterPowerUpCounter = 10;
        } else if (_iSuppressDisabledPollsAfterPowerUpCounter > 0) {
            _iSuppressDisabledPollsAfterPowerUpCounter--;
        }

        // The state is set once per reply, after all overrides above.
        setDeviceState(stateTmp);
    }
}
