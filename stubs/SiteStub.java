/*
 * Stand-in for the WordPress site and its "Last Digit Daily Manager" plugin, which can't be had
 * here: it serves ../shared/API.md over HTTPS on localhost, JDK only. Run from the project folder:
 *   java stubs/SiteStub.java [port]      (port 8443 by default; 0 picks a free one)
 * It prints its address once it listens. At its first start it makes a self-signed certificate
 * for localhost with keytool (stubs/tls/keystore.p12) and a trust store for the app's run
 * (stubs/tls/truststore.p12, password changeit). Data: stubs/app.json (theme, youtube, update),
 * with the update's url, sha256 and bytes taken from the APK it serves (target/update.apk, built
 * by mvn), and stubs/results.json, whose results are dated days_ago days before today in India,
 * a draw still ahead being left out as the site would. stubs/files/ holds the sheets it serves.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteStub
{
	static final Path STUBS = Path.of("stubs");
	static final Path APK = Path.of("target", "update.apk");
	static final ZoneId INDIA = ZoneId.of("Asia/Kolkata");
	static final String PREFIX = "/wp-json/royal-results/v1/";
	static final Pattern RESULT = Pattern.compile("\\{[^{}]*\\}");
	static final Pattern DAYS = Pattern.compile("\"days_ago\"\\s*:\\s*(\\d+)");
	static final Pattern DRAW = Pattern.compile("\"draw\"\\s*:\\s*\"(\\d\\d:\\d\\d)\"");
	static final Pattern SHEET = Pattern.compile("\"sheet\"\\s*:\\s*\"([^\"]+)\"");
	static String base;

	public static void main(String[] args) throws Exception
	{
		Path keys = STUBS.resolve("tls/keystore.p12");
		if(!Files.exists(keys)) certificate(keys);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try(FileInputStream input = new FileInputStream(keys.toFile())){store.load(input, "changeit".toCharArray());}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(store, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8443), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", SiteStub::handle);
		server.start();
		base = "https://localhost:" + server.getAddress().getPort();
		System.out.println(base);
	}

	static void certificate(Path keys) throws Exception
	{
		Files.createDirectories(keys.getParent());
		Path cert = keys.resolveSibling("site.pem");
		keytool("-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit");
		keytool("-exportcert", "-rfc", "-alias", "site", "-keystore", keys.toString(), "-storepass", "changeit", "-file", cert.toString());
		keytool("-importcert", "-noprompt", "-alias", "site", "-file", cert.toString(), "-storetype", "PKCS12", "-keystore", keys.resolveSibling("truststore.p12").toString(), "-storepass", "changeit");
	}

	static void keytool(String... args) throws Exception
	{
		String[] command = new String[args.length + 1];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		if(new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
	}

	static void handle(HttpExchange exchange)
	{
		try(exchange)
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if(path.equals(PREFIX + "app")) send(exchange, 200, "application/json", app().getBytes(StandardCharsets.UTF_8));
			else if(path.equals(PREFIX + "results"))
			{
				String body = results(query.get("from"), query.get("to"));
				if(body == null) send(exchange, 400, "application/json", "{\"message\":\"from and to must be yyyy-MM-dd dates\"}".getBytes(StandardCharsets.UTF_8));
				else send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
			}
			else if(path.equals("/redirect") && query.containsKey("to"))
			{
				exchange.getResponseHeaders().set("Location", query.get("to"));
				send(exchange, 302, "text/plain", new byte[0]);
			}
			else if(path.equals("/files/app.apk") && Files.exists(APK)) send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(APK));
			else if(path.matches("/files/[a-z0-9-]+\\.(png|pdf)") && Files.exists(STUBS.resolve(path.substring(1)))) send(exchange, 200, path.endsWith(".pdf") ? "application/pdf" : "image/png", Files.readAllBytes(STUBS.resolve(path.substring(1))));
			else send(exchange, 404, "application/json", "{\"message\":\"No route was found matching the URL\"}".getBytes(StandardCharsets.UTF_8));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	static Map<String, String> query(String raw)
	{
		Map<String, String> values = new HashMap<>();
		if(raw != null) for(String pair : raw.split("&"))
		{
			int equals = pair.indexOf('=');
			if(equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try(OutputStream output = exchange.getResponseBody()){output.write(body);}
	}

	/** app.json with the served APK's address, SHA-256 and size put into its update. */
	static String app() throws Exception
	{
		String json = Files.readString(STUBS.resolve("app.json"));
		if(!Files.exists(APK)) return json;
		byte[] apk = Files.readAllBytes(APK);
		String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
		return json.replaceFirst("\"update\"\\s*:\\s*\\{", "\"update\": {\"url\": \"" + base + "/files/app.apk\", \"sha256\": \"" + sha + "\", \"bytes\": " + apk.length + ", ");
	}

	/** The results dated from..to, or null for a bad date. */
	static String results(String from, String to) throws Exception
	{
		LocalDate first;
		LocalDate last;
		try
		{
			first = LocalDate.parse(from);
			last = LocalDate.parse(to);
		}
		catch(Exception e)
		{
			return null;
		}
		LocalDateTime now = LocalDateTime.now(INDIA);
		StringBuilder body = new StringBuilder("{\"results\": [");
		Matcher results = RESULT.matcher(Files.readString(STUBS.resolve("results.json")));
		while(results.find())
		{
			String result = results.group();
			Matcher days = DAYS.matcher(result);
			Matcher draw = DRAW.matcher(result);
			if(!days.find() || !draw.find()) continue;
			LocalDate date = now.toLocalDate().minusDays(Integer.parseInt(days.group(1)));
			if(date.isBefore(first) || date.isAfter(last) || date.atTime(Integer.parseInt(draw.group(1).substring(0, 2)), Integer.parseInt(draw.group(1).substring(3))).isAfter(now)) continue;
			result = days.replaceFirst("\"date\": \"" + date + "\"");
			Matcher sheet = SHEET.matcher(result);
			if(sheet.find()) result = sheet.replaceFirst("\"sheet\": \"" + base + "/" + sheet.group(1) + "\"");
			body.append(body.charAt(body.length() - 1) == '[' ? "" : ", ").append(result);
		}
		return body.append("]}").toString();
	}
}
