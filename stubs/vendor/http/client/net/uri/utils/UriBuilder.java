// Stand-in for the vendored HTTP client's UriBuilder (no registry serves it under this name):
// appends URL-encoded query parameters to a URI and builds it.
package vendor.http.client.net.uri.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class UriBuilder {
	private final StringBuilder uri;

	public UriBuilder(String uri) {
		this.uri = new StringBuilder(uri);
	}

	public void addParameter(String name, String value) throws UnsupportedEncodingException {
		uri.append(uri.indexOf("?") < 0 ? '?' : '&')
				.append(URLEncoder.encode(name, "UTF-8"))
				.append('=')
				.append(URLEncoder.encode(value, "UTF-8"));
	}

	public URI build() throws URISyntaxException {
		return new URI(uri.toString());
	}
}
