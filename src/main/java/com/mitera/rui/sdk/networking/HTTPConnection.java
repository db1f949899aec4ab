package com.mitera.rui.sdk.networking;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * @class HTTPConnection
 * @brief Provide network connection support for HTTP POST and file UPLOAD
 *        activities within the SDK.
 * 
 *        Features: optional named or unnamed proxy with or without
 *        authentication, collection of headers returned from the server,
 *        response code reporting, connection retry logic and stop
 *        monitoring.
 * 
 *        A connection object performs a single request. Create a new
 *        connection object for each HTTP request and use it from a single
 *        thread. When the request is complete, the client and response are
 *        closed.
 * 
 *        HTTPS uses the default Java trust management.
 */
public class HTTPConnection {
	// private data
	private static final Logger logger =
			DebugLog.getLogger(HTTPConnection.class, Level.ALL);
	private final String url; // URL to use for transaction
	private final boolean isHTTPS; // this transaction uses HTTPS protocol (false = HTTP)
	private final String name; // connection name
	private final StopMonitor stopMonitor; // poll function client provides to monitor need to halt this request
	private final ConfigSettings configSettings; // configurated settings from the client
	private final boolean isSync; // true if running in SyncTask thread
	/**
	 * Requests may be configured only while in IN_NEVER_STARTED. A misuse sets INVALID, which
	 * makes every later configuring or sending call throw.
	 */
	private HTTPConnectionState state; // current state (initially IN_NEVER_STARTED)
	private boolean isUpload; // is this an upload verb (otherwise it is a post verb)
	private final List<BasicHeader> headers; // additional headers requested to add to request
	/**
	 * The proxy fields together choose one of four client setups in initializeConnection.
	 */
	private String proxyAddress; // blank means no or self discovered proxy
	private short proxyPort; // only looked at when address is non-blank
	private String proxyUsername; // will be empty for
						   //    proxies that are not authenticated
	private String proxyPassword; // will be empty for
						   //    proxies that are not authenticated
	CloseableHttpClient httpClient;
	private String responseHeaders; // headers returned from the server
	private int responseCode; // HTTP response code for the operation (200 for OK)
	private byte[] responseBodyData; // returned server data, if any

	// constants
	private static final String BUG_CONNECTION = "BUG - Connection '";
	private static final String BLANK = "";
	private static final int HTTP_OK = 200;

	/**
	 * @brief Construct a connection with no proxy.
	 * 
	 * @param url Base URL (without protocol) for the transaction using this connection.
	 * @param isHTTPS is this a secure transaction
	 * @param name name of connection
	 * @param stopMonitor monitor object in the client for stop condition
	 * @param configSettings client configuration settings
	 * @param isSync true if calling from the SyncTask
	 */
	public HTTPConnection(final String url, final boolean isHTTPS,
						  final String name, final StopMonitor stopMonitor,
						  final ConfigSettings configSettings,
						  final boolean isSync) {
		logger.info("HTTPConnection {} to '{}', {}, {}.", name, url,
				StringUtil.toString(isHTTPS), StringUtil.toString(isSync));

		this.url = url;
		this.isHTTPS = isHTTPS;
		this.name = name;
		this.stopMonitor = stopMonitor;
		this.configSettings = configSettings;
		this.isSync = isSync;

		// Initial state
		state = HTTPConnectionState.IN_NEVER_STARTED;

		// ...rest of everything
		isUpload = false;
		// These become the client's default headers, so they are sent with the request.
		headers = new ArrayList<>(4); // small initial size
		proxyAddress = BLANK;
		proxyPort = 0;
		proxyUsername = BLANK;
		proxyPassword = BLANK;

		// ...rest of response members
		httpClient = null;
		responseHeaders = BLANK;
		responseCode = 0;
		responseBodyData = null;
		resetResponseData();
	}

	// public constant methods

	/**
	 * @return Current state of the HTTP transaction.
	 * @brief Get the current connection state
	 */
	public HTTPConnectionState getState() { return state; }

	/**
	 * @param name token name for the header (ie. User-Agent)
	 * @param value token value for the header
	 * @brief Add a token to the header
	 *        correct encoding is handled by the network engine.
	 * 
	 *        This must be called prior to doPost or doUpload.
	 */
	public void addHeader(final String name, final String value)
			throws NetworkException {
		// Headers are accepted only before the request starts.
		if (state != HTTPConnectionState.IN_NEVER_STARTED) {
			logger.error(
					"BUG - Connection '{}' addHeader called in illegal state = {}.",
					this.name, state.getId());
			state = HTTPConnectionState.INVALID;
			throw new NetworkException(
					BUG_CONNECTION + this.name +
					"' addHeader called in illegal state = " +
					state.getId() + ".");
		}
		// A null or empty name or value also invalidates the connection.
		if (name == null || name.isEmpty() || value == null || value.isEmpty()) {
			logger.error("BUG - adding empty header.");
			state = HTTPConnectionState.INVALID;
			throw new NetworkException("BUG - adding empty header.");
		}
		logger.info("Adding header '{}' = '{}'.", name, value);
		headers.add(new BasicHeader(name, value));
	}

	/**
	 * @param address Hostname or TCP/IP address of the proxy
	 * @param port proxy port
	 * @param username If blank, there is no proxy username
	 * @param password If blank, there is no proxy password
	 *
	 * @brief Define proxy information for the transaction.
	 *        A named proxy with no authentication just takes the server and
	 *        port information.
	 * 
	 *        Proxy username and password can also be set for named (and unnamed)
	 *        proxy. This authorization is sent to the proxy.
	 * 
	 *        This call must be made prior to doPost or doUpload.
	 */
	public void setProxy(final String address, final short port,
						 final String username, final String password)
			throws NetworkException {
		if (state != HTTPConnectionState.IN_NEVER_STARTED) {
			logger.error(
					"BUG - Connection '{}' setProxy called in illegal state = {}.",
					name, state.getId());
			state = HTTPConnectionState.INVALID;
			throw new NetworkException(
					BUG_CONNECTION + name +
					"' setProxy called in illegal state = " +
					state.getId() + ".");
		}
		// The password is logged only as "****", or blank if none was given.
		logger.info("HTTP Connection received setProxy: '{}', {}, '{}', '{}'.",
				address, port, username,
				(password == null || password.isEmpty()) ? BLANK : "****");

		// A null or empty address means no named proxy.
		if (address != null && !address.isEmpty()) {
			proxyAddress = address;
		} else {
			proxyAddress = BLANK;
		}

		proxyPort = port;

		// Credentials are kept only as a pair. A username without a password, or the reverse,
		// clears both.
		if (username != null &&
				!username.isEmpty() &&
				password != null &&
				!password.isEmpty()) {
			proxyUsername = username;
			proxyPassword = password;
		} else {
			proxyUsername = BLANK;
			proxyPassword = BLANK;
		}

	}

	/**
	 * @param data byte array of data to be posted as the body of the post
	 * @brief Perform a posting
	 */
	public void doPost(final byte[] data) throws NetworkException {
		// Single use: doVerb moves the state past IN_NEVER_STARTED before sending, so a second
		// doPost or doUpload throws.
		if (state != HTTPConnectionState.IN_NEVER_STARTED) {
			logger.error(
					"BUG - Connection '{}' doPost called in illegal state = {}.",
					name, state.getId());
			state = HTTPConnectionState.INVALID;
			throw new NetworkException(
					BUG_CONNECTION +
					name + "' doPost called in illegal state = " +
					state.getId() + ".");
		}
		logger.info("doPost {} with {} bytes.", name, data.length);
		// isUpload must be set before doVerb, because initializeConnectionCommon picks the socket
		// timeout from it.
		isUpload = false;
		doVerb(data);
	}

	/**
	 * @param data byte array of data to be uploaded to the server
	 * @brief Perform an upload
	 */
	public void doUpload(final byte[] data) throws NetworkException {
		if (state != HTTPConnectionState.IN_NEVER_STARTED) {
			logger.error(
					"BUG - Connection '{}' doUpload called in illegal state = {}.",
					name, state.getId());
			state = HTTPConnectionState.INVALID;
			throw new NetworkException(BUG_CONNECTION +
					name + "' doUpload called in illegal state = " +
					state.getId() + ".");
		}
		logger.info("doUpload {} with {} bytes.", name, data.length);
		isUpload = true;
		doVerb(data);
	}

	/**
	 * @return http response code
	 */
	public int getResponseCode() { return responseCode; }

	/**
	 * @return response data on successful transactions
	 */
	public byte[] getResponseBody() { return responseBodyData; }

	/**
	 * @return copy of headers returned from the server
	 */
	public String getResponseHeaders() { return responseHeaders; }

	private void resetResponseData() {
		responseCode = 0;
		responseBodyData = null;
	}

	// sends the request and collects the response
	private void doVerb(final byte[] requestData) throws NetworkException {
		logger.info("doVerb {} with {} bytes.", name, requestData.length);
		CloseableHttpResponse response = null;
		// Order: reset the response, build the client, check for stop, send, check again, then
		// read the body.
		try {
			// init
			resetResponseData();

			// initialize the connection before we begin
			initializeConnection();

			logger.info("doVerb {} post to '{}'.", name,
					(isHTTPS ? "https://" : "http://") + url);
			final HttpPost method =
					new HttpPost((isHTTPS ? "https://" : "http://") + url);
			method.setEntity(new ByteArrayEntity(requestData));

			// request prepared, going to send
			state = HTTPConnectionState.IN_SEND;

			// send the data -- separated into this section because from the
			// time we call this, the server has started processing.
			if (!continueRequest()) {
				// A stop requested before sending marks the connection INVALID, and the caller
				// gets a NetworkException.
				logger.info("doVerb {} discontinuing request.", name);
				state = HTTPConnectionState.INVALID;
				throw new NetworkException("Requests discontinued.");
			}

			logger.info("doVerb {} sending.", name);
			// The proxy setup, retries and timeouts configured in initializeConnectionCommon apply
			// here.
			response = httpClient.execute(method);

			// receive
			logger.info("doVerb {} receiving.", name);

			// gather data, parse it, and report results
			responseCode = response.getStatusLine().getStatusCode();
			// Only a 200 reply has its body and headers collected. Any other code still ends in
			// IN_FINISHED with a null body, so callers must check getResponseCode.
			logger.info("doVerb {} received response code {}.", name, responseCode);

			// only valid response is HTTP-OK
			// handle potential response codes
			if (responseCode == HTTP_OK) {

				// The server has already replied. A stop requested now still discards the body and
				// marks the connection INVALID.
				if (!continueRequest()) {
					logger.info("doVerb {} discontinuing request.", name);
					state = HTTPConnectionState.INVALID;
					throw new NetworkException("Requests discontinued.");
				}

				final HttpEntity responseEntity = response.getEntity();
				// The whole body is read into memory, then the entity is consumed so its stream is
				// released.
				responseBodyData = EntityUtils.toByteArray(responseEntity);
				EntityUtils.consume(responseEntity);

				// collect headers
				final Header[] allHeaders = response.getAllHeaders();
				final StringBuilder sb = new StringBuilder(100);
				// Headers are joined as "Name: value" with CRLF between them and none after the
				// last, e.g. "Connection: close\r\nContent-Type: text/plain".
				for (int i = 0; i < allHeaders.length; i++) {
					sb.append(allHeaders[i].getName()).append(": ").append(allHeaders[i].getValue());
					if (i != allHeaders.length - 1) {
						sb.append("\r\n");
					}
				}
				responseHeaders = sb.toString();
			}

			// done
			state = HTTPConnectionState.IN_FINISHED;
			logger.info("doVerb {} finished.", name);
		} catch (final ClientProtocolException ex) {
			logger.error("Unexpected exception in doVerb: ", ex);
			throw new NetworkException("ClientProtocolException in doVerb: " +
					ex.getMessage(), ex);
		} catch (final IOException ex) {
			logger.error("Unexpected exception in doVerb: ", ex);
			throw new NetworkException("IOException in doVerb: " +
					ex.getMessage(), ex);
		} finally {
			// The response and the client are closed on every path, including success, so a
			// connection object cannot be reused.
			if (response != null) {
				try {
					response.close();
				} catch (final Exception ex) {
					// ignore
				}
			}
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (final Exception ex) {
					// ignore
				}
			}
		}
	}

	private void initializeConnection() {
		logger.info("InitializeConnection {}.", name);

		// Address with credentials uses a named authenticating proxy, and address alone a named
		// plain proxy. Credentials alone use the system-selected proxy with authentication;
		// otherwise the client connects directly.
		if (!proxyAddress.isEmpty() &&
				!proxyUsername.isEmpty() &&
				!proxyPassword.isEmpty()) {
			logger.info("InitializeConnection with Named Authenticating Proxy.");
			initializeConnectionNamedAuthenticatingProxy();
		} else if (!proxyAddress.isEmpty() &&
				proxyUsername.isEmpty() &&
				proxyPassword.isEmpty()) {
			logger.info("InitializeConnection with Named Non-Authenticating Proxy.");
			initializeConnectionNamedNonAuthenticatingProxy();
		} else if (!proxyUsername.isEmpty() && !proxyPassword.isEmpty()) {
			logger.info("InitializeConnection with Unnamed Authenticating Proxy.");
			initializeConnectionUnnamedAuthenticatingProxy();
		} else {
			logger.info("InitializeConnection with No Proxy.");
			initializeConnectionNoProxy();
		}
	}

	private void initializeConnectionNamedAuthenticatingProxy() {
		logger.info("InitializeConnectionNamedAuthenticatingProxy {}.", name);

		final HttpClientBuilder builder = HttpClients.custom();

		// add host proxy
		final HttpHost proxy = new HttpHost(proxyAddress, proxyPort, "http");
		// The proxy is reached with the "http" scheme; HTTPS targets are tunnelled through it.
		builder.setProxy(proxy);

		// provide proxy credentials
		final CredentialsProvider credentials = new BasicCredentialsProvider();
		// AuthScope(proxy) limits the credentials to that proxy's host and port.
		credentials.setCredentials(new AuthScope(proxy),
				new UsernamePasswordCredentials(proxyUsername, proxyPassword));
		builder.setDefaultCredentialsProvider(credentials);

		initializeConnectionCommon(builder);
		httpClient = builder.build();
	}

	private void initializeConnectionNamedNonAuthenticatingProxy() {
		logger.info("InitializeConnectionNamedNonAuthenticatingProxy {}.", name);

		final HttpClientBuilder builder = HttpClients.custom();

		// add host proxy
		final HttpHost proxy = new HttpHost(proxyAddress, proxyPort, "http");
		builder.setProxy(proxy);

		initializeConnectionCommon(builder);
		httpClient = builder.build();
	}

	private void initializeConnectionUnnamedAuthenticatingProxy() {
		logger.info("InitializeConnectionUnnamedAuthenticatingProxy {}.", name);

		final HttpClientBuilder builder = HttpClients.custom();

		// use the proxy that the system settings name, and give only that
		// proxy both our username and password
		final ProxySelector selector = ProxySelector.getDefault();
		final CredentialsProvider credentials = new BasicCredentialsProvider();
		for (final Proxy proxy : selector.select(URI.create((isHTTPS ? "https://" : "http://") + url))) {
			if (proxy.address() instanceof InetSocketAddress) {
				final InetSocketAddress address = (InetSocketAddress) proxy.address();
				credentials.setCredentials(new AuthScope(address.getHostString(), address.getPort()),
						new UsernamePasswordCredentials(proxyUsername, proxyPassword));
			}
		}
		// The route planner uses the same selector, so requests go through the proxies that were
		// given credentials.
		builder.setRoutePlanner(new SystemDefaultRoutePlanner(selector));
		builder.setDefaultCredentialsProvider(credentials);

		// just don't provide a proxy name...
		initializeConnectionCommon(builder);
		httpClient = builder.build();
	}

	private void initializeConnectionNoProxy() {
		logger.info("InitializeConnectionNoProxy {}.", name);

		final HttpClientBuilder builder = HttpClients.custom();

		// don't add any proxies
		initializeConnectionCommon(builder);
		httpClient = builder.build();
	}

	/**
	 * Shared settings: no cookies and no redirects, so a 3xx reply surfaces as its response code
	 * and yields no body.
	 */
	private void initializeConnectionCommon(final HttpClientBuilder builder) {
		// no cookies
		builder.disableCookieManagement();

		// no redirects
		builder.disableRedirectHandling();

		// retry handler
		final HttpRequestRetryHandler retryHandler =
				new DefaultHttpRequestRetryHandler(
						configSettings.getConnectRetriesMax(), true);
		// The retry count comes from settings. true allows retrying requests already sent, so a
		// POST may reach the server more than once.
		builder.setRetryHandler(retryHandler);

		// add headers
		builder.setDefaultHeaders(headers);

		// Building the request configs
		final RequestConfig.Builder requestConfig = RequestConfig.custom();

		// add timeout config here
		requestConfig.setConnectionRequestTimeout(
				configSettings.getResolveTimeoutSec() * 1000);

		// The connect timeout uses the same seconds-to-milliseconds conversion.
		requestConfig.setConnectTimeout(
				configSettings.getConnectTimeoutSec() * 1000);

		// add socket timeout (max gap between packets received)
		if (!isUpload) {
			// posts are timed by this
			requestConfig.setSocketTimeout(
					configSettings.getReq1ReceiveTimeoutSec() * 1000);
		} else {
			// uploads are timed with this instead
			requestConfig.setSocketTimeout(
					configSettings.getReq2ReceiveTimeoutSec() * 1000);
		}

		// set requestConfig in the builder
		builder.setDefaultRequestConfig(requestConfig.build());
	}

	/**
	 * @return true for continuing request
	 */
	private boolean continueRequest() {
		// A failing stop monitor is treated as a stop request.
		try {
			return !stopMonitor.shouldStop(isSync);
		} catch (final ConcurrencyException ex) {
			logger.error("Connection '{}' caught concurrency exception in continueRequest: {}, {}",
					name, ex.getMessage(), ex);
			return false;
		}
	}

}
