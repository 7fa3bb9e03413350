package com.cyvator.serial;

import android.util.Log;

import android_serialport_api.SerialPortLib;

import java.io.IOException;

public class SerialLib extends SerialPortLib {

	/*
	* Constants 
	*/
	private static final String TAG = "AcmeSerialLib";
	/**
	 * Device node paths to pass to openDevice.
	 */
	public static final String EMUALDEVICE4_0 = "/dev/ttyS0";
	public static final String DEVICENAME_0 = "/dev/ttyO0";
	public static final String DEVICENAME_1 = "/dev/ttyO1";
	public static final String DEVICENAME_2 = "/dev/ttyO2";
	public static final String DEVICENAME_3 = "/dev/ttyO3";
	public static final String DEVICENAME_4 = "/dev/ttyO4";
	public static final String DEVICENAME_5 = "/dev/ttyO5";
	public static final String DEVICENAME_6 = "/dev/ttyO6";

	public interface OnPortDataListener
	{
		/**
		 * Must implement to receiving serial data
		 * @param buf buffer coming from serial port
		 * @param size buffer size
		 */
       void onReceived(byte[] buf, int size);        
    }

	/**Members Variables Definition*/
	private OnPortDataListener mListener;

	/**
	 * Set listen object for receiving serial data
	 * @param l listen object, if not set, serial data will discard
	 */
	public void setPortDataListener(OnPortDataListener l){
		// With no listener set, received data is logged and dropped.
		mListener = l;
	}

	/**
	 * @param aDevice Device file name as a string
	 * @param aBaudrate int Baudrate value (300, 9600, 19200, etc...)
	 * @return	true for good opening
	 * @throws Exception
	 */

	public synchronized boolean openDevice(String aDevice,int aBaudrate) throws Exception
	{
		// Synchronized with closeDevice, so an open and a close on this object never interleave.
		// A port open on another device is closed first, so the named device is the one in use.
		if(isOpened() && !aDevice.equals(mDevicePath))
			close();
		mDevicePath = aDevice;
		mBaudrate = aBaudrate;

		Log.d(TAG,"Serial Device:"+aDevice+" ,Baudrate:"+aBaudrate);
		
		boolean ret = open();
		
		if(!ret)
		{
			Log.d(TAG,String.format("Couldn't open device: %s", mDevicePath));
		}
		else
		{
			try {
				// After a successful open, pauses 150 ms; wait releases this object's monitor
				// meanwhile. An interrupt makes the call return false while the port stays open.
				wait(150);
			} catch (InterruptedException e) {
				ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * @return	true for good closing
	 * @throws Exception
	 */
	public synchronized boolean closeDevice() throws Exception
	{
		boolean ret = close();
		
		if(!ret)
			Log.d(TAG,"close error");
		
		return ret;
	}	

	@Override
	public boolean write(byte[] aBuffer, int aLength) throws IOException {
		return super.write(aBuffer, aLength);
	}

	/**
	 * Write a single byte to opened serial port device
	 * @param aBuffer byte to send
	 * @return true on good write
	 * @throws IOException 
	 */
	public boolean write(byte aBuffer) throws IOException
	{
		// Wrapped in a one-element array, so the not-open and exception rules of write(byte[],
		// int) apply.
		byte[] buf = new byte[1];
		buf[0] = aBuffer;
		
		return write(buf,1);
	}

	@Override
	protected void onDataReceived(final byte[] buffer,final int size) {

		// Runs on the reader thread. The listener must copy the buffer, which is reused on the
		// next read, and move any UI work to another thread.
		if(mListener != null) {
			mListener.onReceived(buffer, size);
		}
		else {
			Log.d(TAG, "Serial - NO lister registered !");
		}
	}
	
}
