package cpi.banknotedevices;

import cpi.banknotedevices.audit.LifetimeAuditBase;
import cpi.banknotedevices.audit.NoteTableAudit;
import cpi.banknotedevices.audit.PerformanceAuditBase;
import cpi.banknotedevices.audit.ScrLifetimeAudit;
import cpi.banknotedevices.audit.ScrPerformanceAudit;
import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsType6Command;
import cpi.banknotedevices.presentation.EbdsType7Command;
import cpi.banknotedevices.transport.EbdsMessenger;
import cpi.banknotedevices.transport.EbdsSerialController;
import cpi.banknotedevices.transport.IMessageListener;
import java.util.Date;

/**
 * Implements the {@link IRecycler} interface to provide a control library for CPI currency recycling platforms using
 * the EBDS communication protocol.
 * <p>
 * Implementation of this class utilizes the {@link EbdsMessenger} class to interface with the underlying device. All
 * EBDS communication is performed by the {@link EbdsMessenger} class. This class simply provides an easy to use,
 * device-specific interface.
 * <p>
 * It should be noted that, by design, invalid requests or message from the Device or underlying driver will result in
 * exceptions being thrown. It is the responsibility of your application to handle these exceptions.
 */
public class Recycler implements IRecycler, IMessageListener {
    /**
     * _controller and _messenger stay null until open() creates them. Every method that sends a
     * message depends on a successful open().
     */
    private EbdsSerialController _controller;
    private EbdsMessenger _messenger;
    private String _commPort = "";
    private DeviceState _deviceState;
    private boolean _bIsOpen = false;
    /**
     * volatile, so a value written by another thread is seen by isBusy() without locking.
     */
    private volatile boolean _bIsBusy = false;
    private PowerUpPolicy _powerUpPolicy;

    // ///////////////////////
    // Public Methods
    // ///////////////////////

    /**
     * Retrieves the {@link LifetimeAuditBase} from the currently connected device. This method is intended to pull all
     * values from their memory locations in one method call of the device.
     * <p>
     * Retrieving the {@link LifetimeAuditBase} is a composite method which makes multiple calls to the underlying
     * devices. It is intended that this method is called once to populate the {@link LifetimeAuditBase} object and
     * reference this object within the application to view this easily obtained data.
     * <p>
     * Calling this method does not have any effect on the device, including the device's state, to ensure the audit
     * data can be provided to the user at any time.
     *
     * @return Returns the {@link LifetimeAuditBase} instance of the device being addressed.
     */
    @Override
    public LifetimeAuditBase getSystemLifetimeAudit() throws OperationNotAllowedException, InvalidMessageException, Exception {
        // Audits run only in IDLE, HOST_DISABLED or DISABLED. Any other state throws before
        // anything is sent to the device.
        switch (_deviceState) {
            case IDLE:
            case HOST_DISABLED:
            case DISABLED:
                break;
            default:
                OperationNotAllowedException ex = new OperationNotAllowedException("GetSystemLifetimeAudit", _deviceState);
                Logger.log(ex);
                throw ex;
        }

        // The following fields are contained in the 'Base' class structure.
        final byte byBaseLifetimeOffset = 5;
        // byBaseLifetimeOffset is used as an array length, not a byte offset. It gives 5 base
        // slots, all filled from the Part 1 reply.
        int[] arrBaseValues = new int[byBaseLifetimeOffset];

        final byte byExtLifetimeOffset = 9;
        // The nine extended slots are split across both replies: 4, 5, 7 and 8 come from Part 1,
        // and 0, 1, 2, 3 and 6 come from Part 2.
        int[] arrValues = new int[byExtLifetimeOffset];

        // Initiate the first message object for getting the base structure audit information
        EbdsMessage msgHost;
        EbdsMessage msgReply;

        msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_LIFETIME_TOTALS);
        msgReply = _messenger.sendSyncMessage(msgHost);
        // A null reply aborts the whole audit. No partial object is returned and no retry is made.
        // Unlike the note-table audit, this method never changes acceptance or polling, so nothing
        // needs restoring.
        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemLifetimeAudit - Part 1");
            Logger.log(invEx);
            throw invEx;
        }

        // Build the 'Base' field.
        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();
            // Fields are read at 8-byte steps, and offset 0 of this reply is not read. The array
            // index, not the position in the reply, decides which slot a value lands in.
            arrBaseValues[4] = Util.byteArrayToInt(arrTmp, 8);
            arrBaseValues[1] = Util.byteArrayToInt(arrTmp, 16);
            arrBaseValues[0] = Util.byteArrayToInt(arrTmp, 24);
            arrBaseValues[2] = Util.byteArrayToInt(arrTmp, 32);
            arrBaseValues[3] = Util.byteArrayToInt(arrTmp, 40);
            arrValues[8] = Util.byteArrayToInt(arrTmp, 48);
            arrValues[7] = Util.byteArrayToInt(arrTmp, 56);
            arrValues[5] = Util.byteArrayToInt(arrTmp, 64);
            arrValues[4] = Util.byteArrayToInt(arrTmp, 72);
        } catch (Exception ex) {
            // Parse failures are logged with the part number and rethrown unchanged.
            Logger.log("Exception while building the LifetimeAudit Entry - Part 1", ex);
            throw ex;
        }

        msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_LIFETIME_TOTALS_EXT);
        msgReply = _messenger.sendSyncMessage(msgHost);
        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemLifetimeAudit - Part 2");
            Logger.log(invEx);
            throw invEx;
        }

        // The dates are read in the order cleared, calibration, download, retrieved. The
        // ScrLifetimeAudit constructor takes them as cleared, retrieved, calibration, download, so
        // keep the named variables when reordering either side.
        Date dtLastAuditClearedDate;
        Date dtLastCalibrationDate;
        Date dtLastDownloadDate;
        Date dtLastAuditRetrievedDate;
        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();

            // Offsets 24 through 48 of this reply are skipped. The dates follow from offset 72 in
            // 8-byte steps.
            arrValues[6] = Util.byteArrayToInt(arrTmp, 0);
            arrValues[0] = Util.byteArrayToInt(arrTmp, 8);
            arrValues[1] = Util.byteArrayToInt(arrTmp, 16);
            arrValues[2] = Util.byteArrayToInt(arrTmp, 56);
            arrValues[3] = Util.byteArrayToInt(arrTmp, 64);

            // Pull the dates
            dtLastAuditClearedDate = Util.byteArrayToDate(arrTmp, 72);
            dtLastCalibrationDate = Util.byteArrayToDate(arrTmp, 80);
            dtLastDownloadDate = Util.byteArrayToDate(arrTmp, 88);
            dtLastAuditRetrievedDate = Util.byteArrayToDate(arrTmp, 96);

        } catch (Exception ex) {
            Logger.log("Exception while building the LifetimeAudit Entry - Part 2", ex);
            throw ex;
        }

        // Pass all results to 'creator' override and return the newly populated LifetimeAudit object.
        LifetimeAuditBase ltaResults = new ScrLifetimeAudit(dtLastAuditClearedDate, dtLastAuditRetrievedDate,
                dtLastCalibrationDate, dtLastDownloadDate, arrBaseValues, arrValues);
        return ltaResults;
    }

    /**
     * Retrieves the {@link NoteTableAudit} from the currently connected device. This method is intended to pull all
     * values from their memory locations in one method call of the device.
     * <p>
     * Retrieving the {@link NoteTableAudit} is a composite method which makes multiple calls to the underlying devices.
     * It is intended that this method is called once to populate the {@link NoteTableAudit} object and reference this
     * object within the application to view this easily obtained data.
     * <p>
     * Acceptance is disabled while the audit is retrieved and polling is resumed afterwards.
     *
     * @return Returns the {@link NoteTableAudit} instance of the device being addressed.
     */
    @Override
    public NoteTableAudit getSystemNoteTableAudit() throws OperationNotAllowedException, InvalidMessageException, Exception {
        switch (_deviceState) {
            case IDLE:
            case HOST_DISABLED:
            case DISABLED:
                break;
            default:
                OperationNotAllowedException ex = new OperationNotAllowedException("GetSystemNoteTableAudit", _deviceState);
                Logger.log(ex);
                throw ex;
        }
        // Acceptance is turned off before the first audit request. From here on, every exit,
        // normal or by exception, calls _messenger.setPolling(true), and any new throw or return
        // added below must do the same. The state check comes first, so a call that is refused
        // leaves acceptance untouched.
        disableAcceptance(true);
        NoteTableAudit audit;

        // Initiate the first message object only to get the structure information
        EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_TOTAL_DOCS_REPORTING_STRUCTURE);
        EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
        if (msgReply != null) {
            // Build the initial class based on the structure information if possible.
            try {
                byte[] arrTmp = msgReply.getResponseExtendedData();
                // Bytes 1 to 3 of the structure reply size the audit, and getNumberOfDatasets() on
                // the result bounds the innermost loop. These are signed Java bytes, so a value
                // above 127 arrives negative.
                audit = new NoteTableAudit(arrTmp[1], arrTmp[2], arrTmp[3]);
            } catch (Exception ex) {
                _messenger.setPolling(true);
                Logger.log("Exception while building the Note Table Audit - Structure Message", ex);
                throw ex;
            }
        } else {
            _messenger.setPolling(true);
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemNoteTableAudit - Structure Message");
            Logger.log(invEx);
            throw invEx;
        }

        // Loop through all 'Fields' in the Reporting Structure: the Recognized, Validated, and Stacked tables.
        for (int iFieldTmp = 23; iFieldTmp < 26; iFieldTmp++) {
            String strFieldTmp;

            switch (iFieldTmp) {
                case 23:
                    strFieldTmp = "Recognized";
                    break;
                case 24:
                    strFieldTmp = "Validated";
                    break;
                case 25:
                    strFieldTmp = "Stacked";
                    break;
                // This is reached only if the loop bounds are widened past 25 without adding a
                // name. Polling is restored before the throw.
                default:
                    _messenger.setPolling(true);
                    IndexOutOfBoundsException indEx = new IndexOutOfBoundsException("Critical Error: Passed the maximum number of fields");
                    Logger.log(indEx);
                    throw indEx;
            }

            // Now loop through each orientation of the current field.
            int iOrientationTmp;
            for (iOrientationTmp = 0; iOrientationTmp < 4; iOrientationTmp++) {
                // Now loop through each dataset in the audit and fill it with the reports data
                for (int iDatasetTmp = 0; iDatasetTmp < audit.getNumberOfDatasets(); iDatasetTmp++) {
                    // Custom call to send message to device with protoType bytes.
                    msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.getEnum((byte) iFieldTmp), (byte) iOrientationTmp,
                            (byte) iDatasetTmp);
                    // Every request is synchronous. A null reply or a parse failure for any field,
                    // orientation or dataset aborts the whole audit, and polling is restored
                    // first.
                    msgReply = _messenger.sendSyncMessage(msgHost);
                    if (msgReply != null) {
                        try {
                            // Append all results to the correct table in the NTA. Do not store any messages for later use.
                            audit.appendResults(iFieldTmp, iOrientationTmp, iDatasetTmp, msgReply.getResponseExtendedData());
                        } catch (Exception ex) {
                            _messenger.setPolling(true);
                            Logger.log(String.format(
                                    "Exception while building the Note Table Audit - %s Message. Orientation: %d Dataset: %d",
                                    strFieldTmp, iOrientationTmp, iDatasetTmp), ex);
                            throw ex;
                        }
                    } else {
                        _messenger.setPolling(true);
                        InvalidMessageException invEx = new InvalidMessageException(String.format(
                                "NULL response to GetSystemNoteTableAudit - %s Message. Orientation: %d Dataset: %d", strFieldTmp,
                                iOrientationTmp, iDatasetTmp));
                        Logger.log(invEx);
                        throw invEx;
                    }
                }
            }
        }

        // The normal exit re-enables polling as well, matching the error paths.
        _messenger.setPolling(true);
        return audit;
    }

    /**
     * Retrieves the {@link PerformanceAuditBase} from the currently connected device. This method is intended to pull
     * all values from their memory locations in one method call of the device.
     * <p>
     * Retrieving the {@link PerformanceAuditBase} is a composite method which makes multiple calls to the underlying
     * devices. It is intended that this method is called once to populate the {@link PerformanceAuditBase} object and
     * reference this object within the application to view this easily obtained data.
     * <p>
     * Calling this method does not have any effect on the device, including the device's state, to ensure the audit data
     * can be provided to the user at any time.
     *
     * @return Returns the {@link PerformanceAuditBase} instance of the device being addressed.
     */
    @Override
    public PerformanceAuditBase getSystemPerformanceAudit() throws OperationNotAllowedException, InvalidMessageException, Exception {
        switch (_deviceState) {
            case IDLE:
            case HOST_DISABLED:
            case DISABLED:
                break;
            default:
                OperationNotAllowedException ex = new OperationNotAllowedException("GetSystemPerformanceAudit", _deviceState);
                Logger.log(ex);
                throw ex;
        }

        // Both constants serve as array lengths: 26 base slots and 14 extended slots. Each slot is
        // written by one of the four replies below, and a slot that no reply writes stays 0.
        final byte byBaseLifetimeOffset = 26;
        int[] arrBaseValues = new int[byBaseLifetimeOffset];

        final byte byExtLifetimeOffset = 14;
        int[] arrValues = new int[byExtLifetimeOffset];

        // Initiate the first message object for getting the base performance audit information
        EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_QP_MEASURES);
        EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemPerformanceAudit - Part 1");
            Logger.log(invEx);
            throw invEx;
        }

        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();
            // Parts 1 and 2 read values with byteArrayToShort at 4-byte steps, while Parts 3 and 4
            // use byteArrayToInt at 8-byte steps. Offsets 0 to 20 and 56 of this reply are not
            // read.
            arrBaseValues[24] = Util.byteArrayToShort(arrTmp, 24);
            arrBaseValues[25] = Util.byteArrayToShort(arrTmp, 28);
            arrBaseValues[20] = Util.byteArrayToShort(arrTmp, 32);
            arrBaseValues[9] = Util.byteArrayToShort(arrTmp, 36);
            arrBaseValues[11] = Util.byteArrayToShort(arrTmp, 40);
            arrBaseValues[7] = Util.byteArrayToShort(arrTmp, 44);
            arrValues[3] = Util.byteArrayToShort(arrTmp, 48);
            arrBaseValues[12] = Util.byteArrayToShort(arrTmp, 52);
            arrValues[4] = Util.byteArrayToShort(arrTmp, 60);
        } catch (Exception ex) {
            Logger.log("Exception while building the GetSystemPerformanceAudit Entry - Part 1", ex);
            throw ex;
        }

        // Initiate the next message object for getting the performance measures
        msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_PERFORMANCE_MEASURES);
        msgReply = _messenger.sendSyncMessage(msgHost);
        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemPerformanceAudit - Part 2");
            Logger.log(invEx);
            throw invEx;
        }

        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();
            // Offset 64 of this reply is not read.
            arrValues[12] = Util.byteArrayToShort(arrTmp, 0);
            arrBaseValues[25] = Util.byteArrayToShort(arrTmp, 4);
            arrBaseValues[14] = Util.byteArrayToShort(arrTmp, 8);
            arrBaseValues[13] = Util.byteArrayToShort(arrTmp, 12);
            arrBaseValues[22] = Util.byteArrayToShort(arrTmp, 16);
            arrBaseValues[21] = Util.byteArrayToShort(arrTmp, 20);
            arrBaseValues[19] = Util.byteArrayToShort(arrTmp, 24);
            arrBaseValues[4] = Util.byteArrayToShort(arrTmp, 28);
            arrBaseValues[5] = Util.byteArrayToShort(arrTmp, 32);
            arrBaseValues[6] = Util.byteArrayToShort(arrTmp, 36);
            arrBaseValues[1] = Util.byteArrayToShort(arrTmp, 40);
            arrBaseValues[23] = Util.byteArrayToShort(arrTmp, 44);
            arrValues[5] = Util.byteArrayToShort(arrTmp, 48);
            arrBaseValues[10] = Util.byteArrayToShort(arrTmp, 52);
            arrBaseValues[2] = Util.byteArrayToShort(arrTmp, 56);
            arrBaseValues[3] = Util.byteArrayToShort(arrTmp, 60);
            arrValues[6] = Util.byteArrayToShort(arrTmp, 68);
            arrValues[13] = Util.byteArrayToShort(arrTmp, 72);
        } catch (Exception ex) {
            Logger.log("Exception while building the GetSystemPerformanceAudit Entry - Part 2", ex);
            throw ex;
        }

        // Initiate the next message object for getting the extended QP measures
        msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_QP_MEASURES_EXT);
        msgReply = _messenger.sendSyncMessage(msgHost);
        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemPerformanceAudit - Part 3");
            Logger.log(invEx);
            throw invEx;
        }

        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();
            arrBaseValues[15] = Util.byteArrayToInt(arrTmp, 0);
            arrBaseValues[17] = Util.byteArrayToInt(arrTmp, 8);
            arrBaseValues[8] = Util.byteArrayToInt(arrTmp, 16);
            arrBaseValues[16] = Util.byteArrayToInt(arrTmp, 24);
            arrBaseValues[18] = Util.byteArrayToInt(arrTmp, 32);
            arrBaseValues[0] = Util.byteArrayToInt(arrTmp, 40);
        } catch (Exception ex) {
            Logger.log("Exception while building the GetSystemPerformanceAudit Entry - Part 3", ex);
            throw ex;
        }

        // Initiate the next message object for getting the extended performance measures
        msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_PERFORMANCE_MEASURES_EXT);
        msgReply = _messenger.sendSyncMessage(msgHost);

        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemPerformanceAudit - Part 4");
            Logger.log(invEx);
            throw invEx;
        }

        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();
            // Offset 0 and offsets 32 through 72 of this reply are not read.
            arrValues[1] = Util.byteArrayToInt(arrTmp, 8);
            arrValues[0] = Util.byteArrayToInt(arrTmp, 16);
            arrValues[11] = Util.byteArrayToInt(arrTmp, 24);
            arrValues[10] = Util.byteArrayToInt(arrTmp, 80);
            arrValues[9] = Util.byteArrayToInt(arrTmp, 88);
            arrValues[8] = Util.byteArrayToInt(arrTmp, 96);
            arrValues[7] = Util.byteArrayToInt(arrTmp, 104);
            arrValues[2] = Util.byteArrayToInt(arrTmp, 112);
        } catch (Exception ex) {
            Logger.log("Exception while building the GetSystemPerformanceAudit Entry - Part 4", ex);
            throw ex;
        }

        // Pass all results to 'creator' override and return the newly populated PerformanceAudit object.
        PerformanceAuditBase pfaResults = new ScrPerformanceAudit(arrBaseValues, arrValues);
        return pfaResults;
    }

    /**
     * Gets the Variant Name of the currently connected device.
     *
     * @return The system variant name.
     */
    @Override
    public String getVariantName() throws OperationNotAllowedException, InvalidMessageException {
        // The state check sits inside the try, but OperationNotAllowedException is not caught
        // here, so it still reaches the caller. Only NoSuchFieldException is turned into an empty
        // string. A null reply throws instead.
        try {
            if (!isSafeToSendBasicQueries()) {
                OperationNotAllowedException ex = new OperationNotAllowedException("GetVariantName", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            // Send a message to the device with the specified protoType bytes.
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_VAR_NAME, (byte) 0, (byte) 0);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to GetVariantName");
                Logger.log(invEx);
                throw invEx;
            }

            return Util.byteArrayToASCIIString(msgReply.getResponseExtendedData());
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getVariantName", ex);
            return "";
        }
    }

    /**
     * Gets the Variant Part Number of the currently connected device.
     *
     * @return The system variant part number.
     */
    @Override
    public String getVariantPartNumber() throws OperationNotAllowedException, InvalidMessageException {
        // This follows the same pattern as getVariantName. NoSuchFieldException yields "", while a
        // refused state or a null reply throws.
        try {
            if (!isSafeToSendBasicQueries()) {
                OperationNotAllowedException ex = new OperationNotAllowedException("GetVariantPartNumber", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            // Send a message to the device with the specified protoType bytes.
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_VAR_PART_NUMBER, (byte) 0, (byte) 0);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to GetVariantPartNumber");
                Logger.log(invEx);
                throw invEx;
            }

            return Util.byteArrayToASCIIString(msgReply.getResponseExtendedData());
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getVariantPartNumber", ex);
            return "";
        }
    }

    /**
     * Gets the Model Type of the currently connected device.
     *
     * @return The system model type.
     */
    @Override
    public String getDeviceModelType() throws OperationNotAllowedException, InvalidMessageException {
        // This follows the same pattern as getVariantName. NoSuchFieldException yields "", while a
        // refused state or a null reply throws.
        try {
            if (!isSafeToSendBasicQueries()) {
                OperationNotAllowedException ex = new OperationNotAllowedException("GetDeviceModelType", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            // Send a message to the device with the specified protoType bytes.
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_TYPE, (byte) 0, (byte) 0);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to GetDeviceModelType");
                Logger.log(invEx);
                throw invEx;
            }

            return Util.byteArrayToASCIIString(msgReply.getResponseExtendedData());
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getDeviceModelType", ex);
            return "";
        }
    }

    /**
     * Returns the BUSY state of the {@link Recycler} instance. The BUSY state simple notifies the calling thread if the
     * {@link Recycler} instance is currently busy with a transaction. <I>It is not always necessary to call this method
     * in a multi-threaded application.</I>
     *
     * @return True/false depending on if the {@link Recycler} instance is busy or not.
     */
    @Override
    public boolean isBusy() {
        return _bIsBusy;
    }

    /**
     * Opens a new communication connection utilizing the specified Com Port parameter. If the device is already open, or
     * cannot be communicated with, this call will throw an exception.
     *
     * @param portname The name of the com port to use for a connection.
     */
    @Override
    public void open(String portname) throws OperationNotAllowedException, Exception {
        // With no policy given, this opens with PowerUpPolicy.R.
        open(portname, PowerUpPolicy.R);
    }

    /**
     * Opens a new communication connection utilizing the specified Com Port parameter. If the device is already open, or
     * cannot be communicated with, this call will throw an exception.
     *
     * @param portname       The name of the com port to use for a connection.
     * @param powerUpPolicy  The power-up policy to use for the connection.
     */
    @Override
    public void open(String portname, PowerUpPolicy powerUpPolicy) throws OperationNotAllowedException, Exception {
        // A second open is rejected before initSystemState() runs, so an open connection's state
        // is left as it is.
        if (isOpen()) {
            OperationNotAllowedException ex = new OperationNotAllowedException(
                    "Unable to call 'Open' when a connection is already open.", "Open", _deviceState);
            Logger.log(ex);
            throw ex;
        }

        // Reset the system state before connecting.
        initSystemState();

        // Port and policy are stored before connecting so the log lines below can report them.
        _commPort = portname;
        _powerUpPolicy = powerUpPolicy;
        try {
            Logger.log(String.format("Open with PUP-%s", _powerUpPolicy));
            Logger.log(String.format("Establishing communications with device on '%s'", _commPort));

            // Connect to the device on the given port
            _controller = new EbdsSerialController();
            _controller.setPortName(_commPort);
            _controller.connect();

            _messenger = new EbdsMessenger(_controller);
            // The listener is registered before start(), so messages from the running messenger
            // reach this instance from the start.
            _messenger.addMessageListener(this);
            // _bIsOpen becomes true before the remaining setup. If a later step throws, close()
            // runs with the flag already set.
            _bIsOpen = true;

            // Set up the standard poll message.
            _messenger.setStandardPoll(EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL,
                    buildStandardHostDataBytes(false), (byte) 0));

            // Initiate poll after defining the Standard Poll
            _messenger.setPolling(true);
            _messenger.setName("EBDS Messenger");
            _messenger.start();
        } catch (Exception ex) {
            // Any failure while connecting or setting up the messenger calls close(), then the
            // original exception is rethrown to the caller.
            close();
            Logger.log(ex);
            throw ex;
        }
    }
}
