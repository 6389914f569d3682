package cpi.banknotedevices.common;

import cpi.banknotedevices.Banknote;
import cpi.banknotedevices.RecyclerNoteTableEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class contains miscellaneous methods that are useful in translating
 * between one data type and another. And other general library methods that are
 * used frequently through out the code.
 *
 *
 */
public class Util {

	public static final String PRODUCT_NAME = "CPI Integration Toolkit";
	public static final String API_VERSION = "286318140";
	public static final String VERSION = "1.40";

	public static String getProduct()
	{
		return PRODUCT_NAME;
	}
	
	public static String getVersion()
	{
		return VERSION;
	}	
	
	/**
	 * Clean up and normalize a path string that represents an output directory.
	 * This method also simplifies relative paths.
	 *
	 * @param dirPath The input path string to be cleaned up.
	 * @return Normalized path.
	 */
	public static String cleanOutputDirectoryPath(String dirPath) {
		try {
			File file = new File(dirPath);
			return file.getCanonicalPath();
		} catch (final IOException ex) {
			// If the path cannot be resolved, this falls back to the current directory, so logging
			// still gets a location.
			return ".";
		}
	}
	
	/**
	 * Create a directory structure, if any directory already exists nothing
	 * happens.
	 */
	public static void createDirectoryStructure(Path directory) {
		// The mkdirs result is ignored; a failure shows up only when a write is attempted.
		directory.toFile().mkdirs();
	}	
	
	/**
	 * Converts a byte array of into a ASCII string. All non-ASCII characters
	 * will terminate the processing and return the string as is.
	 */
	public static String byteArrayToASCIIString(final byte[] values)
	{
		int iIndex = 0;
		
		// Find the last valid index of the ASCII string
		for (int i = 0; i < values.length; i++) {
			// Bytes are signed, so values 128 to 255 are negative and also stop the scan. For
			// example, {0x41,0x42,0x00,0x43} gives "AB", and an empty array gives "".
			if ((values[i] < 32) || (values[i] > 126)) {
				// If there is non-printable character stop processing
				break;
			} else {
				iIndex++;
			}
		}

		byte arrResponseData[] = new byte[iIndex];

		System.arraycopy(values, 0, arrResponseData, 0, iIndex);
		
		return new String(arrResponseData);		
	}
	
	/**
	 * Convert 8 bytes, each holding one nibble, starting at the given index
	 * into a big endian int.
	 */
	public static int byteArrayToInt(final byte[] data, int startingIndex) {
		byte[] arrParsed = new byte[4];
		int iReturn = 0;

		if (startingIndex + 8 > data.length) {
			throw new IndexOutOfBoundsException(String.format("Cannot convert array to Integer starting at index %d. Only %d bytes remain.",
					startingIndex,
					data.length - startingIndex));
		}
		
		// Combine each pair of nibble bytes into one byte
		for (int i = 0; i < 4; i++) {
			// Each input byte must hold only 0 to 15; higher bits would be ORed into the
			// neighbouring nibble.
			arrParsed[i] = (byte) ((data[(i * 2) + startingIndex] << 4) | (data[(i * 2) + startingIndex + 1]));
		}
		
		// Big endian, shift bytes 3,2,1,0
		for (int i = 0; i < 4; i++) {
			// For example, {1,2,3,4,5,6,7,8} gives 0x12345678 (305419896). A first nibble of 8 or
			// more gives a negative int.
			iReturn += (arrParsed[i] & 0xff) << (8 * (3 - i));
		}

		return iReturn;
	}
	
	/**
	 * Convert 4 bytes, each holding one nibble, starting at the given index
	 * into a big endian short.
	 */
	public static short byteArrayToShort(final byte[] data, int startingIndex) {
		byte[] arrParsed = new byte[2];
		short sReturn = 0;

		if (startingIndex + 4 > data.length) {
			throw new IndexOutOfBoundsException(String.format("Cannot convert array to Integer starting at index %d. Only %d bytes remain.",
					startingIndex,
					data.length - startingIndex));
		}
		
		// Combine each pair of nibble bytes into one byte
		for (int i = 0; i < 2; i++) {
			arrParsed[i] = (byte) ((data[(i * 2) + startingIndex] << 4) | (data[(i * 2) + startingIndex + 1]));
		}
		
		// Big endian, shift bytes 1,0
		sReturn = (short) (((arrParsed[0] & 0xff) << 8)
				+ (arrParsed[1] & 0xff));

		return sReturn;
	}

	/**
	 * Convert a byte array with the format MMDDYYHH, one nibble per byte,
	 * starting from given index.
	 */
	public static Date byteArrayToDate(final byte[] data, int startingIndex) {
		byte[] arrParsed = new byte[4];

		// Make sure there is enough data in the array for a full date
		if (startingIndex + 8 > data.length) {
			throw new IndexOutOfBoundsException(String.format("Cannot convert array to DateTime starting at index %d. Only %d bytes remain.",
					startingIndex,
					data.length - startingIndex));
		}

		// Each pair of bytes forms one BCD byte
		for (int i = 0; i < 4; i++) {
			arrParsed[i] = (byte) (data[i * 2 + startingIndex] << 4 | data[i * 2 + startingIndex + 1]);
		}

		// Parse the month+day+year
		int iMonth = (arrParsed[0] >> 4) * 10 + (arrParsed[0] & 0xf);
		int iDay = (arrParsed[1] >> 4) * 10 + (arrParsed[1] & 0xf);
		int iYear = (arrParsed[2] >> 4) * 10 + (arrParsed[2] & 0xf);
		// Two-digit years up to one more than the current year's last two digits map to 20xx, and
		// anything higher maps to 19xx.
		if (iYear > (Calendar.getInstance().get(Calendar.YEAR) - 1999)) {
			// Date is in last century, prepend 19
			iYear += 1900;
		} else {
			// Date is in this century
			iYear += 2000;
		}

		int iHour = (arrParsed[3] >> 4) * 10 + (arrParsed[3] & 0xf);

		Calendar cal = Calendar.getInstance();

		// Hour 0 is rejected, so only 1 to 24 produces a real date.
		if (iMonth >= 1 && iMonth <= 12
				&& iDay >= 1 && iDay <= 31
				&& iHour >= 1 && iHour <= 24) {
			// Only the listed fields are set, so milliseconds keep the value from
			// Calendar.getInstance.
			cal.set(iYear, iMonth - 1, iDay, iHour, 0, 0);
		} else {
			// Invalid date, return January 1 of year 1
			cal.set(Calendar.YEAR, 0, 1, 0, 0, 0);
		}

		return cal.getTime();
	}

	public static byte[] toByteArray(final List<Byte> list) {
		int iCount = list.size();
		byte[] arrReturn = new byte[iCount];

		for (int i = 0; i < iCount; i++) {
			// A null element in the list throws NullPointerException on unboxing.
			arrReturn[i] = list.get(i);
		}
		return arrReturn;
	}

	public static int[] toIntArray(final List<Integer> list) {
		int iCount = list.size();
		int[] arrReturn = new int[iCount];

		for (int i = 0; i < iCount; i++) {
			arrReturn[i] = list.get(i);
		}
		return arrReturn;
	}
	
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String stringifyByteArray(final byte[] data)
	{
		// This builds 3n-1 characters, two hex digits per byte plus a dash between bytes. For
		// example, {0x0A,0xFF} gives "0A-FF". An empty array gives an empty string.
		char[] hexChars = new char[Math.max(0, (data.length * 2) + data.length - 1)];
		for (int j = 0; j < data.length; j++) {
			int v = data[j] & 0xFF;
			hexChars[j * 3] = hexArray[v >>> 4];
			hexChars[j * 3 + 1] = hexArray[v & 0x0F];
			if (j != data.length - 1) 
			{
				hexChars[j * 3 + 2] = '-';
			}
		}
		return new String(hexChars);
	}

	private static final SimpleDateFormat TIME_FORMAT
			= new SimpleDateFormat("HH:mm:ss:SSS"); // formats to 24hour

	/**
	 * Convert a DateTime to a formatted string, using the default format
	 * HH:mm:ss:SSS
	 */
	public static String stringifyTime() {
		return stringifyTime(Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * Convert a DateTime to a formatted string with the provided format
	 * parameter
	 */
	public static String stringifyTime(SimpleDateFormat formatter) {
		return stringifyTime(Calendar.getInstance().getTimeInMillis(), formatter);
	}

	/**
	 * Convert a DateTime to a formatted string, using the default format
	 * HH:mm:ss:SSS
	 */
	public static String stringifyTime(long milliseconds) {
		return stringifyTime(milliseconds, TIME_FORMAT);
	}

	/**
	 * Convert a DateTime to a formatted string with the provided format
	 * parameter
	 */
	public static String stringifyTime(long milliseconds, SimpleDateFormat formatter) {
		// A SimpleDateFormat is not thread-safe, and the formats are shared, so one thread at a
		// time uses each.
		synchronized (formatter) {
			return formatter.format(milliseconds);
		}
	}

	/**
	 * Resize a byte array. If the new array is smaller than the source array,
	 * trim the source array. If the new array is larger than the source array,
	 * the new array is padded with the NULL character.
	 */
	public static byte[] resizeByteArray(byte[] source, int newSize) {
		byte[] arrReturn = new byte[newSize];
		
		// If source is larger than new array, trim it
		// If source is smaller than new array, the end stays padded with 0's.
		System.arraycopy(source, 0, arrReturn, 0, Math.min(source.length, newSize));
		
		return arrReturn;
	}

	/**
	 * Search the note table for an entry which is for the given ISO country,
	 * bill value, and version bytes. If the entry is not found, null will be
	 * returned.
	 *
	 * @param iso The ISO code of the currency
	 * @param value The value part of the table key, i.e. $100.00
	 * @param versionCodes The version part of the table key, i.e. 'USA'.
	 */
	public static Banknote findBanknoteEntry(String iso, double value, String versionCodes, List<Banknote> noteTable) {
		// The first match wins. value is compared with exact double equality, and a null table
		// throws.
		for (Banknote b : noteTable) {
			if (b.getISO().equals(iso) && b.getValue() == value && b.getVersionCodes().equals(versionCodes)) {
				return b;
			}
		}

		// Not found, return null
		return null;
	}

	/**
	 * Search the given note table for entries to the given bill value. If
	 * multiple entries for the same bill value are found, return them all.
	 *
	 * @param valueString The value part of the table key, i.e. $100.00
	 * @return A list of all registered bill table entries for the given bill
	 * value. If no entries are found, an empty list is returned.
	 */
	public static List<Banknote> findBanknoteEntries(String valueString, List<Banknote> noteTable) {
		List<Banknote> arrReturn = new ArrayList<>();
		
		if (noteTable != null) {
			for (Banknote b : noteTable) {
				if (b.getValueString().equals(valueString)) {
					arrReturn.add(b);
				}
			}
		}

		return arrReturn;
	}

	/**
	 * Search the given note table for an entry matching the given index.
	 */
	public static RecyclerNoteTableEntry findRecyclerNoteTableEntry(int index, List<RecyclerNoteTableEntry> noteTable) {
		// Returns the NULL_ENTRY sentinel rather than null, both for a null table and for no
		// match.
		if (noteTable == null) {
			return RecyclerNoteTableEntry.NULL_ENTRY;
		}
		
		for (RecyclerNoteTableEntry entry : noteTable) {
			if (entry.getIndex() == index) {
				return entry;
			}
		}

		return RecyclerNoteTableEntry.NULL_ENTRY;
	}

	/**
	 * Search the given note table for an entry matching the given value string.
	 */
	public static RecyclerNoteTableEntry findRecyclerNoteTableEntry(String valueString, List<RecyclerNoteTableEntry> noteTable) {
		if (noteTable == null) {
			return RecyclerNoteTableEntry.NULL_ENTRY;
		}
		
		for (RecyclerNoteTableEntry entry : noteTable) {
			if (entry.getValueString().equals(valueString)) {
				return entry;
			}
		}

		return RecyclerNoteTableEntry.NULL_ENTRY;
	}

	public static String getExtension(String filepath) {
		File fi = new File(filepath);
		// A missing path or a directory gives "". Otherwise the result keeps the dot, so "a/b.bin"
		// gives ".bin".
		if (!fi.exists() || fi.isDirectory()) {
			return "";
		}
		// The dot is looked for in the file name alone, not in the folders above it.
		String strName = fi.getName();
		int iDot = strName.lastIndexOf('.');
		if (iDot < 0) {
			// File has no extension
			return "";
		}
		return strName.substring(iDot, strName.length());
	}

}
