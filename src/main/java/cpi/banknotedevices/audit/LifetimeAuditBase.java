package cpi.banknotedevices.audit;

/**
 * Abstract base class for all Lifetime Audit objects. Contains common marker properties for each Lifetime Audit query.
 *
 */
public abstract class LifetimeAuditBase {
    /** <b>(UDSAC10)</b> Total documents that were moved to the escrow position, but were not necessarily recognized/validated or stacked. Also called “Total Notes Inserted.” */
    protected int _iTotalDocsReachedEscrowPosition;
    /** <b>(UDSAC6)</b> Total times the transport was run.  Some repetitive rejections may start and stop the motor; anomalies and jams can cause long periods of motor runs. */
    protected int _iTotalMotorStarts;
    /** <b>(UDSAC7)</b> Total document recognition attempts. Recognition attempts may be made at the escrow position or any point along the transport path. */
    protected int _iTotalNotesRecognized;
    /** <b>(UDSAC8)</b> Total passing document recognition and validation attempts. Recognition or validation attempts may be made at multiple points along the transport path depending on the acceptor design. */
    protected int _iTotalNotesValidated;
    /** <b>(UDSAC5)</b> Total amount of time the acceptor has been on with power. */
    protected int _iTotalOperatingHours;

    /**
     * <b>(UDSAC10)</b> Used to fetch the total number of documents that were moved to the escrow position, but were not
     * necessarily recognized/validated or stacked. Also called “Total Notes Inserted.”
     * @return The total number of documents that were moved to the escrow position, but were not
     * necessarily recognized/validated or stacked. Also called “Total Notes Inserted.”
     */
    public int getTotalDocsReachedEscrowPosition() { return _iTotalDocsReachedEscrowPosition; }

    /**
     * <b>(UDSAC6)</b> Used to fetch the total number of times the transport was run. Some repetitive rejections may
     * start and stop the motor; anomalies and jams can cause long periods of motor runs.
     * @return The total number of times the transport was run.
     */
    public int getTotalMotorStarts() { return _iTotalMotorStarts; }

    /** <b>(UDSAC7)</b> Used to fetch the total number of document recognition attempts. Recognition attempts may be 
     * made at the escrow position or any point along the transport path.
     * @return the total number of document recognition attempts.
     */
    public int getTotalNotesRecognized() { return _iTotalNotesRecognized; }

    /** <b>(UDSAC8)</b> Used to fetch the total number of passing document recognition and validation attempts. 
     * Recognition or validation attempts may be made at multiple points along the transport path depending on the 
     * acceptor design.
     * @return the total number of passing document recognition and validation attempts.
     */
    public int getTotalNotesValidated() { return _iTotalNotesValidated; }

    /** <b>(UDSAC5)</b> Used to fetch the amount of time the acceptor has been on with power.
     * @return the amount of time the acceptor has been on with power.
     */
    public int getTotalOperatingHours() { return _iTotalOperatingHours; }    
}
