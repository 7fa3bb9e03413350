/*
 * Wraps a serial device with a background thread that polls for available bytes and passes each
 * chunk it reads to a subclass through onDataReceived. open creates the port once from the stored
 * path and baud rate, takes its streams and starts a reader thread if none is alive. close
 * interrupts that thread, closes both streams and the port, then joins the thread. In half-duplex
 * mode, reading and writing synchronize on one shared lock, so a write waits while a read is in
 * progress.
 */
package android_serialport_api;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public abstract class SerialPortLib
{
	private static final String TAG = "SerialPortLib";
	
	/**
	 * Octal open flags combined in getSerialPort: 00400 | 04000 gives 04400.
	 */
	private static final int O_NOCTTY = 00400;
	private static final int O_NONBLOCK = 04000;
	protected SerialPort mSerialPort;
	protected OutputStream mOutputStream;
	private InputStream mInputStream;
	
	/**
	 * Stops on interrupt, on a port closed by close, on negative availability or on any exception;
	 * when checkDataAvailable returns 0 it loops again at once without reading.
	 */
	private class ReadThread extends Thread
	{
		
		public void run(){
			Log.d(TAG,"Entering ReadThread (" + getId() + ")");
			
			// One buffer serves every pass, so onDataReceived sees only its first size bytes, and
			// the next read overwrites them.
			byte[] readBuffer = new byte[512];
			int available;
			int size;
			super.run();
			while(!isInterrupted())
			{
				try
				{
					if(mHalfplex)
					{
						// wait until a pending half-duplex write has released the lock
						synchronized (mHalfPlexSemaphore) {
						}
					}
					// close nulls these fields, so this is how the thread notices the port is
					// gone.
					if(mSerialPort == null || mInputStream == null)
						break;
					available = mSerialPort.checkDataAvailable();
					if(available < 0)
					{
						break;
					}
					if(available == 0)
						continue;
					
					if(mHalfplex)
					{
						// hold the lock while reading, so a half-duplex write waits for the read
						synchronized (mHalfPlexSemaphore) {
							size = mInputStream.read(readBuffer);
						}
					}
					else
						size = mInputStream.read(readBuffer);
					// A read of 0 or -1 bytes is dropped without calling the subclass.
					if(size > 0)
					{
						onDataReceived(readBuffer, size);
					}
				} catch (IOException e)
				{
					// Logs the error and ends the thread; only another call to open starts a new
					// one.
					DisplayError(ERR_IO);
					break;
				}catch(Exception e)
				{
					Log.d(TAG,"ReadThread exception");
					break;
				}
			}
			Log.d(TAG,"Leaving ReadThread (" + getId() + ")");
		}
	}

	private void DisplayError(String strErr){
		
		Log.e(TAG,strErr);
	}

	private ReadThread mReadThread = null;
	protected String mDevicePath;
	protected int mBaudrate;
	protected boolean mHalfplex;
	/**
	 * The one monitor the reader and write share in half-duplex mode.
	 */
	private final Object mHalfPlexSemaphore = new Object();

	protected static final String ERR_SECU = "error_security";
	protected static final String ERR_UNKNOWN = "error_unknown";
	protected static final String ERR_CONFIG = "error_configuration";
	protected static final String ERR_IO = "error_IO_exception";
	
	protected static int MODE_DUALPLEX = 0;
	protected static int MODE_HALFPLEX = 1;

	public SerialPortLib()
	{
		mDevicePath = null;
		// -1 marks the baud rate as unset, so getSerialPort rejects it until a real value is
		// stored.
		mBaudrate = -1;

		mHalfplex = false;
	}

	public SerialPortLib(String device, int nBaudRate)
	{
		mDevicePath = device;
		mBaudrate = nBaudRate;

		mHalfplex = false;
	}

	public void setHalfplexMode(boolean mode)
	{
		mHalfplex = mode;
	}

	/**
	 * Runs on the reader thread.
	 */
	protected abstract void onDataReceived(byte[] buffer, int size);


	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Builds the port only when none exists; later calls return the same instance. An empty path
	 * or a baud rate of -1 raises InvalidParameterException.
	 */
	private SerialPort getSerialPort()
			throws SecurityException, IOException, InvalidParameterException
	{

		if (mSerialPort == null)
		{
			String path = mDevicePath;
			int baudrate = mBaudrate;

			/* Check parameters */
			if ( (path.length() == 0) || (baudrate == -1))
			{
				throw new InvalidParameterException();
			}

			mSerialPort = new SerialPort(new File(path), baudrate, O_NOCTTY | O_NONBLOCK);
		}

		return mSerialPort;
	}
	
	/**
	 * Returns false when no port is open; otherwise it closes the input stream, output stream and
	 * port in that order and nulls each one. A failure is logged and rethrown without its message.
	 */
	private boolean closeSerialPort() throws IOException
	{
		boolean ret = false;
		try {
			
			if (mSerialPort != null) {
			
				mInputStream.close();
				mInputStream = null;
				
				mOutputStream.close();
				mOutputStream = null;
				
			
				mSerialPort.close();
				mSerialPort = null;
				
				ret = true;
			}
		} catch (IOException e) {
					Log.d(TAG,"closeSerialPort: "+e.getMessage());
					throw new IOException();
		}
		
		return ret;
	}

	/**
	 * Returns false without writing when the port or its output stream is missing.
	 */
	protected boolean write(byte[] aBuffer,int aLength) throws IOException {
		boolean ret = true;
		try {
			if(mSerialPort != null && mOutputStream !=null)
			{
				if(mHalfplex)
				{
					// wait until the reader has released the lock, and hold it while writing
					synchronized (mHalfPlexSemaphore) {
						mOutputStream.write(aBuffer,0,aLength);
					}
				}
				else
					mOutputStream.write(aBuffer,0,aLength);
			}
			else
				ret = false;
		} catch (IOException e) {
			throw new IOException();
		}
		return ret;
	}

	/**
	 * Returns true only when the port and both streams are set; a security, I/O or parameter
	 * failure is logged and gives false. A second call reuses the port and starts no extra thread
	 * while the first is alive.
	 */
	protected boolean open()
	{
		try
		{
			mSerialPort = getSerialPort();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			
			/* Create a receiving thread */
			if(mSerialPort != null && mInputStream != null && (mReadThread == null || !mReadThread.isAlive()))
			{
				/* And start reading */
				mReadThread = new ReadThread();
				mReadThread.start();
			}
			
			if(mSerialPort != null && mOutputStream != null && mInputStream != null)
				return true;
			else
				return false;
			
		}
		catch (SecurityException e)
		{
			DisplayError(ERR_SECU);
		}
		catch (IOException e)
		{
			DisplayError(ERR_UNKNOWN);
		}
		catch (InvalidParameterException e)
		{
			DisplayError(ERR_CONFIG);
		}
		return false;
	}


	/**
	 * Interrupt comes first, and the port is closed before join, so the reader can leave its loop;
	 * join then waits with no time limit.
	 */
	protected boolean close() throws IOException
	{
		boolean ret = false;
		
		try
		{
			if(mReadThread != null)
				mReadThread.interrupt();
			
			ret = closeSerialPort();
			
			if (mReadThread != null && mReadThread.isAlive() ) {
					try {
						mReadThread.join();
					} catch (InterruptedException e) {
					}
				}
			
		}catch (NullPointerException se)
		{
			Log.d(TAG,se.getMessage());
		}
		catch (SecurityException e)
		{
			DisplayError(ERR_SECU);
		}
		catch (InvalidParameterException e)
		{
			DisplayError(ERR_CONFIG);
		}
		return ret;
		
	}
	/**
	 * True from a successful getSerialPort until closeSerialPort nulls the port.
	 */
	public boolean isOpened(){
		if(mSerialPort!=null)
			return true;
		else
			return false;
	}
	
	public String getDeviceName(){
		return mDevicePath;
	}
	
	/**
	 * Sends 1 for on, 0 for off; false when no port is open.
	 */
	public boolean setRTS(boolean bOn){
		boolean bRet = false;
		if(mSerialPort != null){
			bRet = mSerialPort.setRTS(bOn?1:0);
		}
		return bRet;
	}
	
	public boolean setDTR(boolean bOn){
		boolean bRet = false;
		if(mSerialPort != null){
			bRet = mSerialPort.setDTR(bOn?1:0);
		}
		return bRet;
	}
}
