/*
 * Fetches a path from an HTTP server with basic-auth credentials and turns a plain-text body of
 * key=value lines into a string map. getResponse builds a new client for each call with 10-second
 * connect and read timeouts, registers the credentials for the given host and port, installs
 * PreemptiveAuth as the first request interceptor, and runs a GET. The interceptor reads the
 * BasicScheme that getResponse stores under "preemptive-auth" in the local context. Whenever a
 * response arrives, its status code and reason phrase go into the map; failures instead put the
 * exception message under "return_msg".
 */
package com.dorvero.bigbrother.controllers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class BaseContoller {

	/**
	 * Puts a scheme and credentials into the target auth state before the request is sent, so the
	 * server need not challenge first.
	 */
	static class PreemptiveAuth implements HttpRequestInterceptor {
		public void process(final HttpRequest request, final HttpContext context)
				throws HttpException, IOException {
			// The client sets this attribute while it executes the request; it is used here with
			// no null check.
			AuthState authState = (AuthState) context.getAttribute("http.auth.target-scope");

			// If no auth scheme available yet, try to initialize it preemptively, over HTTPS only;
			// over plain HTTP the credentials go only in answer to the server's challenge
			if (authState.getAuthScheme() == null) {
				AuthScheme authScheme = (AuthScheme) context.getAttribute("preemptive-auth");
				CredentialsProvider credsProvider = (CredentialsProvider) context
						.getAttribute("http.auth.credentials-provider");
				HttpHost targetHost = (HttpHost) context.getAttribute("http.target_host");
				if (authScheme != null && "https".equals(targetHost.getSchemeName())) {
					// Credentials are looked up by exact host and port, so they must have been
					// registered under the same pair the request targets, or the request fails
					// with HttpException.
					Credentials creds = credsProvider.getCredentials(new AuthScope(targetHost
							.getHostName(), targetHost.getPort()));
					if (creds == null) {
						throw new HttpException("No credentials for preemptive authentication");
					}
					authState.setAuthScheme(authScheme);
					authState.setCredentials(creds);
				}
			}
		}
	}

	/**
	 * Synchronized on the instance, so calls on one controller run one at a time, though each call
	 * still gets its own client and map. The path must be non-null, and the returned map is never
	 * null.
	 */
	public synchronized Map<String, String> getResponse(String url, int httpPort, String path,
			String id, String pw) {
		Map<String, String> response = new HashMap<String, String>();
		DefaultHttpClient httpClient = null;

		try {
			// For .js bodies a line such as status="ok"; is split at the first '=' and the value
			// is cut from two characters after it to two before the end, giving key status and
			// value ok. A line too short for those offsets throws, which the generic catch turns
			// into a return_msg entry.
			boolean isJs = path.endsWith(".js");
			final HttpParams httpParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
			httpClient = new DefaultHttpClient(httpParams);
			// Credentials match only this host and port; realm and scheme are left open.
			AuthScope authScope = new AuthScope(url, httpPort);
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(id, pw);

			httpClient.getCredentialsProvider().setCredentials(authScope, creds);
			BasicHttpContext localcontext = new BasicHttpContext();

			// Generate BASIC scheme object and stick it to the local execution
			// context
			BasicScheme basicAuth = new BasicScheme();
			localcontext.setAttribute("preemptive-auth", basicAuth);

			// Add as the first request interceptor
			httpClient.addRequestInterceptor(new PreemptiveAuth(), 0);

			// With the scheme set to "http", the "https" check in PreemptiveAuth does not match
			// this host.
			HttpHost targetHost = new HttpHost(url, httpPort, "http");
			HttpGet httpget = new HttpGet(path);
			Log.i("target host", "" + targetHost);
			Log.i("req line", "" + httpget.getRequestLine());
			Log.i("id", "" + id);

			HttpResponse httpResponse = httpClient.execute(targetHost, httpget, localcontext);
			// Only a 200 body is parsed; any other status yields just the two status entries.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				Log.d("response_status", httpResponse.getStatusLine().getStatusCode() + " - "
						+ httpResponse.getStatusLine().getReasonPhrase());
				response.put("response_status_code", String.valueOf(httpResponse.getStatusLine()
						.getStatusCode()));
				response.put("response_status", httpResponse.getStatusLine().getReasonPhrase());
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line;
				// Later lines with the same key overwrite earlier ones, including the two status
				// keys put above.
				while ((line = br.readLine()) != null) {
					if (line.indexOf("=") == -1) {
						continue; // a blank line or one with no '='
					}
					if (isJs) {
						response.put(line.substring(0, line.indexOf("=")),
								line.substring(line.indexOf("=") + 2, line.length() - 2));
					} else {
						// The whole line is decoded before the split, so "name=a%20b" gives key
						// name and value "a b", and a decoded %3D in the key becomes the split
						// point.
						line = URLDecoder.decode(line, "utf-8");
						response.put(line.substring(0, line.indexOf("=")), line.substring(
								line.indexOf("=") + 1, line.length()));
					}
				}
			} else {
				Log.e("response_status", httpResponse.getStatusLine().getStatusCode() + " - "
						+ httpResponse.getStatusLine().getReasonPhrase());
				response.put("response_status_code",
						Integer.toString(httpResponse.getStatusLine().getStatusCode()));
				response.put("response_status", httpResponse.getStatusLine().getReasonPhrase());
			}

		} catch (ProtocolException e) {
			Log.e("ProtocolException", e.getMessage());
			// Each catch records the message under return_msg, so callers can tell a failed
			// request from an HTTP error by which keys are present.
			response.put("return_msg", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("IOException", e.getMessage() != null ? e.getMessage() : "IOException");
			response.put("return_msg", e.getMessage() != null ? e.getMessage() : "IOException");
		}

		catch (Exception e) {
			Log.e("Exception", e.getMessage());
			response.put("return_msg", e.getMessage());

		} finally {
			// Runs after success or failure; httpClient is null only when an exception came before
			// it was built.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return response;

	}

}
