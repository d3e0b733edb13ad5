/*
 * Stand-in for the shop backend: a small HTTP server on this machine that answers the form posts
 * the app sends to <base><command> with {"err_code", "err_msg", "data"}. Its state lives in memory,
 * seeded from seed.json beside this file. Replies are DES text when it is started encrypted.
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

public class ShopServer {

    /** The key that the app's ServerEngine decrypts with. */
    static final String DES_KEY = "YOUR_KEY";

    /** A refused request: its err_code and err_msg. */
    public static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One posted form: its fields, and its files by field name. */
    public static class Request {
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    interface Command {
        Object run(Request request) throws Refusal;
    }

    private static final Map<String, String> OK_MESSAGES = new HashMap<>();
    static {
        OK_MESSAGES.put("user/smscode", "验证码已发送");
        OK_MESSAGES.put("user/yzhm", "验证码已发送");
        OK_MESSAGES.put("user/regsave", "注册成功");
        OK_MESSAGES.put("user/resetpwd", "密码已重置");
        OK_MESSAGES.put("company/checkcouponkey", "验证成功");
    }

    private static final Gson gson = new Gson();
    private final HttpServer http;
    private final boolean encrypt;
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Map<String, Object>> shops = new LinkedHashMap<>();
    /** The app's users who pay with coins, by mobile. */
    private final Map<String, Map<String, Object>> members = new HashMap<>();
    /** The last id given to a voice request. */
    private int lastId = 1000;
    /** The app users' voice requests, each with the shops that took it ("takers"). */
    private final List<Map<String, Object>> requests = new ArrayList<>();
    private final List<Map<String, Object>> cities;
    /** The product class tree, as index/classlist answers it. */
    private final List<Map<String, Object>> classes;
    /** The fields of the last request to each command. */
    private final Map<String, Map<String, String>> last = new HashMap<>();
    /** Every complaint filed, as it was posted. */
    private final List<Map<String, String>> complaints = new ArrayList<>();
    /** Each shop's current token, by uid. */
    private final Map<String, String> tokens = new HashMap<>();
    /** The SMS code last issued for each mobile. */
    private final Map<String, String> codes = new HashMap<>();
    private final Random random = new Random();
    /** Uploaded files, served back at <base>files/<name>. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private String base;

    public ShopServer(boolean encrypt) throws IOException {
        this.encrypt = encrypt;
        Map<String, List<Map<String, Object>>> seed;
        try (InputStream in = ShopServer.class.getResourceAsStream("seed.json")) {
            seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, List<Map<String, Object>>>>() { }.getType());
        }
        for (Map<String, Object> shop : seed.get("shops")) {
            shops.put((String) shop.get("uid"), shop);
        }
        for (Map<String, Object> member : seed.get("members")) {
            members.put((String) member.get("mobile"), member);
        }
        requests.addAll(seed.get("requests"));
        cities = seed.get("cities");
        classes = seed.get("classes");
        try (InputStream in = ShopServer.class.getResourceAsStream("roar.mp3")) {
            uploads.put("roar.mp3", in.readAllBytes());
        }
        commands.put("rora/shop_login", this::shopLogin);
        commands.put("user/smscode", this::issueCode);
        commands.put("user/yzhm", this::issueCode);
        commands.put("user/regsave", this::register);
        commands.put("user/resetpwd", this::resetPassword);
        commands.put("company/checkcouponkey", this::checkCoupon);
        commands.put("company/order_list", this::orderList);
        commands.put("company/paysure", request -> {
            order(request).put("ops_status", "1");
            return null;
        });
        commands.put("company/paydel", request -> {
            orders(request).remove(order(request));
            return null;
        });
        commands.put("dish/desklist", request -> page(desks(request), request));
        commands.put("dish/reset", request -> free(desk(request, null)));
        commands.put("dish/checkout", request -> free(desk(request, "2")));
        commands.put("dish/orderdetail", this::dishOrder);
        commands.put("dish/returnone", this::returnOne);
        commands.put("company/user_pay_info", this::member);
        commands.put("company/discount", this::discount);
        commands.put("rora/send_audioTo_users", this::sendAudio);
        commands.put("rora/user_audio_list", this::userRequests);
        commands.put("rora/shops_rob_order", this::grab);
        commands.put("rora/shops_rob_order_list", this::grabbed);
        commands.put("rora/complain_user", this::complain);
        commands.put("rora/shops_order_list", this::shopRequests);
        commands.put("rora/shops_order_list_userinfo", request -> page(users(ownRequest(request)), request));
        commands.put("rora/cancel_audio_order_shop", this::cancel);
        commands.put("rora/shop_info", request -> {
            Map<String, Object> info = new HashMap<>();
            info.put("integral", shopOf(request.get("storeid")).get("integral"));
            return info;
        });
        commands.put("company/purcheselist", this::purchasePage);
        commands.put("citylist", request -> {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> city : cities) {
                if (city.get("parent_id").equals(request.get("id"))) {
                    found.add(city);
                }
            }
            return found;
        });
        commands.put("index/classlist", request -> classes);
        commands.put("upload", this::upload);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts serving and returns the base URL that the app's "shop.server" setting takes. */
    public String start() {
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** The shop with this uid, as the server keeps it. */
    public Map<String, Object> shop(String uid) {
        return shops.get(uid);
    }

    private Map<String, Object> shopOf(String uid) throws Refusal {
        Map<String, Object> shop = shops.get(uid);
        if (shop == null) {
            throw new Refusal(1, "店铺不存在");
        }
        return shop;
    }

    public String token(String uid) {
        return tokens.get(uid);
    }

    /** The fields of the last request to the command, or null when none came. */
    public Map<String, String> last(String command) {
        return last.get(command);
    }

    /** The complaints filed so far, each with the fields it was posted with. */
    public List<Map<String, String>> complaints() {
        return complaints;
    }

    /** The app user's voice request with this id. */
    public Map<String, Object> request(String id) {
        for (Map<String, Object> request : requests) {
            if (request.get("id").equals(id)) {
                return request;
            }
        }
        return null;
    }

    /** The bytes of a file that was uploaded or seeded, by its URL. */
    public byte[] upload(String url) {
        return uploads.get(url.substring(url.lastIndexOf('/') + 1));
    }

    /** Keeps the bytes and answers the URL they are served at. */
    private String store(byte[] data, String extension) {
        String name = UUID.randomUUID() + extension;
        uploads.put(name, data);
        return base + "files/" + name;
    }

    /** The SMS code last sent to the mobile. */
    public String code(String mobile) {
        return codes.get(mobile);
    }

    private Map<String, Object> account(String name) {
        for (Map<String, Object> shop : shops.values()) {
            if (shop.get("account").equals(name)) {
                return shop;
            }
        }
        return null;
    }

    private Object issueCode(Request request) throws Refusal {
        if (!request.get("mobile").matches("1\\d{10}")) {
            throw new Refusal(1, "手机号码不正确");
        }
        // The six-digit code is only kept for code(mobile) and checkCode to read; no text message
        // goes out, though the reply still says one was sent.
        codes.put(request.get("mobile"), String.format("%06d", random.nextInt(1000000)));
        return null;
    }

    private void checkCode(Request request) throws Refusal {
        if (!request.get("yzm").equals(codes.get(request.get("mobile")))) {
            throw new Refusal(1, "验证码错误");
        }
        codes.remove(request.get("mobile"));
    }

    private Object register(Request request) throws Refusal {
        if (account(request.get("mobile")) != null) {
            throw new Refusal(1, "该手机号已注册");
        }
        checkCode(request);
        String uid = String.valueOf(100 + shops.size() + 1);
        Map<String, Object> shop = new HashMap<>();
        shop.put("account", request.get("mobile"));
        shop.put("password", request.get("password"));
        shop.put("uid", uid);
        shop.put("check_is_roar", "0");
        shop.put("coupons", new ArrayList<>());
        shops.put(uid, shop);
        tokens.put(uid, UUID.randomUUID().toString());
        Map<String, Object> data = new HashMap<>();
        data.put("userid", uid);
        data.put("token", tokens.get(uid));
        return data;
    }

    private Object resetPassword(Request request) throws Refusal {
        Map<String, Object> shop = account(request.get("mobile"));
        if (shop == null) {
            throw new Refusal(1, "商家帐号不存在");
        }
        checkCode(request);
        shop.put("password", request.get("npwd"));
        return null;
    }

    @SuppressWarnings("unchecked")
    private Object checkCoupon(Request request) throws Refusal {
        Map<String, Object> shop = shops.get(request.get("store_id"));
        for (Map<String, Object> coupon : shop == null ? new ArrayList<Map<String, Object>>()
                : (List<Map<String, Object>>) shop.get("coupons")) {
            if (coupon.get("key").equals(request.get("couponKey"))) {
                if (Boolean.TRUE.equals(coupon.get("used"))) {
                    throw new Refusal(1, "该优惠券已使用");
                }
                coupon.put("used", true);
                return null;
            }
        }
        throw new Refusal(1, "优惠券不存在");
    }

    /** Orders go five to a page. */
    static final int ORDER_PAGE = 5;

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> orders(Request request) throws Refusal {
        Map<String, Object> shop = shopOf(request.get("store_id"));
        return (List<Map<String, Object>>) shop.get("orders");
    }

    private Map<String, Object> order(Request request) throws Refusal {
        for (Map<String, Object> order : orders(request)) {
            if (order.get("id").equals(request.get("id"))) {
                return order;
            }
        }
        throw new Refusal(1, "订单不存在");
    }

    private Object orderList(Request request) throws Refusal {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> order : orders(request)) {
            if (request.get("mobile").isEmpty() || order.get("u_mobile").equals(request.get("mobile"))) {
                found.add(order);
            }
        }
        return page(found, request.get("page"), ORDER_PAGE);
    }

    /** The page of the rows that the request asks for, in its page size. */
    static List<Map<String, Object>> page(List<Map<String, Object>> rows, Request request) {
        return page(rows, request.get("page"), Integer.parseInt(request.get("pagesize")));
    }

    /** The given 1-based page of the rows. */
    static List<Map<String, Object>> page(List<Map<String, Object>> rows, String page, int size) {
        int from = Math.min(rows.size(), (Integer.parseInt(page) - 1) * size);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> desks(Request request) throws Refusal {
        Map<String, Object> shop = shopOf(request.get("store_id"));
        return (List<Map<String, Object>>) shop.computeIfAbsent("desks", key -> new ArrayList<>());
    }

    /** The named desk; with a status, only a desk in that status (and with that order, when given). */
    private Map<String, Object> desk(Request request, String status) throws Refusal {
        for (Map<String, Object> desk : desks(request)) {
            if (desk.get("desk_id").equals(request.get("desk_id"))) {
                if (status != null && (!desk.get("status").equals(status)
                        || request.params.containsKey("order_id") && !desk.get("order_id").equals(request.get("order_id")))) {
                    throw new Refusal(1, "该餐台没有可结账的订单");
                }
                return desk;
            }
        }
        throw new Refusal(1, "餐台不存在");
    }

    private static Object free(Map<String, Object> desk) {
        desk.remove("detail");
        desk.put("status", "0");
        desk.put("amount", "0");
        desk.put("order_id", "");
        desk.put("time_take_order", "0");
        return null;
    }

    /** The desk that holds the order; the desk keeps the order's dish rows as "detail". */
    private Map<String, Object> orderDesk(Request request) throws Refusal {
        for (Map<String, Object> desk : desks(request)) {
            if (desk.get("order_id").equals(request.get("order_id")) && !request.get("order_id").isEmpty()) {
                return desk;
            }
        }
        throw new Refusal(1, "订单不存在");
    }

    private Object dishOrder(Request request) throws Refusal {
        Map<String, Object> desk = orderDesk(request);
        Map<String, Object> order = new HashMap<>();
        order.put("amount", desk.get("amount"));
        order.put("desk_name", desk.get("name"));
        order.put("time_take_order", desk.get("time_take_order"));
        Map<String, Object> data = new HashMap<>();
        data.put("order", order);
        data.put("detail", desk.get("detail"));
        return data;
    }

    /** Takes one unit of a dish off the order and its price off the amount; a dish at zero goes. */
    @SuppressWarnings("unchecked")
    private Object returnOne(Request request) throws Refusal {
        Map<String, Object> desk = orderDesk(request);
        List<Map<String, Object>> detail = (List<Map<String, Object>>) desk.get("detail");
        for (Map<String, Object> dish : detail) {
            if (dish.get("dish_id").equals(request.get("dish_id"))) {
                int quantity = Integer.parseInt((String) dish.get("quantity")) - 1;
                dish.put("quantity", String.valueOf(quantity));
                if (quantity == 0) {
                    detail.remove(dish);
                }
                desk.put("amount", new BigDecimal((String) desk.get("amount"))
                        .subtract(new BigDecimal((String) dish.get("price"))).stripTrailingZeros().toPlainString());
                return null;
            }
        }
        throw new Refusal(1, "该菜品不在订单中");
    }

    /** The member with the mobile, as this server keeps it. */
    public Map<String, Object> member(String mobile) {
        return members.get(mobile);
    }

    private Map<String, Object> member(Request request) throws Refusal {
        Map<String, Object> member = member(request.get("mobile"));
        if (member == null) {
            throw new Refusal(1, "该用户不是喜扣会员");
        }
        return member;
    }

    /** Takes the coins that pay the discount and adds the points earned. */
    private Object discount(Request request) throws Refusal {
        Map<String, Object> member = member(request);
        int coins = Integer.parseInt((String) member.get("xkb"));
        int need = Integer.parseInt(request.get("xkb"));
        if (need > coins) {
            throw new Refusal(1, "用户喜扣币余额不足");
        }
        member.put("xkb", String.valueOf(coins - need));
        member.put("points", String.valueOf(Integer.parseInt((String) member.get("points"))
                + Integer.parseInt(request.get("jifen"))));
        return null;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> roars(Map<String, Object> shop) {
        return (List<Map<String, Object>>) shop.computeIfAbsent("roars", key -> new ArrayList<>());
    }

    /** A shop's voice request: kept first in its list, with nobody who took it yet. */
    private Object sendAudio(Request request) throws Refusal {
        Map<String, Object> shop = shopOf(request.get("storeid"));
        if (shop.get("location") == null) {
            throw new Refusal(1004, "请先设置店铺位置");
        }
        if (request.files.get("audiofile") == null) {
            throw new Refusal(1, "没有录音文件");
        }
        Map<String, Object> roar = new HashMap<>(request.params);
        roar.put("roraid", String.valueOf(++lastId));
        roar.put("audiofile", store(request.files.get("audiofile"), ".mp3"));
        roar.put("addtime", now());
        roar.put("orderclass", "1");
        roar.put("users", new ArrayList<>());
        roars(shop).add(0, roar);
        return null;
    }

    /** A copy of the row for a reply: its audio file as a URL, without the lists it keeps. */
    private Map<String, Object> row(Map<String, Object> kept) {
        Map<String, Object> row = new HashMap<>(kept);
        if (!((String) row.get("audiofile")).startsWith("http")) {
            row.put("audiofile", base + "files/" + row.get("audiofile"));
        }
        row.remove("takers");
        row.remove("users");
        return row;
    }

    private Map<String, Object> memberById(Object id) {
        for (Map<String, Object> member : members.values()) {
            if (member.get("member_id").equals(id)) {
                return member;
            }
        }
        return new HashMap<>();
    }

    private Object userRequests(Request request) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> kept : requests) {
            if (kept.get("cityname").equals(request.get("cityname"))) {
                found.add(row(kept));
            }
        }
        return page(found, request);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> takers(Map<String, Object> request) {
        return (List<Map<String, Object>>) request.computeIfAbsent("takers", key -> new ArrayList<>());
    }

    /** The shop's grab of the user's request, or null. */
    private static Map<String, Object> grabOf(Map<String, Object> request, String storeid) {
        for (Map<String, Object> taker : takers(request)) {
            if (taker.get("storeid").equals(storeid)) {
                return taker;
            }
        }
        return null;
    }

    private Map<String, Object> userRequest(Request request) throws Refusal {
        Map<String, Object> found = request(request.get("roarid"));
        if (found == null) {
            throw new Refusal(1, "该需求不存在");
        }
        return found;
    }

    private Object grab(Request request) throws Refusal {
        Map<String, Object> wanted = userRequest(request);
        if (grabOf(wanted, request.get("storeid")) != null) {
            throw new Refusal(1, "您已经抢过这个需求");
        }
        Map<String, Object> taker = new HashMap<>();
        taker.put("storeid", request.get("storeid"));
        taker.put("addtime", String.valueOf(System.currentTimeMillis() / 1000));
        taker.put("states", "1");
        taker.put("sp", "");
        takers(wanted).add(taker);
        return null;
    }

    /** The user requests that the shop took; with ordercalss 2, those of them with a complaint. */
    private Object grabbed(Request request) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> kept : requests) {
            Map<String, Object> taker = grabOf(kept, request.get("storeid"));
            if (taker != null && (!request.get("ordercalss").equals("2") || "1".equals(taker.get("sp")))) {
                Map<String, Object> row = row(kept);
                Map<String, Object> member = memberById(kept.get("userid"));
                for (String field : new String[] {"member_id", "member_name", "gender", "mobile"}) {
                    row.put(field, member.get(field));
                }
                row.putAll(taker);
                found.add(row);
            }
        }
        return page(found, request);
    }

    private Map<String, Object> ownRequest(Request request) throws Refusal {
        for (Map<String, Object> roar : roars(shopOf(request.get("storeid")))) {
            if (roar.get("roraid").equals(request.get("roarid"))) {
                return roar;
            }
        }
        throw new Refusal(1, "该需求不存在");
    }

    private Object shopRequests(Request request) throws Refusal {
        Map<String, Object> shop = shopOf(request.get("storeid"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> roar : roars(shop)) {
            if (roar.get("orderclass").equals(request.get("orderclass"))) {
                Map<String, Object> row = row(roar);
                row.put("acceptnum", String.valueOf(users(roar).size()));
                found.add(row);
            }
        }
        return page(found, request);
    }

    /** The app users who took the shop's request. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> users(Map<String, Object> roar) {
        return (List<Map<String, Object>>) roar.get("users");
    }

    /** The user who took the shop's request, or null. */
    private static Map<String, Object> taker(Map<String, Object> roar, String userid) {
        for (Map<String, Object> user : users(roar)) {
            if (user.get("member_id").equals(userid)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Cancels the shop's request (its whole request, or one user's order when a userid is given),
     * or, with rora_type 1, the shop's grab of a user's request.
     */
    private Object cancel(Request request) throws Refusal {
        if (request.get("rora_type").equals("1")) {
            Map<String, Object> wanted = userRequest(request);
            if (!takers(wanted).remove(grabOf(wanted, request.get("storeid")))) {
                throw new Refusal(1, "订单不存在");
            }
            return null;
        }
        Map<String, Object> roar = ownRequest(request);
        if (request.get("userid").isEmpty()) {
            roars(shopOf(request.get("storeid"))).remove(roar);
        } else if (!users(roar).remove(taker(roar, request.get("userid")))) {
            throw new Refusal(1, "该用户没有接这个需求");
        }
        return null;
    }

    /**
     * Records a complaint and marks what it is about. Type 1 reports a user's request. Type 2
     * complains about a purchase (its id standing as the roarid), or about the user of an order:
     * one who took the shop's request (rora_type 2), or whose request the shop took.
     */
    private Object complain(Request request) throws Refusal {
        Map<String, Object> complained = null;
        Map<String, Object> purchase;
        if (request.get("type").equals("1")) {
            complained = grabOf(userRequest(request), request.get("storeid"));
        } else if ((purchase = purchase(request)) != null) {
            purchase.put("purchese_type", "2");
        } else {
            complained = request.get("rora_type").equals("2") ? taker(ownRequest(request), request.get("userid"))
                    : grabOf(userRequest(request), request.get("storeid"));
            if (complained == null) {
                throw new Refusal(1, "投诉的订单不存在");
            }
        }
        if (complained != null) {
            Map<String, Object> complain = new HashMap<>();
            complain.put("object", "1");
            complain.put("complain_time", String.valueOf(System.currentTimeMillis() / 1000));
            complain.put("reason", request.get("reason"));
            complained.put("sp", "1");
            complained.put("complain", complain);
        }
        complaints.add(new HashMap<>(request.params));
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> purchases(Map<String, Object> shop) {
        return (List<Map<String, Object>>) shop.getOrDefault("purchases", new ArrayList<>());
    }

    /** The shop's purchase whose id the request gives as its roarid, or null. */
    private Map<String, Object> purchase(Request request) throws Refusal {
        for (Map<String, Object> purchase : purchases(shopOf(request.get("storeid")))) {
            if (purchase.get("purchese_id").equals(request.get("roarid"))) {
                return purchase;
            }
        }
        return null;
    }

    /** Purchases go ten to a page. */
    static final int PURCHASE_PAGE = 10;

    /** A page of the shop's purchases, with the number of pages as "total". */
    private Object purchasePage(Request request) throws Refusal {
        List<Map<String, Object>> all = purchases(shopOf(request.get("storeid")));
        Map<String, Object> data = new HashMap<>();
        data.put("total", (all.size() + PURCHASE_PAGE - 1) / PURCHASE_PAGE);
        data.put("list", page(all, request.get("page"), PURCHASE_PAGE));
        return data;
    }

    /** The upload keys that the image host takes in place of a token, one for each kind of picture. */
    static final List<String> UPLOAD_KEYS = Arrays.asList("shopnc_upload_store_logo!", "shopnc_upload_storepic!",
            "shopnc_upload_license!", "shopnc_upload_taxpic!", "shopnc_upload_organization!");

    /** Keeps an uploaded file (a logged-in user's, or one with an upload key) and answers its URL. */
    private Object upload(Request request) throws Refusal {
        if (request.files.isEmpty()) {
            throw new Refusal(1, "没有上传的文件");
        }
        if (!request.params.containsKey("token") && !UPLOAD_KEYS.contains(request.get("dtoken"))) {
            throw new Refusal(1, "无权上传");
        }
        Map<String, Object> data = new HashMap<>();
        data.put("url", store(request.files.values().iterator().next(), ""));
        return data;
    }

    private Object shopLogin(Request request) throws Refusal {
        Map<String, Object> shop = account(request.get("name"));
        if (shop == null) {
            throw new Refusal(1, "商家帐号不存在");
        }
        if (!shop.get("password").equals(request.get("password"))) {
            throw new Refusal(1, "密码错误");
        }
        String uid = (String) shop.get("uid");
        tokens.put(uid, UUID.randomUUID().toString());
        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        data.put("token", tokens.get(uid));
        data.put("check_is_roar", shop.get("check_is_roar"));
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        String name = exchange.getRequestURI().getPath().substring(1);
        if (name.startsWith("files/") && uploads.containsKey(name.substring(6))) {
            byte[] file = uploads.get(name.substring(6));
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
            return;
        }
        try {
            Request request = parse(exchange);
            Command command = commands.get(name);
            if (command == null) {
                throw new Refusal(404, "未知的接口：" + name);
            }
            String token = request.params.get("token");
            if (token != null && !tokens.containsValue(token)) {
                throw new Refusal(1001, "登录已失效，请重新登录");
            }
            Object data;
            synchronized (this) {
                last.put(name, request.params);
                data = command.run(request);
            }
            reply.put("err_code", 0);
            reply.put("err_msg", OK_MESSAGES.getOrDefault(name, "成功"));
            reply.put("data", data);
        } catch (Refusal refusal) {
            reply.put("err_code", refusal.code);
            reply.put("err_msg", refusal.getMessage());
            reply.put("data", null);
        }
        byte[] body = encode(gson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String encode(String json) {
        if (!encrypt) {
            return json;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a url-encoded or a multipart form. */
    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            List<Integer> marks = new ArrayList<>();
            for (int i = indexOf(body, boundary, 0); i >= 0; i = indexOf(body, boundary, i + boundary.length)) {
                marks.add(i);
            }
            for (int m = 0; m + 1 < marks.size(); m++) {
                int start = marks.get(m) + boundary.length + 2;
                int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, split + 4, marks.get(m + 1) - 2);
                String name = attribute(headers, "name");
                if (attribute(headers, "filename") != null) {
                    request.files.put(name, content);
                } else {
                    request.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return request;
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int at = headers.indexOf(key);
        return at < 0 ? null : headers.substring(at + key.length(), headers.indexOf('"', at + key.length()));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
