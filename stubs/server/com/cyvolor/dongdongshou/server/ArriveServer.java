// Stand-in for the app's "Arrive" backend and its city API: an in-process HTTP server on 127.0.0.1 working on seed.json.
package com.cyvolor.dongdongshou.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ArriveServer {
	private static final List<String> PAID = Arrays.asList("ORDER_PAIED", "ORDER_PICK_UP", "ORDER_ACCOMPLISHED");
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer server;
	private JsonObject data;
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final Map<String, Integer> broken = new ConcurrentHashMap<String, Integer>();
	private int nextId;

	private ArriveServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		reset();
	}

	public static ArriveServer start() {
		ArriveServer[] s = new ArriveServer[1];
		// the dispatcher thread inherits the daemon flag of the thread that starts it
		Thread t = new Thread(() -> {
			try {
				s[0] = new ArriveServer();
				s[0].server.start();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (s[0] == null) throw new IllegalStateException("server did not start");
		return s[0];
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public JsonObject data() {
		return data;
	}

	public synchronized void reset() {
		data = JsonParser.parseReader(new InputStreamReader(resource("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		uploads.clear();
		broken.clear();
		nextId = 6001;
	}

	/** Until reset, the call (path after /Arrive/) answers with this HTTP status and a body that is no JSON. */
	public void breakCall(String call, int status) {
		broken.put(call, status);
	}

	private static InputStream resource(String name) {
		return ArriveServer.class.getResourceAsStream(name);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/Arrive/files/")) {
				file(ex, path.substring("/Arrive/files/".length()));
				return;
			}
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p, files);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			}
			JsonObject reply;
			Integer status = broken.get(path.replaceFirst("^/Arrive/", ""));
			if (status != null) {
				send(ex, status, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
				return;
			}
			synchronized (this) {
				reply = path.equals("/synth_do_action/city") ? city() : api(path.replaceFirst("^/Arrive/", ""), p, files);
			}
			if (reply == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private JsonObject city() {
		JsonObject r = new JsonObject();
		r.addProperty("errcode", 0);
		r.add("data", data.get("cities").deepCopy());
		return r;
	}

	private JsonObject api(String call, Map<String, String> p, Map<String, byte[]> files) {
		String token = p.get("accessToken");
		JsonObject me = token == null ? null : find("accounts", a -> token.equals(str(a, "token")));
		switch (call) {
		case "accountController/userLogin": {
			JsonObject a = find("accounts", x -> str(x, "account").equals(p.get("account")));
			if (a == null) return state(502);
			if (!str(a, "password").equals(p.get("password"))) return state(503);
			String t = UUID.randomUUID().toString().replace("-", "");
			a.addProperty("token", t);
			JsonObject acc = pick(a, "id", "account", "password", "payPassword", "roleType", "verifyStatus", "freeze", "siteAccount");
			JsonObject r = new JsonObject();
			r.add("account", acc);
			if (a.has("headImg")) r.addProperty("headImg", url(str(a, "headImg")));
			JsonObject reply = ok(r);
			reply.addProperty("access_token", t);
			return reply;
		}
		case "accountController/getSiteByCityId": {
			JsonElement sites = data.getAsJsonObject("sites").get(String.valueOf(p.get("cityId")));
			return ok(sites == null ? new JsonArray() : sites.deepCopy());
		}
		case "accountController/updateAccountSite": {
			JsonObject a = find("accounts", x -> str(x, "id").equals(p.get("accountId")));
			if (a == null || empty(p.get("siteAccount"))) return state(506);
			a.addProperty("siteAccount", p.get("siteAccount"));
			return state(0);
		}
		case "advertisementController/getAdvertisement": {
			JsonArray r = new JsonArray();
			for (JsonElement e : data.getAsJsonArray("adverts")) {
				JsonObject o = new JsonObject();
				o.addProperty("imgUrl", url(str(e.getAsJsonObject(), "imgUrl")));
				r.add(o);
			}
			return ok(r);
		}
		}
		if (me == null || (p.containsKey("accountId") && !call.startsWith("evaluateController/getStaff") && !str(me, "id").equals(p.get("accountId")))) {
			return state(501);
		}
		String myId = str(me, "id");
		JsonObject order = p.containsKey("orderId") ? find("orders", o -> str(o, "id").equals(p.get("orderId")) && str(o, "bookerId").equals(myId)) : null;
		if (p.containsKey("orderId") && order == null) return state(504);
		switch (call) {
		case "versionController/getConsumerAppVersion": {
			JsonObject v = data.getAsJsonObject("version").deepCopy();
			v.addProperty("downloadURL", url(str(v, "downloadURL")));
			return ok(v);
		}
		case "orderController/publishOrderWithoutAudio":
		case "orderController/publishOrder": {
			JsonObject o;
			try {
				o = JsonParser.parseString(p.get("orderJson")).getAsJsonObject();
			} catch (RuntimeException e) {
				return state(506);
			}
			o.remove("booker");
			o.addProperty("id", String.valueOf(nextId++));
			o.addProperty("bookerId", myId);
			o.addProperty("status", "ORDER_REQUESTED");
			o.addProperty("createDate", System.currentTimeMillis());
			o.add("staffs", new JsonArray());
			if (call.endsWith("publishOrder")) {
				byte[] audio = files.get("audioFile");
				if (audio == null) return state(506);
				String name = "audio_" + str(o, "id") + ".mp3";
				uploads.put(name, audio);
				o.addProperty("fileURL", "/Arrive/files/" + name);
			}
			data.getAsJsonArray("orders").add(o);
			return ok(orderOut(o));
		}
		case "orderController/getMyOrders": {
			JsonArray r = new JsonArray();
			for (JsonObject o : page(list("orders", o -> str(o, "bookerId").equals(myId) && str(o, "status").equals(p.get("status"))), "createDate", p)) {
				r.add(orderOut(o));
			}
			return ok(r);
		}
		case "orderController/getOrderReceiver": {
			List<String> ids = new ArrayList<String>();
			if (order.has("receiverId")) ids.add(str(order, "receiverId"));
			for (JsonElement e : order.getAsJsonArray("staffs")) {
				if (!ids.contains(e.getAsString())) ids.add(e.getAsString());
			}
			JsonArray staffs = new JsonArray();
			for (String id : ids) {
				JsonObject c = find("accounts", a -> str(a, "id").equals(id));
				JsonObject d = new JsonObject();
				d.addProperty("driverName", str(c, "driverName"));
				d.addProperty("headImg", url(str(c, "headImg")));
				d.add("registerDate", c.get("registerDate"));
				d.add("account", pick(c, "id", "account", "roleType"));
				JsonObject s = new JsonObject();
				s.add("driver", d);
				staffs.add(s);
			}
			JsonObject r = new JsonObject();
			r.add("order", orderOut(order));
			r.add("staffs", staffs);
			return ok(r);
		}
		case "orderController/choiceReceiver": {
			if (!str(order, "status").equals("WAIT_FOR_CHOICE")) return state(505);
			String rid = p.get("receiverId");
			boolean took = false;
			for (JsonElement e : order.getAsJsonArray("staffs")) took |= e.getAsString().equals(rid);
			if (!took) return state(506);
			order.addProperty("receiverId", rid);
			order.addProperty("status", "WAIT_FOR_PAY");
			return ok(orderOut(order));
		}
		case "orderController/rePublishOrder": {
			String s = str(order, "status");
			if (!s.equals("ORDER_REQUESTED") && !s.equals("ORDER_OVERDUE")) return state(505);
			order.addProperty("status", "ORDER_REQUESTED");
			order.addProperty("createDate", System.currentTimeMillis());
			order.add("staffs", new JsonArray());
			order.remove("receiverId");
			return state(0);
		}
		case "orderController/cancelOrder": {
			String s = str(order, "status");
			if (PAID.contains(s)) return state(512);
			if (s.equals("ORDER_OVERDUE") || s.equals("ORDER_BEEN_CANCELED")) return state(505);
			order.addProperty("status", "ORDER_BEEN_CANCELED");
			return state(0);
		}
		case "payController/enSurePay": {
			if (!str(order, "status").equals("WAIT_FOR_PAY")) return state(505);
			if (!str(me, "payPassword").equals(p.get("payPassword"))) return state(509);
			double amount = order.get("price").getAsDouble();
			JsonObject coupon = null;
			String cid = p.get("userCouponId");
			if (!empty(cid)) {
				coupon = find("coupons", c -> str(c, "accountId").equals(myId) && str(c.getAsJsonObject("coupon"), "id").equals(cid) && usable(c));
				if (coupon == null) return state(511);
				amount = Math.max(0, amount - coupon.getAsJsonObject("coupon").get("money").getAsDouble());
			}
			double balance = me.get("balance").getAsDouble();
			if (balance < amount) return state(510);
			me.addProperty("balance", balance - amount);
			if (coupon != null) coupon.addProperty("used", false);
			JsonObject t = new JsonObject();
			t.addProperty("accountId", myId);
			t.addProperty("tradeType", "订单支付");
			t.addProperty("money", amount);
			t.addProperty("tradeDate", System.currentTimeMillis());
			data.getAsJsonArray("trades").add(t);
			order.addProperty("status", "ORDER_PAIED");
			return state(0);
		}
		case "balanceController/getBalance":
			return ok(me.get("balance"));
		case "tradeRecordController/getTradeRecords": {
			JsonArray r = new JsonArray();
			for (JsonObject t : page(list("trades", t -> str(t, "accountId").equals(myId)), "tradeDate", p)) {
				r.add(pick(t, "tradeType", "money", "tradeDate"));
			}
			return ok(r);
		}
		case "userCouponController/getUserCoupons":
		case "userCouponController/getCouponOfPay": {
			List<JsonObject> l = list("coupons", c -> str(c, "accountId").equals(myId) && (call.endsWith("getUserCoupons") || usable(c)));
			JsonArray r = new JsonArray();
			for (JsonObject c : call.endsWith("getUserCoupons") ? page(l, null, p) : l) {
				JsonObject o = pick(c, "used", "coupon");
				JsonObject cp = o.getAsJsonObject("coupon");
				cp.addProperty("overdue", cp.get("overdue").getAsBoolean() || cp.get("overdueDate").getAsLong() < System.currentTimeMillis());
				r.add(o);
			}
			return ok(r);
		}
		case "invitationCodeController/getInvitationCode":
			return ok(me.get("invitationCode"));
		case "invitationCodeController/acceptInvite": {
			String code = p.get("code");
			if (str(me, "invitationCode").equals(code)) return state(507);
			if (me.has("acceptedCode")) return state(528);
			if (find("accounts", a -> str(a, "invitationCode").equals(code)) == null) return state(508);
			me.addProperty("acceptedCode", code);
			return state(0);
		}
		case "locationController/getAroundDrivers": {
			double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
			JsonArray r = new JsonArray();
			for (JsonObject c : list("accounts", a -> a.has("latitude"))) {
				double la = c.get("latitude").getAsDouble(), lo = c.get("longitude").getAsDouble();
				double h = Math.pow(Math.sin(Math.toRadians(la - lat) / 2), 2)
						+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(la)) * Math.pow(Math.sin(Math.toRadians(lo - lon) / 2), 2);
				if (2 * 6371.0 * Math.asin(Math.sqrt(h)) <= 5) {
					JsonObject l = new JsonObject();
					l.addProperty("accountId", str(c, "id"));
					l.addProperty("latitude", la);
					l.addProperty("longitude", lo);
					r.add(l);
				}
			}
			return ok(r);
		}
		case "evaluateController/getStaffEvaluateRecords": {
			JsonArray r = new JsonArray();
			for (JsonObject c : page(list("comments", c -> str(c, "courierId").equals(p.get("accountId"))), "evaluateDate", p)) {
				r.add(pick(c, "account", "content", "evaluateDate"));
			}
			return ok(r);
		}
		case "evaluateController/addEvaluate": {
			JsonArray staffs = order.getAsJsonArray("staffs");
			String courier = order.has("receiverId") ? str(order, "receiverId") : staffs.size() > 0 ? staffs.get(0).getAsString() : null;
			if (courier == null || empty(p.get("content"))) return state(506);
			JsonObject c = new JsonObject();
			c.addProperty("courierId", courier);
			c.addProperty("account", str(me, "account"));
			c.addProperty("content", p.get("content"));
			c.addProperty("evaluateDate", System.currentTimeMillis());
			data.getAsJsonArray("comments").add(c);
			return state(0);
		}
		}
		return null;
	}

	// the order as the app reads it (OrderEntry)
	private JsonObject orderOut(JsonObject o) {
		JsonObject r = pick(o, "status", "volume", "goodsName", "carType", "dateOfArrival", "remark", "bookerName", "receiverName",
				"startPointDetail", "destinationDetail");
		for (String k : new String[] { "id", "price", "number", "weight", "homeDeliveryFee" }) {
			if (o.has(k) && !o.get(k).isJsonNull()) r.addProperty(k, o.get(k).getAsJsonPrimitive().isNumber()
					? new BigDecimal(o.get(k).getAsString()).stripTrailingZeros().toPlainString() : o.get(k).getAsString());
		}
		if (o.has("fileURL")) r.addProperty("fileURL", url(str(o, "fileURL")));
		for (String k : new String[] { "pickUpImgs", "orderFinishImgs" }) {
			if (o.has(k)) {
				List<String> urls = new ArrayList<String>();
				for (JsonElement e : o.getAsJsonArray(k)) urls.add(url(e.getAsString()));
				r.addProperty(k, String.join(",", urls));
			}
		}
		if (o.has("receiverId")) r.add("receiver", pick(find("accounts", a -> str(a, "id").equals(str(o, "receiverId"))), "id", "account", "roleType"));
		return r;
	}

	private boolean usable(JsonObject c) {
		JsonObject cp = c.getAsJsonObject("coupon");
		return c.get("used").getAsBoolean() && !cp.get("overdue").getAsBoolean() && cp.get("overdueDate").getAsLong() > System.currentTimeMillis();
	}

	private List<JsonObject> list(String name, Predicate<JsonObject> f) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonElement e : data.getAsJsonArray(name)) {
			if (f.test(e.getAsJsonObject())) r.add(e.getAsJsonObject());
		}
		return r;
	}

	private JsonObject find(String name, Predicate<JsonObject> f) {
		List<JsonObject> l = list(name, f);
		return l.isEmpty() ? null : l.get(0);
	}

	// newest first by dateKey (when given), 5 a page, pageIndex from 1
	private static List<JsonObject> page(List<JsonObject> l, String dateKey, Map<String, String> p) {
		if (dateKey != null) l.sort(Comparator.comparingLong((JsonObject o) -> o.get(dateKey).getAsLong()).reversed());
		int from = (Integer.parseInt(p.getOrDefault("pageIndex", "1")) - 1) * 5;
		return from < 0 || from >= l.size() ? new ArrayList<JsonObject>() : l.subList(from, Math.min(from + 5, l.size()));
	}

	private static JsonObject pick(JsonObject o, String... keys) {
		JsonObject r = new JsonObject();
		for (String k : keys) {
			if (o.has(k)) r.add(k, o.get(k).deepCopy());
		}
		return r;
	}

	private static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private String url(String path) {
		return path.isEmpty() || path.startsWith("http") ? path : base() + path;
	}

	private static JsonObject state(int state) {
		JsonObject r = new JsonObject();
		r.addProperty("state", state);
		return r;
	}

	private static JsonObject ok(JsonElement value) {
		JsonObject r = state(0);
		r.add("response_data_key", value);
		return r;
	}

	private void file(HttpExchange ex, String name) throws IOException {
		byte[] bytes;
		synchronized (this) {
			bytes = uploads.get(name);
		}
		if (bytes == null) {
			InputStream in = resource("files/" + name);
			if (in == null) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			bytes = in.readAllBytes();
			in.close();
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, type, bytes);
			return;
		}
		// Only one range with a numeric start is read here. HTTP also allows a suffix form such as
		// bytes=-500, meaning the last 500 bytes, and comma-separated lists of ranges. This
		// parsing handles neither: an empty start makes Integer.parseInt throw, and a list leaves
		// a comma in the end value.
		String[] ab = range.substring(6).split("-", -1);
		int a = Integer.parseInt(ab[0].trim());
		int b = ab[1].trim().isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(ab[1].trim()), bytes.length - 1);
		if (a >= bytes.length || a > b) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			send(ex, 416, type, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + bytes.length);
		send(ex, 206, type, Arrays.copyOfRange(bytes, a, b + 1));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2); // drop the CRLF before the delimiter
				String name = attr(head, "name");
				if (name != null) {
					if (attr(head, "filename") != null) files.put(name, value);
					else p.put(name, new String(value, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	/**
	 * A parameter is found only when written exactly as "; key=\"value\"", and null is returned
	 * otherwise. The multipart format also allows unquoted values and other spacing around the
	 * semicolon.
	 */
	private static String attr(String head, String key) {
		int i = head.indexOf("; " + key + "=\"");
		if (i < 0) return null;
		int s = i + key.length() + 4;
		return head.substring(s, head.indexOf('"', s));
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
