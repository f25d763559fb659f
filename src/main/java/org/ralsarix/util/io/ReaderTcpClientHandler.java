/*
 * Runs a reader thread for one connection over a socket. start() asks the subclass for a Reader
 * and a Writer, then launches run() on a new thread. run() keeps a char array of input not yet
 * consumed, appends each chunk it reads, and hands the whole array to processIncomingContent,
 * which returns how many leading chars it used. End of stream, a read error or a pending
 * initDisconnect request leads to disconnect(), which gives the unconsumed tail one last pass,
 * stops the loop, closes both streams and calls the parent's disconnect.
 */
package org.ralsarix.util.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;

public abstract class ReaderTcpClientHandler extends TcpClientHandler implements Runnable {

	private Reader reader;
	private Writer writer;
	private int contentused;
	private char[] contents;
	private Thread thread;
	private boolean stopped;
	private int bufferSize = 2048;
	private boolean disconnect;

	public ReaderTcpClientHandler(Socket socket) throws IOException {
		super(socket);
	}

	@Override
	protected void start() throws IOException {
		reader = getReaderFromSocket(getSocket());
		writer = getWriterFromSocket(getSocket());
		contents = new char[0];
		contentused = 0;
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		char[] buffer = new char[bufferSize];
		while (!stopped) {
			try {
				int count = reader.read(buffer);
				if (count == -1) {
					disconnect();
					break;
				} else {
					// Drops the contentused chars already consumed and appends the new chunk; e.g.
					// 10 held, 6 used and 4 read gives an 8-char array of 4 leftover then 4 new.
					int contentssize = contents.length + count;
					char[] newcontents = new char[contentssize - contentused];
					System.arraycopy(contents, contentused, newcontents, 0, contents.length - contentused);
					System.arraycopy(buffer, 0, newcontents, contents.length - contentused, count);
					contents = newcontents;
					// The result must be a count of leading chars handled, from 0 to
					// contents.length; the rest is kept for the next round.
					contentused = processIncomingContent(contents);
					// A request made through initDisconnect takes effect only after the next chunk
					// has arrived and been processed.
					if (disconnect) {
						disconnect();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				disconnect();
				break;
			}
		}
	}

	protected void writeOutgointContent(char[] content) throws IOException {
		writer.write(content);
		// Flushed on every call so each message leaves at once.
		writer.flush();
	}

	protected void writeOutgointContent(String content) throws IOException {
		writeOutgointContent(content.toCharArray());
	}

	protected abstract int processIncomingContent(char[] contents);

	protected abstract Reader getReaderFromSocket(Socket socket) throws IOException;

	protected abstract Writer getWriterFromSocket(Socket socket) throws IOException;

	public void initDisconnect() {
		disconnect = true;
	}

	protected void informDisconnect() {
	}

	public boolean isDisconnect() {
		return disconnect;
	}

	protected void disconnect() {
		try {
			// The return value of this final pass is ignored.
			if (contentused < contents.length) {
				char[] newcontents = new char[contents.length - contentused];
				System.arraycopy(contents, contentused, newcontents, 0, contents.length - contentused);
				processIncomingContent(newcontents);
			}
			stopped = true;
			thread.interrupt();
			informDisconnect();
			reader.close();
			writer.flush();
			writer.close();
			super.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
