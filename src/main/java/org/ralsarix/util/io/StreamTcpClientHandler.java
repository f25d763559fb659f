/*
 * Byte-stream counterpart of ReaderTcpClientHandler. start() takes the socket's own streams
 * through overridable hooks. run() works on its own thread: it gathers unconsumed bytes and lets
 * processIncomingContent report how many leading bytes it used. End of stream or a read error
 * calls disconnect(), which processes the leftover tail, stops the loop, closes both streams and
 * calls the parent's disconnect.
 */
package org.ralsarix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class StreamTcpClientHandler extends TcpClientHandler implements Runnable {

	private InputStream in;
	private OutputStream out;
	private int contentused;
	private byte[] contents;
	private Thread thread;
	/**
	 * volatile because disconnect() may set it from a thread other than the reader thread.
	 */
	private volatile boolean stopped;
	private int bufferSize = 2048;

	public StreamTcpClientHandler(Socket socket) throws IOException {
		super(socket);
	}

	@Override
	protected void start() throws IOException {
		in = getReaderFromSocket(getSocket());
		out = getWriterFromSocket(getSocket());
		contents = new byte[0];
		contentused = 0;
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		byte[] buffer = new byte[bufferSize];
		while (!stopped) {
			try {
				int count = in.read(buffer);
				if (count == -1) {
					disconnect();
					break;
				} else {
					int contentssize = contents.length + count;
					// Keeps only the unconsumed tail plus the new chunk; e.g. 10 held, 10 used and
					// 5 read gives a 5-byte array.
					byte[] newcontents = new byte[contentssize - contentused];
					System.arraycopy(contents, contentused, newcontents, 0, contents.length - contentused);
					System.arraycopy(buffer, 0, newcontents, contents.length - contentused, count);
					contents = newcontents;
					contentused = processIncomingContent(contents);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Closing the input in disconnect() can make a blocked read throw; stopped is true
				// by then, so disconnect does not run twice.
				if (!stopped) {
					disconnect();
				}
				break;
			}
		}
	}

	protected InputStream getReaderFromSocket(Socket socket) throws IOException {
		return socket.getInputStream();
	}

	protected OutputStream getWriterFromSocket(Socket socket) throws IOException {
		return socket.getOutputStream();
	}

	protected void writeOutgointConten(byte[] contents) throws IOException {
		out.write(contents);
		// Flushed on every call so each message leaves at once.
		out.flush();
	}

	abstract protected int processIncomingContent(byte[] contents);

	protected void informDisconnect() {
	}

	protected void disconnect() {
		// Set before the streams are closed so the catch in run() already sees it.
		stopped = true;
		try {
			if (contentused < contents.length) {
				byte[] newcontents = new byte[contents.length - contentused];
				System.arraycopy(contents, contentused, newcontents, 0, contents.length - contentused);
				processIncomingContent(newcontents);
			}
			thread.interrupt();
			informDisconnect();
			in.close();
			out.flush();
			out.close();
			super.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
