/*
 * Splits a multipart HTTP body into the bodies of its parts. The constructor takes the boundary
 * from Content-Type and buffers the stream, and each readPacket call skips to a boundary line,
 * drops the part's headers and returns the body. The atBoundary flag carries between calls whether
 * the last body read already stopped on a boundary.
 */
package org.valrimex.library;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

// reads the parts of a multipart response, such as a camera's multipart/x-mixed-replace stream
public class HTTPMultipartReader {

	private final InputStream in;
	private final String boundary;
	private boolean atBoundary = false;

	public HTTPMultipartReader(HttpURLConnection connection) throws IOException
	{
		String type = connection.getContentType();
		// Takes the text after "boundary=" up to any ';', with quotes removed:
		// "multipart/x-mixed-replace; boundary=frame" gives "frame".
		boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		in = new BufferedInputStream(connection.getInputStream());
	}

	public static boolean isMultipart(HttpURLConnection connection)
	{
		String type = connection.getContentType();
		return type != null && type.toLowerCase().startsWith("multipart/");
	}

	// a line with its line break, null at the end of the stream
	private byte[] readLine() throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;

		while ((c = in.read()) != -1)
		{
			line.write(c);
			if (c == '\n')
				break;
		}

		// A last line without a break is still returned; null comes only when no byte was left.
		return line.size() > 0 ? line.toByteArray() : null;
	}

	// cameras often give the boundary with the dashes of its lines
	private boolean isBoundary(byte[] line)
	{
		// trim drops the line break, and contains rather than equals lets both "--frame" and the
		// closing "--frame--" match.
		String text = new String(line).trim();
		return text.startsWith("--") && text.contains(boundary);
	}

	// the body of the next part, its headers skipped
	public byte[] readPacket() throws IOException
	{
		byte[] line;
		int length = -1;

		// The search is skipped when the previous call already consumed the boundary while reading
		// a body without a length.
		while (!atBoundary && (line = readLine()) != null)
			atBoundary = isBoundary(line);

		atBoundary = false;

		String header;
		// Headers end at the first blank line or at the end of the stream; only Content-Length is
		// kept.
		while ((line = readLine()) != null && !(header = new String(line).trim()).isEmpty())
		{
			if (header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
		}

		if (length >= 0)
		{
			byte[] body = new byte[length];
			// readFully blocks for exactly length bytes or throws EOFException; the CRLF after the
			// body is skipped by the next call's boundary search.
			new DataInputStream(in).readFully(body);
			return body;
		}

		// no length: the body runs up to the line break before the next boundary
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		while ((line = readLine()) != null && !(atBoundary = isBoundary(line)))
			body.write(line);

		byte[] data = body.toByteArray();
		int end = data.length;

		// Drops the CRLF that belongs to the boundary line, so "one\r\ntwo\r\n" returns
		// "one\r\ntwo".
		if (end > 0 && data[end - 1] == '\n')
			end--;
		if (end > 0 && data[end - 1] == '\r')
			end--;

		return Arrays.copyOf(data, end);
	}
}
