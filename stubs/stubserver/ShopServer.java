// Stand-in for the shop's back-end API server (../shared/api.md): every endpoint under /youMeng/api and the images, kept in memory from seed.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopServer {
	private static final String API = "/youMeng/api";
	private static final Set<String> PUBLIC = Set.of("/casUser/login", "/casUser/getAuthCode", "/casUser/register",
			"/casUser/findPassword", "/region/getRegionList", "/region/getRegionByLngLat", "/region/GetRegionByPid",
			"/store/getStoreList", "/store/getStroeDetail", "/store/getGoodsList", "/goodsCategory/getGoodsCategory",
			"/goodsCategory/getGoodsBrand", "/goodsContent/getGoodsSku", "/goodsContent/getGoodsSkuByProperty",
			"/comment/getComments");
	private static ShopServer shared;

	private final HttpServer http;
	private final Random random = new Random();
	private final Map<String, String> sessions = new HashMap<>(), codes = new HashMap<>(), lastCodes = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private JSONObject db;
	private long nextId;

	/** A business error, replied as {status, msg}. */
	private static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}

	public static synchronized ShopServer shared() {
		if (shared == null) {
			try {
				shared = new ShopServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return shared;
	}

	private ShopServer() throws IOException {
		reset();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String imageUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public String apiUrl() {
		return imageUrl() + API;
	}

	public synchronized void reset() {
		try (InputStream in = ShopServer.class.getResourceAsStream("seed.json")) {
			db = new JSONObject(new String(in.readAllBytes(), UTF_8));
			// tables written as {"cols": [...], "rows": [[...]]} become arrays of objects
			JSONArray names = db.names();
			for (int n = 0; n < names.length(); n++) {
				String name = names.getString(n);
				JSONObject table = db.optJSONObject(name);
				if (table == null)
					continue;
				JSONArray cols = table.getJSONArray("cols"), rows = table.getJSONArray("rows"), list = new JSONArray();
				for (int i = 0; i < rows.length(); i++) {
					JSONObject o = new JSONObject();
					for (int c = 0; c < cols.length(); c++)
						o.put(cols.getString(c), rows.getJSONArray(i).get(c));
					list.put(o);
				}
				db.put(name, list);
			}
			sessions.clear();
			codes.clear();
			lastCodes.clear();
			uploads.clear();
			nextId = 100000;
			for (int i = 0; i < t("orders").length(); i++)
				complete(t("orders").getJSONObject(i));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized String lastAuthCode(String phone) {
		return lastCodes.get(phone);
	}

	/** The stored row of a user (password, avatar, ...), for tests. */
	public synchronized JSONObject user(String username) {
		return find(t("users"), "username", username);
	}

	/** A stored table (stores, discounts, ...), for tests to change the data a screen is sent. */
	public synchronized JSONArray table(String name) {
		return t(name);
	}

	/** The stored row of an order (complaint, contact, ...), for tests. */
	public synchronized JSONObject order(String orderNumber) {
		return find(t("orders"), "orderNumber", orderNumber);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] in = ex.getRequestBody().readAllBytes(), out;
		String path = ex.getRequestURI().getPath();
		synchronized (this) {
			if (path.startsWith(API + "/")) {
				String reply;
				try {
					Matcher m = Pattern.compile("SID=(\\w+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
					JSONObject body, data;
					try {
						body = new JSONObject(new String(in, UTF_8));
					} catch (JSONException e) {
						body = new JSONObject();
					}
					data = call(path.substring(API.length()), body, ex, in, m.find() ? m.group(1) : "");
					reply = "{\"status\":0,\"msg\":\"\"" + (data == null ? "" : ",\"data\":" + data) + "}";
				} catch (Fail f) {
					reply = "{\"status\":" + f.status + ",\"msg\":" + JSONObject.quote(f.getMessage()) + "}";
				} catch (Exception e) {
					e.printStackTrace();
					reply = "{\"status\":1,\"msg\":" + JSONObject.quote("服务器错误：" + e) + "}";
				}
				out = reply.getBytes(UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			} else {
				out = uploads.get(path);
				if (out == null && path.startsWith("/img/")) {
					try (InputStream img = ShopServer.class.getResourceAsStream(path.substring(1))) {
						out = img == null ? null : img.readAllBytes();
					}
				}
				ex.getResponseHeaders().set("Content-Type", "image/png");
			}
		}
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		if (out != null)
			ex.getResponseBody().write(out);
		ex.close();
	}

	/** Runs one endpoint; returns the reply's data (null: no data) or throws Fail. */
	private JSONObject call(String path, JSONObject b, HttpExchange ex, byte[] raw, String sid) throws Exception {
		String u = sessions.get(sid);
		JSONObject me = find(t("users"), "username", u), ok = new JSONObject();
		if (me == null && !PUBLIC.contains(path))
			throw new Fail(2, "请先登录");
		switch (path) {
		case "/casUser/login": {
			JSONObject user = find(t("users"), "username", s(b, "username"));
			if (user == null || !user.optString("password").equals(s(b, "password")))
				throw fail("用户名或密码错误");
			String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			sessions.put(id, user.optString("username"));
			ex.getResponseHeaders().add("Set-Cookie", "SID=" + id + "; Path=/");
			return ok.put("user", userJson(user));
		}
		case "/casUser/getAuthCode": {
			String phone = s(b, "phone"), type = s(b, "authCodeType");
			if (!has(phone))
				throw fail("请输入手机号");
			boolean known = find(t("users"), "username", phone) != null;
			if ("2".equals(type) && known)
				throw fail("该手机号已注册");
			if ("3".equals(type) && !known)
				throw fail("该手机号未注册");
			String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
			codes.put(phone + "/" + type, code);
			lastCodes.put(phone, code);
			System.out.println("ShopServer: auth code " + code + " for " + phone + " (type " + type + ")");
			return ok;
		}
		case "/casUser/register": {
			String phone = s(b, "username"), number = s(b, "storeNumber");
			if (find(t("users"), "username", phone) != null)
				throw fail("该手机号已注册");
			JSONObject user = new JSONObject().put("username", phone).put("password", s(b, "password"))
					.put("nickname", phone).put("avatar", "/img/gray.png");
			if (has(number))
				user.put("storeId", need(find(t("stores"), "storeNumber", number), "店铺编号不存在").optString("storeId"));
			useCode(phone, "2", s(b, "authCode"));
			t("users").put(user);
			return ok;
		}
		case "/casUser/findPassword": {
			JSONObject user = need(find(t("users"), "username", s(b, "mobile")), "该手机号未注册");
			useCode(s(b, "mobile"), "3", s(b, "authCode"));
			user.put("password", s(b, "password"));
			return ok;
		}
		case "/casUser/changePassword":
			if (!me.optString("password").equals(s(b, "oldPassword")))
				throw fail("原密码错误");
			me.put("password", s(b, "newPassword"));
			return ok;
		case "/casUser/updateAvatar": {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
			byte[] file = null;
			if (m.find())
				for (String part : new String(raw, ISO_8859_1).split(Pattern.quote("--" + m.group(1)))) {
					int head = part.indexOf("\r\n\r\n");
					if (head > 0 && part.substring(0, head).contains("name=\"files\""))
						file = part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1);
				}
			if (file == null)
				throw fail("请选择图片");
			String image = "/upload/" + id() + ".png";
			uploads.put(image, file);
			me.put("avatar", image);
			return ok;
		}
		case "/casUser/updateCasUser": {
			JSONObject changes = b.optJSONObject("user");
			if (changes != null)
				for (Iterator<String> it = changes.keys(); it.hasNext();) {
					String key = it.next();
					me.put(key, changes.get(key));
				}
			return ok;
		}
		case "/casUser/getCasUser":
			return ok.put("user", userJson(me));
		case "/casUser/logout":
			sessions.remove(sid);
			return ok;

		case "/region/getRegionList": {
			TreeMap<String, JSONArray> groups = new TreeMap<>();
			for (JSONObject city : rows(t("regions"), r -> r.has("letterName")))
				groups.computeIfAbsent(city.optString("letterName"), k -> new JSONArray()).put(pick(city, "regionId", "regionName"));
			JSONArray list = new JSONArray();
			for (Map.Entry<String, JSONArray> e : groups.entrySet())
				list.put(new JSONObject().put("letterName", e.getKey()).put("regions", e.getValue()));
			return ok.put("regions", list);
		}
		case "/region/getRegionByLngLat": {
			double[] at = lngLat(b);
			JSONObject best = null;
			double nearest = 100000; // metres: farther than this from every city centre is no city
			for (JSONObject city : rows(t("regions"), r -> r.has("letterName") && at != null))
				if (distance(at, city) < nearest) {
					nearest = distance(at, city);
					best = city;
				}
			if (best == null) // no fix or no city near it: the client shows "无法定位"
				throw fail("无法定位");
			return pick(best, "regionId", "regionName");
		}
		case "/region/GetRegionByPid": {
			String pid = s(b, "pid");
			JSONArray list = new JSONArray();
			for (JSONObject r : rows(t("regions"), r -> r.optString("pid").equals(pid)))
				list.put(pick(r, "regionId", "regionName"));
			return ok.put("regions", list);
		}

		case "/store/getStoreList": {
			String region = s(b, "regionId"), key = s(b, "key");
			double[] at = lngLat(b);
			List<JSONObject> stores = rows(t("stores"), st -> (!has(region) || st.optString("regionId").equals(region))
					&& (!has(key) || st.optString("storeName").contains(key) || st.optString("storeNumber").contains(key)));
			stores.sort(Comparator.comparingDouble(st -> at == null ? 0 : distance(at, st)));
			JSONArray list = new JSONArray();
			for (JSONObject st : stores)
				list.put(pick(st, "storeId", "storeName", "storeNumber", "imageUrl").put("distance", at == null ? 0 : Math.round(distance(at, st))));
			return ok.put("stores", list);
		}
		case "/store/getStroeDetail": {
			JSONObject st = need(find(t("stores"), "storeId", s(b, "storeId")), "店铺不存在");
			return new JSONObject(st.toString()).put("isFavorite", favorite(u, "4", st.optString("storeId")) == null ? 0 : 1);
		}
		case "/store/getGoodsList": {
			String storeId = s(b, "storeId"), type = s(b, "type"), category = s(b, "categoryId"), brand = s(b, "brandId"),
					low = s(b, "priceStart"), high = s(b, "priceEnd");
			JSONObject st = need(find(t("stores"), "storeId", storeId), "店铺不存在");
			JSONArray members = "1".equals(type) ? need(find(st.optJSONArray("promotion"), "promotionId", s(b, "promotionId")), "活动不存在").optJSONArray("skuIds")
					: "2".equals(type) ? need(find(st.optJSONArray("popularizes"), "id", s(b, "popularizesId")), "活动不存在").optJSONArray("skuIds") : null;
			List<JSONObject> goods = rows(t("storeGoods"), g -> {
				JSONObject p = product(sku(g.optString("skuId")));
				double price = g.optDouble("price");
				return g.optString("storeId").equals(storeId) && (members == null || contains(members, g.optString("skuId")))
						&& (!has(category) || p.optString("categoryId").equals(category)) && (!has(brand) || p.optString("brandId").equals(brand))
						&& (!has(low) || price >= Double.parseDouble(low)) && (!has(high) || price <= Double.parseDouble(high));
			});
			// "1" = descending, "2" = ascending; price first, then sales
			Comparator<JSONObject> byPrice = Comparator.comparingDouble(g -> g.optDouble("price")), bySales = Comparator.comparingInt(g -> g.optInt("dealNum"));
			goods.sort(("1".equals(s(b, "orderByPrice")) ? byPrice.reversed() : byPrice).thenComparing("1".equals(s(b, "orderBySales")) ? bySales.reversed() : bySales));
			JSONArray list = new JSONArray();
			for (JSONObject g : page(goods, b, 100)) {
				JSONObject sku = sku(g.optString("skuId"));
				list.put(new JSONObject().put("skuId", g.optString("skuId")).put("name", skuName(sku)).put("price", g.optString("price")).put("image", image(sku)));
			}
			return ok.put("goodsList", list);
		}
		case "/goodsCategory/getGoodsCategory":
			return ok.put("goodsCategory", t("categories"));
		case "/goodsCategory/getGoodsBrand":
			return ok.put("goodsBrand", t("brands"));
		case "/goodsContent/getGoodsSku":
			return goodsReply(need(storeGoods(s(b, "storeId"), s(b, "skuId")), "商品不存在"), u);
		case "/goodsContent/getGoodsSkuByProperty": {
			String contentId = s(b, "contentId");
			JSONArray wanted = b.optJSONArray("skuProperty");
			for (JSONObject sku : rows(t("skus"), k -> k.optString("goodsId").equals(contentId))) {
				boolean match = true;
				for (int i = 0; wanted != null && i < wanted.length(); i++) {
					String value = s(wanted.getJSONObject(i), "propertyValueId");
					match &= !has(value) || contains(sku.optJSONArray("values"), value);
				}
				JSONObject g = storeGoods(s(b, "storeId"), sku.optString("skuId"));
				if (match && g != null)
					return goodsReply(g, u);
			}
			throw fail("该规格的商品暂无销售");
		}

		case "/comment/getComments":
			return ok.put("comment", new JSONArray(page(comments(s(b, "goodsId"), s(b, "storeId")), b, 100)));
		case "/comment/addComment": {
			JSONObject order = myOrder(u, "orderId", s(b, "orderId")), st = find(t("stores"), "storeId", order.optString("storeId"));
			JSONArray ids = b.optJSONArray("goodsIds"), texts = b.optJSONArray("content");
			for (int i = 0; ids != null && i < ids.length(); i++)
				if (texts != null && has(s(texts, i)))
					t("comments").put(new JSONObject().put("userid", u).put("nickname", me.optString("nickname")).put("avatar", me.optString("avatar"))
							.put("content", s(texts, i)).put("ctime", now()).put("goodsId", s(ids, i)).put("storeId", st.optString("storeId"))
							.put("orderId", order.optString("orderId")));
			order.put("commentStatus", 1);
			for (String k : new String[] { "storeAttitude", "storeVelocity", "storeDescribe" })
				if (has(s(b, k)))
					st.put(k, Math.round((st.optInt(k) + Integer.parseInt(s(b, k))) / 2f));
			return ok;
		}

		case "/casUserFavorite/addFavorite": {
			String type = s(b, "type"), content = s(b, "content");
			need("4".equals(type) ? find(t("stores"), "storeId", content) : find(t("storeGoods"), "storeGoodsId", content), "收藏的内容不存在");
			if (favorite(u, type, content) == null)
				t("favorites").put(new JSONObject().put("username", u).put("type", type).put("content", content));
			return ok;
		}
		case "/casUserFavorite/deleteFavorite":
			remove(t("favorites"), favorite(u, s(b, "type"), s(b, "content")));
			return ok;
		case "/casUserFavorite/getFavorites": {
			String type = s(b, "type");
			List<JSONObject> favorites = rows(t("favorites"), f -> f.optString("username").equals(u) && f.optString("type").equals(type));
			Collections.reverse(favorites);
			JSONArray list = new JSONArray();
			for (JSONObject f : favorites) {
				String content = f.optString("content");
				if ("4".equals(type)) {
					JSONObject st = find(t("stores"), "storeId", content);
					list.put(new JSONObject().put("content", content).put("name", st.optString("storeName")).put("image", st.optString("imageUrl")));
				} else {
					JSONObject g = find(t("storeGoods"), "storeGoodsId", content), sku = sku(g.optString("skuId"));
					list.put(pick(g, "skuId", "storeId", "price").put("content", content).put("name", skuName(sku)).put("image", image(sku)));
				}
			}
			return ok.put("favorites", list);
		}

		case "/btsCart/addToCart": {
			JSONObject g = need(storeGoods(s(b, "storeId"), s(b, "skuId")), "商品不存在");
			JSONObject line = first(rows(t("carts"), c -> c.optString("username").equals(u) && c.optString("storeId").equals(g.optString("storeId"))
					&& c.optString("skuId").equals(g.optString("skuId"))));
			int quantity = num(s(b, "quantity"), 1) + (line == null ? 0 : line.optInt("quantity"));
			if (quantity > g.optInt("stock"))
				throw fail("库存不足");
			if (line == null)
				t("carts").put(line = new JSONObject().put("cartId", id()).put("username", u).put("storeId", g.optString("storeId"))
						.put("skuId", g.optString("skuId")).put("isCheck", 0));
			line.put("quantity", quantity);
			return ok;
		}
		case "/btsCart/cartSelect": {
			String cartId = s(b, "cartId"), storeId = s(b, "storeId");
			if (has(cartId)) {
				JSONObject line = myCart(u, cartId);
				line.put("isCheck", line.optInt("isCheck") == 0 ? 1 : 0);
			} else if (has(storeId)) {
				List<JSONObject> lines = rows(t("carts"), c -> c.optString("username").equals(u) && c.optString("storeId").equals(storeId));
				boolean all = lines.stream().allMatch(c -> c.optInt("isCheck") == 0);
				for (JSONObject c : lines)
					c.put("isCheck", all ? 1 : 0);
			}
			return cart(u);
		}
		case "/btsCart/modifyCart": {
			JSONObject line = myCart(u, s(b, "cartId"));
			int quantity = line.optInt("quantity") + num(s(b, "quantity"), 0);
			if (quantity < 1)
				throw fail("数量不能少于1");
			if (quantity > storeGoods(line.optString("storeId"), line.optString("skuId")).optInt("stock"))
				throw fail("库存不足");
			line.put("quantity", quantity);
			return cart(u);
		}
		case "/btsCart/deleteCart":
			for (JSONObject c : rows(t("carts"), c -> c.optString("username").equals(u) && c.optInt("isCheck") == 0))
				remove(t("carts"), c);
			return cart(u);

		case "/casUserConsignee/getConsignees": {
			JSONArray list = new JSONArray();
			for (JSONObject c : myAddresses(u))
				list.put(address(c));
			return ok.put("consignees", list);
		}
		case "/casUserConsignee/getDefaultConsignee": {
			List<JSONObject> list = myAddresses(u);
			return list.isEmpty() ? null : ok.put("consignee", address(list.get(0)));
		}
		case "/casUserConsignee/addConsignee":
			t("consignees").put(editAddress(new JSONObject().put("consigneeId", id()).put("username", u).put("isDefault", myAddresses(u).isEmpty()), b));
			return ok;
		case "/casUserConsignee/modifyConsignee":
			editAddress(myAddress(u, s(b, "consigneeId")), b);
			return ok;
		case "/casUserConsignee/deleteConsignee": {
			JSONObject c = myAddress(u, s(b, "consigneeId"));
			remove(t("consignees"), c);
			List<JSONObject> rest = myAddresses(u);
			if (c.optBoolean("isDefault") && !rest.isEmpty())
				rest.get(0).put("isDefault", true);
			return ok;
		}
		case "/casUserConsignee/setDefaultConsignee": {
			JSONObject c = myAddress(u, s(b, "consigneeId"));
			for (JSONObject other : myAddresses(u))
				other.put("isDefault", other == c);
			return address(c);
		}

		case "/discount/getDiscountList": {
			JSONArray list = new JSONArray();
			for (JSONObject d : rows(t("discounts"), d -> d.optLong("end") >= now()))
				list.put(pick(d, "discountId", "name", "faceValue", "scopeTime").put("got", held(u, d.optString("discountId")) == null ? 0 : 1));
			return ok.put("discounts", list);
		}
		case "/discount/getDiscount": {
			JSONObject d = need(find(t("discounts"), "discountId", s(b, "discountId")), "优惠券不存在");
			if (d.optLong("end") < now())
				throw fail("优惠券已过期");
			if (held(u, d.optString("discountId")) != null)
				throw fail("您已领取过该优惠券");
			t("userDiscounts").put(new JSONObject().put("username", u).put("discountId", d.optString("discountId")).put("used", 0));
			return ok;
		}
		case "/discount/getMyDiscountList":
		case "/discount/getMyHistoryDiscountList": {
			boolean history = path.endsWith("HistoryDiscountList");
			JSONArray list = new JSONArray();
			for (JSONObject held : rows(t("userDiscounts"), h -> h.optString("username").equals(u))) {
				JSONObject d = find(t("discounts"), "discountId", held.optString("discountId"));
				if ((held.optInt("used") == 1 || d.optLong("end") < now()) == history)
					list.put(pick(d, "discountId", "name", "faceValue", "scopeTime"));
			}
			return ok.put("discounts", list);
		}

		case "/btsOrder/createOrder":
		case "/btsOrder/fastCreate": {
			String storeId = s(b, "storeId"), discountId = s(b, "discountId"), time = s(b, "deliveryTime");
			JSONObject address = need(find(myAddresses(u), "consigneeId", s(b, "consigneeId")), "请选择收货地址"), coupon = null;
			List<JSONObject> lines = path.endsWith("fastCreate") ? new ArrayList<>()
					: rows(t("carts"), c -> c.optString("username").equals(u) && c.optString("storeId").equals(storeId) && c.optInt("isCheck") == 0);
			JSONArray items = new JSONArray();
			if (path.endsWith("fastCreate"))
				items.put(new JSONObject().put("skuId", need(storeGoods(storeId, s(b, "skuId")), "商品不存在").optString("skuId")).put("buyNum", num(s(b, "buyNum"), 1)));
			for (JSONObject c : lines)
				items.put(new JSONObject().put("skuId", c.optString("skuId")).put("buyNum", c.optInt("quantity")));
			if (items.length() == 0)
				throw fail("请选择要结算的商品");
			if (has(discountId)) {
				coupon = held(u, discountId);
				if (coupon == null || coupon.optInt("used") == 1 || find(t("discounts"), "discountId", discountId).optLong("end") < now())
					throw fail("优惠券不可用");
			}
			int payType = num(s(b, "payType"), 1);
			JSONObject order = new JSONObject().put("username", u).put("storeId", storeId).put("consigneeId", address.optString("consigneeId"))
					.put("payType", payType).put("status", payType == 3 ? 4 : 2).put("ctime", now()).put("remark", has(s(b, "remark")) ? s(b, "remark") : "")
					.put("items", items);
			if (payType == 3) // cash on delivery counts as paid when ordered
				order.put("payTime", order.getLong("ctime"));
			if (has(time))
				order.put("deliveryTime", Long.parseLong(time));
			if (coupon != null) {
				coupon.put("used", 1);
				order.put("discountId", discountId);
			}
			t("orders").put(complete(order));
			for (JSONObject c : lines)
				remove(t("carts"), c);
			return ok.put("order", order);
		}
		case "/btsOrder/getOrderlist": {
			String filter = s(b, "status");
			List<JSONObject> orders = rows(t("orders"), o -> o.optString("username").equals(u) && statusMatches(filter, o.optInt("status")));
			orders.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("ctime")).reversed());
			return ok.put("orders", new JSONArray(page(orders, b, 10)));
		}
		case "/btsOrder/getOrderInfo":
			return ok.put("order", myOrder(u, "orderId", s(b, "orderId")));
		case "/btsOrder/cancelOrder": {
			JSONObject order = myOrder(u, "orderNumber", s(b, "orderNumber"));
			if (order.optInt("status") < 3 || order.optInt("status") > 4) // awaiting shipment only: a cancelled order shows its pay time
				throw fail("该订单不能取消");
			order.put("status", 6).put("cancelTime", now());
			return ok;
		}
		case "/btsOrder/confirmReceive": {
			JSONObject order = myOrder(u, "orderNumber", s(b, "orderNumber"));
			if (order.optInt("status") != 5)
				throw fail("该订单不能确认收货");
			order.put("status", 1).put("dealTime", now());
			JSONArray items = order.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject g = storeGoods(order.optString("storeId"), items.getJSONObject(i).optString("skuId"));
				g.put("dealNum", g.optInt("dealNum") + items.getJSONObject(i).optInt("buyNum"));
			}
			return ok;
		}
		case "/btsOrder/afterSaleOrder": {
			JSONObject order = myOrder(u, "orderNumber", s(b, "orderNumber"));
			boolean whole = "1".equals(s(b, "type"));
			if (order.optInt("status") != 1 && order.optInt("status") != 7)
				throw fail("该订单不能申请售后");
			JSONArray items = order.getJSONArray("items");
			List<JSONObject> hit = new ArrayList<>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				if (whole ? item.optInt("isCoupon") != 1 : item.optString("skuId").equals(s(b, "skuId")))
					hit.add(item);
			}
			if (whole && order.optInt("returnStatus") == 2)
				throw fail("该订单已申请过售后");
			if (!whole && (hit.isEmpty() || hit.get(0).optInt("isCoupon") == 1))
				throw fail("该商品不能退货");
			if (!whole && hit.get(0).optInt("returnStatus") == 2)
				throw fail("该商品已申请过退货");
			for (JSONObject item : hit)
				item.put("returnStatus", 2);
			order.put("returnStatus", 2).put("isRefund", 1);
			return ok;
		}
		case "/btsOrder/setComplain":
			myOrder(u, "orderNumber", s(b, "orderNumber")).put("complainStatus", 0).put("complaint", has(s(b, "content")) ? s(b, "content") : "");
			return ok;
		case "/btsOrder/setUserMessage":
			myOrder(u, "orderNumber", s(b, "orderNumber")).put("contact", pick(b, "userName", "mobile", "address"));
			return ok;

		case "/pay/createPay": {
			JSONObject order = myOrder(u, "orderNumber", s(b, "orderNumber"));
			if (order.optInt("status") != 2)
				throw fail("该订单不是待付款订单");
			String number = order.optString("orderNumber");
			if (order.optInt("payType") == 1)
				return ok.put("payType", 1).put("payInfo", "out_trade_no=" + number + "&total_fee=" + order.optString("totalAmount")
						+ "&body=" + order.optString("storeName") + "&subject=" + number + "&sign_type=none");
			return ok.put("payType", order.optInt("payType")).put("prepayData", new JSONObject().put("partnerid", "stub").put("prepayid", "wx" + number)
					.put("noncestr", Long.toHexString(random.nextLong())).put("timestamp", String.valueOf(now() / 1000)).put("sign", "none").toString());
		}
		case "/version/setFeedback":
			t("feedbacks").put(new JSONObject().put("username", u).put("body", s(b, "body")).put("ctime", now()));
			return ok;
		default:
			throw fail("未知接口 " + path);
		}
	}

	// ---- helpers over the tables ----

	private JSONArray t(String table) {
		return db.optJSONArray(table);
	}

	private static List<JSONObject> rows(JSONArray table, Predicate<JSONObject> p) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; table != null && i < table.length(); i++)
			if (p.test(table.optJSONObject(i)))
				list.add(table.optJSONObject(i));
		return list;
	}

	private static JSONObject first(List<JSONObject> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private static JSONObject find(JSONArray table, String key, String value) {
		return first(rows(table, o -> o.optString(key).equals(value)));
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list)
			if (o.optString(key).equals(value))
				return o;
		return null;
	}

	private static void remove(JSONArray table, JSONObject row) {
		for (int i = 0; i < table.length(); i++)
			if (table.opt(i) == row)
				table.remove(i);
	}

	private static boolean contains(JSONArray values, String value) {
		for (int i = 0; values != null && i < values.length(); i++)
			if (values.optString(i).equals(value))
				return true;
		return false;
	}

	private static JSONObject pick(JSONObject o, String... names) throws JSONException {
		return new JSONObject(o, names);
	}

	private static <T> T need(T found, String msg) {
		if (found == null)
			throw fail(msg);
		return found;
	}

	private static Fail fail(String msg) {
		return new Fail(1, msg);
	}

	/** A request value as text; null when absent or JSON null; integral numbers without ".0". */
	private static String s(Object container, Object key) {
		Object v = container instanceof JSONObject ? ((JSONObject) container).opt((String) key) : ((JSONArray) container).opt((Integer) key);
		if (v == null || v == JSONObject.NULL)
			return null;
		if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).longValue())
			return String.valueOf(((Number) v).longValue());
		return v.toString();
	}

	private static boolean has(String v) {
		return v != null && !v.isEmpty();
	}

	private static int num(String v, int fallback) {
		try {
			return Integer.parseInt(v.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static <T> List<T> page(List<T> list, JSONObject b, int defaultSize) {
		int size = num(s(b, "pageSize"), 0), start = (Math.max(num(s(b, "pageNum"), 1), 1) - 1) * (size > 0 ? size : defaultSize);
		return list.subList(Math.min(start, list.size()), Math.min(start + (size > 0 ? size : defaultSize), list.size()));
	}

	/** Server time from the real clock (Robolectric can intercept System.currentTimeMillis calls). */
	private static long now() {
		return Instant.now().toEpochMilli();
	}

	private String id() {
		return String.valueOf(nextId++);
	}

	private static double[] lngLat(JSONObject b) {
		try {
			return new double[] { Double.parseDouble(s(b, "lng")), Double.parseDouble(s(b, "lat")) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Metres from (lng, lat) to the row's lng/lat. */
	private static double distance(double[] at, JSONObject o) {
		double la1 = Math.toRadians(at[1]), la2 = Math.toRadians(o.optDouble("lat")), dLng = Math.toRadians(o.optDouble("lng") - at[0]);
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private void useCode(String phone, String type, String code) {
		if (code == null || !code.equals(codes.get(phone + "/" + type)))
			throw fail("验证码错误");
		codes.remove(phone + "/" + type);
	}

	private JSONObject userJson(JSONObject user) throws JSONException {
		JSONObject store = find(t("stores"), "storeId", user.optString("storeId"));
		return pick(user, "username", "nickname", "avatar").put("storeName", store == null ? JSONObject.NULL : store.optString("storeName"));
	}

	private JSONObject favorite(String u, String type, String content) {
		return first(rows(t("favorites"), f -> f.optString("username").equals(u) && f.optString("type").equals(type) && f.optString("content").equals(content)));
	}

	private JSONObject held(String u, String discountId) {
		return first(rows(t("userDiscounts"), h -> h.optString("username").equals(u) && h.optString("discountId").equals(discountId)));
	}

	// ---- goods ----

	private JSONObject sku(String skuId) {
		return find(t("skus"), "skuId", skuId);
	}

	private JSONObject product(JSONObject sku) {
		return find(t("products"), "goodsId", sku.optString("goodsId"));
	}

	private JSONObject storeGoods(String storeId, String skuId) {
		return first(rows(t("storeGoods"), g -> g.optString("storeId").equals(storeId) && g.optString("skuId").equals(skuId)));
	}

	private String image(JSONObject sku) {
		return product(sku).optJSONArray("images").optString(0);
	}

	/** The SKU's [property, value] pairs in the product's property order. */
	private List<JSONObject[]> skuValues(JSONObject sku) {
		List<JSONObject[]> pairs = new ArrayList<>();
		JSONArray props = product(sku).optJSONArray("propertys");
		for (int i = 0; i < props.length(); i++) {
			JSONArray values = props.optJSONObject(i).optJSONArray("propertyValues");
			for (int j = 0; j < values.length(); j++)
				if (contains(sku.optJSONArray("values"), values.optJSONObject(j).optString("propertyValueId")))
					pairs.add(new JSONObject[] { props.optJSONObject(i), values.optJSONObject(j) });
		}
		return pairs;
	}

	private String skuName(JSONObject sku) {
		StringBuilder name = new StringBuilder(product(sku).optString("name"));
		for (JSONObject[] pair : skuValues(sku))
			name.append(' ').append(pair[1].optString("propertyValueName"));
		return name.toString();
	}

	private List<JSONObject> comments(String goodsId, String storeId) {
		List<JSONObject> list = rows(t("comments"), c -> c.optString("goodsId").equals(goodsId) && c.optString("storeId").equals(storeId));
		list.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("ctime")).reversed());
		return list;
	}

	private JSONObject goodsReply(JSONObject g, String u) throws JSONException {
		JSONObject sku = sku(g.optString("skuId")), product = product(sku), r = new JSONObject(product.toString());
		JSONArray skuPropertys = new JSONArray();
		for (JSONObject[] pair : skuValues(sku))
			skuPropertys.put(new JSONObject().put("propertyId", pair[0].optString("propertyId")).put("propertyValueId", pair[1].optString("propertyValueId")));
		List<JSONObject> comments = comments(product.optString("goodsId"), g.optString("storeId"));
		r.put("contentId", product.optString("goodsId")).put("skuId", sku.optString("skuId")).put("sku", sku.optString("sku"))
				.put("weight", sku.optString("weight")).put("name", skuName(sku)).put("skuPropertys", skuPropertys)
				.put("brand", find(t("brands"), "id", product.optString("brandId")).optString("name"))
				.put("storeGoodsId", g.optString("storeGoodsId")).put("price", g.optString("price")).put("stock", g.optInt("stock"))
				.put("dealNum", g.optInt("dealNum")).put("onSaleTime", g.optLong("onSaleTime")).put("commentNum", comments.size())
				.put("isFavorite", favorite(u, "1", g.optString("storeGoodsId")) == null ? 0 : 1);
		if (!comments.isEmpty())
			r.put("comment", comments.get(0));
		int cartNum = 0;
		for (JSONObject c : rows(t("carts"), c -> c.optString("username").equals(u)))
			cartNum += c.optInt("quantity");
		return new JSONObject().put("goodsSku", r).put("cartNum", cartNum);
	}

	// ---- cart, addresses, orders ----

	private JSONObject myCart(String u, String cartId) {
		return need(first(rows(t("carts"), c -> c.optString("username").equals(u) && c.optString("cartId").equals(cartId))), "购物车中没有该商品");
	}

	/** The user's cart grouped by store; store isCheck is 0 only when all its lines are selected. */
	private JSONObject cart(String u) throws JSONException {
		Map<String, JSONObject> stores = new LinkedHashMap<>();
		double total = 0;
		for (JSONObject c : rows(t("carts"), c -> c.optString("username").equals(u))) {
			JSONObject st = find(t("stores"), "storeId", c.optString("storeId")), sku = sku(c.optString("skuId"));
			JSONObject g = storeGoods(c.optString("storeId"), c.optString("skuId")), entry = stores.get(st.optString("storeId"));
			if (entry == null)
				stores.put(st.optString("storeId"), entry = pick(st, "storeId", "storeName", "deliveryTimes", "cost").put("showImgUrl", showImg(st))
						.put("isCheck", 0).put("carts", new JSONArray()));
			entry.getJSONArray("carts").put(pick(c, "cartId", "skuId", "isCheck").put("name", skuName(sku)).put("image", image(sku))
					.put("price", g.optString("price")).put("quantity", String.valueOf(c.optInt("quantity"))));
			if (c.optInt("isCheck") == 0)
				total += g.optDouble("price") * c.optInt("quantity");
			else
				entry.put("isCheck", 1);
		}
		return new JSONObject().put("countPrice", money(total)).put("cartList", new JSONArray(stores.values()));
	}

	private static String showImg(JSONObject store) {
		return store.optJSONArray("showImg").optJSONObject(0).optString("showImgUrl");
	}

	/** The user's addresses, the default first. */
	private List<JSONObject> myAddresses(String u) {
		List<JSONObject> list = rows(t("consignees"), c -> c.optString("username").equals(u));
		list.sort(Comparator.comparingInt(c -> c.optBoolean("isDefault") ? 0 : 1));
		return list;
	}

	private JSONObject myAddress(String u, String consigneeId) {
		return need(find(myAddresses(u), "consigneeId", consigneeId), "收货地址不存在");
	}

	private JSONObject editAddress(JSONObject c, JSONObject b) throws JSONException {
		for (String k : new String[] { "name", "mobilePhone", "address", "zipcode" })
			if (s(b, k) != null)
				c.put(k, s(b, k));
		if (has(s(b, "regionId")))
			c.put("regionId", need(find(t("regions"), "regionId", s(b, "regionId")), "请选择地区").optString("regionId"));
		return need(c.has("regionId") ? c : null, "请选择地区");
	}

	/** The consignee as the client reads it: province, city and district names from its district. */
	private JSONObject address(JSONObject c) throws JSONException {
		JSONObject r = new JSONObject(c.toString()), region = find(t("regions"), "regionId", c.optString("regionId"));
		r.remove("username");
		for (int level = 3; level >= 1; level--) {
			r.put("regionName" + level, region == null ? "" : region.optString("regionName"));
			region = region == null ? null : find(t("regions"), "regionId", region.optString("pid"));
		}
		return r;
	}

	private JSONObject myOrder(String u, String key, String value) {
		return need(first(rows(t("orders"), o -> o.optString("username").equals(u) && o.optString(key).equals(value))), "订单不存在");
	}

	/** Order list filter: "100" all, "4" both awaiting-shipment codes, "1" both completed codes. */
	private static boolean statusMatches(String filter, int status) {
		if (filter == null || "100".equals(filter))
			return true;
		if ("4".equals(filter))
			return status == 3 || status == 4;
		if ("1".equals(filter))
			return status == 1 || status == 11;
		return filter.equals(String.valueOf(status));
	}

	/** Fills an order's derived fields: store, consignee snapshot, item names and prices, amounts, default flags. */
	private JSONObject complete(JSONObject o) throws JSONException {
		JSONObject st = find(t("stores"), "storeId", o.optString("storeId"));
		if (!o.has("orderId")) {
			String id = id();
			o.put("orderId", id).put("orderNumber", "YM" + id);
		}
		double total = st.optInt("cost");
		JSONArray items = o.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i), sku = sku(item.optString("skuId")), g = storeGoods(st.optString("storeId"), sku.optString("skuId"));
			item.put("contentId", sku.optString("goodsId")).put("goodsName", skuName(sku)).put("goodsImage", image(sku))
					.put("buyPrice", g.optString("price")).put("returnStatus", item.optInt("returnStatus")).put("isCoupon", item.optInt("isCoupon"));
			total += g.optDouble("price") * item.optInt("buyNum");
		}
		if (o.has("discountId"))
			total -= find(t("discounts"), "discountId", o.optString("discountId")).optDouble("faceValue");
		return o.put("storeName", st.optString("storeName")).put("showImgUrl", showImg(st)).put("cost", st.optInt("cost"))
				.put("totalAmount", money(Math.max(total, 0))).put("remark", o.optString("remark"))
				.put("consignee", address(find(t("consignees"), "consigneeId", o.optString("consigneeId"))))
				.put("commentStatus", o.optInt("commentStatus")).put("isRefund", o.optInt("isRefund"))
				.put("returnStatus", o.optInt("returnStatus")).put("complainStatus", o.optInt("complainStatus", 2));
	}
}
