package com.daltario.datausage.net;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers for HTTP GET and POST. Results always reach the caller as an HttpResult passed to
 * a ResultListener, whether or not the request succeeded.
 */
public class HttpUtil {

	///////////////////////////////////////////////////////////////////////////
	/// PUBLIC CONSTANTS & CLASSES
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Because we this is the way we get content down from server, it is good
	 * practice to always check its HTTP status code and take action if it is an error code.
	 * Here, we encapsulate the values to check in this little class we return to caller.
	 */
	public static class HttpResult {
		/** Error code used by us, when an internal error happen in this class. */
		static final int CLIENT_INTERNAL_ERROR = 666;
		/** Error code used by us when we get an invalid content to chew on. */
		static final int CLIENT_RESPONSE_BAD_FORMAT_ERROR = 667;

		public int statusCode;
		public boolean ok;
		public String statusMsg;
		public String contentType;
		public String content;

		public HttpResult(int statusCode, String statusMsg, String content, String contentType) {
			this.statusCode = statusCode;
			// ok is false for the two client codes above and for any 4xx or 5xx status. Everything
			// else counts as ok, including 1xx and 3xx.
			this.ok = !isErrorCode(statusCode);
			this.statusMsg = (statusMsg != null ? statusMsg : "");
			// A null content forces contentType to "" as well, even when a type was passed, so
			// both fields are never null.
			if (content != null) {
				this.content = content;
				this.contentType = (contentType != null ? contentType : "");
			}
			else {
				// Take care of the case of server returning no data: we return it as "".
				this.contentType = "";
				this.content = "";
			}
		}

		public HttpResult(int statusCode, String statusMsg) {
			this(statusCode, statusMsg, null, null);
		}

		public HttpResult(int statusCode) {
			this(statusCode, null);
		}

		@Override
		public String toString() {
			return String.format("<Result ok: %s, statusCode: %s, statusMsg: \"%s\", contentType: \"%s\", content: \"%s\">",
					ok, statusCode, statusMsg, contentType, content);
		}

		/**
		 * For example, 404, 503 and 666 are errors, while 200 and 302 are not.
		 */
		private boolean isErrorCode(int statusCode) {
			return (statusCode == CLIENT_INTERNAL_ERROR ||
					statusCode == CLIENT_RESPONSE_BAD_FORMAT_ERROR ||
					(statusCode >= 400 && statusCode <= 599));
		}
	}

	/** HTTP client request content format. */
	public enum DataFormat {
		CSV, JSON, TSV
	};

	/**
	 * This is the class the receiver of results (from {@link HttpUtil#get(String, ResultListener)}
	 * or {@link HttpUtil#post(String, String, DataFormat, ResultListener)})
	 * must implement to listen for async HTTP requests.
	 */
	public interface ResultListener {
		/** Called when the result of a HTTP request is available. */
		void onResultReceived(HttpResult result);
	}


	///////////////////////////////////////////////////////////////////////////
	/// PUBLIC CLASS METHODS
	///////////////////////////////////////////////////////////////////////////

	public static void get(String url, HttpUtil.ResultListener listener) {
		// Network calls are not allowed on the main thread. From there the request runs in an
		// AsyncTask and the listener is called later on the main thread. On any other thread the
		// call blocks, and the listener runs on that thread before get() returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			AsyncHTTPTask task = new AsyncHTTPTask(listener, url, null, null, false);
			task.execute();
		}
		else {
			HttpResult result = doGet(url);
			if (listener != null)
				listener.onResultReceived(result);
		}
	}

	public static void post(String url, String data, DataFormat contentFormat, HttpUtil.ResultListener listener) {
		HttpUtil.post(url, data, contentFormat, false, listener);
	}

	public static void post(String url, String data, DataFormat contentFormat, boolean isContentGzipped, HttpUtil.ResultListener listener) {
		// Same thread dispatch as get(): async from the main thread, blocking elsewhere.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			AsyncHTTPTask task = new AsyncHTTPTask(listener, url, data, contentFormat, isContentGzipped);
			task.execute();
		}
		else {
			HttpResult result = doPost(url, data, contentFormat, isContentGzipped);
			if (listener != null)
				listener.onResultReceived(result);
		}
	}


	///////////////////////////////////////////////////////////////////////////
	/// PRIVATE CONSTANTS
	///////////////////////////////////////////////////////////////////////////

	private static final String TAG = "3gw.HttpUtil";

	private static final String USERNAME = "admin";
	private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    private static final String AUTHORIZATION_HEADER_NAME = "Authorization";
	private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String CONTENT_TYPE_TEXT_TSV = "text/tsv; charset=utf-8";
	private static final String CONTENT_TYPE_CSV = "text/csv; charset=utf-8";


	///////////////////////////////////////////////////////////////////////////
	/// PRIVATE CLASS METHODS
	///////////////////////////////////////////////////////////////////////////

	static class AsyncHTTPTask extends AsyncTask<Void, Void, HttpUtil.HttpResult> {

		final ResultListener listener;

		final String url;
		final String content;
		final DataFormat contentFormat;
		final boolean gzip;

		AsyncHTTPTask(ResultListener listener, String url, String content, DataFormat contentFormat, boolean gzip) {
			this.listener = listener;
			this.url = url;
			this.content = content;
			this.contentFormat = contentFormat;
			this.gzip = gzip;
		}

		@Override
		protected HttpUtil.HttpResult doInBackground(Void... nothing) {
			// Tasks built by get() carry a null content, and that null is what selects GET here.
			return (content == null ?
					HttpUtil.doGet(url) : HttpUtil.doPost(url, content, contentFormat, gzip));
		}

		@Override
		protected void onPostExecute(HttpUtil.HttpResult result) {
			// onPostExecute runs on the main thread, so listeners may touch UI directly.
			if (listener != null)
				listener.onResultReceived(result);
		}

	}

	/**
	 * Makes a HTTP GET request to given URL.
	 *	Although it can be used as sync function, it has the same semantics
	 *	as {@link HttpUtil#get(String, ResultListener)} in the sense that it
	 *	returns {@link HttpUtil.HttpResult}
	 */
	private static HttpResult doGet(String url) {
		HttpURLConnection conn = null;
		HttpResult result = null;

		// Any exception, such as a malformed URL or a read failure, becomes CLIENT_INTERNAL_ERROR,
		// so this method never throws.
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();

			// Prepare for request sending.
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setUseCaches(false);

			// Start request to server.
			conn.connect();

			// Receive and process server response:
			int statusCode = conn.getResponseCode();
			InputStream raw = (statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
			String content = null;
			if (raw != null) {
				InputStream is = new BufferedInputStream(raw);
				content = streamToString(is);
				is.close();
			}
			// The reported content type is always JSON; the response headers are not read.
			result = new HttpResult(statusCode, "OK", content, CONTENT_TYPE_JSON);

		} catch (Exception e) {
			e.printStackTrace();
			result = new HttpResult(HttpResult.CLIENT_INTERNAL_ERROR,
					String.format("Can't GET %s", url));
		} finally {
			// disconnect() in finally releases the connection on both the success and failure
			// paths.
			if (conn != null) conn.disconnect();
		}

		return result;
	}

	private static String buildBasicCredentials() {
		return "basic " + Base64.encode((USERNAME + ':' + PASSWORD).getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Makes a HTTP POST request to to given URL.
	 *	The `content` is encoded as UTF-8.
	 *	Although it can be used as sync function, it has the same semantics
	 *	as {@link HttpUtil#post(String, String, DataFormat,
	 *  HttpUtil.ResultListener)}  in the sense that
	 *	it returns HttpResult.
	 */
	private static HttpResult doPost(String url, String content,
			DataFormat contentFormat, boolean gzip) {
		HttpURLConnection conn = null;
		HttpResult result = null;

		try {
			conn = (HttpURLConnection) new URL(url).openConnection();

			// Prepare for request sending:
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// Headers
			String contentType;
			// A null contentFormat makes the switch throw, which ends as CLIENT_INTERNAL_ERROR.
			// Any unlisted format is sent as TSV.
			switch (contentFormat) {
			case JSON:
				contentType = CONTENT_TYPE_JSON;
				break;
			case CSV:
				contentType = CONTENT_TYPE_CSV;
				break;
			case TSV:
			default:
				contentType = CONTENT_TYPE_TEXT_TSV;
			}
			conn.setRequestProperty(CONTENT_TYPE_HEADER_NAME, contentType);
			// The header only declares the encoding. The body is compressed below under the same
			// flag, so both must change together.
			if (gzip)
				conn.setRequestProperty("Content-Encoding", "gzip");

			// Start request to server
			conn.connect();

			// Send data
			byte[] data = content.getBytes(Charset.forName("UTF-8"));
			OutputStream os = new DataOutputStream(conn.getOutputStream());
			if (gzip) {
				// close() is what makes GZIPOutputStream write its trailer; flush() alone would
				// leave the gzip body incomplete.
				os = new GZIPOutputStream(os);
			}
			os.write(data, 0, data.length);
			os.flush();
			os.close();

			// Receive and process server response:
			int statusCode = conn.getResponseCode();
			InputStream raw = (statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
			content = null;
			if (raw != null) {
				InputStream is = new BufferedInputStream(raw);
				content = streamToString(is);
				is.close();
			}

			// The response body goes into content, and contentType comes from the response headers.
			result = new HttpResult(statusCode, conn.getResponseMessage(), content, conn.getContentType());

		} catch (Exception e) {
			e.printStackTrace();
			result = new HttpResult(HttpResult.CLIENT_INTERNAL_ERROR,
					String.format("Can't POST %s", url));
		} finally {
			if (conn != null) conn.disconnect();
		}

		return result;
	}

	/** Convenience method to read the full content of a stream. */
	private static String streamToString(InputStream is) throws IOException {
		// The reader uses the platform default charset. Every line gets "\n" appended, including
		// the last, and "\r\n" endings become "\n". For example "a\r\nb" becomes "a\nb\n", and an
		// empty stream gives "".
		BufferedReader buf = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuilder sb = new StringBuilder();
		while ((line = buf.readLine()) != null) {
			sb.append(line).append("\n");
		}
		buf.close();
		return sb.toString();
	}

}
