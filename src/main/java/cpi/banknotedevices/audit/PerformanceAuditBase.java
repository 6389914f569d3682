package cpi.banknotedevices.audit;

/**
 * Holds counters only. Nothing here assigns them and there are no setters, so each stays 0 unless
 * a subclass sets it. It repeats the five counters of LifetimeAuditBase (UDSAC5 to UDSAC8 and
 * UDSAC10) without extending it, so code typed to LifetimeAuditBase cannot take an instance of
 * this type.
 */
public abstract class PerformanceAuditBase {
    
    /** <b>(UDSAC63)</b> The total number of times the BCR successfully decoded a barcode or OCR successfully captured data. */
    protected int _iTotalBarcodesDecoded;
    /** <b>(UDSAC50)</b> The total number of times the acceptor was calibrated. */
    protected int _iTotalCalibrationAttempts;
    /** <b>(UDSAC34)</b> The total number of times a cassette was replaced while full. */
    protected int _iTotalCassetteFullEvents;
    /** <b>(UDSAC33)</b> The total number of times a cassette associated with the device was removed. */
    protected int _iTotalCassetteRemovedEvents;
    /** <b>(UDSAC19)</b> The total number of times a document was rejected because it reached the maximum length while passing through the acceptor. */
    protected int _iTotalDocsExceedingMaxLength;
    /** <b>(UDSAC21)</b> The total number of times a document was rejected because it did not meet the minimum length while passing through the acceptor. */
    protected int _iTotalDocsExceedingMinLength;
    /** <b>(UDSAC16)</b> The total number of times a document was rejected as retract due to a jam before it reached the escrow position. */
    protected int _iTotalDocsFailedToReachEscrow;
    /** <b>(UDSAC38)</b> The total number of times a document was rejected because a new document was inserted before the previous document was either taken into escrow, or returned to the customer. */
    protected int _iTotalDocsInsertedWhileDisabledRejections;
    /** <b>(UDSAC10)</b> The total number of times a document was moved to escrow. */
    protected int _iTotalDocsReachedEscrowPosition;
    /** <b>(UDSAC24)</b> The total number of times a recognized duplicate document was rejected. */
    protected int _iTotalDocumentDisabledRejections;
    /** <b>(UDSAC49)</b> The total number of times the acceptor was downloaded with firmware or configuration files. */
    protected int _iTotalDownloadAttempts;
    /** <b>(UDSAC20)</b> The total number of times a document that was less than the minimum fast feed length was rejected. */
    protected int _iTotalFastFeedRejections;
    /** <b>(UDSAC9)</b> The total number of times a host return was requested and performed. */
    protected int _iTotalHostReturns;
    /** <b>(UDSAC35)</b> The total number of times the acceptor attempted to unjam (escrow) a document. */
    protected int _iTotalJamRecoveryEfforts;
    /** <b>(UDSAC17)</b> The total number of times a document jammed while passing through the acceptor. */
    protected int _iTotalJams;
    /** <b>(UDSAC6)</b> The total number of times the transport was run. Some repetitive rejections may start and stop the motor; anomalies and jams can cause long periods of motor runs. */
    protected int _iTotalMotorStarts;
    /** <b>(UDSAC7)</b> The total number of document recognition attempts. Recognition attempts may be made at the escrow position or any point along the transport path. */
    protected int _iTotalNotesRecognized;
    /** The total number of notes stacked. */
    protected int _iTotalNotesStacked;
    /** <b>(UDSAC8)</b> The total number of passing document recognition and validation attempts. Recognition or validation attempts may be made at multiple points along the transport path depending on the acceptor design. */
    protected int _iTotalNotesValidated;
    /** <b>(UDSAC5)</b> The amount of time the acceptor has been on with power. */
    protected int _iTotalOperatingHours;
    /** <b>(UDSAC23)</b> The total number of times an orientation flag allowed recognition but preset orientation flags resulted in a disabled rejection. */
    protected int _iTotalOrientationDisabledRejections;
    /** <b>(UDSAC26)</b> The total number of times the acceptor declared an Out of Order condition. */
    protected int _iTotalOutOfOrderConditions;
    /** <b>(UDSAC25)</b> The total number of times the acceptor declared an Out of Service condition. */
    protected int _iTotalOutOfServiceConditions;
    /** <b>(UDSAC3)</b> The total number of times the acceptor has been reset by the power-supply. */
    protected int _iTotalPowerResets;
    /** <b>(UDSAC22)</b> The total number of times a document was rejected because the document was not recognized. */
    protected int _iTotalRecognitionRejections;
    /** <b>(UDSAC19)</b> The total number of times a document was rejected due to security requirements. */
    protected int _iTotalSecurityRejections;

    /**
     * <b>(UDSAC63)</b> Used to fetch the total number of times the BCR successfully decoded a barcode or OCR successfully captured data.
     * @return the total number of times the BCR successfully decoded a barcode or OCR successfully captured data.
     */
    public int getTotalBarcodesDecoded() { return _iTotalBarcodesDecoded; }
    /**
     * <b>(UDSAC50)</b> Used to fetch the total number of times the acceptor was calibrated.
     * @return the total number of times the acceptor was calibrated.
     */
    public int getTotalCalibrationAttempts() { return _iTotalCalibrationAttempts; }
    
    /**
     * <b>(UDSAC34)</b> Used to fetch the total number of times a cassette was replaced while full.
     * @return the total number of times a cassette was replaced while full.
     */
    public int getTotalCassetteFullEvents() { return _iTotalCassetteFullEvents; }
    /**
     * <b>(UDSAC33)</b> Used to fetch the total number of times a cassette associated with the device was removed.
     * @return the total number of times a cassette associated with the device was removed.
     */
    public int getTotalCassetteRemovedEvents() { return _iTotalCassetteRemovedEvents; }
    /**
     * <b>(UDSAC19)</b> Used to fetch the total number of times a document was rejected because it reached the maximum 
     * length while passing through the acceptor.
     * @return the total number of times a document was rejected because it reached the maximum length while passing 
     * through the acceptor.
     */
    public int getTotalDocsExceedingMaxLength() { return _iTotalDocsExceedingMaxLength; }
    /**
     * <b>(UDSAC21)</b> Used to fetch the total number of times a document was rejected because it did not meet the 
     * minimum length while passing through the acceptor.
     * @return the total number of times a document was rejected because it did not meet the minimum length while 
     * passing through the acceptor.
     */
    public int getTotalDocsExceedingMinLength() { return _iTotalDocsExceedingMinLength; }
    /**
     * <b>(UDSAC16)</b> Used to fetch the total number of times a document was rejected as retract due to a jam before 
     * it reached the escrow position.
     * @return the total number of times a document was rejected as retract due to a jam before it reached the escrow 
     * position.
     */
    public int getTotalDocsFailedToReachEscrow() { return _iTotalDocsFailedToReachEscrow; }
    /**
     * <b>(UDSAC38)</b> Used to fetch the total number of times a document was rejected because a new document was 
     * inserted before the previous document was either taken into escrow, or returned to the customer.
     * @return the total number of times a document was rejected because a new document was inserted before the 
     * previous document was either taken into escrow, or returned to the customer.
     */
    public int getTotalDocsInsertedWhileDisabledRejections() { return _iTotalDocsInsertedWhileDisabledRejections; }
    /**
     * <b>(UDSAC10)</b> Used to fetch the total number of times a document was moved to escrow.
     * @return the total number of times a document was moved to escrow.
     */
    public int getTotalDocsReachedEscrowPosition() { return _iTotalDocsReachedEscrowPosition; }
    /**
     * <b>(UDSAC24)</b> Used to fetch the total number of times a recognized duplicate document was rejected.
     * @return the total number of times a recognized duplicate document was rejected.
     */
    public int getTotalDocumentDisabledRejections() { return _iTotalDocumentDisabledRejections; }
    /**
     * <b>(UDSAC49)</b> Used to fetch the total number of times the acceptor was downloaded with firmware or 
     * configuration files.
     * @return the total number of times the acceptor was downloaded with firmware or configuration files.
     */
    public int getTotalDownloadAttempts() { return _iTotalDownloadAttempts; }
    /**
     * <b>(UDSAC20)</b> Used to fetch the total number of times a document that was less than the minimum fast feed 
     * length was rejected.
     * @return the total number of times a document that was less than the minimum fast feed length was rejected.
     */
    public int getTotalFastFeedRejections() { return _iTotalFastFeedRejections; }
    /**
     * <b>(UDSAC9)</b> Used to fetch the total number of times a host return was requested and performed.
     * @return the total number of times a host return was requested and performed.
     */
    public int getTotalHostReturns() { return _iTotalHostReturns; }
    /**
     * <b>(UDSAC35)</b> Used to fetch the total number of times the acceptor attempted to unjam (escrow) a document.
     * @return the total number of times the acceptor attempted to unjam (escrow) a document.
     */
    public int getTotalJamRecoveryEfforts() { return _iTotalJamRecoveryEfforts; }
    /**
     * <b>(UDSAC17)</b> Used to fetch the total number of times a document jammed while passing through the acceptor.
     * @return the total number of times a document jammed while passing through the acceptor.
     */
    public int getTotalJams() { return _iTotalJams; }
    /**
     * <b>(UDSAC6)</b> Used to fetch the total number of times the transport was run. Some repetitive rejections may 
     * start and stop the motor; anomalies and jams can cause long periods of motor runs.
     * @return the total number of times the transport was run.
     */
    public int getTotalMotorStarts() { return _iTotalMotorStarts; }
    /**
     * <b>(UDSAC7)</b> Used to fetch the total number of document recognition attempts. Recognition attempts may be 
     * made at the escrow position or any point along the transport path.
     * @return the total number of document recognition attempts.
     */
    public int getTotalNotesRecognized() { return _iTotalNotesRecognized; }
    /**
     * Used to fetch the total number of notes stacked.
     * @return the total number of notes stacked.
     */
    public int getTotalNotesStacked() { return _iTotalNotesStacked; }
    /**
     * <b>(UDSAC8)</b> Used to fetch the total number of passing document recognition and validation attempts. 
     * Recognition or validation attempts may be made at multiple points along the transport path depending on the 
     * acceptor design.
     * @return the total number of passing document recognition and validation attempts.
     */
    public int getTotalNotesValidated() { return _iTotalNotesValidated; }
    /**
     * <b>(UDSAC5)</b> Used to fetch the amount of time the acceptor has been on with power.
     * @return the amount of time the acceptor has been on with power.
     */
    public int getTotalOperatingHours() { return _iTotalOperatingHours; }
    /**
     * <b>(UDSAC23)</b> Used to fetch the total number of times an orientation flag allowed recognition but preset 
     * orientation flags resulted in a disabled rejection.
     * @return the total number of times an orientation flag allowed recognition but preset orientation flags resulted 
     * in a disabled rejection.
     */
    public int getTotalOrientationDisabledRejections() { return _iTotalOrientationDisabledRejections; }
    /**
     * <b>(UDSAC26)</b> Used to fetch the total number of times the acceptor declared an Out of Order condition.
     * @return the total number of times the acceptor declared an Out of Order condition.
     */
    public int getTotalOutOfOrderConditions() { return _iTotalOutOfOrderConditions; }
    /**
     * <b>(UDSAC25)</b> Used to fetch the total number of times the acceptor declared an Out of Service condition.
     * @return the total number of times the acceptor declared an Out of Service condition.
     */
    public int getTotalOutOfServiceConditions() { return _iTotalOutOfServiceConditions; }
    /**
     * <b>(UDSAC3)</b> Used to fetch the total number of times the acceptor has been reset by the power-supply.
     * @return the total number of times the acceptor has been reset by the power-supply.
     */
    public int getTotalPowerResets() { return _iTotalPowerResets; }
    /**
     * <b>(UDSAC22)</b> Used to fetch the total number of times a document was rejected because the document was not 
     * recognized.
     * @return the total number of times a document was rejected because the document was not recognized.
     */
    public int getTotalRecognitionRejections() { return _iTotalRecognitionRejections; }
    /**
     * <b>(UDSAC19)</b> Used to fetch the total number of times a document was rejected due to security requirements.
     * @return the total number of times a document was rejected due to security requirements.
     */
    public int getTotalSecurityRejections() { return _iTotalSecurityRejections; }
}
