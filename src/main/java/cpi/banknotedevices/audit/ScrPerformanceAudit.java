/*
 * Holds the counters an SCR device reports in its performance audit, on top of the counters it
 * inherits from PerformanceAuditBase. The constructor copies two int arrays into fields by fixed
 * position: a 26-value array into the inherited counters and a 14-value array into the SCR-only
 * ones. After construction the getters only read these fields, and toString renders all 40
 * counters as labelled text lines. No method here changes a value once the object is built.
 */
package cpi.banknotedevices.audit;

/**
 * Description:
 * Encapsulates the response data for the performance audit
 *   message for SCR devices
 */
public class ScrPerformanceAudit extends PerformanceAuditBase
{
	/**
	 * Counters specific to SCR devices, set only from the second constructor array; they stay 0
	 * when that array does not have exactly 14 entries.
	 */
	protected int _iLastOutOfOrderCondition;
	protected int _iLastOutOfServiceCondition;
	protected int _iTotalDispenseSessions;
	protected int _iTotalDocsInsertedWhileRecyclerBusyRejections;
	protected int _iTotalEscrowTimeoutRejections;
	protected int _iTotalHostResets;
	protected int _iTotalJamsDuringReset;
	protected int _iTotalNotesDispensed;
	protected int _iTotalNotesFloatedDown;
	protected int _iTotalNotesStackedToCashbox;
	protected int _iTotalNotesStackedToRecycler;
	protected int _iTotalResets;
	protected int _iTotalSecurityEvents;
	protected int _iTotalTransportOpenedEvents;

	/**
	 * Returns position 0 of the SCR array as the constructor stored it, with no conversion.
	 */
	public int getLastOutOfOrderCondition()
	{
		return _iLastOutOfOrderCondition;
	}

	public int getLastOutOfServiceCondition()
	{
		return _iLastOutOfServiceCondition;
	}

	public int getTotalDispenseSessions()
	{
		return _iTotalDispenseSessions;
	}

	public int getTotalDocsInsertedWhileRecyclerBusyRejections()
	{
		return _iTotalDocsInsertedWhileRecyclerBusyRejections;
	}

	public int getTotalEscrowTimeoutRejections()
	{
		return _iTotalEscrowTimeoutRejections;
	}

	public int getTotalHostResets()
	{
		return _iTotalHostResets;
	}

	public int getTotalJamsDuringReset()
	{
		return _iTotalJamsDuringReset;
	}

	public int getTotalNotesDispensed()
	{
		return _iTotalNotesDispensed;
	}

	public int getTotalNotesFloatedDown()
	{
		return _iTotalNotesFloatedDown;
	}

	public int getTotalNotesStackedToCashbox()
	{
		return _iTotalNotesStackedToCashbox;
	}

	public int getTotalNotesStackedToRecycler()
	{
		return _iTotalNotesStackedToRecycler;
	}

	public int getTotalResets()
	{
		return _iTotalResets;
	}

	public int getTotalSecurityEvents()
	{
		return _iTotalSecurityEvents;
	}

	public int getTotalTransportOpenedEvents()
	{
		return _iTotalTransportOpenedEvents;
	}

	/**
	 * Takes the counters as two positional arrays; the index of each value is the only mapping, so
	 * a caller must order values exactly as the assignments below. Neither array may be null,
	 * since its length is read before anything else.
	 */
	public ScrPerformanceAudit(final int[] baseValues, final int[] values)
	{
		// A base array of any length other than 26 is ignored as a whole rather than partly
		// copied, so no index can go out of bounds; the inherited counters then keep whatever the
		// base class gave them.
		if (baseValues.length == 26)
		{
			// Positions 0 to 25 map one to one onto the inherited counters; for example
			// baseValues[14] becomes _iTotalJams.
			_iTotalBarcodesDecoded = baseValues[0];
			_iTotalCalibrationAttempts = baseValues[1];
			_iTotalCassetteFullEvents = baseValues[2];
			_iTotalCassetteRemovedEvents = baseValues[3];
			_iTotalDocsExceedingMaxLength = baseValues[4];
			_iTotalDocsExceedingMinLength = baseValues[5];
			_iTotalDocsFailedToReachEscrow = baseValues[6];
			_iTotalDocsInsertedWhileDisabledRejections = baseValues[7];
			_iTotalDocsReachedEscrowPosition = baseValues[8];
			_iTotalDocumentDisabledRejections = baseValues[9];
			_iTotalDownloadAttempts = baseValues[10];
			_iTotalFastFeedRejections = baseValues[11];
			_iTotalHostReturns = baseValues[12];
			_iTotalJamRecoveryEfforts = baseValues[13];
			_iTotalJams = baseValues[14];
			_iTotalMotorStarts = baseValues[15];
			_iTotalNotesRecognized = baseValues[16];
			_iTotalNotesStacked = baseValues[17];
			_iTotalNotesValidated = baseValues[18];
			_iTotalOperatingHours = baseValues[19];
			_iTotalOrientationDisabledRejections = baseValues[20];
			_iTotalOutOfOrderConditions = baseValues[21];
			_iTotalOutOfServiceConditions = baseValues[22];
			_iTotalPowerResets = baseValues[23];
			_iTotalRecognitionRejections = baseValues[24];
			_iTotalSecurityRejections = baseValues[25];
		}
		// The SCR array is checked independently of the base array: with 14 entries it fills the
		// fields of this class, otherwise they stay at 0. A correct base array with a short SCR
		// array therefore still yields a partly filled object.
		if (values.length == 14)
		{
			// Every value is kept as given; values[7], for instance, becomes
			// _iTotalNotesDispensed.
			_iLastOutOfOrderCondition = values[0];
			_iLastOutOfServiceCondition = values[1];
			_iTotalDispenseSessions = values[2];
			_iTotalDocsInsertedWhileRecyclerBusyRejections = values[3];
			_iTotalEscrowTimeoutRejections = values[4];
			_iTotalHostResets = values[5];
			_iTotalJamsDuringReset = values[6];
			_iTotalNotesDispensed = values[7];
			_iTotalNotesFloatedDown = values[8];
			_iTotalNotesStackedToCashbox = values[9];
			_iTotalNotesStackedToRecycler = values[10];
			_iTotalResets = values[11];
			_iTotalSecurityEvents = values[12];
			_iTotalTransportOpenedEvents = values[13];
		}
	}
	
	@Override
	public String toString()
	{
		// Builds one "Label: value" line per counter, 40 in all; a jam count of 3 prints as "Total
		// Jams: 3".
		final StringBuilder sb = new StringBuilder();

		sb.append(String.format("%s: %d", "Last Out of Order Condition", _iLastOutOfOrderCondition));
		// The separator comes from the line.separator system property, so the output uses the line
		// break of the running JVM.
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Last Out of Service Condition", _iLastOutOfServiceCondition));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Barcodes Decoded", _iTotalBarcodesDecoded));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Calibration Attempts", _iTotalCalibrationAttempts));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Cassette Full Events", _iTotalCassetteFullEvents));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Cassette Removed Events", _iTotalCassetteRemovedEvents));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Dispense Sessions", _iTotalDispenseSessions));
		sb.append(System.getProperty("line.separator"));
		// Line order is fixed by the sequence of appends, not by field declaration, so inherited
		// and SCR counters interleave; code reading this text has to match on labels.
		sb.append(String.format("%s: %d", "Total Document Disabled Rejections", _iTotalDocumentDisabledRejections));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Docs Exceeding Max Length", _iTotalDocsExceedingMaxLength));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Docs Exceeding Min Length", _iTotalDocsExceedingMinLength));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Docs Failed to Reach Escrow", _iTotalDocsFailedToReachEscrow));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Docs Inserted While Disabled Rejections", _iTotalDocsInsertedWhileDisabledRejections));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Docs Inserted While Recycler Busy Rejections", _iTotalDocsInsertedWhileRecyclerBusyRejections));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Docs Reached Escrow", _iTotalDocsReachedEscrowPosition));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Download Attempts", _iTotalDownloadAttempts));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Escrow Timeout Rejections", _iTotalEscrowTimeoutRejections));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Fast Feed Rejections", _iTotalFastFeedRejections));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Host Resets", _iTotalHostResets));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Host Returns", _iTotalHostReturns));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Jam Recovery Efforts", _iTotalJamRecoveryEfforts));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Jams", _iTotalJams));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Jams During Reset", _iTotalJamsDuringReset));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Motor Starts", _iTotalMotorStarts));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Notes Dispensed", _iTotalNotesDispensed));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Notes Floated Down", _iTotalNotesFloatedDown));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Notes Recognized", _iTotalNotesRecognized));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Notes Stacked", _iTotalNotesStacked));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Notes Stacked to Cashbox", _iTotalNotesStackedToCashbox));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Notes Stacked to Recycler", _iTotalNotesStackedToRecycler));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Notes Validated", _iTotalNotesValidated));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Operating Hours", _iTotalOperatingHours));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Orientation Disabled Rejections", _iTotalOrientationDisabledRejections));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Out of Order Conditions", _iTotalOutOfOrderConditions));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Out of Service Conditions", _iTotalOutOfServiceConditions));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Power Resets", _iTotalPowerResets));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Recognition Rejections", _iTotalRecognitionRejections));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Resets", _iTotalResets));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Security Events", _iTotalSecurityEvents));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s: %d", "Total Security Rejections", _iTotalSecurityRejections));
		sb.append(System.getProperty("line.separator"));
		// The last line gets no separator, so the result does not end with a line break.
		sb.append(String.format("%s: %d", "Total Transport Opened Events", _iTotalTransportOpenedEvents));
		
		return sb.toString();
	}
}
