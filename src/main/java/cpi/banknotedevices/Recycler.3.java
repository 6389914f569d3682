package cpi.banknotedevices;

import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.events.AsyncCompletedEvent;
import cpi.banknotedevices.events.IRecyclerAsynchronousEventListener;
import cpi.banknotedevices.exceptions.AsynchronousRequestInterruptedException;
import cpi.banknotedevices.exceptions.InsufficientFundsException;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsMessageType;
import cpi.banknotedevices.presentation.EbdsType7Command;
import cpi.banknotedevices.transport.EbdsMessenger;
import cpi.banknotedevices.transport.IMessageListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * The Recycler class provides access to all information and capabilities of a device which recycles
 * notes and dispenses recycled notes, currency or any other item. Methods provide the ability to check status
 * of an attached bank note device. Device status, identification, note denominations, dispense values,
 * and dispense capabilities are obtainable.
 * </p>
 */
public class Recycler implements IRecycler, IMessageListener
{
	private EbdsMessenger _messenger;

	/**
	 * Single worker that delivers async completion callbacks to listeners, in submission order.
	 */
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	private final Object _lock_Listener = new Object();
	private final List<IRecyclerAsynchronousEventListener> _lstAsyncListeners = new ArrayList<IRecyclerAsynchronousEventListener>();

	private final Lock _lock_Async = new ReentrantLock();
	/**
	 * Async workers wait on this condition for a device state change. Every check of _deviceState
	 * and the cancellation flag after a wake-up is made while holding _lock_Async.
	 */
	private final Condition _cond_Async = _lock_Async.newCondition();

	/**
	 * Read by async workers only after waking from _cond_Async. The workers clear it before every
	 * wait.
	 */
	private volatile boolean _bAsyncCancellationRequested = false;

	private volatile boolean _bDownloadInProgress = false;
	private volatile boolean _bStopDownloadThread = false;

	private List<RecyclerNoteTableEntry> _lstSCRNoteTable;
	private boolean _bAreMultipleCurrenciesBeingRecycled;

	private final STRUCT_FloatDownAllDetails _stFloatDownAllDetails = new STRUCT_FloatDownAllDetails();
	private final STRUCT_ProcessUnknownDocumentsDetails _stProcessUnknownDocumentsDetails = new STRUCT_ProcessUnknownDocumentsDetails();

	private DeviceState _deviceState;
	/**
	 * Set by an async method before it starts its worker thread, and cleared by that worker once
	 * its completion callback is queued.
	 */
	private volatile boolean _bIsBusy = false;

	private Thread _threadFlashDownloadAsync;

	/**
	 * Initiate a value-based dispense operation, specifying the exact dispense value and the method used to
	 * perform the operation.
	 * This function is an asynchronous operation.
	 * @param value value to dispense (greater than zero)
	 * @param algorithm payout algorithm to use
	 * @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState,
	 * or if multiple currencies are being managed.
	 * @throws InsufficientFundsException Thrown if the value to be dispensed is not greater than zero
	 * or cannot be dispensed from the remaining inventory.
	 */
	@Override
	public void dispenseByValueAsync(final double value, final PayoutAlgorithm algorithm) throws OperationNotAllowedException, InsufficientFundsException
	{
		switch (this._deviceState)
		{
			case IDLE:
			case HOST_DISABLED:
			{
				// Allowed states.
				break;
			}

			default:
			{
				final OperationNotAllowedException ex = new OperationNotAllowedException("DispenseByValueAsync", this._deviceState);
				Logger.log(ex);
				throw ex;
			}
		}

		// Only one asynchronous operation may run at a time. This check comes after the state
		// check, so a wrong state is reported first.
		if (this.isBusy())
		{
			final OperationNotAllowedException ex = new OperationNotAllowedException(
					String.format(
							"Cannot execute '%s'. Another asynchronous operation is in progress.",
							"DispenseByValueAsync"
							)
					);

			Logger.log(ex);
			throw ex;
		}

		// Value-based dispensing is refused whenever more than one currency is being recycled,
		// even in an allowed state.
		if (this._bAreMultipleCurrenciesBeingRecycled)
		{
			final OperationNotAllowedException ex = new OperationNotAllowedException("DispenseByValueAsync", this._deviceState);
			Logger.log(ex);
			throw ex;
		}

		// A NaN value fails this comparison and is left to canDispenseValue.
		if (value <= 0)
		{
			// The available value is reported in the exception. Example: 10 notes of 20 plus 5
			// notes of 5 gives 10*20 + 5*5 = 225.
			double dblAvailableValue = 0;

			for (RecyclerNoteTableEntry entry : this._lstSCRNoteTable)
			{
				dblAvailableValue += (entry.getCount() * entry.getValue());
			}

			final InsufficientFundsException fundsEx = new InsufficientFundsException(
					String.format(
							"Cannot dispense %s.",
							(value == 0) ? "a value of '0'" : "a negative value"
							),
					value,
					dblAvailableValue
					);

			Logger.log(fundsEx);
			throw fundsEx;
		}

		if (!this.canDispenseValue(value))
		{
			double dblAvailableValue = 0;

			for (RecyclerNoteTableEntry entry : this._lstSCRNoteTable)
			{
				dblAvailableValue += (entry.getCount() * entry.getValue());
			}

			final InsufficientFundsException fundsEx = new InsufficientFundsException(value, dblAvailableValue);
			Logger.log(fundsEx);
			throw fundsEx;
		}

		// Busy is set before the worker starts, so later async calls are refused until the worker
		// clears it.
		this._bIsBusy = true;

		final double dblValue = value;
		final PayoutAlgorithm alg = algorithm;

		final Thread t = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					Exception exReturn = null;
					boolean bWasCancelled = false;

					try
					{
						boolean bComplete = false;

						// This is the synchronous dispense. Any exception it throws goes into the
						// completion event rather than to the caller of dispenseByValueAsync.
						Recycler.this.dispenseByValue(dblValue, alg);

						while (!bComplete)
						{
							Recycler.this._lock_Async.lock();

							try
							{
								// The flag is cleared under the lock just before each wait, so
								// only a cancellation set while this thread is waiting is seen
								// after it wakes. A request set between two waits is discarded.
								Recycler.this._bAsyncCancellationRequested = false;

								// Integer.MAX_VALUE ms is 2,147,483,647 ms, about 24.8 days, so in
								// practice this waits until the condition is signalled. A false
								// return means that whole span passed with no signal, and it is
								// reported as a TimeoutException.
								if (!Recycler.this._cond_Async.await(Integer.MAX_VALUE, TimeUnit.MILLISECONDS))
								{
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								}

								if (Recycler.this._bAsyncCancellationRequested)
								{
									Recycler.this.cancelNoteMovement();
									bWasCancelled = true;
									break;
								}

								switch (Recycler.this._deviceState)
								{
									case DISPENSING:
									{
										// This continue restarts the outer while loop, not the
										// switch. The finally block still releases the lock before
										// the next wait.
										continue;
									}

									case IDLE:
									case HOST_DISABLED:
									{
										bComplete = true;
										break;
									}

									default:
									{
										// Invalid state to be in.
										throw new AsynchronousRequestInterruptedException("DispenseByValueAsync", Recycler.this._deviceState);
									}
								}
							}
							finally
							{
								Recycler.this._lock_Async.unlock();
							}
						}
					}
					catch (Exception ex)
					{
						Logger.log("ASYNC", ex);
						exReturn = ex;
					}

					// The event source passed here is this anonymous Runnable, not the Recycler.
					final AsyncCompletedEvent event = new AsyncCompletedEvent(this, bWasCancelled, exReturn);

					// The lock is held only while the task is queued. The listener list is read
					// later on the executor thread.
					synchronized (Recycler.this._lock_Listener)
					{
						// _executor has a single thread, so completion callbacks from all async
						// operations run one at a time, in the order they were queued.
						Recycler.this._executor.execute(
							new Runnable()
							{
								@Override
								public void run()
								{
									Logger.log("DispenseByValueCompleted", Recycler.this._lstAsyncListeners.size(), event.toString());

									final Iterator<IRecyclerAsynchronousEventListener> listeners = Recycler.this._lstAsyncListeners.iterator();

									while (listeners.hasNext())
									{
										listeners.next().dispenseByValueCompleted(event);
									}
								}
							}
						);
					}

					// This is cleared after the notification is queued but possibly before
					// listeners run. A listener may therefore see isBusy() already false, or a new
					// async operation may start first.
					Recycler.this._bIsBusy = false;
				}
			}
		);

		t.start();
	}

	/**
	* This function sends a command to dispense all unknown documents detected in the cassettes.
	* The device must be in the UNKNOWN_DOCUMENTS_DETECTED state.
	* This function is a synchronous operation.
	*
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	*/
	@Override
	public void dispenseUnknownDocuments() throws OperationNotAllowedException
	{
		if (this._deviceState != DeviceState.UNKNOWN_DOCUMENTS_DETECTED)
		{
			OperationNotAllowedException ex = new OperationNotAllowedException("DispenseUnknownDocuments", this._deviceState);
			Logger.log(ex);
			throw ex;
		}

		// The shared details object is updated in place, so its operation field always holds the
		// last command set.
		this._stProcessUnknownDocumentsDetails.operation = EbdsType7Command.DISPENSE_BILLS;
		this.processUnknownDocuments_Execution(this._stProcessUnknownDocumentsDetails);
	}

	/**
	* This function sends a command to asynchronously dispense all unknown documents detected in the cassettes.
	* The device must be in the UNKNOWN_DOCUMENTS_DETECTED state.
	* This function is an asynchronous operation.
	*
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	*/
	@Override
	public void dispenseUnknownDocumentsAsync() throws OperationNotAllowedException
	{
		if (this._deviceState != DeviceState.UNKNOWN_DOCUMENTS_DETECTED)
		{
			OperationNotAllowedException ex = new OperationNotAllowedException("DispenseUnknownDocumentsAsync", this._deviceState);
			Logger.log(ex);
			throw ex;
		}

		if (this.isBusy())
		{
			OperationNotAllowedException ex = new OperationNotAllowedException(
					String.format(
							"Cannot execute '%s'. Another asynchronous operation is in progress.",
							"DispenseUnknownDocumentsAsync"
							)
					);

			Logger.log(ex);
			throw ex;
		}

		this._bIsBusy = true;

		final Thread t = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					Exception exReturn = null;
					boolean bWasCancelled = false;

					try
					{
						boolean bComplete = false;

						Recycler.this.dispenseUnknownDocuments();

						while (!bComplete)
						{
							Recycler.this._lock_Async.lock();

							try
							{
								Recycler.this._bAsyncCancellationRequested = false;

								if (!Recycler.this._cond_Async.await(Integer.MAX_VALUE, TimeUnit.MILLISECONDS))
								{
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								}

								if (Recycler.this._bAsyncCancellationRequested)
								{
									Recycler.this.cancelNoteMovement();
									bWasCancelled = true;
									break;
								}

								switch (Recycler.this._deviceState)
								{
									case DISPENSING:
									{
										continue;
									}

									case IDLE:
									case HOST_DISABLED:
									{
										bComplete = true;
										break;
									}

									default:
									{
										// Invalid state to be in.
										throw new AsynchronousRequestInterruptedException("DispenseUnknownDocumentsAsync", Recycler.this._deviceState);
									}
								}
							}
							finally
							{
								Recycler.this._lock_Async.unlock();
							}
						}
					}
					catch (Exception ex)
					{
						Logger.log("ASYNC", ex);
						exReturn = ex;
					}

					final AsyncCompletedEvent event = new AsyncCompletedEvent(this, bWasCancelled, exReturn);

					synchronized (Recycler.this._lock_Listener)
					{
						Recycler.this._executor.execute(
							new Runnable()
							{
								@Override
								public void run()
								{
									Logger.log("DispenseUnknownDocumentsCompleted", Recycler.this._lstAsyncListeners.size(), event.toString());

									final Iterator<IRecyclerAsynchronousEventListener> listeners = Recycler.this._lstAsyncListeners.iterator();

									while (listeners.hasNext())
									{
										listeners.next().dispenseUnknownDocumentsCompleted(event);
									}
								}
							}
						);
					}

					Recycler.this._bIsBusy = false;
				}
			}
		);

		t.start();
	}

	/**
	* Enables note acceptance by setting the standard poll message to a recycler poll
	* with acceptance enabled.
	*
	* @throws OperationNotAllowedException Thrown if there is no messenger to the device.
	*/
	@Override
	public void enableAcceptance() throws OperationNotAllowedException
	{
		try
		{
			// This method's only precondition is a non-null messenger. The device state is not
			// checked.
			if (this._messenger == null)
			{
				final OperationNotAllowedException ex = new OperationNotAllowedException("EnableAcceptance", this._deviceState);
				Logger.log(ex);
				throw ex;
			}

			this._messenger.setStandardPoll(
					EbdsMessage.buildHostMessage(
					EbdsType7Command.RECYCLER_POLL,
					this.buildStandardHostDataBytes(true),
					(byte) 0x00
				)
			);
		}
		catch (final InvalidMessageException ex)
		{
			Logger.log("Exception during enableAcceptance", ex);
		}
	}

	/**
	* Download a file to the specified device. This is the absolute path and file name of the file to be downloaded.
	* This file must have a file extension of .bin and a length divisible by 32.
	* This can only be performed when the device is in the Idle, HostDisabled or Downloading DeviceState.
	* The file itself is sent on a separate thread.
	* @param filePath The absolute path of the file to download to the device.
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	* @throws FileNotFoundException Thrown if the flash download file does not exist or is a directory.
	* @throws IOException Thrown if the flash download file has a bad format.
	* @throws InvalidMessageException A response from the device returned in an unexpected message type.
	*/
	@Override
	public void flashDownload(final String filePath) throws OperationNotAllowedException,
			FileNotFoundException,
			IOException,
			InvalidMessageException
	{
		try
		{
			switch (this._deviceState)
			{
				// A device already in DOWNLOADING is refused only while a download is in progress.
				// Otherwise polling is stopped and the transfer resumes.
				case DOWNLOADING:
				{
					if (this._bDownloadInProgress)
					{
						final OperationNotAllowedException exDownload = new OperationNotAllowedException(
								"Cannot perform Flash Download. Another download is already in progress",
								"FlashDownload",
								this._deviceState
								);

						Logger.log(exDownload);
						throw exDownload;
					}

					this._messenger.setPolling(false);
					break;
				}

				// IDLE goes through disableAcceptance. Only DOWNLOADING and HOST_DISABLED turn
				// polling off directly here.
				case IDLE:
				{
					// Set to Host Disable
					this.disableAcceptance(true);
					break;
				}

				case HOST_DISABLED:
				{
					// Disable Polling
					this._messenger.setPolling(false);
					break;
				}

				default:
				{
					final OperationNotAllowedException ex = new OperationNotAllowedException("FlashDownload", this._deviceState);
					Logger.log(ex);
					throw ex;
				}
			}

			final File fi = new File(filePath);

			// Check for correct params
			if (!fi.exists())
			{
				final FileNotFoundException fnfEx = new FileNotFoundException(String.format("File does not exist: '%s'", fi.getCanonicalPath()));
				Logger.log(fnfEx);
				throw fnfEx;
			}

			if (fi.isDirectory())
			{
				final FileNotFoundException fnfEx = new FileNotFoundException(String.format("Provided path is a directory: '%s'", filePath));
				Logger.log(fnfEx);
				throw fnfEx;
			}

			// The extension is lower-cased before comparing, so ".BIN" is accepted too.
			if (!Util.getExtension(filePath).toLowerCase().equals(".bin"))
			{
				final IOException ioEx = new IOException(
						String.format(
								"Cannot download file. '%s' format is not valid, must be a '.bin'.",
								Util.getExtension(filePath)
								)
						);

				Logger.log(ioEx);
				throw ioEx;
			}

			// Example: a 4096-byte file passes, while a 4100-byte file fails because 4100 % 32 =
			// 4.
			if (fi.length() % 32 != 0)
			{
				final IOException ioEx = new IOException("Cannot download file. File length must be divisible by 32.");
				Logger.log(ioEx);
				throw ioEx;
			}

			// When the device is already in DOWNLOADING, the start-download handshake is skipped
			// and the file transfer starts at once.
			if (this._deviceState != DeviceState.DOWNLOADING)
			{
				// Start download; repeat until the device replies in flash download mode or NAKs
				final byte[] rgbDataBytes = new byte[] { (byte)0x00, (byte)0x00, (byte)0x10 };
				EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsMessageType.DOWNLOAD, rgbDataBytes);
				EbdsMessage msgReply;

				// The start command is resent until a reply reports flash download mode. A NAK
				// ends the loop without an exception, and the download thread below is still
				// started.
				do
				{
					msgReply = this._messenger.sendSyncMessage(msgHost);
					// A null reply ends the attempt here, before the download thread is created.
					if (msgReply == null)
					{
						final InvalidMessageException invEx = new InvalidMessageException("NULL response to Start Download Command");
						Logger.log(invEx);
						throw invEx;
					}

					if (msgReply.isNak())
					{
						break;
					}

					this.processReply(msgHost, msgReply);
				}
				while (!msgReply.isFlashDownload());
			}

			// Initiate Download Thread
			this._bStopDownloadThread = false;
			final Thread t = new THR_DownloadFile(fi.getCanonicalPath());
			t.start();
		}
		catch (final NoSuchFieldException ex)
		{
			Logger.log("Exception during flashDownload", ex);
		}
	}

	/**
	* Download a file to the specified device. This is the absolute path and file name of the file to be downloaded.
	* This file must have a file extension of .bin and a length divisible by 32.
	* This function is an asynchronous operation and can only be performed when the device
	* is in the Idle, HostDisabled or Downloading DeviceState.
	* To determine a successful or unsuccessful update, register for FlashDownloadCompleted and
	* receive the returned AsyncCompletedEvent.
	* @param filePath The absolute path of the file to download to the device.
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	* @throws FileNotFoundException Thrown if the flash download file does not exist or is a directory.
	* @throws IOException Thrown if the flash download file has a bad format.
	* @throws InvalidMessageException A response from the device returned in an unexpected message type.
	*/
	@Override
	public void flashDownloadAsync(final String filePath) throws OperationNotAllowedException,
			FileNotFoundException,
			IOException,
			InvalidMessageException
	{
		switch (this._deviceState)
		{
			case DOWNLOADING:
			{
				if (this._bDownloadInProgress)
				{
					final OperationNotAllowedException exDownload = new OperationNotAllowedException(
							"Cannot perform Flash Download. Another download is already in progress",
							"FlashDownload",
							this._deviceState
							);

					Logger.log(exDownload);
					throw exDownload;
				}

				this._messenger.setPolling(false);
				break;
			}

			case IDLE:
			{
				// Set to Host Disable
				this.disableAcceptance(true);
				break;
			}

			case HOST_DISABLED:
			{
				// Disable Polling
				this._messenger.setPolling(false);
				break;
			}

			default:
			{
				final OperationNotAllowedException ex = new OperationNotAllowedException("FlashDownload", this._deviceState);
				Logger.log(ex);
				throw ex;
			}
		}

		if (this.isBusy())
		{
			OperationNotAllowedException ex = new OperationNotAllowedException(
					String.format(
							"Cannot execute '%s'. Another asynchronous operation is in progress.",
							"DispenseByValueAsync"
							)
					);

			Logger.log(ex);
			throw ex;
		}

		final File fi = new File(filePath);

		// Check for correct params
		if (!fi.exists())
		{
			final FileNotFoundException fnfEx = new FileNotFoundException(String.format("File does not exist: '%s'", fi.getCanonicalPath()));
			Logger.log(fnfEx);
			throw fnfEx;
		}

		if (fi.isDirectory())
		{
			final FileNotFoundException fnfEx = new FileNotFoundException(String.format("Provided path is a directory: '%s'", filePath));
			Logger.log(fnfEx);
			throw fnfEx;
		}

		if (!Util.getExtension(filePath).toLowerCase().equals(".bin"))
		{
			final IOException ioEx = new IOException(
					String.format(
							"Cannot download file. '%s' format is not valid, must be a '.bin'.",
							Util.getExtension(filePath)
							)
					);

			Logger.log(ioEx);
			throw ioEx;
		}

		if (fi.length() % 32 != 0)
		{
			final IOException ioEx = new IOException("Cannot download file. File length must be divisible by 32.");
			Logger.log(ioEx);
			throw ioEx;
		}

		this._bIsBusy = true;
		final String strFile = fi.getCanonicalPath();

		// Unlike the other async workers, this thread is kept in a field.
		this._threadFlashDownloadAsync = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					Exception exReturn = null;

					try
					{
						boolean bComplete = false;
						int iTimeout = Integer.MAX_VALUE;

						// This runs on the worker thread and checks the device state again. Its
						// exceptions, including a rejected state, reach the caller only through
						// the completion event.
						Recycler.this.flashDownload(strFile);

						while (!bComplete)
						{
							Recycler.this._lock_Async.lock();

							try
							{
								Recycler.this._bAsyncCancellationRequested = false;

								// iTimeout holds the wait limit chosen from the previous state.
								// Example: after POWERING_UP the next wait gives up after 30000
								// ms, and the TimeoutException is reported through the completion
								// event.
								if (!Recycler.this._cond_Async.await(iTimeout, TimeUnit.MILLISECONDS))
								{
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								}

								// This loop has no cancellation check, and the event is always
								// built with wasCancelled false. Only IDLE or HOST_DISABLED ends
								// the wait. The device may pass through POWERING_UP, DISCONNECTED
								// and INITIALIZING while it restarts, and each of these sets a
								// shorter limit for the next wait.
								switch (Recycler.this._deviceState)
								{
									case DOWNLOADING:
									{
										// Wait until complete.
										iTimeout = Integer.MAX_VALUE;
										break;
									}

									case IDLE:
									case HOST_DISABLED:
									{
										// Complete
										bComplete = true;
										break;
									}

									case POWERING_UP:
									{
										// Wait up to 30 seconds for the next state change.
										iTimeout = 30000;
										break;
									}

									case DISCONNECTED:
									{
										// Wait up to 20 seconds for the next state change.
										iTimeout = 20000;
										break;
									}

									case INITIALIZING:
									{
										// Wait up to 5 seconds for the next state change.
										iTimeout = 5000;
										break;
									}

									default:
									{
										// Invalid state to be in.
										throw new AsynchronousRequestInterruptedException("FlashDownloadAsync", Recycler.this._deviceState);
									}
								}
							}
							finally
							{
								Recycler.this._lock_Async.unlock();
							}
						}
					}
					catch (Exception ex)
					{
						Logger.log("ASYNC", ex);
						exReturn = ex;
					}

					final AsyncCompletedEvent event = new AsyncCompletedEvent(this, false, exReturn);

					synchronized (Recycler.this._lock_Listener)
					{
						Recycler.this._executor.execute(
							new Runnable()
							{
								@Override
								public void run()
								{
									Logger.log("FlashDownloadCompleted", Recycler.this._lstAsyncListeners.size(), event.toString());

									final Iterator<IRecyclerAsynchronousEventListener> listeners = Recycler.this._lstAsyncListeners.iterator();

									while (listeners.hasNext())
									{
										listeners.next().flashDownloadCompleted(event);
									}
								}
							}
						);
					}

					Recycler.this._bIsBusy = false;
				}
			}
		);

		this._threadFlashDownloadAsync.start();
	}

	/**
	* Initiates a float down operation to remove all notes from the cassettes.
	* This function is a synchronous operation.
	*
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	*/
	@Override
	public void floatDownAll() throws OperationNotAllowedException
	{
		switch (this._deviceState)
		{
			case IDLE:
			case HOST_DISABLED:
			{
				break;
			}

			default:
			{
				final OperationNotAllowedException ex = new OperationNotAllowedException("FloatDownAll", this._deviceState);
				Logger.log(ex);
				throw ex;
			}
		}

		// This reuses one shared details object for every float-down call.
		this.floatDownAll_Execution(this._stFloatDownAllDetails);
	}

	/**
	* Initiates an asynchronous float down operation to remove all notes from the cassettes.
	* This function is an asynchronous operation.
	*
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	*/
	@Override
	public void floatDownAllAsync() throws OperationNotAllowedException
	{
		switch (this._deviceState)
		{
			case IDLE:
			case HOST_DISABLED:
			{
				break;
			}

			default:
			{
				final OperationNotAllowedException ex = new OperationNotAllowedException("FloatDownAllAsync", this._deviceState);
				Logger.log(ex);
				throw ex;
			}
		}

		if (this.isBusy())
		{
			OperationNotAllowedException ex = new OperationNotAllowedException(
					String.format(
							"Cannot execute '%s'. Another asynchronous operation is in progress.",
							"FloatDownAllAsync"
							)
					);

			Logger.log(ex);
			throw ex;
		}

		this._bIsBusy = true;

		final Thread t = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					Exception exReturn = null;
					boolean bWasCancelled = false;

					try
					{
						boolean bComplete = false;

						Recycler.this.floatDownAll();

						while (!bComplete)
						{
							Recycler.this._lock_Async.lock();

							try
							{
								Recycler.this._bAsyncCancellationRequested = false;

								if (!Recycler.this._cond_Async.await(Integer.MAX_VALUE, TimeUnit.MILLISECONDS))
								{
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								}

								// Unlike the dispense loops, a cancellation here does not leave
								// the loop. The loop keeps waiting until the state reaches IDLE or
								// HOST_DISABLED, and bWasCancelled stays true for the event.
								if (Recycler.this._bAsyncCancellationRequested)
								{
									Recycler.this.cancelNoteMovement();
									bWasCancelled = true;
									continue;
								}

								switch (Recycler.this._deviceState)
								{
									case FLOATING_DOWN:
									{
										continue;
									}

									case IDLE:
									case HOST_DISABLED:
									{
										bComplete = true;
										break;
									}

									default:
									{
										// Invalid state to be in.
										throw new AsynchronousRequestInterruptedException("FloatDownAllAsync", Recycler.this._deviceState);
									}
								}
							}
							finally
							{
								Recycler.this._lock_Async.unlock();
							}
						}
					}
					catch (Exception ex)
					{
						Logger.log("ASYNC", ex);
						exReturn = ex;
					}

					final AsyncCompletedEvent event = new AsyncCompletedEvent(this, bWasCancelled, exReturn);

					synchronized (Recycler.this._lock_Listener)
					{
						Recycler.this._executor.execute(
							new Runnable()
							{
								@Override
								public void run()
								{
									Logger.log("FloatDownAllCompleted", Recycler.this._lstAsyncListeners.size(), event.toString());

									final Iterator<IRecyclerAsynchronousEventListener> listeners = Recycler.this._lstAsyncListeners.iterator();

									while (listeners.hasNext())
									{
										listeners.next().floatDownAllCompleted(event);
									}
								}
							}
						);
					}

					Recycler.this._bIsBusy = false;
				}
			}
		);

		t.start();
	}
}
