/*
 * Sends one request to the server and turns the reply into lines for a subclass to interpret.
 * makeRequest sets the order: the subclass fills payload in buildRequest, the text becomes UTF-8
 * bytes, a SHA-256 signature may be appended, and the bytes go out over HTTPS, over HTTP with
 * optional AES, or both in turn. Each send walks through the proxy choices and builds a fresh
 * HTTPConnection for every attempt. It then checks the status code, server header and body,
 * decrypts when needed and checks the reply signature, before processResponse hands the lines to
 * processResponseDo. The status field records how far the last attempt got.
 */
package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.RUIProtocol;
import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.networking.HTTPConnection;
import com.mitera.rui.sdk.networking.NetworkException;
import com.mitera.rui.sdk.util.AESVO;
import com.mitera.rui.sdk.util.CryptoUtil;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.IVVO;
import com.mitera.rui.sdk.util.KeyVO;
import com.mitera.rui.sdk.util.RecordUtil;
import com.mitera.rui.sdk.util.SaltVO;
import com.mitera.rui.sdk.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.mutable.MutableShort;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public abstract class MessageBase {

	protected ConfigManager configManager;
	protected ConfigSettings configSettings;
	protected String url;
	protected String requestType;
	/**
	 * Text the subclass writes in buildRequest; it is emptied once it has been copied into
	 * payloadBytes.
	 */
	protected StringBuilder payload;
	/**
	 * The bytes actually sent; signing and encryption replace this array with a longer or an
	 * encrypted one.
	 */
	protected byte[] payloadBytes;
	/**
	 * Both flags come from the request type in the constructor; isSync is passed to the stop
	 * monitor and to every connection.
	 */
	protected boolean isUpload;
	protected boolean isSync;
	protected MessageStatus status;
	/**
	 * Trimmed body lines of the last accepted reply, with the signature line removed when
	 * signatures are in use.
	 */
	protected List<String> responseLines;

	private static final Logger logger = DebugLog.getLogger(MessageBase.class, Level.INFO);

	/**
	 * Replaced by a new connection on every send attempt.
	 */
	private HTTPConnection connection;
	/**
	 * encryptRequest sets the AES state, salt and IV, and parseResponse decrypts the reply with
	 * the same AES state, so one message uses one key in both directions.
	 */
	private final AESVO aes;
	private final SaltVO salt;
	private final IVVO originalIV;

	/**
	 * Returns true only when a reply was received, passed its checks and was accepted by
	 * processResponseDo; any exception gives false.
	 */
	public boolean makeRequest() {
		logger.info("MakeRequest ({}) started.", this.requestType);
		boolean rc = false;
		try {
			// The stop monitor is checked before building, before sending and again before the
			// HTTP attempt, so a stop request ends the call early with false.
			if (this.configManager.getStopMonitor().shouldStop(this.isSync)) return rc;
			logger.info("MakeRequest ({}) building payload.", this.requestType);
			if (!buildRequest()) return rc;
			logger.info("MakeRequest ({}) converting to bytes.", this.requestType);
			if (!convertRequestToBytes()) return rc;
			// Signing comes before encryption, so the signature covers the plain payload bytes.
			if (this.configSettings.getUseMessageSignatureFlag()) {
				logger.info("MakeRequest ({}) signing payload.", this.requestType);
				signRequest();
			}
			if (this.configManager.getStopMonitor().shouldStop(this.isSync)) return rc;
			// Both HTTPS modes try HTTPS first. Plain HTTPS ends here on failure, while the
			// fallback mode goes on to HTTP only when the protocol fallback flag is set.
			if ((this.configManager.getApp().protocol == RUIProtocol.HTTPS) 
			 || (this.configManager.getApp().protocol == RUIProtocol.HTTPS_WITH_FALLBACK)) {
				logger.info("MakeRequest ({}) protocol is https.", this.requestType);
				rc = send(true);
				if (rc) return rc;
				if (this.configManager.getApp().protocol == RUIProtocol.HTTPS) return rc;
				if (!this.configSettings.getUseProtocolFallbackFlag()) return rc;
				logger.info("MakeRequest ({}) falling back to http + aes.", this.requestType);
			}
			if (this.configManager.getStopMonitor().shouldStop(this.isSync)) return rc;
			logger.info("MakeRequest ({}) protocol is http + aes.", this.requestType);
			// With the AES flag off, the HTTP attempt sends the payload as it is; a failed
			// encryption ends the request before any HTTP send.
			if (this.configSettings.getUseAESEncryptionFlag()) {
				logger.info("MakeRequest ({}) encrypting payload.", this.requestType);
				if (!encryptRequest()) {
					logger.info("MakeRequest ({}) encryption failed.", this.requestType);
					return false;
				}
			}
			logger.info("MakeRequest ({}) sending.", this.requestType);
			rc = send(false);
		} catch (Exception ex) {
			rc = false;
			logger.info("Exception swallowed in makeRequest: ", ex);
		}
		logger.info("MakeRequest ({}) completed with rc = {}.", this.requestType, StringUtil.toString(rc));
		return rc;
	}

	public MessageStatus getStatus() {
		return this.status;
	}

	/**
	 * The request type sets the flags: the sync upload type sets both isUpload and isSync, and the
	 * sync request type sets only isSync.
	 */
	protected MessageBase(ConfigManager configManager, String url, String requestType) {
		this.configManager = configManager;
		this.configSettings = configManager.getSettings();
		this.url = url;
		this.requestType = requestType;
		this.payload = new StringBuilder(1024);
		this.payloadBytes = null;
		this.isUpload = StringUtil.same(requestType, MessageUtil.REQUEST_TYPE_SYNC_UPLOAD);
		this.isSync = this.isUpload || StringUtil.same(requestType, MessageUtil.REQUEST_TYPE_SYNC_REQUEST);
		this.status = MessageStatus.UNSENT;
		this.responseLines = new ArrayList<>(64);
		this.connection = null;
		this.aes = new AESVO();
		this.salt = new SaltVO();
		this.originalIV = new IVVO();
	}

	protected abstract boolean buildRequest();

	/**
	 * Emptying payload means buildRequest must fill it again before any later call.
	 */
	protected boolean convertRequestToBytes() {
		this.payloadBytes = this.payload.toString().getBytes(StandardCharsets.UTF_8);
		this.payload.delete(0, this.payload.length());
		return true;
	}

	/**
	 * A status tag equal to INVALID_SIGNATURE means the server rejected this request's signature,
	 * so the reply fails before the subclass sees it. Otherwise the subclass result chooses
	 * between body success and body error.
	 */
	protected boolean processResponse() throws ConcurrencyException {
    logger.info("Processing response ({}).", this.requestType);
		MutableObject<String> value = new MutableObject<>("");
		if (MessageUtil.findTaggedLine(this.responseLines, MessageUtil.TAG_status, value) && StringUtil.same(value.toString(), MessageUtil.INVALID_SIGNATURE)) {
        logger.info("Process response error - server reports request had invalid signature.");
            this.status = MessageStatus.RESPONSE_BODY_ERROR;
            return false;
        }
		boolean rc = processResponseDo();
		if (rc) this.status = MessageStatus.RESPONSE_BODY_SUCCESS;
		else this.status = MessageStatus.RESPONSE_BODY_ERROR;
		return rc;
	}

	/**
	 * Applies the reply's config section to the config file and saves it. If the section can't be
	 * processed, nothing is saved and false is returned.
	 */
	protected boolean processResponseConfig() {
		if (!MessageUtil.processConfigSection(this.responseLines, this.configManager.getFile())) return false;
		this.configManager.getFile().processFileSave();
		return true;
	}

	protected abstract boolean processResponseDo() throws ConcurrencyException;

	/**
	 * Appends the Base64 text of the SHA-256 hash of the current bytes straight after them, with
	 * no separator. For example, a 100-byte payload with a 44-character signature becomes 144
	 * bytes.
	 */
	private void signRequest() {
		logger.info("MessageBase signRequest.");
		String signature = CryptoUtil.hashSHA256Base64Encode(this.payloadBytes, this.payloadBytes.length);
		byte[] signatureBytes = signature.getBytes(StandardCharsets.UTF_8);
		logger.info("Adding signature '{}'.", signature);
		int newLength = this.payloadBytes.length + signatureBytes.length;
		byte[] newPayload = new byte[newLength];
		int index = 0;
		for (int i = 0; i < this.payloadBytes.length; ++i) newPayload[index++] = this.payloadBytes[i];
		for (int i = 0; i < signatureBytes.length; ++i) newPayload[index++] = signatureBytes[i];
		this.payloadBytes = newPayload;
		logger.info("MessageBase signRequest done.");
	}

	/**
	 * Derives the effective key from the app's AES key, filling salt and originalIV as it goes,
	 * then encrypts payloadBytes with AES-128. Returns false only when AES setup fails. A null or
	 * empty result skips the salt and IV step but still returns true.
	 */
	private boolean encryptRequest() {
    logger.info("MessageBase encrypting payload.");
		KeyVO effectiveKey = new KeyVO();
		CryptoUtil.candidateKeyToEffectiveKey(this.configManager.getApp().aesKey, effectiveKey, this.salt, this.originalIV);
    logger.info("Salt          = '{}'.", StringUtil.hexEncode(this.salt.data));
    logger.info("Original IV   = '{}'.", StringUtil.hexEncode(this.originalIV.data));
		if (!CryptoUtil.initAES128(this.aes, effectiveKey, this.originalIV)) return false;
		this.payloadBytes = CryptoUtil.encryptAES128(this.aes, this.payloadBytes);
		if ((this.payloadBytes != null) && (this.payloadBytes.length != 0)) appendSaltAndIV();
		logger.info("MessageBase encrypting done.");
		return true;
	}

	/**
	 * Writes 4 salt bytes and 16 IV bytes, interleaved, over the last 20 bytes of the encrypted
	 * array. The array must be at least 20 bytes, the salt at least 4 and the IV at least 16. The
	 * order is salt[0], IV[0..5], salt[1..2], IV[6..13], salt[3], IV[14..15].
	 */
	private boolean appendSaltAndIV() {
		int saltIndex = 0;
		int ivIndex = 0;
		// For a 48-byte array, writing starts at index 28 and ends at index 47.
		int payloadIndex = this.payloadBytes.length - 20;
		this.payloadBytes[payloadIndex++] = this.salt.data[saltIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.salt.data[saltIndex++];
		this.payloadBytes[payloadIndex++] = this.salt.data[saltIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.salt.data[saltIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		this.payloadBytes[payloadIndex++] = this.originalIV.data[ivIndex++];
		return true;
	}

	/**
	 * Only a transport success leads to processResponse, and its result is returned as it is, so a
	 * reply the subclass rejects does not trigger another route.
	 */
	private boolean send(boolean asHTTPS) {
		logger.info("send ({}, {}) started.", this.requestType, StringUtil.toString(asHTTPS));
		try {
			// Without the proxy flag, the request goes direct exactly once.
			if (!this.configSettings.getUseProxyFlag()) {
				if (sendWithNoProxy(asHTTPS)) return processResponse();
				return false;
			}
			MutableObject<String> addressVal = new MutableObject<>("");
			MutableShort portVal = new MutableShort(0);
			MutableObject<String> usernameVal = new MutableObject<>("");
			MutableObject<String> passwordVal = new MutableObject<>("");
			// When no explicit proxy is configured, the code falls through to a direct send.
			boolean explicitProxy = this.configManager.getProxy().get(addressVal, portVal, usernameVal, passwordVal);
			if (explicitProxy) {
				String address  = addressVal.toString();
				short port      = portVal.shortValue();
				String username = usernameVal.toString();
				String password = passwordVal.toString();
				// The authenticating routes need both a user name and a password. If either is
				// empty, the named proxy is tried without credentials, even when its address is
				// empty.
				if (!(username.isEmpty() || password.isEmpty())) {
					// A proxy with an address is tried first, then the same credentials with no
					// address and port 0, then a direct send. Each later step is reached only when
					// the proxy fallback flag is set.
					if (!address.isEmpty()) {
						if (sendWithNamedAuthenticatingProxy(address, port, username, password, asHTTPS)) return processResponse();
						if (!this.configSettings.getUseProxyFallbackFlag()) return false;
					}
					if (sendWithUnnamedAuthenticatingProxy(username, password, asHTTPS)) return processResponse();
					if (!this.configSettings.getUseProxyFallbackFlag()) return false;
				} else {
					if (sendWithNamedNonAuthenticatingProxy(address, port, asHTTPS)) return processResponse();
					if (!this.configSettings.getUseProxyFallbackFlag()) return false;
				}
			}
			// Reached with no explicit proxy, or after every proxy route failed while fallback was
			// allowed.
			if (sendWithNoProxy(asHTTPS)) return processResponse();
			return false;
		} catch (Exception ex) {
			logger.info("Exception swallowed in send: ", ex);
			return false;
		}
	}

	private boolean sendWithNamedAuthenticatingProxy(String address, short port, String username, String password, boolean asHTTPS) {
		logger.info("Attempting sendWithNamedAuthenticatingProxy ({}, {}) with '{}', {}, '{}'.", this.requestType, StringUtil.toString(asHTTPS), address, port, username);
		try {
			connectionPrepare(asHTTPS);
			this.connection.setProxy(address, port, username, password);
			return connectionSend(asHTTPS);
		} catch (Exception ex) {
			logger.info("Exception swallowed in sendWithNamedAuthenticatingProxy: ", ex);
			return false;
		}
	}

	private boolean sendWithNamedNonAuthenticatingProxy(String address, short port, boolean asHTTPS) {
		logger.info("Attempting sendWithNamedNonAuthenticatingProxy ({}, {}) with '{}', {}.", this.requestType, StringUtil.toString(asHTTPS), address, port);
		try {
			connectionPrepare(asHTTPS);
			this.connection.setProxy(address, port, "", "");
			return connectionSend(asHTTPS);
		} catch (Exception ex) {
			logger.info("Exception swallowed in sendWithNamedNonAuthenticatingProxy: ", ex);
			return false;
		}
	}

	private boolean sendWithUnnamedAuthenticatingProxy(String username, String password, boolean asHTTPS) {
		logger.info("Attempting sendWithUnnamedAuthenticatingProxy ({}, {}) with '{}'.", this.requestType, StringUtil.toString(asHTTPS), username);
		try {
			connectionPrepare(asHTTPS);
			this.connection.setProxy("", (short) 0, username, password);
			return connectionSend(asHTTPS);
		} catch (Exception ex) {
			logger.info("Exception swallowed in sendWithUnnamedAuthenticatingProxy: ", ex);
			return false;
		}
	}

	private boolean sendWithNoProxy(boolean asHTTPS) {
		logger.info("Attempting sendWithNoProxy ({}, {}).", this.requestType, StringUtil.toString(asHTTPS));
		try {
			connectionPrepare(asHTTPS);
			return connectionSend(asHTTPS);
		} catch (Exception ex) {
			logger.info("Exception swallowed in sendWithNoProxy: ", ex, ex);
			return false;
		}
	}

	/**
	 * Resets status and responseLines and opens a new connection, so each attempt starts without
	 * data left by a failed earlier one.
	 */
	private void connectionPrepare(boolean asHTTPS) throws NetworkException {
		logger.info("Preparing connecting ({}, {}).", this.requestType, StringUtil.toString(asHTTPS));
		this.status = MessageStatus.UNSENT;
		this.responseLines.clear();
		this.connection = new HTTPConnection(this.url, asHTTPS, this.requestType, this.configManager.getStopMonitor(), this.configSettings, this.isSync);
		logger.info("Adding headers ({}, {}).", this.requestType, StringUtil.toString(asHTTPS));
		this.connection.addHeader(MessageUtil.HEADER_CONTENT_TYPE, determineMimeType(asHTTPS));
		// The clear-text header is added when the channel in use has its encryption flag off: the
		// HTTPS flag for HTTPS, the AES flag for HTTP.
		if ((asHTTPS && !this.configSettings.getUseHTTPSEncryptionFlag()) || (!asHTTPS && !this.configSettings.getUseAESEncryptionFlag())) this.connection.addHeader(MessageUtil.HEADER_CONTENT_CLEAR_TEXT, MessageUtil.HEADER_CONTENT_CLEAR_TEXT_TRUE);
		// On systems other than Windows, the request asks the server to close the connection after
		// the reply.
		if (!SystemUtils.IS_OS_WINDOWS) this.connection.addHeader(MessageUtil.HEADER_CONNECTION, MessageUtil.HEADER_CONNECTION_CLOSE);
	}

	/**
	 * Sync uploads go through doUpload and every other request type through doPost. The reply must
	 * parse and then pass the signature check.
	 */
	private boolean connectionSend(boolean asHTTPS) throws NetworkException {
		if (this.isUpload) {
			logger.info("Sending upload ({}, {}).", this.requestType, StringUtil.toString(asHTTPS));
			this.connection.doUpload(this.payloadBytes);
		} else {
			logger.info("Sending post ({}, {}).", this.requestType, StringUtil.toString(asHTTPS));
			this.connection.doPost(this.payloadBytes);
		}
		logger.info("Parsing response ({}, {}).", this.requestType, StringUtil.toString(asHTTPS));
		boolean rc = parseResponse(asHTTPS);
		if (!rc) {
			logger.info("Parsing response ({}, {}) failed.", this.requestType, StringUtil.toString(asHTTPS));
			return rc;
		}
		logger.info("Validating signature ({}, {}).", this.requestType, StringUtil.toString(asHTTPS));
		rc = validateResponseSignature();
		if (!rc) logger.info("Validating signature ({}, {}) failed.", this.requestType, StringUtil.toString(asHTTPS));
		return rc;
	}

	/**
	 * Uploads are labelled octet-stream whenever AES or zip is on, whatever the channel. Other
	 * requests are octet-stream only for AES over HTTP, which is when makeRequest encrypts.
	 */
	private String determineMimeType(boolean asHTTPS) {
		if (this.isUpload) {
			if (this.configSettings.getUseAESEncryptionFlag() || this.configSettings.getUseZipFlag()) return MessageUtil.HEADER_CONTENT_TYPE_OCTET_STREAM;
			return MessageUtil.HEADER_CONTENT_TYPE_TEXT_PLAIN;
		}
		if (this.configSettings.getUseAESEncryptionFlag() && !asHTTPS) return MessageUtil.HEADER_CONTENT_TYPE_OCTET_STREAM;
		return MessageUtil.HEADER_CONTENT_TYPE_TEXT_PLAIN;
	}

  private boolean parseResponse(boolean asHTTPS) {
      logger.info("Parsing response.");
      this.responseLines.clear();
      // Any code other than HTTP 200 stops parsing and sets HTTP_NON_200.
      if (this.connection.getResponseCode() != 200) {
          logger.info("Parse response error - HTTP code not 200; received = {}.", this.connection.getResponseCode());
          this.status = MessageStatus.HTTP_NON_200;
          return false;
      }
      logger.info("Parse response have response code.");
      this.status = MessageStatus.HTTP_200;
      String responseHeadersData = this.connection.getResponseHeaders();
      logger.info("Parse response have headers = '{}'.", responseHeadersData);
      // Headers are split on CRLF; if none of them matches the RUI server header, the reply is
      // rejected with RESPONSE_HEADER_ERROR.
      List<String> responseHeaders = RecordUtil.splitAndTrim(responseHeadersData, "\r\n");
      logger.info("Parse response have {} headers.", responseHeaders.size());
      if (RecordUtil.contains(responseHeaders, MessageUtil.HEADER_SERVER_RUI) == -1) {
          logger.error("Parse response error - no RUI server header found.");
          this.status = MessageStatus.RESPONSE_HEADER_ERROR;
          return false;
      }
      logger.info("Parse response have header server.");
      byte[] responseBody = this.connection.getResponseBody();
      if ((responseBody == null) || (responseBody.length == 0)) {
          logger.error("Parse response error - response body empty.");
          this.status = MessageStatus.RESPONSE_BODY_ERROR;
          return false;
      }
      logger.info("Parse response have body content.");
      String response = "";
      // The body is decrypted only on the HTTP path with AES on, mirroring the request, using the
      // AES state that encryptRequest set for this message. The decrypted text must have as many
      // characters as the body has bytes, or the reply counts as a body error.
      if (this.configSettings.getUseAESEncryptionFlag() && !asHTTPS) {
          response = CryptoUtil.decryptAES128AsString(this.aes, responseBody);
          if ((response == null) || (response.length() != responseBody.length)) {
              logger.error("Parse response error - response body decryption error.");
              this.status = MessageStatus.RESPONSE_BODY_ERROR;
              return false;
          }
      } else {
          response = new String(responseBody, StandardCharsets.UTF_8);
      }
      logger.info("Parse response have payload = '{}'.", response);
      // Lines are split on newline and trimmed, and this trimmed form is what the signature check
      // hashes.
      this.responseLines = RecordUtil.splitAndTrim(response, "\n");
      logger.info("Parsing response complete - have {} payload lines.", this.responseLines.size());
      return true;
  }

  /**
   * With signatures on, the last line is taken as the signature and removed, so subclasses never
   * see it. The remaining lines are joined with newlines plus a final newline and hashed; for
   * lines "a" and "b" the hashed text is "a\nb\n".
   */
  private boolean validateResponseSignature() {
      if (!this.configSettings.getUseMessageSignatureFlag()) return true;
      if (this.responseLines.isEmpty()) {
          logger.error("MessageBase expected signature, but response empty.");
          this.status = MessageStatus.RESPONSE_MISSING_SIGNATURE;
          return false;
      }
      String signatureReceived = this.responseLines.remove(this.responseLines.size() - 1);
      logger.info("MessageBase validating signature received '{}'.", signatureReceived);
      String s = RecordUtil.join(this.responseLines, "\n") + "\n";
      String signatureCalculated = CryptoUtil.hashSHA256Base64Encode(s);
      logger.info("MessageBase validating signature calculated '{}'.", signatureCalculated);
      // A mismatch makes connectionSend return false, so send may go on to its next route.
      if (!StringUtil.same(signatureReceived, signatureCalculated)) {
          this.status = MessageStatus.RESPONSE_INVALID_SIGNATURE;
          return false;
      }
      return true;
  }

}
