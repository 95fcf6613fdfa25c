package com.sg.welleza.api.stream;

import com.sg.welleza.api.util.PEMUtil;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects the DER bytes written to it and writes them as PEM text to the underlying stream.
 * flush() already writes the whole PEM, since callers read their buffer before close().
 */
public class PEMOutputStream extends FilterOutputStream
{
	private final String header;
	private final String footer;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public PEMOutputStream(OutputStream out, String header, String footer)
	{
		super(out);
		this.header = header;
		this.footer = footer;
	}

	public void write(int b)
	{
		buffer.write(b);
	}

	public void write(byte[] b, int off, int len)
	{
		buffer.write(b, off, len);
	}

	/**
	 * Writes the PEM of what was written since the last flush, if anything.
	 */
	public void flush() throws IOException
	{
		if (buffer.size() > 0) {
			out.write(PEMUtil.toPEM(buffer.toByteArray(), header, footer).getBytes("US-ASCII"));
			buffer.reset();
		}
		out.flush();
	}
}
