/*
 * Reads a whole file at construction and cuts it into packets of 64 data bytes in 8-bit mode or 32
 * otherwise, each prefixed with its sequence number. Packets are stored in order, so getData(n)
 * returns the packet numbered n. Read failures are logged, not thrown, which leaves whichever
 * packets were built before the error.
 */
package cpi.banknotedevices.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description:
 * Splits a download file into numbered data packets.
 */
public class DownloadFileParser
{
	private final List<byte[]> _lstDataPackets = new ArrayList<byte[]>();
	private final int _iDataSize;
	private final boolean _bUse8BitProtocol;
	private int _iFinalPacketNumber;
	
	public int getDataSize() { return _iDataSize; }
	public boolean isUse8BitProtocol() { return _bUse8BitProtocol; }
	public int getFinalPacketNumber() { return _iFinalPacketNumber; }

	public DownloadFileParser(final String filename, final boolean use8BitProtocol)
	{
		_bUse8BitProtocol = use8BitProtocol;
		_iDataSize = _bUse8BitProtocol ? 64 : 32;
		scanFile(filename);
	}

	public byte[] getData(final int packetNumber)
	{
		return _lstDataPackets.get(packetNumber);
	}
	
	/**
	 * Reads the file into packets. Each packet starts with its packet number;
	 * in the 8 bit protocol as two bytes, otherwise as four nibbles with every
	 * data byte also split into two nibbles.
	 */
	private void scanFile(final String filename)
	{
		FileInputStream fs = null;
		int iPacketNumber = 0;

		try
		{
			long lTmp = new File(filename).length();

			// Rounds up: a 100-byte file with 32-byte packets gives 3 remainder 4, so 4.
			_iFinalPacketNumber = (int)(lTmp / _iDataSize);
			if (lTmp % _iDataSize > 0)
				{_iFinalPacketNumber++;}

			fs = new FileInputStream(filename);

			while (true)
			{
				// 66 bytes in 8-bit mode; otherwise each data byte takes two slots after four
				// header slots, 68 bytes.
				byte[] arrData = new byte[_bUse8BitProtocol ? _iDataSize + 2 : (_iDataSize * 2) + 4];

				if (_bUse8BitProtocol)
				{
					// Low byte first; only the lower 16 bits of the count go into the packet.
					arrData[0] = (byte)(iPacketNumber & 0xFF);
					arrData[1] = (byte)((iPacketNumber & 0xFF00) >> 8);
				}
				else
				{
					// Four nibbles of the count, most significant first.
					arrData[0] = (byte)((iPacketNumber & 0xF000) >> 12);
					arrData[1] = (byte)((iPacketNumber & 0xF00) >> 8);
					arrData[2] = (byte)((iPacketNumber & 0xF0) >> 4);
					arrData[3] = (byte)(iPacketNumber & 0xF);
				}

				iPacketNumber++;

				for (int i=0; i < _iDataSize; i++)
				{
					int iTmp = fs.read();

					// At end of file the packet is cut to the header plus the bytes read, and
					// parsing ends. A file whose length is a multiple of the data size ends with a
					// header-only packet, one beyond the final packet number.
					if (iTmp == -1)
					{
						arrData =
								_bUse8BitProtocol
								? Util.resizeByteArray(arrData, i + 2)
								: Util.resizeByteArray(arrData, (i * 2) + 4);
						_lstDataPackets.add(arrData);
						return;
					}
					else
					{
						if (_bUse8BitProtocol)
						{
							arrData[2 + i] = (byte)iTmp;
						}
						else
						{
							arrData[4 + (i*2)] = (byte)((iTmp & 0xF0) >> 4);
							arrData[5 + (i*2)] = (byte)(iTmp & 0xF);
						}
					}
				}
				_lstDataPackets.add(arrData);
			}
		}
		catch (FileNotFoundException ex)
		{
			Logger.log("DownloadFileParser FileNotFoundException", ex);
		}
		catch (IOException ex)
		{
			Logger.log("DownloadFileParser IOException", ex);
		}
		finally
		{
			if (fs != null)
			{
				try
				{
					fs.close();
				}
				catch (IOException ex)
				{
					Logger.log("DownloadFileParser IOException when closing the FileStream", ex);
				}
			}
		}
	}
}
