/*
 * Uploads a local file to the chat API as a multipart POST and returns the response body as a
 * string. Both upload methods build the request URL from ApiClient's base URL and the access
 * token, attach a "type" text part and a "file" part, and send them through a client that
 * createHttpService builds fresh for each call. The response is read only on HTTP 200; any other
 * status or a caught exception yields an empty string. Each call shuts down its own connection
 * manager in finally, so no client is shared between calls.
 */
package com.torderio.android.chat.network;

import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.HttpResponse;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;

public final class FileUploader {
	
	/**
	 * Posts the file at path to the photo upload endpoint, with its MIME type fixed to image/jpeg
	 * whatever the file holds; reading a missing file fails inside execute and is caught as an
	 * IOException.
	 */
	private static String uploadPhoto(final String path, final String type, final String accessToken) {
		final HttpClient httpService = createHttpService();
		// Stays empty unless the server answers 200, so a caller cannot tell a failed upload from
		// an empty response body.
		String result = "";
		
		final StringBuilder responseText = new StringBuilder();
		
		try {
			// The base URL becomes part of the format string, so it must not contain % characters;
			// the token is inserted as-is, without URL encoding.
			final String url = String.format(com.torderio.android.core.api.ApiClient.getBaseUrl() + "/photo/upload?access_token=%1$s&lang=en&version=1.0", accessToken);
			
			final HttpPost httppost = new HttpPost(url);
			
			// BROWSER_COMPATIBLE mode keeps part headers minimal, in the form browsers send for
			// file inputs.
			final ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE,
					new ProgressMultipartEntity.ProgressListener() {
				
				@Override
				public void onProgress() {
				}
			});
			multipartEntity.addPart("type", new StringBody(type));
			
			final File file = new File(path);
			
			final org.apache.http.entity.mime.content.FileBody fileBody = new org.apache.http.entity.mime.content.FileBody(file, "image/jpeg");
			
			multipartEntity.addPart("file", fileBody);
			
			httppost.setEntity(multipartEntity);
			
			final HttpResponse response = httpService.execute(httppost);
			
			final int httpCode = response.getStatusLine().getStatusCode();
			
			System.err.println("httpCode = " + httpCode);
			
			// Any other status, including other 2xx codes such as 201, leaves result empty and the
			// body unread; the shutdown in finally still releases the connection.
			if (httpCode == 200) {
				final InputStream downloadedStream = response.getEntity().getContent();
				final BufferedReader reader = new BufferedReader(new InputStreamReader(downloadedStream));
				
				String temp = null;
				
				// The body is decoded with the platform default charset, and readLine drops line
				// terminators, so a multi-line body comes back joined; the lines "{" and "}"
				// become "{}".
				do {
					temp = reader.readLine();
					if (temp != null) {
						responseText.append(temp);
					}
				} while (temp != null);
				
				result = responseText.toString();
			}
		} catch (final IllegalStateException ex) {
			
			// Each catch logs and swallows the error, leaving result as the empty string.
			Log.e("FileUpload IllegalStateException ", ex.getMessage());
			
		} catch (final IOException e) {
			e.printStackTrace();
			
			Log.e("FileUpload IOException ", e.getMessage());
			
		} catch (final ParseException e) {
			Log.e("FileUpload ParseException ", e.getMessage());
			
		} finally {
			
			// Runs on every path and closes this call's pooled connections, so the client cannot
			// be used again after the method returns.
			httpService.getConnectionManager().shutdown();
			
		}
		
		return result;
	}
	
	/**
	 * Follows the same steps as uploadPhoto but posts to the community's attachments endpoint; the
	 * file part gets no explicit MIME type, so FileBody's default of application/octet-stream
	 * applies.
	 */
	public static String uploadAttachment(final String path, final String type, final String accessToken, final String communityId) {
		Log.v("UPLOAD", "uploading " + path);
		
		final HttpClient httpService = createHttpService();
		String result = "";
		
		final StringBuilder responseText = new StringBuilder();
		
		try {
			
			// %1$s puts communityId into the path and %2$s puts the token into the query; neither
			// value is encoded.
			final String url = String.format(com.torderio.android.core.api.ApiClient.getBaseUrl() + "/chat/%1$s/attachments?access_token=%2$s&lang=en&version=1.0", communityId, accessToken);
			final HttpPost httppost = new HttpPost(url);
			
			final ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE,
					new ProgressMultipartEntity.ProgressListener() {
						
						@Override
						public void onProgress() {
						}
					});
			multipartEntity.addPart("type", new StringBody(type));
			
			final File file = new File(path);
			
			org.apache.http.entity.mime.content.FileBody fileBody = null;
			if (type.equalsIgnoreCase("image")) {
				fileBody = new org.apache.http.entity.mime.content.FileBody(file);
			} else {
				fileBody = new org.apache.http.entity.mime.content.FileBody(file);
			}
			multipartEntity.addPart("file", fileBody);
			
			httppost.setEntity(multipartEntity);
			
			final HttpResponse response = httpService.execute(httppost);
			
			final int httpCode = response.getStatusLine().getStatusCode();
			
			System.err.println("httpCode = " + httpCode);
			
			if (httpCode == 200) {
				final InputStream downloadedStream = response.getEntity().getContent();
				final BufferedReader reader = new BufferedReader(new InputStreamReader(downloadedStream));
				
				String temp = null;
				
				do {
					temp = reader.readLine();
					if (temp != null) {
						responseText.append(temp);
					}
				} while (temp != null);
				
				result = responseText.toString();
			}
		} catch (final IllegalStateException ex) {
			
			Log.e("FileUpload IllegalStateException ", ex.getMessage());
			
		} catch (final IOException e) {
			e.printStackTrace();
			
			Log.e("FileUpload IOException ", e.getMessage());
			
		} catch (final ParseException e) {
			Log.e("FileUpload ParseException ", e.getMessage());
			
		} finally {
			
			httpService.getConnectionManager().shutdown();
			
		}
		
		return result;
	}
	
	/**
	 * Builds a client that uses LenientSslSocketFactory for https on port 443 and plain sockets on
	 * port 80, with connections pooled by a thread-safe manager. Any Exception during setup falls
	 * back to a DefaultHttpClient with library defaults, so callers always get a client.
	 */
	private static HttpClient createHttpService() {
		HttpClient httpService;
		try {
			
			final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty store that only satisfies the superclass
			// constructor; the overridden createSocket methods take their sockets from the
			// factory's own context instead.
			trustStore.load(null, null);
			
			final org.apache.http.conn.ssl.SSLSocketFactory sf = new LenientSslSocketFactory(trustStore);
			// Hostname checking still runs in the Apache layer once the socket connects, and it
			// accepts wildcard certificates the way browsers do.
			sf.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			
			final org.apache.http.params.BasicHttpParams params = new org.apache.http.params.BasicHttpParams();
			
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			
			final org.apache.http.conn.scheme.SchemeRegistry registry = new org.apache.http.conn.scheme.SchemeRegistry();
			registry.register(new Scheme("http", new org.apache.http.conn.scheme.PlainSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			
			final org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager ccm = new org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager(params, registry);
			
			httpService = new DefaultHttpClient(ccm, params);
			
		} catch (final Exception e) {
			httpService = new DefaultHttpClient();
		}
		
		return httpService;
	}
	
}
