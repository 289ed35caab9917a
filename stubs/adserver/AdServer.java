/* Stand-in for the game's ads server (a game's server, not rebuilt): update_hd.php and its DLC mirrors.
 * It serves a data folder (ads.properties, the feature image, dlc/<subfolder>/<name>) on a free loopback
 * port and points the JVM's http.proxyHost/http.proxyPort at itself, so that the fixed addresses AdSystem
 * names reach it. Every answer is computed from the request and the folder. */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

public class AdServer implements HttpHandler {
	private static final AtomicLong stamp = new AtomicLong(System.currentTimeMillis());
	/** every form posted to update_hd.php, in order */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();
	private final File folder;
	private final Properties ads = new Properties();
	private final Map<String, String> sessions = new HashMap<String, String>(); // did -> SID
	private final Map<String, Integer> balances = new HashMap<String, Integer>(); // SID -> points
	private final HttpServer http;

	public AdServer(File folder) throws IOException {
		this.folder = folder;
		try (InputStream in = new FileInputStream(new File(folder, "ads.properties"))) {
			ads.load(in);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this);
		http.start();
		System.setProperty("http.proxyHost", http.getAddress().getHostString());
		System.setProperty("http.proxyPort", Integer.toString(http.getAddress().getPort()));
	}

	public void stop() {
		http.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String image = ads.getProperty("FeatureImage");
		byte[] body = null;
		try {
			if (path.equals("/UDS/update_hd.php") && exchange.getRequestMethod().equals("POST"))
				body = answer(form(exchange.getRequestBody()), "http://" + exchange.getRequestHeaders().getFirst("Host"))
						.getBytes("UTF-8");
			else {
				File file = path.startsWith("/UDS/dlc/") ? new File(folder, "dlc/" + path.substring(9))
						: path.startsWith("/DLC/") ? new File(folder, "dlc/" + path.substring(5))
						: path.equals("/UDS/" + image) ? new File(folder, image) : null;
				if (file != null && file.isFile())
					body = Files.readAllBytes(file.toPath());
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private String answer(Map<String, String> form, String host) throws Exception {
		requests.add(form);
		String did = form.get("did");
		if (!sessions.containsKey(did)) {
			String sid = Integer.toString(1001 + sessions.size());
			sessions.put(did, sid);
			balances.put(sid, 0);
		}
		String sid = sessions.get(did);
		Map<String, String> dlc = dlcIndex();
		JSONObject json = new JSONObject().put("Stamp", stamp.incrementAndGet());
		if ("useInvite".equals(form.get("cm"))) {
			String code = form.get("code");
			boolean valid = balances.containsKey(code) && !code.equals(sid);
			int points = valid ? Integer.parseInt(ads.getProperty("InvitePoints")) : 0;
			if (valid) {
				balances.put(sid, balances.get(sid) + points);
				balances.put(code, balances.get(code) + points);
			}
			json.put("inviteResponce", 1).put("error", valid ? 0 : 1).put("Points", points)
					.put("msg", valid ? "Invite accepted: " + points + " points"
							: code.equals(sid) ? "You cannot use your own invite code" : "Unknown invite code " + code);
		} else if ("DLC".equals(form.get("cm"))) {
			json.put("dataResponce", 1).put("DLCV", version(dlc));
			for (Map.Entry<String, String> entry : dlc.entrySet())
				json.put(entry.getKey(), entry.getValue());
		} else {
			String spend = form.get("spend");
			balances.put(sid, Math.max(0, balances.get(sid) - (spend == null ? 0 : Integer.parseInt(spend))));
			String mirror = Base64.getEncoder().encodeToString((host + "/UDS/dlc/").getBytes("UTF-8"));
			json.put("SID", Integer.parseInt(sid)).put("Region", form.get("cc").toUpperCase())
					.put("Points", balances.get(sid)).put("DLCV", version(dlc)).put("DLC1", mirror).put("DLC2", mirror)
					.put("FeatureImage", host + "/UDS/" + ads.getProperty("FeatureImage"));
			for (String key : new String[] { "FeatureText", "FeatureLink", "Banner", "Offerwall", "Feature", "OfferID",
					"OfferUID", "OfferTime", "Refresh" })
				json.put(key, ads.getProperty(key));
		}
		String text = json.toString();
		return text + "&" + sha1hex("RESPONSE_SALT_PLACEHOLDER" + text);
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String field : new String(in.readAllBytes(), "UTF-8").split("&")) {
			String[] pair = field.split("=", 2);
			form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
		return form;
	}

	// name -> "<CRC32 in hexadecimal>#<subfolder>" for each file dlc/<subfolder>/<name>
	private Map<String, String> dlcIndex() throws IOException {
		Map<String, String> index = new TreeMap<String, String>();
		File[] subfolders = new File(folder, "dlc").listFiles();
		for (File subfolder : subfolders == null ? new File[0] : subfolders)
			for (File file : subfolder.listFiles())
				index.put(file.getName(), Long.toHexString(crc(Files.readAllBytes(file.toPath()))) + "#" + subfolder.getName());
		return index;
	}

	private static String version(Map<String, String> dlc) throws IOException {
		return Long.toString(crc(dlc.toString().getBytes("UTF-8")));
	}

	private static long crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	private static String sha1hex(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA1").digest(text.getBytes("UTF-8"));
		return String.format("%040x", new BigInteger(1, digest));
	}
}
