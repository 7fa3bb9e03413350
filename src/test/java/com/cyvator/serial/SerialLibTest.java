/*
 * Robolectric tests of SerialLib against a socat pseudo-terminal pair, which needs socat on the
 * PATH. setUp starts socat, waits for both links, holds end B open as the far side, and collects
 * every listener callback into mReceived. Each test opens end A through SerialLib. It then checks
 * what B reads with readFar, or what the listener got with awaitReceived; both helpers poll for up
 * to TIMEOUT_MS. tearDown closes the device, then B, then stops socat.
 */
package com.cyvator.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android_serialport_api.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * The serial device is one end (A) of a pseudo-terminal pair made by socat; the test holds the
 * other end (B) as the far side of the line.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialLibTest
{
	private static final File PORT_A = new File("target/ttyA").getAbsoluteFile();
	private static final File PORT_B = new File("target/ttyB").getAbsoluteFile();
	/**
	 * Upper bound for every polling wait: pty creation, readFar and awaitReceived.
	 */
	private static final long TIMEOUT_MS = 5000;

	private Process mSocat;
	private FileInputStream mFarIn;
	private FileOutputStream mFarOut;
	private final SerialLib mSerial = new SerialLib();
	private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception
	{
		ShadowLog.stream = System.out;
		// Links left over from an earlier run would let the exists() wait pass before socat has
		// made new ones.
		PORT_A.delete();
		PORT_B.delete();
		mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT_A, "pty,raw,echo=0,link=" + PORT_B)
				.inheritIO().start();
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		// socat makes the links asynchronously, so this polls every 20 ms and fails once
		// TIMEOUT_MS has passed.
		while (!(PORT_A.exists() && PORT_B.exists()))
		{
			assertTrue("socat made no pty pair", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
		// socat stops once an end is closed: B stays open until tearDown
		mFarIn = new FileInputStream(PORT_B);
		mFarOut = new FileOutputStream(PORT_B);
		// ByteArrayOutputStream's methods are synchronized, so the reader thread may write to it
		mSerial.setPortDataListener((buf, size) -> mReceived.write(buf, 0, size));
	}

	@After
	public void tearDown() throws Exception
	{
		mSerial.closeDevice();
		mFarIn.close();
		mFarOut.close();
		mSocat.destroy();
		// Waiting for the process to end keeps it from still holding the links when the next setUp
		// deletes and recreates them.
		mSocat.waitFor();
	}

	/**
	 * Calls read only when available() reports data, so no read blocks past the deadline. It
	 * returns only the bytes that arrived, so an assertArrayEquals fails showing them; for
	 * example, count 4 with 3 bytes in time gives a 3-byte array.
	 */
	private byte[] readFar(int count) throws Exception
	{
		byte[] buf = new byte[count];
		int got = 0;
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (got < count && System.currentTimeMillis() < deadline)
		{
			if (mFarIn.available() > 0)
				got += mFarIn.read(buf, got, count - got);
			else
				Thread.sleep(10);
		}
		return Arrays.copyOf(buf, got);
	}

	/**
	 * Returns everything collected so far, which can be more than count if extra bytes arrived, or
	 * fewer on timeout.
	 */
	private byte[] awaitReceived(int count) throws Exception
	{
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (mReceived.size() < count && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		return mReceived.toByteArray();
	}

	private void assertOpenFails(String path, int baudrate, String error) throws Exception
	{
		// A fresh SerialLib keeps an earlier successful open from affecting the check, and
		// clearing ShadowLog means only this attempt's messages are matched.
		SerialLib serial = new SerialLib();
		ShadowLog.clear();
		assertFalse(serial.openDevice(path, baudrate));
		assertFalse(serial.isOpened());
		assertTrue(ShadowLog.getLogsForTag("SerialPortLib").stream().anyMatch(l -> l.msg.equals(error)));
	}

	private static boolean readerAlive()
	{
		// The test has no handle on the reader thread, so it matches any live thread by class
		// name, including one owned by another SerialLib.
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getClass().getName().endsWith("SerialPortLib$ReadThread"));
	}

	@Test
	public void openDevice_opensNodeAndRefusesBadSettings() throws Exception
	{
		assertTrue(mSerial.openDevice(PORT_A.getPath(), 115200));
		assertTrue(mSerial.isOpened());
		assertEquals(PORT_A.getPath(), mSerial.getDeviceName());

		// 12345 is a rate termios has no speed for, so the native open returns null; the test
		// expects that to log error_unknown, and a missing node to log error_security.
		assertOpenFails("", 115200, "error_configuration");
		assertOpenFails(PORT_A.getPath(), -1, "error_configuration");
		assertOpenFails(PORT_A.getPath(), 12345, "error_unknown");
		assertOpenFails(new File("target/noDevice").getAbsolutePath(), 115200, "error_security");
	}

	@Test
	public void listener_receivesBytesFromFarEnd() throws Exception
	{
		assertTrue(mSerial.openDevice(PORT_A.getPath(), 115200));
		// Includes 0 and 0xff to show that bytes pass unchanged on a raw line.
		mFarOut.write(new byte[] {'h', 'e', 'l', 'l', 'o', 0, (byte) 0xff});

		assertArrayEquals(new byte[] {'h', 'e', 'l', 'l', 'o', 0, (byte) 0xff}, awaitReceived(7));
	}

	@Test
	public void write_sendsBytesAndFailsWhenClosed() throws Exception
	{
		assertFalse(mSerial.write(new byte[] {1}, 1));
		assertFalse(mSerial.write((byte) 1));

		assertTrue(mSerial.openDevice(PORT_A.getPath(), 9600));
		// Only the first 3 of the 4 bytes are to be sent, so the far end should read 1, 2, 3
		// followed by the single byte 7.
		assertTrue(mSerial.write(new byte[] {1, 2, 3, 4}, 3));
		assertTrue(mSerial.write((byte) 7));
		assertArrayEquals(new byte[] {1, 2, 3, 7}, readFar(4));
	}

	@Test
	public void closeDevice_stopsReaderAndAllowsReopen() throws Exception
	{
		assertTrue(mSerial.openDevice(PORT_A.getPath(), 115200));
		assertTrue(readerAlive());

		assertTrue(mSerial.closeDevice());
		assertFalse(readerAlive());
		assertFalse(mSerial.isOpened());
		// Closing an already closed device reports false.
		assertFalse(mSerial.closeDevice());

		// Reopening must start a new reader that still delivers to the listener set in setUp.
		assertTrue(mSerial.openDevice(PORT_A.getPath(), 115200));
		mFarOut.write('x');
		assertArrayEquals(new byte[] {'x'}, awaitReceived(1));
	}

	@Test
	public void modemLines_falseWhenClosed() throws Exception
	{
		assertFalse(mSerial.setRTS(true));
		assertFalse(mSerial.setDTR(false));

		// A pseudo-terminal refuses modem-line calls, so only the native call itself is checked.
		assertTrue(mSerial.openDevice(PORT_A.getPath(), 115200));
		// Return values are ignored, so these calls only need to not throw.
		mSerial.setRTS(true);
		mSerial.setDTR(true);
	}

	@Test
	public void halfplex_stillSendsAndReceives() throws Exception
	{
		// Set before openDevice, so the mode is in force from the first read and write.
		mSerial.setHalfplexMode(true);
		assertTrue(mSerial.openDevice(PORT_A.getPath(), 115200));

		assertTrue(mSerial.write(new byte[] {5, 6}, 2));
		assertArrayEquals(new byte[] {5, 6}, readFar(2));
		mFarOut.write(new byte[] {8, 9});
		assertArrayEquals(new byte[] {8, 9}, awaitReceived(2));
	}

	@Test
	public void halfplex_writeWaitsForRead() throws Exception
	{
		CountDownLatch readStarted = new CountDownLatch(1);
		AtomicBoolean inRead = new AtomicBoolean();
		// The port's reads take 300 ms, so a write in the meantime can be seen
		SerialPort slowPort = new SerialPort(PORT_A, 115200, 0) {
			@Override
			public InputStream getInputStream()
			{
				return new FilterInputStream(super.getInputStream()) {
					@Override
					public int read(byte[] b) throws IOException
					{
						// inRead is true from before the 300 ms park until the real read returns,
						// which covers the window a halfplex write must not overlap.
						inRead.set(true);
						readStarted.countDown();
						LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(300));
						int size = super.read(b);
						inRead.set(false);
						return size;
					}
				};
			}
		};
		// The instance initializer gives SerialLib the slow port and the same path that openDevice
		// then receives.
		SerialLib serial = new SerialLib() {{ mSerialPort = slowPort; mDevicePath = PORT_A.getPath(); }};
		serial.setHalfplexMode(true);
		assertTrue(serial.openDevice(PORT_A.getPath(), 115200));

		mFarOut.write(1);
		// Waits until the reader is inside read, so the write below is issued during the park.
		assertTrue(readStarted.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
		assertTrue(serial.write((byte) 2));
		// If write did not wait for the read to finish, inRead would still be true here.
		assertFalse("write overlapped a read", inRead.get());
		serial.closeDevice();
	}
}
