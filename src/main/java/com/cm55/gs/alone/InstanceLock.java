/*
 * Keeps a single running instance by holding an exclusive lock on a lock file for the life of the
 * JVM. acquireLock writes one byte to the file and asks its channel for a non-blocking lock. It
 * returns false if the lock is held elsewhere or any exception occurs. On success a shutdown hook
 * releases the lock, closes the stream and deletes the file.
 */
package com.cm55.gs.alone;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * インスタンスロックを行う。
 * 
 */
public class InstanceLock {
	private static File             lockFile;
	private static FileOutputStream lockStream;
	private static FileLock 				fileLock;

	/** ロックを試みる。ロックできない場合はfalseが返る。 */
	static boolean tryLock() {
	  return acquireLock(new File(com.cm55.gs.config.AppContext.appDir, AloneFiles.LOCK_FILE));
	}

	/** ロックを試みる。ロックできない場合はfalseが返る。 */
	public static boolean acquireLock(File lockFileIn) {
		lockFile = lockFileIn;
		FileOutputStream stream = null;
		try {
			lockStream = stream = new FileOutputStream(lockFile);
			lockStream.write(new byte[1]);
		  FileChannel channel = lockStream.getChannel();
			fileLock = channel.tryLock();
			if (fileLock == null) {
				try { stream.close(); } catch (Exception ex) {}
				return false;
			}
			assert !fileLock.isShared();
			Runtime.getRuntime().addShutdownHook(new Thread(){@Override public void run() {
				try { fileLock.release(); } catch (Exception ex) {}
				try { lockStream.close();} catch (Exception ex) {}
				lockFile.delete();
			}});
			return true;
		} catch (Exception e) {
			if (stream != null) try { stream.close(); } catch (Exception ex) {}
			return false;
		}
	}
}
