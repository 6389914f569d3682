package cpi.banknotedevices.common;

import cpi.banknotedevices.presentation.EbdsMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

/**
 * <p>
 * This class creates log files that record commands and responses sent to a
 * device, as well as events raised by the library. Logs are saved inside a
 * root directory folder and a month subdirectory ("yyyy_MM_MMM"), with one
 * file per day ("dd_MMM_EBDS_Log.txt"). This structure keeps the logs
 * organized and makes the logs easier to read.
 * </p>
 */
public class Logger {

	// Time format for the Log file
	private final SimpleDateFormat DATETIME_FORMAT
			= new SimpleDateFormat("dd-MMM HH:mm:ss:SSS");

	// Directory format for the Log file
	private final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("yyyy_MM_MMM");

	// Day prefix of the log file name
	private final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd_MMM");

	// Synchronize access to the log file
	private static final Object _lock_LogFile = new Object();

	// Root directory for the log files
	private String _strRootLogDirectory;

	// Active Log file/folder
	private String _strActiveLog;

	// Previous message sent to the host
	private EbdsMessage _msgHost;
	// Previous reply sent to the host
	private EbdsMessage _msgReply;
	// How many identical transactions were sent
	private int _iIdenticalCount = 0;

	/**
	 * Fixed at construction; the disabled instance never touches the file system.
	 */
	private final boolean _bIsLoggingEnabled;

	private String _strActiveLogDay;
	private String _strActiveLogMonth;

	private String getCurrentLogMonth() {
		return Util.stringifyTime(MONTH_FORMAT);
	}

	private String getCurrentLogDay() {
		return Util.stringifyTime(DAY_FORMAT);
	}

	private String getCurrentTimeStamp() {
		return Util.stringifyTime(DATETIME_FORMAT);
	}

	/**
	 * Builds the path as root/month/day_EBDS_Log.txt and creates its folders whenever the current
	 * month or day differs from the stored ones, so a run that crosses midnight writes into the
	 * new day's file.
	 */
	private String getActiveLog() {
		if (!getCurrentLogMonth().equals(_strActiveLogMonth)
				|| !getCurrentLogDay().equals(_strActiveLogDay)) {
			// Month or day rolled over, create new Directory
			_strActiveLog = String.format("%s%s%s%s%s_EBDS_Log.txt", _strRootLogDirectory, File.separator,
					getCurrentLogMonth(), File.separator, getCurrentLogDay());
			Util.createDirectoryStructure(Paths.get(_strActiveLog).getParent());
		}

		return _strActiveLog;
	}

	/**
	 * Replaced on every initializeLogger call; a pending identical-transaction count on the old
	 * instance is not written.
	 */
	private static Logger _instance;

	// Called at the initialization of the library.
	// This method will set a root log directory for the logs to be saved to.
	public static void initializeLogger(final String rootDebugLogPath) {
		_instance = new Logger(rootDebugLogPath);
	}

	private Logger() {
		// Disabled logging
		_bIsLoggingEnabled = false;
	}

	/**
	 * The active log path is built and its directories created before the header is written,
	 * because writeToLog needs the path.
	 */
	private Logger(final String rootDebugLogPath) {
		// Enabled logging
		_bIsLoggingEnabled = true;

		// Setup the directory structure
		_strRootLogDirectory = Util.cleanOutputDirectoryPath(rootDebugLogPath);

		_msgHost = null;
		_msgReply = null;

		_strActiveLogMonth = getCurrentLogMonth();
		_strActiveLogDay = getCurrentLogDay();
		_strActiveLog = String.format("%s%s%s%s%s_EBDS_Log.txt", _strRootLogDirectory, File.separator,
				getCurrentLogMonth(), File.separator, getCurrentLogDay());
		Util.createDirectoryStructure(Paths.get(_strActiveLog).getParent());

		writeToLog("");
		writeToLog(String.format("Initializing %s (JAVA) - V%s", Util.getProduct(), Util.getVersion()));
		writeToLog(String.format("%-20s", getCurrentTimeStamp()));
		writeToLog("---------------------------------------");
		writeToLog("");
	}

	/**
	 * A call made before initializeLogger leaves a disabled instance in place, and its output is
	 * dropped until initializeLogger replaces it.
	 */
	private static Logger getInstance() {
		if (_instance == null) {
			// Called before initializeLogger. Instantiate logging as disabled.
			_instance = new Logger();
		}
		return _instance;
	}

	/**
	 * Force flush the current message to the log if a duplicate is stored as
	 * pending.
	 */
	public static void flushLog() {
		getInstance().flushLog_Instance();
	}

	/**
	 * This overload will log the host and reply messages.
	 *
	 * @param msgHost Host message, or null if the host message was invalid.
	 * @param msgReply Reply message, or null if no reply was received or no
	 * reply was valid.
	 */
	public static void log(final EbdsMessage msgHost, final EbdsMessage msgReply) {
		getInstance().log_Instance(msgHost, msgReply);
	}

	/**
	 * This overload will log an Exception.
	 */
	public static void log(final Exception ex) {
		getInstance().log_Instance(ex);
	}

	/**
	 * This overload will log an information message.
	 */
	public static void log(final String message) {
		getInstance().log_Instance(message);
	}

	/**
	 * This overload will log a message together with an Exception.
	 */
	public static void log(final String message, final Exception ex) {
		getInstance().log_Instance(message, ex);
	}

	/**
	 * Log a message identifying the number of active listeners to the event.
	 */
	public static void log(final String eventName, final int listenerCount) {
		getInstance().log_Instance(eventName, listenerCount, "");
	}

	/**
	 * Log a message identifying the number of active listeners to the event with
	 * additional information such as an object name or index.
	 */
	public static void log(final String eventName, final int listenerCount, final String description) {
		getInstance().log_Instance(eventName, listenerCount, description);
	}

	/**
	 * Writes the collapsed count, for example "<timestamp padded to 20>3    Identical
	 * Transactions", then resets it so it is written once.
	 */
	private synchronized void flushLog_Instance() {
		if (_iIdenticalCount > 0) {
			writeToLog(String.format("%-20s%-5sIdentical Transactions",
					getCurrentTimeStamp(),
					_iIdenticalCount));
			_iIdenticalCount = 0;
		}
	}

	/**
	 * Consecutive identical host/reply pairs are counted instead of written. The first differing
	 * pair flushes the count before it is logged. The count and the previous pair are kept under
	 * this instance's monitor, as several threads log.
	 */
	private synchronized void log_Instance(final EbdsMessage msgHost, final EbdsMessage msgReply) {

		// A NAK reply is always written, even when it repeats the previous pair. Two null pairs in
		// a row count as identical.
		if (!isMessageIdentical(_msgHost, msgHost)
				|| !isMessageIdentical(_msgReply, msgReply)
				|| (msgReply != null && msgReply.isNak())) {
			// Write last duplicate count to the log
			flushLog_Instance();

			if (msgHost == null) {
				writeToLog(String.format("%-20s--> %s",
						getCurrentTimeStamp(),
						"NULL HOST"));
			} else {
				writeToLog(String.format("%-20s--> %s",
						Util.stringifyTime(msgHost.getTimeProcessed(), DATETIME_FORMAT),
						msgHost.toString()));
			}

			if (msgReply == null) {
				writeToLog(String.format("%-20s<-- %s",
						getCurrentTimeStamp(),
						"NULL REPLY"));
			} else {
				writeToLog(String.format("%-20s<-- %s",
						Util.stringifyTime(msgReply.getTimeProcessed(), DATETIME_FORMAT),
						msgReply.toString()));
				if (msgReply.isNak()) {
					writeToLog(String.format("%-20sNAK",
							Util.stringifyTime(msgReply.getTimeProcessed(), DATETIME_FORMAT)));
				}
			}
		} else {
			_iIdenticalCount++;
		}

		// Stored on every call, including counted duplicates, so each pair is compared with the
		// one just before it.
		_msgHost = msgHost;
		_msgReply = msgReply;
	}

	/**
	 * Class.toString gives "class pkg.Name", so the line reads like "CLASS JAVA.IO.IOEXCEPTION :
	 * message".
	 */
	private void log_Instance(final Exception ex) {
		flushLog_Instance();

		log_Instance(String.format("%s : %s",
				ex.getClass().toString().toUpperCase(),
				ex.getMessage()));
	}

	private void log_Instance(final String message, final Exception ex) {
		flushLog_Instance();

		log_Instance(String.format("%s. %s : %s",
				message,
				ex.getClass().toString().toUpperCase(),
				ex.getMessage()));
	}

	private void log_Instance(final String message) {
		flushLog_Instance();

		writeToLog(String.format("%-20s%s",
				getCurrentTimeStamp(),
				message));
	}

	private void log_Instance(final String eventName, final int listenerCount, final String description) {
		flushLog_Instance();

		writeToLog(String.format("%-20sEVENT %s %s : %s %s",
				getCurrentTimeStamp(),
				listenerCount,
				(listenerCount == 1 ? "Listener" : "Listeners"),
				eventName,
				description));
	}

	/**
	 * Opens, appends and closes the file for each line, so a day rollover takes effect on the next
	 * line and nothing stays buffered. The lock is static and shared by every instance.
	 */
	private void writeToLog(final String message) {
		if (_bIsLoggingEnabled) {
			synchronized (_lock_LogFile) {
				// getActiveLog runs inside the lock, so two threads cannot both create the path on
				// a rollover.
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(getActiveLog(), true));) {
					bw.write(message + System.getProperty("line.separator"));
				} catch (final IOException ex) {
					// Failures to write the log are ignored
				}
			}
		}
	}

	/**
	 * Compares two messages byte by byte, excluding the last byte. Byte 2 is
	 * compared through the bitmask 0x7E.
	 */
	private boolean isMessageIdentical(final EbdsMessage msgPrevious, final EbdsMessage msgCurrent) {
		if (msgPrevious == null && msgCurrent == null) {
			// Null-Null is considered identical
			return true;
		}

		// Only fully structured messages are compared byte by byte; anything else counts as
		// different and gets logged.
		if (msgPrevious == null || !msgPrevious.isFullyStructured()
				|| msgCurrent == null || !msgCurrent.isFullyStructured()) {
			// Otherwise, null-[Obj], Obj-null or an incomplete message is not identical
			return false;
		}

		if (msgPrevious.getEBDSMessageLength() != msgCurrent.getEBDSMessageLength()) {
			return false;
		}

		byte[] arrPrevious = msgPrevious.getMessage();
		byte[] arrCurrent = msgCurrent.getMessage();

		// The last byte is skipped, and the loop relies on the equal-length check above.
		for (int i = 0; i < arrPrevious.length - 1; i++) {
			if (i == 2) {
				// Mask 0x7E ignores bits 0 and 7. For example, 0x83 and 0x02 both give 0x02 and
				// compare equal.
				if ((arrPrevious[i] & 126) != (arrCurrent[i] & 126)) {
					return false;
				}
			} else {
				if (arrPrevious[i] != arrCurrent[i]) {
					return false;
				}
			}
		}

		return true;
	}

}
