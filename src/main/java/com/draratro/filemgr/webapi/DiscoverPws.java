/*
 * Finds devices on the local network by sending one UDP datagram that holds an XML onBoard packet,
 * then collecting the XML answers until the socket times out or discovery is cancelled. The
 * constructor reads the destination address, port and receive timeout from string resources.
 * startDiscover runs DiscoverTask on a background thread, which builds the packet with
 * createOnBoardMessage, sends it, and passes each reply to parseAnswerOnBoard, whose recursive
 * parseInner walk fills an OnBoardResponse through setparam. Each response and the final outcome
 * reach the OnDiscoverListener through AsyncTask's main-thread callbacks. The socket field is
 * shared with cancelDiscover, which closes it to break a blocked receive.
 */
package com.draratro.filemgr.webapi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.UiThreadHandler;
import com.draratro.filemgr.util.WifiTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DiscoverPws {

	/**
	 * Size of the receive buffer; DatagramPacket cuts a longer reply to its first 8192 bytes.
	 */
	static final int BUF_SIZE = 8 * 1024;

	static final String PACKET_VERSION = "1.0";

	/**
	 * Sent as the text of the type element in the onBoard packet.
	 */
	static final int CLIENT_TYPE_ANDROID = 16;

	static final String ENCODE = "UTF-8";

	/** Destination address of the onBoard message */
	String host;

	/** Destination port of the onBoard message */
	int dstPort;

	/**
	 * Receive timeout in milliseconds, set after the send, so a silent period this long ends
	 * discovery with RESULT_SUCCESS. Zero makes receive wait with no limit, and then only
	 * cancellation ends the loop.
	 */
	int soTimeout;

	/**
	 * Created on the background thread, and closed both there and by cancelDiscover on the
	 * caller's thread; closing a DatagramSocket that is already closed has no effect.
	 */
	DatagramSocket socket;

	/**
	 * One task per instance: an AsyncTask can be executed only once, so a second startDiscover on
	 * the same object throws IllegalStateException.
	 */
	DiscoverTask task = new DiscoverTask();

	Context context;

	OnDiscoverListener mDiscoverListener;

	public void setOnDiscoverListener(final OnDiscoverListener l) {
		mDiscoverListener = l;
	}

	/**
	 * Each resource is parsed with Integer.parseInt, so a port or timeout string that is not
	 * numeric throws NumberFormatException here.
	 */
	public DiscoverPws(final Context c) {
		context = c;
		host = c.getString(R.string.udp_send_address);
		final String strDstPort = c.getString(R.string.udp_dst_port);
		dstPort = Integer.parseInt(strDstPort);
		final String strTimeout = c.getString(R.string.udp_soTimeout);
		soTimeout = Integer.parseInt(strTimeout);
	}

	public void startDiscover() {
		task.execute();
	}

	/**
	 * Interrupting the task does not unblock DatagramSocket.receive, so the socket is also closed.
	 * The blocked receive then throws, the catch sees isCancelled and returns RESULT_CANCEL, and
	 * AsyncTask routes the end to onCancelled.
	 */
	public void cancelDiscover() {
		LogMgr.debug("called.");
		task.cancel(true);
		if (socket != null) {
			socket.close();
		}
	}

	/**
	 * Progress values are parsed responses, and the Integer result is one of the three codes
	 * below.
	 */
	class DiscoverTask extends AsyncTask<Void, OnBoardResponse, Integer> {
		static final int RESULT_SUCCESS = 0;
		static final int RESULT_CANCEL = 1;
		static final int RESULT_ERROR = -1;

		/**
		 * Holds the failure that onPostExecute passes to the listener's error callback; it is set
		 * only together with RESULT_ERROR.
		 */
		Exception ex;

		@Override
		protected Integer doInBackground(final Void... args) {
			LogMgr.debug("start ...");
			byte[] recv = null;
			try {
				// The device's own Wi-Fi address as text, compared below with each sender so that
				// datagrams from this device are skipped.
				final String local = WifiTool.getInetAddress(context);
				LogMgr.debug("local", local);
				socket = new DatagramSocket();
				// Checked after the socket exists, so a cancel that came while the socket field
				// was still null, and so could not close it, still stops the task before anything
				// is sent.
				if (this.isCancelled()) {
					return RESULT_CANCEL;
				}

				final byte[] send = createOnBoardMessage();
				final InetAddress dstAddr = InetAddress.getByName(host);
				LogMgr.debug("send onBoard.", new String(send));
				socket.send(new DatagramPacket(send, 0, send.length, dstAddr,
						dstPort));
				socket.setSoTimeout(soTimeout);

				// One buffer serves every datagram; each one is decoded and parsed before the next
				// receive overwrites it.
				recv = new byte[BUF_SIZE];
				// receive answers until the socket times out or the task is cancelled
				while (!this.isCancelled()) {
					final DatagramPacket dp = new DatagramPacket(recv,
							recv.length);
					socket.receive(dp);
					final InetAddress pwsAddr = dp.getAddress();
					final int offset = dp.getOffset();
					final int len = dp.getLength();
					LogMgr.debug("pws, len = ", pwsAddr, len);
					final String str = new String(recv, offset, len, "UTF-8");
					LogMgr.debug("receive", str);
					// Compares dotted address strings; on a match the datagram is dropped without
					// parsing.
					if (local.equals(pwsAddr.getHostAddress())) {
						LogMgr.debug("pwsAddr is local.");
					} else {
						// A reply that fails to parse is logged and shown as a toast on the UI
						// thread, and the loop goes on waiting for other replies.
						try {
							final OnBoardResponse res = parseAnswerOnBoard(
									pwsAddr, recv, offset, len);
							this.publishProgress(res);
						} catch (final Exception e) {
							LogMgr.warn(e.toString());
							UiThreadHandler
									.runOnUiThread(context, new Runnable() {
										@Override
										public void run() {
											ErrorHandler.fatalErrorToast(
													context, e);
										}
									});
						}
					}
				}
			} catch (final SocketTimeoutException e) {
				// ignore
			} catch (final Exception e) {
				// Closing the socket from cancelDiscover shows up here as a SocketException, so
				// the cancel flag decides between RESULT_CANCEL and RESULT_ERROR.
				if (this.isCancelled()) {
					return RESULT_CANCEL;
				}
				ex = e;
				return RESULT_ERROR;
			} finally {
				if (socket != null) {
					socket.close();
				}
				LogMgr.debug("end ...");
			}
			// Reached after a receive timeout, or when the loop sees the cancel flag; in the
			// second case AsyncTask still calls onCancelled instead of onPostExecute.
			return RESULT_SUCCESS;
		}

		/**
		 * Runs on the main thread with one response per publishProgress call, so only args[0] is
		 * read.
		 */
		@Override
		protected void onProgressUpdate(final OnBoardResponse... args) {
			LogMgr.debug("called.", args[0]);
			if (mDiscoverListener != null) {
				mDiscoverListener.discover(args[0]);
			}
		}

		/**
		 * Maps the result code to one listener callback; with no listener set, the outcome is only
		 * logged.
		 */
		@Override
		protected void onPostExecute(final Integer result) {
			LogMgr.debug("called.", result);
			if (mDiscoverListener != null) {
				switch (result) {
				case RESULT_SUCCESS:
					mDiscoverListener.finished();
					break;
				case RESULT_CANCEL:
					mDiscoverListener.cancelled();
					break;
				case RESULT_ERROR:
					mDiscoverListener.error(ex);
				}
			}
		}

		/**
		 * A cancelled task gets this call in place of onPostExecute.
		 */
		@Override
		protected void onCancelled(final Integer result) {
			LogMgr.debug("called.", result);
			if (mDiscoverListener != null) {
				mDiscoverListener.cancelled();
			}
		}
	}

	/**
	 * Builds the request as a DOM tree and serializes it: a packet element with version 1.0 and
	 * command onBoard, holding a single type element whose text is 16, written indented in UTF-8
	 * with an XML declaration.
	 */
	byte[] createOnBoardMessage() throws TransformerException,
			ParserConfigurationException {
		// DOMインスタンスの生成
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		final DocumentBuilder db = dbf.newDocumentBuilder();
		final Document document = db.newDocument();

		final Element root = document.createElement("packet");
		root.setAttribute("version", PACKET_VERSION);
		root.setAttribute("command", "onBoard");
		document.appendChild(root);

		root.appendChild(createTextNode(document, "type",
				String.valueOf(CLIENT_TYPE_ANDROID)));

		final TransformerFactory tf = TransformerFactory.newInstance();
		final Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, ENCODE);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");

		final ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		final StreamResult result = new StreamResult(oStream);
		final DOMSource source = new DOMSource(document);
		transformer.transform(source, result);
		return oStream.toByteArray();
	}

	/**
	 * Returns an element that holds one text node; the caller must append it to the tree itself.
	 */
	Element createTextNode(final Document document, final String nodeName,
			final String value) {
		final Element element = document.createElement(nodeName);
		final Text text = document.createTextNode(value);
		element.appendChild(text);
		return element;
	}

	/**
	 * Data holder for one reply. A field whose tag was missing stays null, and parseAnswerOnBoard
	 * sets hostname from the datagram's sender address, not from the XML.
	 */
	static public class OnBoardResponse implements Parcelable {

		public String hostname;

		public String deviceId;
		public String deviceName;
		public String deviceMacAddr;
		public String apiSetId;
		public String productName;
		public String firmwareVersion;

		/**
		 * Kept as the raw element text, with no conversion to boolean.
		 */
		public String isOwnerAccessAllowed;

		public OnBoardResponse() {
		}

		public static final Parcelable.Creator<OnBoardResponse> CREATOR = new Parcelable.Creator<OnBoardResponse>() {
			@Override
			public OnBoardResponse createFromParcel(final Parcel in) {
				return new OnBoardResponse(in);
			}

			@Override
			public OnBoardResponse[] newArray(final int size) {
				return new OnBoardResponse[size];
			}
		};

		@Override
		public String toString() {
			final StringBuilder buf = new StringBuilder();
			buf.append("OnBoardResponse[");
			buf.append(hostname).append(",");
			buf.append(deviceId).append(",");
			buf.append(deviceName).append(",");
			buf.append(deviceMacAddr).append(",");
			buf.append(apiSetId).append(",");
			buf.append(productName).append(",");
			buf.append(firmwareVersion).append(",");
			buf.append(isOwnerAccessAllowed);
			buf.append("]");
			return buf.toString();
		}

		/**
		 * Reads the eight strings in exactly the order writeToParcel writes them, so adding a
		 * field means changing both methods together.
		 */
		public OnBoardResponse(final Parcel in) {
			hostname = in.readString();
			deviceId = in.readString();
			deviceName = in.readString();
			deviceMacAddr = in.readString();
			apiSetId = in.readString();
			productName = in.readString();
			firmwareVersion = in.readString();
			isOwnerAccessAllowed = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeString(hostname);
			dest.writeString(deviceId);
			dest.writeString(deviceName);
			dest.writeString(deviceMacAddr);
			dest.writeString(apiSetId);
			dest.writeString(productName);
			dest.writeString(firmwareVersion);
			dest.writeString(isOwnerAccessAllowed);
		}

	}

	/**
	 * Parses bytes offset to offset+len of the shared buffer as UTF-8 XML; a malformed reply
	 * throws XmlPullParserException back to the receive loop.
	 */
	OnBoardResponse parseAnswerOnBoard(final InetAddress pwsAddr,
			final byte[] recv, final int recvOffset, final int len)
			throws XmlPullParserException, IOException {
		final ByteArrayInputStream source = new ByteArrayInputStream(recv,
				recvOffset, len);
		final XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(source, "UTF-8");
		final OnBoardResponse onBoardResponse = new OnBoardResponse();

		// The pseudo-tag root matches no field, so only the text of named elements lands in the
		// response.
		parseInner(pullParser, onBoardResponse, "root");
		onBoardResponse.hostname = pwsAddr.getHostAddress();
		return onBoardResponse;
	}

	/**
	 * Consumes events up to the END_TAG of this element or END_DOCUMENT, recursing into each child
	 * and gathering only text that sits directly inside this element, untrimmed. Take
	 * <packet><deviceId>A1</deviceId></packet>: the deviceId call collects A1 and calls setparam
	 * with deviceId and A1, the packet call collects nothing useful, and the root call ends at
	 * END_DOCUMENT. Tags match at any depth, a repeated tag overwrites the earlier value, and the
	 * return value is the event that ended the element.
	 */
	int parseInner(final XmlPullParser pullParser,
			final OnBoardResponse onBoardResponse, final String tag)
			throws XmlPullParserException, IOException {
		LogMgr.debug("tag start", tag);
		// The first call starts at START_DOCUMENT, so next moves it to the first element; a nested
		// call starts just past its own START_TAG.
		int eventType = pullParser.next();
		final StringBuilder buf = new StringBuilder();
		while (true) {
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			} else if (eventType == XmlPullParser.END_TAG) {
				break;
			}
			switch (eventType) {
			case XmlPullParser.START_TAG: {
				final String name = pullParser.getName();
				parseInner(pullParser, onBoardResponse, name);
			}
				break;
			case XmlPullParser.TEXT: {
				final String str = pullParser.getText();
				buf.append(str);
			}
				break;
			}
			eventType = pullParser.next();
		}
		setparam(onBoardResponse, tag, buf.toString());
		LogMgr.debug("tag end", tag, buf);
		return eventType;
	}

	/**
	 * Names are matched ignoring case, so deviceId and DEVICEID both set deviceId; any other name
	 * is ignored.
	 */
	void setparam(final OnBoardResponse onBoardResponse, final String tag,
			final String str) {
		if (tag.equalsIgnoreCase("deviceid")) {
			onBoardResponse.deviceId = str;
		} else if (tag.equalsIgnoreCase("deviceName")) {
			onBoardResponse.deviceName = str;
		} else if (tag.equalsIgnoreCase("deviceMacAddr")) {
			onBoardResponse.deviceMacAddr = str;
		} else if (tag.equalsIgnoreCase("apiSetId")) {
			onBoardResponse.apiSetId = str;
		} else if (tag.equalsIgnoreCase("productName")) {
			onBoardResponse.productName = str;
		} else if (tag.equalsIgnoreCase("firmwareVersion")) {
			onBoardResponse.firmwareVersion = str;
		} else if (tag.equalsIgnoreCase("isOwnerAccessAllowed")) {
			onBoardResponse.isOwnerAccessAllowed = str;
		}
	}

	/**
	 * The task calls every method on the main thread, and at most one of finished, cancelled and
	 * error per run.
	 */
	public interface OnDiscoverListener {
		public void discover(OnBoardResponse onBoardResponse);

		public void error(Exception ex);

		public void cancelled();

		public void finished();
	}

}
