package com.talsarel.jukeanator_engine.domain.license.client;

import com.talsarel.jukeanator_engine.domain.license.config.LicenseProperties;
import com.talsarel.jukeanator_engine.domain.license.legacy.LegacyResponses;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/**
 * The engine's outbound calls to the legacy license server's {@code /FrontController} endpoint.
 *
 * <ul><li>Every call is a GET with a {@code command} parameter and that command's own parameter
 * set.</li>
 * <li>Parameters are appended as {@code &param=value}; values are double URL-encoded and blank
 * values are omitted.</li>
 * <li>Text replies are decoded with {@link LegacyResponses#decodeText}.</li></ul>
 *
 * Any call that cannot be completed (misconfigured URL, connection failure, error status) surfaces
 * as a {@link RestClientException}.
 */
public class LicenseServerClient {

	private final String serverUrl;
	private final RestClient restClient;
	private final String appVersion;
	private final String appMode;
	private final String buildDate;

	public LicenseServerClient(LicenseProperties properties, String serverUrl, String appVersion, String appMode) {
		this.serverUrl = serverUrl;
		this.appVersion = appVersion;
		this.appMode = appMode;
		// Build date sent with the protocol calls: the jar's last-modified date (MM-dd-yyyy),
		// computed once; falls back to today's date when it cannot be read.
		this.buildDate = legacyBuildDate();
		// The simple JDK factory is used so the configured connect and read timeouts apply to
		// every call.
		SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		factory.setConnectTimeout(properties.getConnectTimeout());
		factory.setReadTimeout(properties.getReadTimeout());
		this.restClient = RestClient.builder().requestFactory(factory).build();
	}

	/**
	 * The caller identity sent by the identity-read calls —
	 * {@code checkSubscription} (ascap), {@code heartbeat}, {@code getcustomername}.
	 */
	public record ClientIdentity(int licenseTypeWireCode, String serialNumber, String customerEmail,
			                         String customerName, String locationName) {}

	/**
	 * Result of a provisioning call: either the raw license key (an octet-stream reply) or a
	 * decoded text message.
	 */
	public record ProvisionReply(byte[] licenseKey, String message) {

		public boolean hasKey() {
			// Only a body of exactly 16 bytes counts as a key; an octet-stream reply of any other
			// length gives no key and no message.
			return licenseKey != null && licenseKey.length == 16;
		}
	}

	/** command=provision &param=value. */
	public ProvisionReply provision(String customerEmail, String passcodeSha1,
			                                String serialNumber, String locationName) {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("customerEmail", customerEmail);
		params.put("passcode", passcodeSha1);
		params.put("serialNumber", serialNumber);
		params.put("buildDate", buildDate);
		params.put("locationName", locationName);
		addEngineParams(params);
		ResponseEntity<byte[]> response = this.restClient.get()
				                                  .uri(buildUri("provision", params))
				                                  .retrieve()
				                                  .toEntity(byte[].class);
		// A missing body becomes an empty array, so an octet-stream reply with no body is a reply
		// with no key.
		byte[] body = response.getBody() == null ? new byte[0] : response.getBody();
		// An octet-stream reply carries the raw key; anything else is a text message.
		MediaType type = response.getHeaders().getContentType();
		// includes() also accepts wildcard-free subtype matches, so parameters on the content type
		// do not stop the key from being read.
		if (type != null && MediaType.APPLICATION_OCTET_STREAM.includes(type)) {
			return new ProvisionReply(body, null);
		}
		// ISO-8859-1 maps each byte to one char, so no byte is lost before the legacy decoding.
		return new ProvisionReply(null, LegacyResponses.decodeText(new String(body, StandardCharsets.ISO_8859_1)));
	}

	/** command=ascap &param=value. */
	public String checkSubscription(ClientIdentity identity) {
		return getText("ascap", identityParams(identity));
	}

	/** command=heartbeat &param=value. */
	public String heartbeat(ClientIdentity identity) {
		return getText("heartbeat", identityParams(identity));
	}

	/** command=getcustomername &param=value. */
	public String getCustomerName(ClientIdentity identity) {
		return getText("getcustomername", identityParams(identity));
	}

	/**
	 * command=getengineversion &param=value (appVersion/appMode).
	 */
	public String getEngineVersion() {
		Map<String, String> params = new LinkedHashMap<>();
		addEngineParams(params);
		return getText("getengineversion", params);
	}

	/**
	 * Locale.US keeps the digits ASCII whatever the host locale; for example 3 March 2024 becomes
	 * "03-03-2024".
	 */
	private static final DateTimeFormatter LEGACY_BUILD_DATE =
			DateTimeFormatter.ofPattern("MM-dd-yyyy", Locale.US);

	/**
	 * The engine's legacy BUILD DATE = the jar's last-modified time, as MM-dd-yyyy;
	 * the current date when the code source is not a readable file (a classes directory).
	 */
	static String legacyBuildDate() {
		// Today's date is the fallback when the code source cannot give a last-modified time.
		java.time.LocalDate date = java.time.LocalDate.now();
		try {
			java.security.CodeSource source =
					LicenseServerClient.class.getProtectionDomain().getCodeSource();
			// Only a file: location can become a Path; code loaded from any other protocol keeps
			// today's date.
			if (source != null && source.getLocation() != null
					    && "file".equals(source.getLocation().getProtocol())) {
				Path path = Path.of(source.getLocation().toURI());
				// A classes directory is not a regular file, so runs from an IDE or build output
				// send today's date.
				if (Files.isRegularFile(path)) {
					// The system time zone sets the calendar day, so the same jar can stamp
					// different dates on hosts in different zones.
					date = java.time.LocalDate.ofInstant(
							Files.getLastModifiedTime(path).toInstant(), ZoneId.systemDefault());
				}
			}
		} catch (Exception ignore) {
			// Best effort — the stamp falls back to today rather than failing startup.
		}
		return LEGACY_BUILD_DATE.format(date);
	}

	/** Every identity-read call carries the same licenseType/serial/build/owner set. */
	private Map<String, String> identityParams(ClientIdentity identity) {
		// LinkedHashMap keeps the order of insertion, so parameters go on the wire in a fixed
		// order.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("licenseType", Integer.toString(identity.licenseTypeWireCode()));
		params.put("serialNumber", identity.serialNumber());
		params.put("buildDate", buildDate);
		params.put("customerEmail", identity.customerEmail());
		params.put("customerName", identity.customerName());
		params.put("locationName", identity.locationName());
		addEngineParams(params);
		return params;
	}

	private void addEngineParams(Map<String, String> params) {
		// Put last, so appVersion and appMode always follow the command-specific parameters.
		params.put("appVersion", this.appVersion);
		params.put("appMode", this.appMode);
	}

	/**
	 * One GET → the decoded text body. Failures surface as {@link RestClientException}.
	 */
	private String getText(String command, Map<String, String> params) {
		String body = this.restClient.get()
				              .uri(buildUri(command, params))
				              .retrieve()
				              .body(String.class);
		return LegacyResponses.decodeText(body);
	}

	/**
	 * {@code <serverUrl>/FrontController?command=&param=…} with double URL-encoded
	 * values, built by string concatenation.
	 */
	URI buildUri(String command, Map<String, String> params) {
		// A null or blank URL fails here, before any connection is attempted.
		String base = this.serverUrl == null ? "" : this.serverUrl.trim();
		if (base.isEmpty()) {
			throw new RestClientException("app.master-instance-url (the license server) is not configured");
		}
		// Only one trailing slash is removed; "host//" would still give "host//FrontController".
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		StringJoiner query = new StringJoiner("&");
		// The command name goes in unencoded, so it must hold only characters that are legal in a
		// query.
		query.add("command=" + command);
		params.forEach((name, value) -> {
			// Null or blank values are left out entirely rather than sent as empty parameters.
			if (value != null && !value.isBlank()) {
				// Encoded twice, so a value such as "a b" arrives as "a%2Bb", one level still
				// encoded after the server decodes the query.
				query.add(name + "=" + LegacyResponses.urlEncode(LegacyResponses.urlEncode(value)));
			}
		});
		// URI.create throws IllegalArgumentException, not RestClientException, when the joined
		// text is not a valid URI.
		return URI.create(base + "/FrontController?" + query);
	}
}
