/*
 * Runs an OAuth 2.0 authorization-code flow against an OIDC identity provider whose authorization
 * and token endpoints are read from a well-known JSON document and cached. getAuthorizationUrl
 * builds the browser redirect, extractAccessToken exchanges the returned code at the token
 * endpoint and reads the name and email claims from the ID token, and refreshAccessToken trades a
 * refresh token for new tokens while keeping the previous name and email. Client id, secret,
 * redirect URL, scope and the well-known URL all come from GitCredentialsProvider. The two
 * callbacks store credentials per session, and a state marked for authentication also signs the
 * application user in.
 */
package com.valtevik.examples.azure;

import com.valtevik.examples.authflow.CredentialTypes;
import com.valtevik.examples.authflow.GitCredentialsProvider;
import com.valtevik.examples.github.GitUtil;
import com.valtevik.examples.oauther.OAuthService;
import com.valtevik.examples.oauther.OAuthState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.io.QuietClosable;
import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.webapp.auth.ApplicationAuthenticationProvider;
import ro.dalvetec.ecss.webapp.auth.ApplicationUser;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

public class AzureDevOpsOAuthService implements OAuthService<AzureDevOpsCredentials> {

	private static final Logger log = LoggerFactory.getLogger(AzureDevOpsOAuthService.class);
	
	/**
	 * Created in the constructor with a reference back to this service.
	 */
	private ApplicationAuthenticationProvider azureDevOpsAuthenticationProvider;
	/**
	 * Null until the first successful fetch; there is no lock, so concurrent first calls may each
	 * fetch the document, and the volatile write makes the stored result visible to other threads.
	 */
	private volatile OidcConfiguration oidcConfig;
	/**
	 * Assigned by every constructor call, so it refers to the most recently constructed service.
	 */
	public static AzureDevOpsOAuthService INSTANCE = null;

	/**
	 * Endpoints read from the OIDC well-known configuration.
	 */
	private static class OidcConfiguration {
		String authorizationEndpoint;
		String tokenEndpoint;

		OidcConfiguration(String authorizationEndpoint, String tokenEndpoint) {
			this.authorizationEndpoint = authorizationEndpoint;
			this.tokenEndpoint = tokenEndpoint;
		}
	}

	/**
	 * Constructor
	 */
	public AzureDevOpsOAuthService() {
		this.azureDevOpsAuthenticationProvider = new AzureDevOpsApplicationAuthenticationProvider(this);
		INSTANCE = this;
	}

	/**
	 * Fetches OIDC configuration from the well-known endpoint
	 */
	private OidcConfiguration getOidcConfiguration() throws IOException {
		// Fast path: after one successful fetch, no further HTTP request is made for the life of
		// this instance.
		if (oidcConfig != null) {
			return oidcConfig;
		}

		String wellKnownUrl = GitCredentialsProvider.getAzureDevOpsOidcWellKnownUrl();
		if (wellKnownUrl == null) {
			// Unchecked, so it passes through the IOException handlers of the public methods
			// without being wrapped.
			throw new IllegalStateException("Azure DevOps OIDC well-known URL is not configured");
		}

		URL url = new URL(wellKnownUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Accept", "application/json");

		// Use try-with-resources to ensure InputStream is closed
		try (InputStream responseStream = QuietClosable.from(conn.getInputStream())) {
			String responseBody = GitUtil.utf8InputStreamToString(responseStream);
			Map<String, Object> config = GitUtil.parseJSON(responseBody);

			// Missing keys yield null endpoints, and those nulls are cached like any other values.
			String authEndpoint = (String) config.get("authorization_endpoint");
			String tokenEndpoint = (String) config.get("token_endpoint");

			// The cache is set only after a full read and parse, so a failed fetch leaves it null
			// and the next call retries.
			oidcConfig = new OidcConfiguration(authEndpoint, tokenEndpoint);
			return oidcConfig;
		} finally {
			conn.disconnect();
		}
	}

	@Override
	public String getAuthorizationUrl(OAuthState state) {
		try {
			OidcConfiguration config = getOidcConfiguration();

			String clientId = GitCredentialsProvider.getAzureDevOpsClientId();
			String redirectUri = GitCredentialsProvider.getAzureDevOpsRedirectUrl();
			String scope = GitCredentialsProvider.getAzureDevOpsAuthzScope();

			// Client id, redirect URI and scope are percent-encoded; the state code lets the
			// callback match the response to its OAuthState.
			return config.authorizationEndpoint
					+ "?client_id=" + URLUtil.encodeURIComponent(clientId)
					+ "&response_type=code"
					+ "&redirect_uri=" + URLUtil.encodeURIComponent(redirectUri)
					+ "&scope=" + URLUtil.encodeURIComponent(scope)
					+ "&state=" + state.getCode();
		} catch (IOException e) {
			log.error("Failed to get OIDC configuration", e);
			// IOException is wrapped in an unchecked RuntimeException because the interface method
			// declares no checked exceptions.
			throw new RuntimeException("Failed to get OIDC configuration", e);
		}
	}

	@Override
	public AzureDevOpsCredentials extractAccessToken(String code) {
		try {
			OidcConfiguration config = getOidcConfiguration();
			String clientId = GitCredentialsProvider.getAzureDevOpsClientId();
			String clientSecret = GitCredentialsProvider.getAzureDevOpsClientSecret();
			String redirectUri = GitCredentialsProvider.getAzureDevOpsRedirectUrl();

			URL url = new URL(config.tokenEndpoint);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// The redirect_uri must equal the one sent in getAuthorizationUrl, since OAuth token
			// endpoints reject a code exchanged with a different redirect URI.
			String requestBody = "client_id=" + URLUtil.encodeURIComponent(clientId)
					+ "&client_secret=" + URLUtil.encodeURIComponent(clientSecret)
					+ "&grant_type=authorization_code"
					+ "&code=" + URLUtil.encodeURIComponent(code)
					+ "&redirect_uri=" + URLUtil.encodeURIComponent(redirectUri);

			// Output must be enabled before getOutputStream is called, and the writer is closed
			// before the response is read so the body is fully sent.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", String.valueOf(requestBody.length()));
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// Write request body
			try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
				writer.write(requestBody);
			}

			// Read response using try-with-resources
			// IMPORTANT: If this fails, we need to read the error from conn.getErrorStream()
			String responseBody;
			// HttpURLConnection throws IOException here for an HTTP error status, and the
			// provider's error body is then only available from getErrorStream.
			try (InputStream responseStream = QuietClosable.from(conn.getInputStream())) {
				responseBody = GitUtil.utf8InputStreamToString(responseStream);
			} catch (IOException e) {
				// Read error stream to get the actual error message from Azure
				log.error("Error extracting access token: {}", getErrorMessage(conn), e);
				// Rethrown so the outer handler logs it again and wraps it in a RuntimeException.
				throw e;
			}
			Map<String, Object> tokenInfo = GitUtil.parseJSON(responseBody);

			String accessToken = (String) tokenInfo.get("access_token");
			String refreshToken = (String) tokenInfo.get("refresh_token");
			String idToken = (String) tokenInfo.get("id_token");
			Object expires_in = tokenInfo.get("expires_in");
			// Both claims come from the ID token payload; name becomes the credentials' username.
			String name = extractClaim(idToken, "name");
			String email = extractClaim(idToken, "email");
			
			// expires_in is in seconds, a JSON number or string, so 3600 or "3600" becomes a one-hour Duration.
			Duration expiresIn = Duration.ofSeconds(Long.parseLong(String.valueOf(expires_in)));
			
			return new AzureDevOpsCredentials(accessToken, refreshToken, expiresIn, name, email);
		} catch (IOException e) {
			log.error("Failed to extract access token", e);
			throw new RuntimeException("Failed to extract access token", e);
		}
	}

	@Override
	public AzureDevOpsCredentials toAccessTokenType(String accessToken) {
		// Always throws; credentials here are built only from a token response, never from a bare
		// access token.
		throw new UnsupportedOperationException();
	}

	@Override
	public AzureDevOpsCredentials refreshAccessToken(AzureDevOpsCredentials azureDevOpsCredentials) {
		// Null means no refresh is possible; CredentialsSetterWithBearerToken then keeps using the
		// existing token.
		if (azureDevOpsCredentials == null ||  azureDevOpsCredentials.getRefreshToken() == null) {
			log.error("Missing refresh token, most probably offline scope not configured.");
			return null;
		}

		try {
			OidcConfiguration config = getOidcConfiguration();

			String clientId = GitCredentialsProvider.getAzureDevOpsClientId();
			String clientSecret = GitCredentialsProvider.getAzureDevOpsClientSecret();
			String scope = GitCredentialsProvider.getAzureDevOpsAuthzScope();

			URL url = new URL(config.tokenEndpoint);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Unlike the code exchange, this grant sends the scope and no redirect URI.
			String requestBody = "client_id=" + URLUtil.encodeURIComponent(clientId)
					+ "&client_secret=" + URLUtil.encodeURIComponent(clientSecret)
					+ "&grant_type=refresh_token"
					+ "&refresh_token=" + URLUtil.encodeURIComponent(azureDevOpsCredentials.getRefreshToken())
					+ "&scope=" + URLUtil.encodeURIComponent(scope);

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", String.valueOf(requestBody.length()));
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// Write request body
			try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
				writer.write(requestBody);
			} catch (IOException e) {
				log.error("Error refreshing token: {}", getErrorMessage(conn), e);
				throw e;
			}
			
			// Read response using try-with-resources
			try (InputStream responseStream = QuietClosable.from(conn.getInputStream())) {
				String responseBody = GitUtil.utf8InputStreamToString(responseStream);
				Map<String, Object> tokenInfo = GitUtil.parseJSON(responseBody);

				String newAccessToken = (String) tokenInfo.get("access_token");
				String newRefreshToken = (String) tokenInfo.get("refresh_token");
				// Providers may omit a new refresh token, so the old one is kept for the next
				// refresh.
				if(newRefreshToken == null) {
					newRefreshToken = azureDevOpsCredentials.getRefreshToken();
				}
				long expiresInSeconds;
				Object expiresInObj = tokenInfo.get("expires_in");
				// Accepts a JSON string or number: "3599" parses to 3599 and 3600 gives 3600 via
				// intValue; a missing or other-typed value throws IllegalArgumentException, which
				// the IOException handler does not catch.
				if (expiresInObj instanceof String) {
					expiresInSeconds = Long.parseLong((String) expiresInObj);
				}else if(expiresInObj instanceof Number) {
					expiresInSeconds = ((Number)expiresInObj).intValue();
                } else {
                    throw new IllegalArgumentException("illegal arg " + expiresInObj + " "
                        + (expiresInObj == null ? null : expiresInObj.getClass()));
                }

				Duration expiresIn = Duration.ofSeconds(expiresInSeconds);

				// The refresh response is not searched for an ID token, so name and email are
				// carried over from the previous credentials.
				return new AzureDevOpsCredentials(newAccessToken, newRefreshToken, expiresIn,
						azureDevOpsCredentials.getUsername(),
						azureDevOpsCredentials.getEmail());
			}
		} catch (IOException e) {
			log.error("Failed to refresh access token", e);
			// Failures here surface as UncheckedIOException, whereas extractAccessToken and
			// getAuthorizationUrl wrap theirs in plain RuntimeException.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void onAccessTokenReceived(AzureDevOpsCredentials accessToken, String sessionId, OAuthState state) {
		// Credentials are stored for the session whether or not this callback also signs the user
		// in.
		GitCredentialsProvider.setCredentials(sessionId, CredentialTypes.AZURE_DEVOPS, accessToken);

		// Authenticate the application user only if this is a login.
		if (state.isForAuthentication()) {
			InternalWebappPluginWorkspace pluginWorkspace = (InternalWebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
			// Email is passed in the first and third positions and the username in the second.
			ApplicationUser applicationUser = new ApplicationUser(accessToken.getEmail(), accessToken.getUsername(), accessToken.getEmail());
			pluginWorkspace.getApplicationAuthenticationManager().getApplicationUserStore()
					.authenticateApplicationUser(sessionId, applicationUser);
		}
	}
	
	@Override
	public void onAccessTokenRefreshed(AzureDevOpsCredentials accessToken, String sessionId) {
		GitCredentialsProvider.setCredentials(sessionId, CredentialTypes.AZURE_DEVOPS, accessToken);
	}

	public ApplicationAuthenticationProvider getAzureDevOpsAuthenticationProvider() {
		return azureDevOpsAuthenticationProvider;
	}

	/**
	 * Extracts the error message from an HttpURLConnection's error stream.
	 * Returns an error message that indicates if it could not be read.
	 */
	private String getErrorMessage(HttpURLConnection conn) {
		// getErrorStream returns null when the server sent no error body, which is reported as a
		// placeholder instead of failing.
		InputStream errorStream = conn.getErrorStream();
		if (errorStream == null) {
			return "<no server response>";
		}
		// The stream is closed after reading; a read failure returns a message rather than
		// throwing, so logging never masks the original exception.
		try (InputStream in = errorStream) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "<error reading server response>: " + e.getMessage();
		}
	}

	/**
	 * An ID token has the form header.payload.signature; parts[1] is the payload,
	 * base64url-decoded to JSON, and a claim that is absent yields null.
	 */
	private String extractClaim(String idToken, String claim) {
		String[] parts = idToken.split("\\.");
		String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
		Map<String, Object> claims =  GitUtil.parseJSON(payload);
		return (String)claims.get(claim);
	}
}
