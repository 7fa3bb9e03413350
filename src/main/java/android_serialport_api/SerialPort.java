/*
 * Opens a serial device node through the native open and exposes the returned descriptor as one
 * input stream and one output stream, which both wrap the same mFd. The constructor checks read
 * and write access first, then calls open, and turns a null result into an IOException. The other
 * native methods (close, checkDataAvailable, setRTS, setDTR) work on the mFd that open returned.
 */
package android_serialport_api;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One open serial device node. The native part (libserial_port, src/main/jni/SerialPort.c) opens
 * the node, sets it up and works on the descriptor held in mFd.
 */
public class SerialPort
{
	private static final String TAG = "SerialPort";

	// Read by the native methods: keep its name.
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException
	{
		// Runs before the native open, so a node without access fails with SecurityException
		// instead; a path that does not exist also fails here, because canRead is false for it.
		if (!device.canRead() || !device.canWrite())
		{
			throw new SecurityException("No read/write access to " + device);
		}

		mFd = open(device.getAbsolutePath(), baudrate, flags);
		// Null stands for every native failure, including a baud rate with no termios speed, so
		// all of them surface as this one IOException.
		if (mFd == null)
		{
			Log.e(TAG, "Native open failed: " + device + " at " + baudrate);
			throw new IOException("Cannot open " + device);
		}
		// Both streams share mFd, so reads and writes go through one open file.
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}

	public InputStream getInputStream()
	{
		// Every call returns the same stream object, so all callers share it.
		return mFileInputStream;
	}

	public OutputStream getOutputStream()
	{
		return mFileOutputStream;
	}

	/**
	 * Opens path with O_RDWR | flags and sets the line raw at baudrate; null on any failure,
	 * including a rate that termios has no speed for.
	 */
	private static native FileDescriptor open(String path, int baudrate, int flags);

	/**
	 * Closes the descriptor unless closing the streams already did.
	 */
	public native void close();

	/**
	 * @return bytes waiting to be read, negative when that cannot be asked
	 */
	public native int checkDataAvailable();

	public native boolean setRTS(int on);

	public native boolean setDTR(int on);

	static
	{
		// Runs when the class is initialized, so the library is bound before any native method can
		// be called.
		System.loadLibrary("serial_port");
	}
}
