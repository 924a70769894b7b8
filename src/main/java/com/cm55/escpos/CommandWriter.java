/*
 * Wraps one output stream and serializes commands into it in call order. write returns this so
 * calls can be chained, and flush passes through to the stream.
 */
package com.cm55.escpos;

import java.io.IOException;
import java.io.OutputStream;

public class CommandWriter {

	@SuppressWarnings("unused") private static final Logger logger = Logger.forClass(CommandWriter.class);
	private OutputStream out;
	
	/** コンストラクタ */
	public CommandWriter(OutputStream out) { this.out = out; }
	
	public CommandWriter write(EscPos.Command2 command) throws IOException {
		command.output(out);
		return this;
	}
	
	public void flush() throws IOException {
		out.flush();
	}
}
