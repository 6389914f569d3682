package cpi.banknotedevices.audit;

import java.util.Date;

/**
 * Adds four dates and nine counters to the five base counters. The constructor is the only place
 * here that assigns them, and the getters expose them read-only.
 */
public class ScrLifetimeAudit extends LifetimeAuditBase {
    
    /** <b>(UDSAC62)</b> The date the audit was last cleared. */
    protected Date _dtLastAuditClearedDate;
    /** <b>(UDSAC61)</b> The date the audit was last retrieved. */
    protected Date _dtLastAuditRetrievedDate;
    /** <b>(UDSAC51)</b> The date the acceptor was last calibrated. */
    protected Date _dtLastCalibrationDate;
    /** <b>(UDSAC48)</b> The date the acceptor was last downloaded with firmware or configuration files. */
    protected Date _dtLastDownloadDate;

    /** <b>(UDSAC63)</b> Total number of times the BCR successfully decoded a barcode or OCR successfully captured data. */
    protected int _iTotalBarcodesDecoded; 
    /** <b>(UDSAC59)</b> Total number of barcode coupons stacked to the cashbox. */
    protected int _iTotalBarcodesStacked; 
    /** <b>(UDSAC50)</b> Total number of times the acceptor was calibrated. */
    protected int _iTotalCalibrationAttempts; 
    /** <b>(UDSAC48)</b> Total number of times the acceptor was downloaded with firmware or configuration files. */
    protected int _iTotalDownloadAttempts; 
    /** <b>(UDSAC56)</b> Total number of notes dispensed to the recycler/stacker. */
    protected int _iTotalNotesDispensed; 
    /** <b>(UDSAC55)</b> Total number of notes floated down into the cashbox. */
    protected int _iTotalNotesFloatedDown; 
    /** <b>(UDSAC57)</b> Total number of notes stacked into the acceptor. */
    protected int _iTotalNotesStacked; 
    /** <b>(UDSAC22)</b> Total number of notes stacked in cashbox. */
    protected int _iTotalNotesStackedToCashbox; 
    /** <b>(UDSAC53)</b> Total number of notes stacked into the recycler/stacker. */
    protected int _iTotalNotesStackedToRecycler;

    /**
     * <b>(UDSAC62)</b> Retrieves the date the device audit was last cleared.
     * @return The date the device audit was last cleared.
     */
    public Date getLastAuditClearedDate() { return _dtLastAuditClearedDate; }
    
    /**
     * <b>(UDSAC61)</b> Retrieves the date the audits were last retrieved from the device.
     * @return The date the device audits were last retrieved from the device.
     */ 
    public Date getLastAuditRetrievedDate() { return _dtLastAuditRetrievedDate; }
    
    /**
     * <b>(UDSAC51)</b> Retrieves the date the acceptor was last calibrated.
     * @return The date the acceptor was last calibrated.
     */
    public Date getLastCalibrationDate() { return _dtLastCalibrationDate; }
    
    /**
     * <b>(UDSAC48)</b> Retrieves the last date the acceptor was downloaded with firmware or configuration files.
     * @return The last date the acceptor was downloaded with firmware or configuration files.
     */
    public Date getLastDownloadDate() { return _dtLastDownloadDate; }

    /**
     * <b>(UDSAC63)</b> Retrieves the total number of times the BCR successfully decoded a barcode or OCR successfully captured data.
     * @return the total number of times the BCR successfully decoded a barcode or OCR successfully captured data.
     */
    public int getTotalBarcodesDecoded() { return _iTotalBarcodesDecoded; }
    
    /**
     * <b>(UDSAC59)</b> Retrieves the total number of barcode coupons stacked to the cashbox.
     * @return The total number of barcode coupons stacked to the cashbox.
     */
    public int getTotalBarcodesStacked() { return _iTotalBarcodesStacked; }
    
    /**
     * <b>(UDSAC50)</b> Retrieves the total number of times the acceptor was calibrated.
     * @return The total number of times the acceptor was calibrated.
     */
    public int getTotalCalibrationAttempts() { return _iTotalCalibrationAttempts; }
    
    /**
     * <b>(UDSAC48)</b> Retrieves the total number of times the acceptor was downloaded with firmware or configuration 
     * files.
     * @return The total number of times the acceptor was downloaded with firmware or configuration files.
     */
    public int getTotalDownloadAttempts() { return _iTotalDownloadAttempts; }
    
    /**
     * <b>(UDSAC56)</b> Retrieves the total number of notes dispensed to the recycler/stacker.
     * @return The total number of notes dispensed to the recycler/stacker.
     */
    public int getTotalNotesDispensed() { return _iTotalNotesDispensed; }
    
    /**
     * <b>(UDSAC55)</b> Retrieves the total number of notes floated down into the cashbox.
     * @return The total number of notes floated down into the cashbox.
     */
    public int getTotalNotesFloatedDown() { return _iTotalNotesFloatedDown; }
    
    /**
     * <b>(UDSAC57)</b> Retrieves the total number of notes stacked into the acceptor.
     * @return The total number of notes stacked into the acceptor.
     */
    public int getTotalNotesStacked() { return _iTotalNotesStacked; }
    
    /**
     * <b>(UDSAC22)</b> Retrieves the total number of notes stacked in cashbox.
     * @return The total number of notes stacked in cashbox.
     */
    public int getTotalNotesStackedToCashbox() { return _iTotalNotesStackedToCashbox; }
    
    /**
     * <b>(UDSAC53)</b> Retrieves the total number of notes stacked into the recycler/stacker.
     * @return The total number of notes stacked into the recycler/stacker.
     */
    public int getTotalNotesStackedToRecycler() { return _iTotalNotesStackedToRecycler; }

    /**
     * Constructor for supplied parameters. Bundles all audit data into the associated protected values and 
     * dates. Value arrays of any other length are ignored.
     * @param lastAuditClearedDate <b>(UDSAC62)</b> The date the audit was last cleared.
     * @param lastAuditRetrievedDate <b>(UDSAC61)</b> The date the audit was last retrieved.
     * @param lastCalibrationDate <b>(UDSAC51)</b> The date the device was last calibrated.
     * @param lastDownloadDate <b>(UDSAC48)</b> The date the device was last downloaded.
     * @param baseValues The total audit values. Should be 5 values.
     * @param values 9 values that represent total processing and monetary events.
     */
    public ScrLifetimeAudit(Date lastAuditClearedDate, Date lastAuditRetrievedDate, Date lastCalibrationDate, Date lastDownloadDate, int[] baseValues, int[] values) {
        // The Date references are kept as passed, not copied, so later changes to those objects
        // show through the getters. Null dates are accepted and print as "null" in toString.
        _dtLastAuditClearedDate = lastAuditClearedDate;
        _dtLastAuditRetrievedDate = lastAuditRetrievedDate;
        _dtLastCalibrationDate = lastCalibrationDate;
        _dtLastDownloadDate = lastDownloadDate;

        // Takes baseValues only at exactly 5 entries, in the order escrow, motor starts,
        // recognized, validated, operating hours. Any other length leaves all five at 0. A null
        // array throws NullPointerException.
        if (baseValues.length == 5) {
            _iTotalDocsReachedEscrowPosition = baseValues[0];
            _iTotalMotorStarts = baseValues[1];
            _iTotalNotesRecognized = baseValues[2];
            _iTotalNotesValidated = baseValues[3];
            _iTotalOperatingHours = baseValues[4];
        }

        // The same rule applies to the nine SCR counters, checked independently, so one array can
        // load while the other is ignored. The order is barcodes decoded, barcodes stacked,
        // calibrations, downloads, dispensed, floated down, stacked, stacked to cashbox, stacked
        // to recycler.
        if (values.length == 9) {
            _iTotalBarcodesDecoded = values[0];
            _iTotalBarcodesStacked = values[1];
            _iTotalCalibrationAttempts = values[2];
            _iTotalDownloadAttempts = values[3];
            _iTotalNotesDispensed = values[4];
            _iTotalNotesFloatedDown = values[5];
            _iTotalNotesStacked = values[6];
            _iTotalNotesStackedToCashbox = values[7];
            _iTotalNotesStackedToRecycler = values[8];
        }
    }

    @Override
    public String toString() {
        // Lines are in alphabetical order of label, not constructor order, and mix base and SCR
        // counters.
        StringBuilder sb = new StringBuilder();
        // Dates print through Date.toString via %s, in the JVM's default time zone.
        sb.append(String.format("%s: %s", "Last Audit Cleared", _dtLastAuditClearedDate)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %s", "Last Audit Retrieved", _dtLastAuditRetrievedDate)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %s", "Last Calibration", _dtLastCalibrationDate)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %s", "Last Download", _dtLastDownloadDate)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Barcodes Decoded", _iTotalBarcodesDecoded)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Barcodes Stacked", _iTotalBarcodesStacked)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Calibration Attempts", _iTotalCalibrationAttempts)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Docs Reached Escrow", _iTotalDocsReachedEscrowPosition)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Download Attempts", _iTotalDownloadAttempts)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total MotorStarts", _iTotalMotorStarts)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Notes Dispensed", _iTotalNotesDispensed)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Notes Floated Down", _iTotalNotesFloatedDown)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Notes Recognized", _iTotalNotesRecognized)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Notes Stacked", _iTotalNotesStacked)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Notes Stacked to Cashbox", _iTotalNotesStackedToCashbox)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Notes Stacked to Recycler", _iTotalNotesStackedToRecycler)).append(System.getProperty("line.separator"));
        sb.append(String.format("%s: %d", "Total Notes Validated", _iTotalNotesValidated)).append(System.getProperty("line.separator"));
        // The last line has no trailing separator.
        sb.append(String.format("%s: %d", "Total Operating Hours", _iTotalOperatingHours));
        return sb.toString();
    }
}
