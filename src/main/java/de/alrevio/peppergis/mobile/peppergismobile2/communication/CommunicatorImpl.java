/*
 * Sends POST requests to whichever configured server answers as master, and hands each outcome to
 * a ServerRequestResultHandler. The public send and sendForByteArray overloads narrow down to
 * sendInternal. It copies the current credentials into a NetworkThread and either runs it at once
 * or posts it through a Handler. NetworkThread checks connectivity, builds the query string,
 * resolves the URL through getUrlForTarget and getMasterUrl, sets headers, writes the body and
 * reads a 200 reply as text or bytes. The discovered master URL sits in a static field shared by
 * every instance, and an I/O failure sets it back to null so the next lookup repeats discovery.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.StrictMode;

import de.alrevio.peppergis.mobile.peppergismobile2.BuildConfig;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.ralsarix.util.StringUtil;

public class CommunicatorImpl implements Communicator {
	/**
	 * Used only to reach the ConnectivityManager in isOnline.
	 */
	private Context context;
	/**
	 * When true, requests are posted to a Handler instead of being run on the spot; see
	 * sendInternal.
	 */
	private boolean useHandler;
	private CredentialProvider credentialProvider;
	/**
	 * Base URL of the server found to be master, stored without the servlet suffix; being static,
	 * one discovery serves all instances until an I/O failure clears it.
	 */
	private static String masterUrl;
	
	public CommunicatorImpl(Context context, CredentialProvider credentialProvider,
                            boolean useHandler) {
		this.context = context;
		this.credentialProvider = credentialProvider;
		this.useHandler = useHandler;
	}
	
	public void send(String target, Map<String, String> params,
			byte[] content, ServerRequestResultHandler serverRequestResultHandler) {
		send(target, params, content, null, serverRequestResultHandler);
	}
	
	public void send(String target, Map<String, String> params,
			byte[] content,
			Map<String, String> additionalRequestProperties,
			ServerRequestResultHandler serverRequestResultHandler) {
		send(target, params, content, additionalRequestProperties, (Long) null, serverRequestResultHandler);
	}
	
	/**
	 * Fixes asString to true, so a 200 reply is decoded as UTF-8 text and delivered through
	 * handleResult(String).
	 */
	private void send(String target, Map<String, String> params,
			byte[] content,
			Map<String, String> additionalRequestProperties, Long timeout,
			ServerRequestResultHandler serverRequestResultHandler) {
		boolean asString = true;
		sendInternal(target, params, content, additionalRequestProperties, asString, timeout, serverRequestResultHandler);
	}

	/**
	 * Credentials are read once here, before any deferral, so the request carries the values
	 * current at call time even if it runs later. With useHandler the new Handler binds to the
	 * calling thread's Looper, so the request still runs on that thread, only after the current
	 * message finishes; a thread without a Looper cannot use this mode. Otherwise the request runs
	 * synchronously and the callbacks fire before this method returns.
	 */
	private void sendInternal(final String target,
			final Map<String, String> params, final byte[] content,
			Map<String, String> additionalRequestProperties,
			final boolean asString, Long timeout, final ServerRequestResultHandler serverRequestResultHandler) {
		CredentialProvider.Credentials credentials = credentialProvider.getCredentials();
		NetworkThread thread = new NetworkThread(target, params, content, additionalRequestProperties, asString, credentials.getUser(), credentials.getPassword(), credentials.getCustomerNumber(), serverRequestResultHandler);
		if (useHandler) {
			Handler handler = new Handler();
			handler.post(thread);
		} else {
			thread.run();			
		}
	}

	public void send(String target, Map<String, String> params,
			String content, ServerRequestResultHandler serverRequestResultHandler) {
		send(target, params, content, (Long) null, serverRequestResultHandler);
	}
	
	public void send(String target, Map<String, String> params,
			String content, Long connectionTimeout, ServerRequestResultHandler serverRequestResultHandler) {
		send(target, params, content, null, null, serverRequestResultHandler);
	}
	
	public void send(String target, Map<String, String> params,
			String content, Map<String, String> additionalRequestProperties, ServerRequestResultHandler serverRequestResultHandler) {
		send(target, params, content, additionalRequestProperties, (Long) null, serverRequestResultHandler);
	}
	
	/**
	 * Encodes the text with the writer's default charset and sends it as a byte body; null content
	 * stays null and leads to a POST with an empty body. Twice the character count is only the
	 * buffer's starting capacity, which grows as needed.
	 */
	private void send(String target, Map<String, String> params,
			String content, Map<String, String> additionalRequestProperties, Long connectionTimeout, ServerRequestResultHandler serverRequestResultHandler) {
		byte[] bytes = null;
		if (content != null) {
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(content.length() * 2);
			OutputStreamWriter w = new OutputStreamWriter(byteOutputStream);
			try {
				w.write(content);
				w.flush();
				w.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			bytes = byteOutputStream.toByteArray();
		}
		send(target, params, bytes, additionalRequestProperties, serverRequestResultHandler);
	}
	
	/**
	 * Sends no body and asks for the raw reply bytes through handleResult(byte[]).
	 */
	public void sendForByteArray(String target, Map<String, String> params,
			ServerRequestResultHandler serverRequestResultHandler) {
		sendInternal(target, params, null, null, false, null, serverRequestResultHandler);
	}

	/**
	 * Carries one request's inputs and a copy of its credentials; it is a Runnable executed on
	 * whichever thread sendInternal uses, not a separate thread.
	 */
	private class NetworkThread implements Runnable {
		
		private String target;
		private Map<String, String> params;
		private byte[] content;
		private boolean asString;
		private ServerRequestResultHandler serverRequestResultHandler;
		private String login;
		private String password;
		private String customerNumber;
		private Map<String, String> additionalRequestProperties;
		
		public NetworkThread(String target, Map<String, String> params, byte[] content, Map<String, String> additionalRequestProperties, boolean asString, String login, String password, String customerNumber, ServerRequestResultHandler serverRequestResultHandler) {
			this.target = target;
			this.params = params;
			this.content = content;
			this.additionalRequestProperties = additionalRequestProperties;
			this.asString = asString;
			this.login = login;
			this.password = password;
			this.customerNumber = customerNumber;
			this.serverRequestResultHandler = serverRequestResultHandler;
		}
		
		public void run() {
			run(true);
		}
		
		/**
		 * recurse is true only on the first attempt and the retry passes false, so at most one
		 * retry happens.
		 */
		private void run(boolean recurse) {
		
			// Sets a process-wide HTTP property. StrictMode permitAll lets network I/O run on the
			// current thread, which may be the main thread when requests run inline or through a
			// Handler.
			System.setProperty("http.keepAlive", "true");
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			if (isOnline()) {
				String paramString = "";
				try {
					// Keys are appended as they are and values URL-encoded as UTF-8, in the map's
					// iteration order: {a="x y", b="1"} iterated in that order gives "?a=x+y&b=1".
					// A null or empty map leaves paramString empty.
					if (params != null && !params.isEmpty()) {
						boolean first = true;
						StringBuilder b = new StringBuilder();
						for (Map.Entry<String, String> param : params.entrySet()) {
							String key = param.getKey();
							String value = param.getValue();
							b.append(first ? "?" : "&").append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
							first = false;
						}
						paramString = b.toString();
					}					
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				
				URL url;
				// Resolving the URL may first run master discovery. An IOException there,
				// including the one thrown when no server answers as master, is wrapped in a
				// CommunicationException and reported.
				try {
					url = getUrlForTarget(target, paramString);
				} catch (IOException e) {
					serverRequestResultHandler.handleCommunicationException(new CommunicationException(e));
					return;
				} catch (CommunicationException e) {
					serverRequestResultHandler.handleCommunicationException(e);
					return;
				}
				
				String protocol = url.getProtocol();
				// Only http and https go on, since the connection is cast to HttpURLConnection.
				if (protocol.equals("http") || protocol.equals("https")) {
					
					HttpURLConnection connection;
					try {
						connection = (HttpURLConnection) url.openConnection();
					} catch (IOException e) {
						// first failure: forget the cached master url and try once more
						if (recurse) {
							masterUrl = null;
							// masterUrl is now null, so the retry runs discovery again before
							// reopening the connection.
							run(false);
						} else {
							serverRequestResultHandler.handleCommunicationException(new CommunicationException(e));							
						}
						return;
					}
					
					StringBuilder b = null;
					byte[] result = null;
					try {
						connection.setRequestMethod("POST");
						connection.getConnectTimeout();
						connection.getReadTimeout();
						// 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes. The read timeout
						// keeps this value, while the connect timeout is replaced by 15,000 ms
						// just before connecting.
						int connectionTimeOut = 1000 * 60 * 30;
						connection.setConnectTimeout(connectionTimeOut);							
						connection.setReadTimeout(connectionTimeOut);
						connection.setDoOutput(true);
						connection.setDoInput(true);
						connection.setRequestProperty("Host", url.getHost());
						
						// Credential headers are sent only for a non-blank login. Each value is
						// URL-encoded, so a space becomes '+', and password and customer number
						// pass through StringUtil.nullToEmpty first.
						if (!StringUtil.isBlank(login)) {
							connection.setRequestProperty("User", URLEncoder.encode(login, "UTF-8"));
							connection.setRequestProperty("Password", URLEncoder.encode(StringUtil.nullToEmpty(password), "UTF-8"));
							connection.setRequestProperty("Customer-Number", URLEncoder.encode(StringUtil.nullToEmpty(customerNumber), "UTF-8"));
						}
						// With a body, the exact length is declared and fixed-length streaming is
						// used, so writing a different number of bytes fails the request. Without
						// a body no Content-Length or Content-Type header is set.
						if (content != null) {
							connection.setRequestProperty("Content-Length", Integer.toString(content.length));
							connection.setRequestProperty("Content-Type", "application/octet-stream");
							connection.setFixedLengthStreamingMode(content.length);
						}
						
						// Applied last, so these replace any header of the same name set above,
						// such as Host, Content-Type or the credential headers.
						if (additionalRequestProperties != null) {
							for (Map.Entry<String, String> addRequestProp : additionalRequestProperties.entrySet()) {
								connection.setRequestProperty(addRequestProp.getKey(), addRequestProp.getValue());
							}
						}
						
						connection.setConnectTimeout(15 * 1000);
						connection.connect();
						// The output stream is opened and closed even with no body; closing it
						// ends the request body before the response code is read.
						OutputStream out = connection.getOutputStream();
						if (content != null) {
							out.write(content);
						}
						out.flush();
						out.close();
						
						int responseCode;
						responseCode = connection.getResponseCode();
						// Only 200 counts as success. 401 and every other code are reported with
						// the code attached, and the method returns, so no result callback runs.
						if (responseCode == 200) {
							if (asString) {
								// Reads the reply one character at a time as UTF-8; an empty body
								// gives an empty string.
								Reader r = new InputStreamReader(connection.getInputStream(), "UTF-8");
								int c = r.read();
								b = new StringBuilder();
								while (c >= 0) {
									b.append((char)c);
									c = r.read();
								}
								r.close();
							} else {
								// Copies the reply byte by byte into memory, so the whole reply is
								// held before it is delivered.
								InputStream inputStream = connection.getInputStream();
								// ToDo: Use a possibly repeatable buffer like apache commons instead of ByteArrayOutputStream
								ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
								int c = inputStream.read();
								while (c >= 0) {
									byteOutputStream.write(c);
									c = inputStream.read();
								}
								result = byteOutputStream.toByteArray();
							}
						} else if (responseCode == 401) {
							serverRequestResultHandler.handleCommunicationException(new CommunicationException("not authorized", responseCode));
							return;
						} else {
							serverRequestResultHandler.handleCommunicationException(new CommunicationException("Request failed, return code: " + responseCode, responseCode));
							return;
						}
					} catch (ProtocolException e) {
		    			Logger.error(CommunicatorImpl.class, e.getMessage(), e);
						serverRequestResultHandler.handleCommunicationException(new CommunicationException("unsupported protocol " + protocol));
						return;
					} catch (IOException e) {
		    			Logger.error(CommunicatorImpl.class, e.getMessage(), e);
						masterUrl = null;
						serverRequestResultHandler.handleCommunicationException(new CommunicationException(e));
						return;
					} catch (Throwable e) {
		    			Logger.error(CommunicatorImpl.class, e.getMessage(), e);
						serverRequestResultHandler.handleCommunicationException(new CommunicationException(e));
						return;
					} finally {
						connection.disconnect();
					}
					
					// Delivered after disconnect and outside the try, so an exception thrown by
					// the result handler reaches the caller of run instead of being reported as a
					// communication failure.
					if (asString) {
						serverRequestResultHandler.handleResult(b.toString());								
					} else {
						serverRequestResultHandler.handleResult(result);								
					}
				} else {
					serverRequestResultHandler.handleCommunicationException(new CommunicationException("unsupported protocol " + protocol));
				}
			} else {
				// With no connected network the request fails before any URL lookup, leaving the
				// master cache alone.
				serverRequestResultHandler.handleCommunicationException(new CommunicationException("Device not connected"));
			}
		}
	}
	
	/**
	 * Adds the servlet path only when it is missing. A master ending in
	 * "peppergis.mobile2.servlet" first gets "/" and then passes the second check unchanged, while
	 * a bare base gets "/peppergis.mobile2.servlet/". target and param are appended with no
	 * separator, so param must be empty or already start with '?'.
	 */
	public URL getUrlForTarget(String target, String param) throws IOException, CommunicationException {
		String url = getMasterUrl();
		if (!url.endsWith("/")) {
			url += "/";
		}
		if (!url.endsWith("peppergis.mobile2.servlet/")) {
			url += "peppergis.mobile2.servlet/";
		}
		
		Logger.info(CommunicatorImpl.class, "Url: " + url);
		
		return new URL(url + target + param);
	}
	
	// Asks each configured server whether it is the master and caches the first one that answers true.
	private String getMasterUrl() throws IOException, CommunicationException {
		// Runs only while nothing is cached. The probe is a bodyless POST to main?op=isMaster
		// under the servlet path, and a non-200 reply or a body that StringUtil.isTrue rejects
		// moves on to the next URL.
		if (masterUrl == null) {
			for (String networkUrl : BuildConfig.URLS) {
				String url = networkUrl;
				if (!url.endsWith("/")) {
					url += "/";
				}
				if (!url.endsWith("peppergis.mobile2.servlet/")) {
					url += "peppergis.mobile2.servlet/";
				}
				URL u = new URL(url + "main?op=isMaster");
				
				String protocol = u.getProtocol();
				if (protocol.equals("http") || protocol.equals("https")) {
					HttpURLConnection connection = null;
					
					try {
						connection = (HttpURLConnection) u.openConnection();
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setDoInput(true);
						connection.setRequestProperty("Host", u.getHost());
						
						OutputStream out = connection.getOutputStream();
						out.flush();
						out.close();
						
						if (connection.getResponseCode() == 200) {
							
							Reader r = new InputStreamReader(connection.getInputStream(), "UTF-8");
							int c = r.read();
							StringBuilder b = new StringBuilder();
							while (c >= 0) {
								b.append((char)c);
								c = r.read();
							}
							r.close();
							String result = b.toString();
							
							if (StringUtil.isTrue(result)) {
								// Caches the configured URL without the servlet suffix;
								// getUrlForTarget adds the suffix again.
								masterUrl = networkUrl;
								break;
							}
						}
					} catch (IOException e) {
						// server not reachable, try the next one
					} finally {
						connection.disconnect();
					}
				} else {
					// A configured URL with any other protocol ends discovery at once, even if
					// later URLs would be usable.
					throw new CommunicationException("unsupported protocol " + protocol);
				}
			}
		}
		
		// No server confirmed: a plain IOException with no message, which NetworkThread turns into
		// a CommunicationException.
		if (masterUrl == null) {
			throw new IOException();
		}
		
		return masterUrl;
	}
	
	/**
	 * Connected means an active network exists and reports isConnected; without one every request
	 * fails with "Device not connected".
	 */
	private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

	/**
	 * Same as the two-argument byte variant but with a body, sent as application/octet-stream.
	 */
	public void sendForByteArray(String target, Map<String, String> params,
			byte[] content, ServerRequestResultHandler serverRequestResultHandler) {
		sendInternal(target, params, content, null, false, null, serverRequestResultHandler);
	}


}
