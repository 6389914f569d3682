package cpi.banknotedevices.audit;

import cpi.banknotedevices.Orientation;
import cpi.banknotedevices.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold the results of all recognition and validation queries. Also handles appending data
 * acquired from the device.<br><br>
 * 
 * Query data is stored in the <b><i>_lstRecognized</i></b>, <b><i>_lstValidated</i></b> and
 * <b><i>_lstStacked</i></b> lists. Each list holds one array of <b><i>int</i></b> per orientation,
 * indexed by the orientation value (0 to 3).<br><br>
 * 
 * See the methods below for full descriptions.<br>
 * 
 *
 */
public class NoteTableAudit {
    /** The maximum number of orientations that can be queried for audits. */
    public static final int INT_MAX_ORIENTATIONS = 4;
    /** The maximum number of fields that can be queried for a given type of audit. */
    private static final int INT_MAX_FIELDS = 3;
    /** The audit field that refers to the total recognition of notes for a given note value for a given orientation. */
    public static final int INT_FIELD_RECOGNIZED = 0x17;
    /** The audit field that refers to the total validation of notes for a given note value for a given orientation. */
    public static final int INT_FIELD_VALIDATED = 0x18;
    /** The audit field that refers to the total notes stacked for a given note value for a given orientation. */
    public static final int INT_FIELD_STACKED = 0x19;
    /** The audit field that refers to the maximum value that can be queried for a given orientation. */
    public static final int INT_FIELD_MAX_VALUE = 0x1a;
    /** Holds the total recognition of notes for a given note value for each orientation. */
    private List<int[]> _lstRecognized;
    /** Holds the total validation of notes for a given note value for each orientation. */
    private List<int[]> _lstValidated;
    /** Holds the total stacked notes for a given note value for each orientation. */
    private List<int[]> _lstStacked;
    /** The number of nibbles that represent a single source of data from each response to have its data parsed. */
    private int _iDataWidth;

    /** The number of fields per audit query. */
    private int _iFieldsPerQuery;

    /** The maximum number of notes that the device can handle. */
    private int _iMaximumNoteCount;

    /** The number of queries needed for each type of recognition, validation, and stacked data. */
    private int _iNumberOfDatasets;

    /**
     * Used to fetch the maximum number of notes that the device can handle.
     *
     * @return the maximum number of notes that the device can handle.
     */
    public int getMaximumNoteCount() { return _iMaximumNoteCount; }

    /**
     * Used to fetch the number of queries needed for each type of recognition, validation,
     * and stacked data.
     *
     * @return The number of queries needed for each type of recognition, validation,
     *	and stacked data.
     */
    public int getNumberOfDatasets() { return _iNumberOfDatasets; }

    /**
     * Used to fetch the number of nibbles that make up a single parsed value.
     *
     * @return the number of nibbles that make up a single parsed value.
     */
    public int getDataWidth() { return _iDataWidth; }

    /**
     * Constructor.
     *
     * @param maxNotes - The maximum number of notes that the device can handle. This defines the number of indexes within
     * 	an orientation list. Each index represents data for a <i>unique</i> note - i.e. a $1 note is represented
     * 	by the same index for any number of queries.
     * @param numFieldsPerQuery - The maximum number of fields that will be returned per query.
     * @param dataWidth - The expected number of nibbles. For example, a <b><u>5</u></b>-byte response will carry
     * 	up to <u><b>10</b></u> nibbles worth of data.
     */
    public NoteTableAudit(int maxNotes, int numFieldsPerQuery, int dataWidth) {
        _iMaximumNoteCount = maxNotes;
        // A reported maximum of 127 is sized up to 128 slots. Every other value is used as given,
        // and it sets the length of all twelve per-orientation arrays.
        if (_iMaximumNoteCount == 127) _iMaximumNoteCount = 128;
        _iFieldsPerQuery = numFieldsPerQuery;
        // Ceiling division: 50 notes at 8 fields per query gives 6 remainder 2, so 7 datasets.
        // numFieldsPerQuery must be non-zero or this throws ArithmeticException.
        _iNumberOfDatasets = _iMaximumNoteCount / numFieldsPerQuery;
        if (_iMaximumNoteCount % numFieldsPerQuery != 0) {
            _iNumberOfDatasets++;
        }
        // dataWidth must be at least 1, since appendResults takes the data length modulo it. It
        // must be at most 8 so that every nibble of a value fits in the int it is built in.
        _iDataWidth = dataWidth;

        // Recognized
        _lstRecognized = new ArrayList<int[]>();
        // Arrays start zero-filled, so any note slot never reached by appendResults reads as 0.
        for (int i = 0; i < INT_MAX_ORIENTATIONS; i++) {
            _lstRecognized.add(new int[_iMaximumNoteCount]);
        }

        // Validated
        _lstValidated = new ArrayList<int[]>();
        for (int i = 0; i < INT_MAX_ORIENTATIONS; i++) {
            _lstValidated.add(new int[_iMaximumNoteCount]);
        }

        // Stacked
        _lstStacked = new ArrayList<int[]>();
        for (int i = 0; i < INT_MAX_ORIENTATIONS; i++) {
            _lstStacked.add(new int[_iMaximumNoteCount]);
        }
    }

    /**
     * Appends results into the recognized, validated, or stacked lists for each orientation.
     *
     * The data passed through data parameter is stored at the location given by orientation, field, and dataset.
     *
     * <b><u>Reminder!</u></b>When preceding data is not populated in this list, 0s will fill the "gap" of data. This means
     * that if value/quantity data is not appended sequentially, then 0s will be placed into locations where data may have been 
     * wrongfully expected.
     *
     * @param field - One of the following: <i>INT_FIELD_RECOGNIZED</i>, <i>INT_FIELD_VALIDATED</i>, or <i>INT_FIELD_STACKED</i>.
     * @param orientation - The orientation index to append data into, from 0 to 3.
     * @param dataset - The data source index being appended into - i.e. if 2 datasets must be returned to cover all 32
     *	notes, then 0 is for the first set and 1 is for the second set.
     * @param data - The data to be appended into the list.
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.Exception
     */
    public void appendResults(int field, int orientation, int dataset, byte[] data) throws IllegalArgumentException, Exception {
        int iStartingIndex = 0;
        List<Integer> lstParsedValues = new ArrayList<>();
        int iShiftTmp, iParseTmp = 0;

        // The orientation is checked before the field. An out-of-range orientation always ends in
        // the exception at the bottom.
        if (orientation >= 0 && orientation < INT_MAX_ORIENTATIONS) {
            int[] arrTmp;
            switch (field) {
                case INT_FIELD_RECOGNIZED: {
                    arrTmp = _lstRecognized.get(orientation);
                } break;

                case INT_FIELD_VALIDATED: {
                    arrTmp = _lstValidated.get(orientation);
                } break;

                case INT_FIELD_STACKED: {
                    arrTmp = _lstStacked.get(orientation);
                } break;

                // Only the three field codes 0x17 to 0x19 are accepted. INT_FIELD_MAX_VALUE also
                // lands here and throws.
                default: {
                    throw new IllegalArgumentException(String.format("'Field' must be a positive value less than %d. Detected %d", INT_MAX_FIELDS, field));
                }
            }

            // The data must split evenly into values of _iDataWidth bytes.
            if (data.length % _iDataWidth != 0) {
                throw new Exception(String.format("Unexpected number of data bytes. Length must be divisible by %d but detected a length of %d", _iDataWidth, data.length));
            }


            // Empty data passes the length check and skips this loop, but still writes one 0 at
            // the dataset's starting slot.
            for (int i = 0; i < data.length; i++) {

                // Every _iDataWidth bytes complete one value; the low nibble of each byte is used.
                if (i != 0 && i % _iDataWidth == 0) {
                    // A value is stored only when the next one begins, and the final value is
                    // added after the loop.
                    lstParsedValues.add(iParseTmp);
                    iParseTmp = 0;
                }

                // Nibbles are big-endian and only the low nibble of each byte counts. With width
                // 4, bytes 0x01 0x02 0x03 0x04 shift by 12, 8, 4, 0 and give 0x1234 (4660).
                iShiftTmp = 4 * ((_iDataWidth - 1) - (i % _iDataWidth));
                iParseTmp |= (data[i] & 0xF) << iShiftTmp;
            }
            // Capture the last value.
            lstParsedValues.add(iParseTmp);

            // Make sure the parsed values fit into the target array.
            iStartingIndex = dataset * _iFieldsPerQuery;
            // Values land at dataset * _iFieldsPerQuery, so dataset 2 at 8 fields per query starts
            // at slot 16. A dataset may carry more than _iFieldsPerQuery values. The extra ones
            // overwrite the next dataset's slots as long as the array's end is not passed.
            if (iStartingIndex + lstParsedValues.size() > arrTmp.length) {
                throw new Exception(String.format("Inserting the data will result in an overflow. Data requires 0x%2x bytes but only 0x%2x locations remain", lstParsedValues.size(), arrTmp.length - iStartingIndex));
            }
            // Existing slots are overwritten and untouched slots keep their values. A negative
            // dataset passes the check above but makes System.arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(Util.toIntArray(lstParsedValues), 0, arrTmp, iStartingIndex, lstParsedValues.size());

        } else {
            throw new IllegalArgumentException(String.format("'Orientation' must be a positive value less than %d. Detected %d", INT_MAX_ORIENTATIONS, orientation));
        }
    }

    /**
     * Returns the recognized data for each note value for a given orientation.
     * @param orientation The orientation enum.
     * @return The recognized data for each note value for a given orientation.
     * @throws IllegalArgumentException 
     */
    public int[] getRecognizedData(Orientation orientation) throws IllegalArgumentException {
        // The enum's byte value goes through the same 0 to 3 range check as a raw index.
        return getRecognizedData(orientation.getByteValue());
    }

    /**
     * Returns the recognized data for each note value for a given orientation.
     * @param orientationValue The orientation index, from 0 to 3.
     * @return The recognized data for each note value for a given orientation.
     * @throws IllegalArgumentException 
     */
    public int[] getRecognizedData(int orientationValue) throws IllegalArgumentException {
        if (orientationValue >= 0 && orientationValue < INT_MAX_ORIENTATIONS) {
            // This is the stored array itself, so caller writes change the audit, and later
            // appendResults calls show up in arrays already handed out.
            return _lstRecognized.get(orientationValue);
        }
        throw new IllegalArgumentException(String.format("'orientationValue' must be a positive value less than %d. Detected %d", INT_MAX_ORIENTATIONS, orientationValue));
    }

    /**
     * Returns the validated data for each note value for a given orientation.
     * @param orientation The orientation enum.
     * @return The validated data for each note value for a given orientation.
     * @throws IllegalArgumentException 
     */
    public int[] getValidatedData(Orientation orientation) throws IllegalArgumentException {
        return getValidatedData(orientation.getByteValue());
    }

    /**
     * Returns the validated data for each note value for a given orientation.
     * @param orientationValue The orientation index, from 0 to 3.
     * @return The validated data for each note value for a given orientation.
     * @throws IllegalArgumentException 
     */
    public int[] getValidatedData(int orientationValue) throws IllegalArgumentException {
        if (orientationValue >= 0 && orientationValue < INT_MAX_ORIENTATIONS) {
            return _lstValidated.get(orientationValue);
        }
        throw new IllegalArgumentException(String.format("'orientationValue' must be a positive value less than %d. Detected %d", INT_MAX_ORIENTATIONS, orientationValue));
    }

    /**
     * Returns the stacked data for each note value for a given orientation.
     * @param orientation The orientation enum.
     * @return The stacked data for each note value for a given orientation.
     * @throws IllegalArgumentException 
     */
    public int[] getStackedData(Orientation orientation) throws IllegalArgumentException {
        return getStackedData(orientation.getByteValue());
    }

    /**
     * Returns the stacked data for each note value for a given orientation.
     * @param orientationValue The orientation index, from 0 to 3.
     * @return The stacked data for each note value for a given orientation.
     * @throws IllegalArgumentException 
     */
    public int[] getStackedData(int orientationValue) throws IllegalArgumentException {
        if (orientationValue >= 0 && orientationValue < INT_MAX_ORIENTATIONS) {
            return _lstStacked.get(orientationValue);
        }
        throw new IllegalArgumentException(String.format("'orientationValue' must be a positive value less than %d. Detected %d", INT_MAX_ORIENTATIONS, orientationValue));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Separators come from the line.separator property, so the output differs between
        // platforms.
        sb.append(String.format("Number of documents supported: %d", _iMaximumNoteCount)).append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));

        sb.append("Recognized RU: ");
        // Orientation byte values are used as list indexes here with no range check, so each of
        // the four must lie in 0 to 3 or List.get throws.
        for (int b : _lstRecognized.get(Orientation.RIGHT_UP.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator"));

        sb.append("Recognized RD: ");
        for (int b : _lstRecognized.get(Orientation.RIGHT_DOWN.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator"));

        sb.append("Recognized LU: ");
        for (int b : _lstRecognized.get(Orientation.LEFT_UP.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator"));

        sb.append("Recognized LD: ");
        for (int b : _lstRecognized.get(Orientation.LEFT_DOWN.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));

        sb.append("Validated RU: ");
        for (int b : _lstValidated.get(Orientation.RIGHT_UP.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator"));

        sb.append("Validated RD: ");
        for (int b : _lstValidated.get(Orientation.RIGHT_DOWN.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator"));

        sb.append("Validated LU: ");
        for (int b : _lstValidated.get(Orientation.LEFT_UP.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator"));

        sb.append("Validated LD: ");
        for (int b : _lstValidated.get(Orientation.LEFT_DOWN.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));

        sb.append("Stacked RU: ");
        for (int b : _lstStacked.get(Orientation.RIGHT_UP.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator"));

        sb.append("Stacked RD: ");
        for (int b : _lstStacked.get(Orientation.RIGHT_DOWN.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator"));

        sb.append("Stacked LU: ");
        for (int b : _lstStacked.get(Orientation.LEFT_UP.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator"));

        sb.append("Stacked LD: ");
        for (int b : _lstStacked.get(Orientation.LEFT_DOWN.getByteValue())) {
            sb.append(String.format("%d ", b));
        }
        sb.append(System.getProperty("line.separator"));

        return sb.toString();
    }
}
