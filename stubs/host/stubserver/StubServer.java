/*
 * Stand-in for the app's own server (every com.moutian call; the real one cannot be had) and for the fixed
 * http hosts that the code names (fonts.example, templates.example): a small HTTP server on a free port of
 * this machine that answers from the data files beside it. Sign-in (WeChat code exchange, system login,
 * token check) always refuses, an order is created unpaid and stays unpaid, nothing grants VIP.
 *
 * Adding a call: one ROUTES line per path; a list comes from data/<name>.json through list(), which keeps
 * the items whose fields match the request's parameters and pages them when page and rows are given.
 * A fixed host's file http://<host>/<path> is hosts/<host>/<path>, unless a route "<host>/<path>" answers it.
 */
package stubserver;

import com.moutian.utils.MyConstance;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
	/** The setting that MyConstance reads the server's base address from. */
	public static final String PROPERTY = "videoclip.server";
	static final File DIR = new File(System.getProperty("basedir", "."), "stubs/host/stubserver");

	interface Route {
		String answer(Map<String, String> p) throws Exception;
	}

	static final Map<String, Route> ROUTES = new HashMap<>();
	static final String REFUSED = "{\"status\":0,\"msg\":\"登录服务不可用\"}";
	static final AtomicInteger orderIds = new AtomicInteger(1000);

	static {
		ROUTES.put("/user/wx_login", p -> REFUSED);
		ROUTES.put("/user/login", p -> REFUSED);
		ROUTES.put("/user/wx_check", p -> REFUSED);
		ROUTES.put("/user/info", p -> REFUSED);
		ROUTES.put("/user/logout", p -> "{\"status\":1}");
		ROUTES.put("/goods/list", p -> list("goods", p));
		ROUTES.put("/order/create", StubServer::createOrder);
		ROUTES.put("/order/cancel", p -> "{\"status\":1}");
		ROUTES.put("/promote/user", p -> promote(p, false));
		ROUTES.put("/promote/bind", p -> promote(p, true));
		ROUTES.put("/money/coin", p -> list("coin", p));
		ROUTES.put("/money/agent", p -> list("agent", p));
		ROUTES.put("/document/list", p -> list("documents", p));
		ROUTES.put("/promote/codes", p -> list("promote_codes", p));
		ROUTES.put("/promote/users", p -> list("promote_users", p));
		ROUTES.put("/agent/vip_users", p -> list("vip_users", p));
		// the link parser that TestActivity posts to: a page linking the address it was given
		ROUTES.put("api.parser.example/parse.php", p -> "<a href=\"" + p.get("url") + "\">" + p.get("url") + "</a>");
		ROUTES.put("/stick/class", p -> list("stick_class", p));
		ROUTES.put("/stick/list", p -> list("stick", p));
		ROUTES.put("/template/class", p -> list("template_class", p));
		ROUTES.put("/template/list", p -> list("template", p));
		ROUTES.put("/douka/videos", p -> list("douka_videos", p));
		ROUTES.put("/douka/sticks", p -> list("douka_sticks", p));
		ROUTES.put("/douka/list", p -> list("douka", p));
	}

	/**
	 * Starts the server once per JVM (later calls do nothing) and points the app at it: the base-address
	 * setting, and http.proxyHost/Port for the fixed hosts (this machine stays direct by the default
	 * http.nonProxyHosts). An https URL of this JVM goes the same way, as plain http to its host through
	 * that proxy setting, so no request leaves the machine.
	 */
	public static synchronized void start() {
		if (System.getProperty(PROPERTY) != null) return;
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", StubServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			String port = "" + server.getAddress().getPort();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
			System.setProperty(PROPERTY, "http://127.0.0.1:" + port);
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException("stub server", e);
		}
	}

	static void handle(HttpExchange x) {
		try {
			URI uri = x.getRequestURI();
			byte[] body = null;
			Route route = ROUTES.get(uri.getHost() == null ? uri.getPath() : uri.getHost() + uri.getPath());
			if (route == null && uri.getHost() != null) {
				File f = new File(DIR, "hosts/" + uri.getHost() + uri.getPath());
				if (f.isFile()) body = Files.readAllBytes(f.toPath());
			} else if (route != null) {
				Map<String, String> p = params(uri.getRawQuery());
				p.putAll(params(new String(read(x.getRequestBody()), StandardCharsets.UTF_8)));
				body = route.answer(p).getBytes(StandardCharsets.UTF_8);
			}
			x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = x.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			try {
				x.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			x.close();
		}
	}

	static Map<String, String> params(String form) throws Exception {
		Map<String, String> p = new HashMap<>();
		if (form == null || form.isEmpty()) return p;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** The items of data/<name>.json whose fields equal the parameters of the same name. */
	static JSONArray matching(String name, Map<String, String> p) throws Exception {
		JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(DIR, "data/" + name + ".json").toPath()), StandardCharsets.UTF_8));
		JSONArray hit = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject item = all.getJSONObject(i);
			boolean match = true;
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (item.has(e.getKey()) && !item.get(e.getKey()).toString().equals(e.getValue())) match = false;
			}
			if (match) hit.put(item);
		}
		return hit;
	}

	/** The matching items; with page and rows, that page of them as {"total":n,"rows":[...]}. */
	static String list(String name, Map<String, String> p) throws Exception {
		JSONArray hit = matching(name, p);
		if (!p.containsKey("page") || !p.containsKey("rows")) return hit.toString();
		int rows = Integer.parseInt(p.get("rows"));
		int from = (Integer.parseInt(p.get("page")) - 1) * rows;
		JSONArray page = new JSONArray();
		for (int i = Math.max(from, 0); i < Math.min(hit.length(), from + rows); i++) page.put(hit.get(i));
		return new JSONObject().put("total", hit.length()).put("rows", page).toString();
	}

	static String promote(Map<String, String> p, boolean bind) throws Exception {
		JSONArray hit = matching("promote", p);
		if (!p.containsKey("code") || hit.length() == 0) return "{\"status\":0,\"msg\":\"邀请码不存在\"}";
		if (bind) return "{\"status\":1,\"msg\":\"邀请码提交成功\"}";
		return hit.getJSONObject(0).put("status", 1).toString();
	}

	/** A new unpaid order for the goods; nothing ever pays it. */
	static String createOrder(Map<String, String> p) throws Exception {
		Map<String, String> byId = new HashMap<>();
		byId.put("id", p.get("goods_id"));
		JSONArray goods = matching("goods", byId);
		if (!p.containsKey("goods_id") || goods.length() == 0) return "{\"status\":0,\"msg\":\"商品不存在\"}";
		JSONObject item = goods.getJSONObject(0);
		int id = orderIds.incrementAndGet();
		String payTag = p.get("pay_tag");
		Object data;
		if (("" + MyConstance.PAY_TAG_ALIPAY).equals(payTag)) {
			data = "out_trade_no=" + id + "&subject=" + item.getString("name") + "&total_amount=" + item.getInt("price");
		} else {
			data = new JSONObject().put("appid", "WX_APP_ID_PLACEHOLDER").put("partnerid", "0").put("prepayid", "prepay" + id)
					.put("noncestr", Long.toHexString(System.nanoTime())).put("timestamp", "" + System.currentTimeMillis() / 1000)
					.put("package", "Sign=WXPay").put("sign", "");
		}
		return new JSONObject().put("status", 1).put("order_id", "" + id).put("pay_tag", payTag).put("data", data).toString();
	}
}
