package com.torderio.android.chat.network;

import a.a.a.a.ab;
import a.a.a.a.ag;
import a.a.a.a.d.c.h;
import a.a.a.a.d.j;
import a.a.a.a.f.c.f;
import a.a.a.a.h.a.a.g;
import a.a.a.a.i.b.q;
import a.a.a.a.l.l;
import a.a.a.a.w;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;

/**
 * Each upload returns the response body, or an empty string when the status isn't 200 or a caught
 * exception occurs.
 */
public final class FileUploader {
	
	private static String uploadPhoto(final String path, final String type, final String accessToken) {
		// A new service per call; the finally block below runs its cleanup step.
		final j httpService = createHttpService();
		String result = "";
		
		final StringBuilder responseText = new StringBuilder();
		
		try {
			final String url = String.format("https://chat-api.example/photo/upload?access_token=%1$s&lang=en&version=1.0", accessToken);
			
			final h httppost = new h(url);
			
			final ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(a.a.a.a.h.a.d.BROWSER_COMPATIBLE,
					new ProgressMultipartEntity.ProgressListener() {
				
				@Override
				public void onProgress() {
				}
			});
			multipartEntity.a("type", new g(type));
			
			final File file = new File(path);
			
			final a.a.a.a.h.a.a.e fileBody = new a.a.a.a.h.a.a.e(file, "image/jpeg", (char)0);
			
			multipartEntity.a("file", fileBody);
			
			httppost.a(multipartEntity);
			
			final w response = httpService.a(httppost);
			
			final int httpCode = response.a().b();
			
			System.err.println("httpCode = " + httpCode);
			
			// Any other status leaves result empty and the body unread.
			if (httpCode == 200) {
				final InputStream downloadedStream = response.b().f();
				final BufferedReader reader = new BufferedReader(new InputStreamReader(downloadedStream));
				
				String temp = null;
				
				// readLine strips line terminators, so a body of "a\nb" comes back as "ab".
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
			
		} catch (final ag e) {
			Log.e("FileUpload ParseException ", e.getMessage());
			
		} finally {
			
			// In finally, so it runs on every exit, including exceptions not caught above.
			httpService.b().c();
			
		}
		
		return result;
	}
	
	/**
	 * Same flow as uploadPhoto, but communityId goes into the path and the token into the query
	 * string.
	 */
	public static String uploadAttachment(final String path, final String type, final String accessToken, final String communityId) {
		Log.v("UPLOAD", "uploading " + path);
		
		final j httpService = createHttpService();
		String result = "";
		
		final StringBuilder responseText = new StringBuilder();
		
		try {
			
			final String url = String.format("https://chat-api.example/chat/%1$s/attachments?access_token=%2$s&lang=en&version=1.0", communityId, accessToken);
			final h httppost = new h(url);
			
			final ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(a.a.a.a.h.a.d.BROWSER_COMPATIBLE,
					new ProgressMultipartEntity.ProgressListener() {
						
						@Override
						public void onProgress() {
						}
					});
			multipartEntity.a("type", new g(type));
			
			final File file = new File(path);
			
			a.a.a.a.h.a.a.e fileBody = null;
			if (type.equalsIgnoreCase("image")) {
				fileBody = new a.a.a.a.h.a.a.e(file);
			} else {
				fileBody = new a.a.a.a.h.a.a.e(file);
			}
			multipartEntity.a("file", fileBody);
			
			httppost.a(multipartEntity);
			
			final w response = httpService.a(httppost);
			
			final int httpCode = response.a().b();
			
			System.err.println("httpCode = " + httpCode);
			
			if (httpCode == 200) {
				final InputStream downloadedStream = response.b().f();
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
			
		} catch (final ag e) {
			Log.e("FileUpload ParseException ", e.getMessage());
			
		} finally {
			
			httpService.b().c();
			
		}
		
		return result;
	}
	
	/**
	 * Each call builds a new service; any setup failure falls back to a default-constructed one,
	 * so callers never get null.
	 */
	private static j createHttpService() {
		j httpService;
		try {
			
			final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading from null gives an empty key store, used only by the socket factory
			// constructor.
			trustStore.load(null, null);
			
			final a.a.a.a.f.d.e sf = new LenientSslSocketFactory(trustStore);
			sf.a(a.a.a.a.f.d.e.e);
			
			final a.a.a.a.l.b params = new a.a.a.a.l.b();
			
			l.a(params, ab.d);
			l.a(params, "UTF-8");
			
			final a.a.a.a.f.c.j registry = new a.a.a.a.f.c.j();
			registry.a(new f("http", new a.a.a.a.f.c.e(), 80));
			registry.a(new f("https", sf, 443));
			
			final a.a.a.a.i.c.a.h ccm = new a.a.a.a.i.c.a.h(params, registry);
			
			httpService = new q(ccm, params);
			
		} catch (final Exception e) {
			httpService = new q();
		}
		
		return httpService;
	}
	
}
