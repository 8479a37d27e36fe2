/*
 * Validates a site base address and fetches JSON objects from a fixed REST prefix under it.
 * normalize accepts only an https URI with a host and no user info, query or fragment, and strips
 * trailing slashes so get can append its prefix directly. get adds a random _fresh parameter and
 * no-cache headers to defeat caching, refuses redirects, accepts only HTTP 200, and reads at most
 * about 2,000,000 bytes before parsing.
 */
package in.pelnovel.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public final class Api
{
	public static String normalize(String base) throws Exception
	{
		URI uri = new URI(base.trim());
		if(!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) throw new Exception("Enter your WordPress site URL, starting with https://");
		return base.trim().replaceAll("/+$", "");
	}
	public static JSONObject get(String base, String path) throws Exception
	{
		// A path that already has a query gets & instead of ?, so results?d=1 becomes
		// results?d=1&_fresh=<uuid>.
		HttpURLConnection connection = (HttpURLConnection)new URL(base + "/wp-json/royal-results/v1/" + path + (path.contains("?") ? "&" : "?") + "_fresh=" + UUID.randomUUID()).openConnection();
		connection.setUseCaches(false);
		connection.setRequestProperty("Pragma", "no-cache");
		connection.setConnectTimeout(12000);
		connection.setReadTimeout(12000);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Cache-Control", "no-cache");
		try
		{
			int code = connection.getResponseCode();
			if(code >= 300 && code < 400) throw new Exception("Website redirects. Use its final HTTPS address in Connect website.");
			if(code != HttpURLConnection.HTTP_OK) throw new Exception("Website returned HTTP " + code + ". Check that the Last Digit Daily Manager plugin is active.");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			try(InputStream input = connection.getInputStream())
			{
				for(int read; (read = input.read(buffer)) != -1;)
				{
					out.write(buffer, 0, read);
					// The size is checked after each write, so the buffer can pass the limit by up
					// to one 8192-byte chunk before failing.
					if(out.size() > 2000000) throw new Exception("Response too large.");
				}
			}
			try{return new JSONObject(out.toString("UTF-8"));}
			catch(Exception e){throw new Exception("Website did not return the app API. Check WordPress permalinks and the plugin.");}
		}
		finally{connection.disconnect();}
	}
}
