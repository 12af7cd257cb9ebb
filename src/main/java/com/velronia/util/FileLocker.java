/*
 * Takes an exclusive, non-blocking lock on a file through a FileChannel opened for reading and
 * writing, and keeps the channel and lock in fields from acquire until release. acquire refuses to
 * run while either field is set, so every acquire must be followed by release before the next one.
 * tryLockAndRelease and lockFile use the pair as a probe that reports whether the lock can be
 * taken right now. Failures are logged and their message is kept for getErrorMessage instead of
 * being thrown.
 */
package com.velronia.util;

import static unnamed.Literals.decode;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileLocker {
	
	private static final String EMPTY = "";
	private FileChannel channel = null;
	private String errorMessage;
	private FileLock lock = null;
	
	public void release() {
		try {
			if(lock != null) {
				lock.release();
			}
			if(channel != null) {
				channel.close();
			}
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, decode("")+e.getMessage());
			errorMessage = e.getMessage();
		}
		// Cleared outside the try, so a release that fails still leaves the locker ready for
		// another acquire.
		lock = null;
		channel = null;
	}
	
	public boolean acquire(Path path) throws CodedException {
		
		// This also applies after tryLock returned null, because the channel stays open until
		// release is called.
		if(lock != null || channel != null) {
			throw new CodedException(decode(""));
		}
		
		try {
			if(OperatingSystem.isWindows()) {
				channel = FileChannel.open(path, StandardOpenOption.READ,
						StandardOpenOption.WRITE);
			} else {
				channel = FileChannel.open(path, StandardOpenOption.READ,
						StandardOpenOption.WRITE);
			}

			// tryLock returns null when another program holds an overlapping lock. An overlap held
			// inside this JVM throws instead and ends in the catch below.
			lock = channel.tryLock();			
			
			return lock != null;
		} catch (Exception e) {
			if(channel != null) {
				try {
					channel.close();
				} catch (IOException e1) {
				}
				channel = null;
			}
			PerfLog.log3(PerfLog.DEBUG, EMPTY, decode("")+path.toFile().getAbsolutePath()+decode("")+e.getMessage());
			errorMessage = e.getMessage();
		}

		return false;
	}
	
	public boolean lockFile(File file) {
		
		if (file == null) {
			// A null file counts as lockable.
			return true;
		}
		
		return tryLockAndRelease(file.toPath());
	}
	
	public static void main(String[] args) {
		FileLocker locker = new FileLocker();
		File file = new File(decode(""));
		try {
			
			boolean gotIt = locker.acquire(file.toPath());
			if(!gotIt) {
				System.out.println(decode(""));
			} else {
				System.out.println(decode(""));
			}
			
			try {
				Thread.sleep(4000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			FileUtils2.writeText(decode(""), EMPTY);
			
			if(gotIt) {
				locker.release();
				System.out.println(decode(""));
			} else {
				System.out.println(decode(""));
			}
			
		} catch (CodedException e) {
			e.printStackTrace();
		}
		
		FileUtils2.writeText(decode(""), EMPTY);
	}
	
	public FileChannel getChannel() {
		return channel;
	}

	public boolean tryLockAndRelease(Path path) {
		try {
			boolean gotIt = acquire(path);
			// Runs even when acquire returned false, which closes the channel that is left open
			// after a null tryLock.
			release();
			
			return gotIt;
		} catch (CodedException e) {
		}
		// Reached when acquire throws because state is already held. That state is left untouched.
		return false;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
