/*
 * Turns an object into gzip-compressed Java serialization bytes and back. serialize layers an
 * object stream over a gzip stream over a byte buffer, and deserialize reads through the same
 * layers in reverse order. Read failures are logged as warnings and give null, while write
 * failures are rethrown as unchecked exceptions.
 */
package com.cm55.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * オブジェクトをgzip圧縮付きでJava標準直列化形式でバイト配列化します。
 */
public class ByteCodec {

	private static final Logger log = LoggerFactory.getLogger(ByteCodec.class);

	/**
	 * オブジェクトをバイト配列化します。
	 */
	static public byte[] serialize(Object o) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new GZIPOutputStream(bytes));
			out.writeObject(o);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			// Closing the object stream also finishes the gzip stream, which writes its trailer,
			// so the buffer is read only after this point.
			if (out != null) try {out.close();} catch (IOException e) {}
		}

		return bytes.toByteArray();
	}

	/**
	 * バイト配列をオブジェクトに戻します。
	 */
	static public <T> T deserialize(byte[] bytes) {
		if (log.isTraceEnabled()) log.trace("bytesToObject "+bytes);

		if (bytes == null) return null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
			Object object = in.readObject();
			if (log.isTraceEnabled()) log.trace("object "+object);
			@SuppressWarnings("unchecked") T t = (T)object;
			return t;
		} catch (NullPointerException ex) {
			log.warn("NullPointerException:"+ex);
		} catch (InstantiationError ex) {
			log.warn("InstantiationError:"+ex);
		} catch (ClassNotFoundException ex) {
			log.warn("ClassNotFoundException:"+ex);
		} catch (InvalidClassException ex) {
			log.warn("InvalidClassException:"+ex);
		} catch (IOException ex) {
			log.warn("IOException at reading:"+ex);
		} finally {
			if (in != null) try {in.close();} catch (IOException e) {}
		}
		// Reached after any logged failure, so a null result can mean either null input or bytes
		// that could not be read back.
		return null;
	}


}
