/*
 * Stand-in for the app's backend API (/v3.0/...): the catalogue (packages, images, hot words,
 * banners, tricks, splash ads, releases, posts) read from resources/stubserver/catalogue.json, and
 * the accounts, favourites, profiles, posts, comments, reports and push tokens kept per user token.
 * Answers use the envelope {meta:{status,msg},data,pagination}; update answers a bare UpdateInfo.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

final class Api {

    /** Page size of the search list block (the app sends no limit there). */
    private static final int SEARCH_PAGE = 2;
    /** Largest page of the hot-GIF feed (the app asks for 99 and pages on by what it got). */
    private static final int FEED_PAGE = 6;
    private static final long TOKEN_LIFETIME = 30L * 24 * 3600;

    static final class Image { String id; int w; int h; List<String> tags; }
    static final class Pack { String id; String name; String summary; List<String> tags; List<String> images; }
    static final class Trick { String id; String name; String img; String detailpic; String desc; int w; int h; }
    static final class User {
        String uid; String token; long expired; long regTime; String nickname; String introduce = ""; String avatar = "";
        int gender; final Set<String> favourites = ConcurrentHashMap.newKeySet();
    }

    private final StubServer server;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject catalogue;
    private final List<Image> images;
    private final List<Pack> packs;
    private final List<Trick> tricks;
    private final List<Map<String, Object>> hotwords;
    private final List<Map<String, Object>> posts = new CopyOnWriteArrayList<>();
    /** The newest release, when one was published after the catalogue's. */
    volatile JsonObject published;
    final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /**
     * Accounts and tokens live only in this server's memory, so restarting the stub server logs
     * every user out: their old tokens now get the 70107 answer from withUser.
     */
    private final Map<String, User> accounts = new ConcurrentHashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    final List<Map<String, Object>> reports = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(10000);
    private final SecureRandom random = new SecureRandom();

    Api(StubServer server) {
        this.server = server;
        try {
            catalogue = new JsonParser().parse(new String(StubServer.resource("catalogue.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        images = Arrays.asList(gson.fromJson(catalogue.get("images"), Image[].class));
        packs = Arrays.asList(gson.fromJson(catalogue.get("packages"), Pack[].class));
        tricks = Arrays.asList(gson.fromJson(catalogue.get("tricks"), Trick[].class));
        hotwords = list(catalogue.get("hotwords"));
        posts.addAll(list(catalogue.get("posts")));
    }

    void handle(StubServer.Req req) throws IOException {
        String endpoint = req.path.substring("/v3.0/".length());
        Object answer;
        switch (endpoint) {
            case "splash": answer = splash(); break;
            case "update": answer = update(); break;
            case "getpushtoken": answer = post(req) ? pushToken(req) : null; break;
            case "account/sendVerification": answer = sendVerification(req); break;
            case "account/auth": answer = auth(req); break;
            case "account/profile": answer = withUser(req, u -> ok(profile(u))); break;
            case "account/updateProfile": answer = post(req) ? withUser(req, u -> updateProfile(req, u)) : null; break;
            case "account/uploadAvatar": answer = post(req) ? withUser(req, u -> uploadAvatar(req, u)) : null; break;
            case "sugg": answer = ok(suggestions(req.param("kw"))); break;
            case "hotwords": answer = page(hotwords, req, 9); break;
            case "hotemojis": answer = hotEmojis(req); break;
            case "hotgifs": answer = page(map(images, this::feedItem), req, FEED_PAGE, FEED_PAGE); break;
            case "homebanners": answer = banners(); break;
            case "search3": answer = search(req); break;
            case "text2img/create": answer = post(req) ? textImage(req.param("text")) : null; break;
            case "emotions": answer = emotions(req); break;
            case "detail": answer = detail(req); break;
            case "favorite/isFavored": answer = withUser(req, u -> isFavored(req, u)); break;
            case "favorite/create": answer = post(req) ? withUser(req, u -> favourite(req, u, true)) : null; break;
            case "favorite/remove": answer = post(req) ? withUser(req, u -> favourite(req, u, false)) : null; break;
            case "trickemojilist": answer = page(map(tricks, this::trick), req, 20); break;
            case "trickemojidetail": answer = trickDetail(req.param("id")); break;
            case "post/create": answer = post(req) ? withUser(req, u -> createPost(req, u)) : null; break;
            case "post/createComment": answer = post(req) ? withUser(req, u -> createComment(req, u)) : null; break;
            case "report": answer = post(req) ? report(req) : null; break;
            default:
                req.send(404, "application/json; charset=utf-8", gson.toJson(error(req, 404, "Not Found")).getBytes(StandardCharsets.UTF_8));
                return;
        }
        int status = answer == null ? 405 : 200;
        answer = answer == null ? error(req, 405, "Method Not Allowed") : answer;
        req.send(status, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    // ---- envelope -------------------------------------------------------------------------

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok(Object payload) {
        return obj("meta", obj("status", 200, "msg", "ok"), "data", payload);
    }

    private static Map<String, Object> fail(int status, String msg) {
        return obj("meta", obj("status", status, "msg", msg), "data", null);
    }

    /** The bare error body (no meta) of HTTP errors and of an invalid user token. */
    private static Map<String, Object> error(StubServer.Req req, int code, String message) {
        return obj("request", req.path, "code", code, "message", message);
    }

    /** One page from offset/limit, with the pagination the app reads (offset = the next one). */
    private static Map<String, Object> page(List<?> all, StubServer.Req req, int defaultLimit) {
        return page(all, req, defaultLimit, Integer.MAX_VALUE);
    }

    /** A page of at most maxLimit items, however many the client asks for. */
    private static Map<String, Object> page(List<?> all, StubServer.Req req, int defaultLimit, int maxLimit) {
        int offset = Math.max(0, number(req.param("offset"), 0));
        int limit = Math.min(maxLimit, Math.max(1, number(req.param("limit"), defaultLimit)));
        Map<String, Object> answer = ok(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())));
        answer.put("pagination", pagination(all.size(), offset, limit));
        return answer;
    }

    private static Map<String, Object> pagination(int total, int offset, int limit) {
        int count = Math.max(0, Math.min(limit, total - offset));
        return obj("offset", offset + count, "count", count, "totalCount", total,
                "totalPage", (total + limit - 1) / limit, "first_page", offset == 0, "last_page", offset + count >= total);
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean post(StubServer.Req req) {
        return req.method.equals("POST");
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private List<Map<String, Object>> list(JsonElement json) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : (JsonArray) json) {
            list.add(new ConcurrentHashMap<>(gson.<Map<String, Object>>fromJson(e, Map.class)));
        }
        return list;
    }

    private static <A> List<Map<String, Object>> map(List<A> items, java.util.function.Function<A, Map<String, Object>> f) {
        List<Map<String, Object>> out = new ArrayList<>();
        items.forEach(i -> out.add(f.apply(i)));
        return out;
    }

    // ---- users ------------------------------------------------------------------------------

    /**
     * Runs the job for the user of the request's token. No token: meta 401. A token the server
     * does not know or that has expired: the bare code 70107 body the app logs out on.
     */
    private Object withUser(StubServer.Req req, java.util.function.Function<User, Object> job) {
        String token = req.query.get("token");
        if (empty(token)) {
            return fail(401, "请先登录");
        }
        User user = tokens.get(token);
        if (user == null || user.expired < System.currentTimeMillis() / 1000) {
            return error(req, 70107, "用户认证失败");
        }
        return job.apply(user);
    }

    /** The user of a valid token, or null (for answers that only differ for a logged-in user). */
    private User optionalUser(StubServer.Req req) {
        User user = req.query.get("token") == null ? null : tokens.get(req.query.get("token"));
        return user != null && user.expired >= System.currentTimeMillis() / 1000 ? user : null;
    }

    private Object sendVerification(StubServer.Req req) {
        String phone = req.param("phone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return fail(400, "手机号码格式错误");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        // The code is only printed to this server's console, not sent by SMS, so whoever tests the
        // log-in reads it from there.
        System.out.println("[stub server] SMS to " + phone + ": 验证码 " + code);
        return ok(obj("phone", phone));
    }

    private Object auth(StubServer.Req req) {
        String account = req.param("account");
        String code = req.param("code");
        String identity;
        if ("phone".equals(account)) {
            String phone = req.param("phonenum");
            String sent = phone == null ? null : smsCodes.get(phone);
            if (sent == null) {
                return fail(400, "请先获取验证码");
            }
            if (code == null || !Oss.md5(sent.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(code)) {
                return fail(400, "验证码错误");
            }
            smsCodes.remove(phone);
            identity = "phone:" + phone;
        } else if ("wechat".equals(account) || "qq".equals(account)) {
            if (empty(code)) {
                return fail(400, "授权失败");
            }
            // The stand-in cannot ask WeChat or QQ who the code belongs to: the code is the identity.
            identity = account + ":" + code;
        } else {
            return fail(400, "不支持的登录方式");
        }
        User user = accounts.computeIfAbsent(identity, k -> {
            User u = new User();
            u.uid = String.valueOf(ids.incrementAndGet());
            u.nickname = "用户" + u.uid;
            u.regTime = System.currentTimeMillis() / 1000;
            return u;
        });
        user.token = UUID.randomUUID().toString().replace("-", "");
        user.expired = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME;
        tokens.put(user.token, user);
        return ok(obj("uid", user.uid, "token", user.token, "expired", user.expired));
    }

    private Map<String, Object> profile(User u) {
        long posted = posts.stream().filter(p -> u.uid.equals(p.get("uid"))).count();
        return obj("uid", u.uid, "nickname", u.nickname, "introduce", u.introduce, "gender", u.gender,
                "avatar", u.avatar, "reg_time", u.regTime, "post_num", posted, "follow_num", 0, "fans_num", 0,
                "message_num", 0, "verify_status", 0);
    }

    private Object updateProfile(StubServer.Req req, User u) {
        String field = req.param("field");
        String value = req.param("profile");
        if ("nickname".equals(field)) {
            if (empty(value) || value.length() > 16) {
                return fail(400, "昵称需为1到16个字");
            }
            u.nickname = value;
        } else if ("gender".equals(field)) {
            int gender = number(value, -1);
            if (gender < 0 || gender > 2) {
                return fail(400, "性别不正确");
            }
            u.gender = gender;
        } else if ("introduce".equals(field)) {
            if (value == null || value.length() > 100) {
                return fail(400, "简介最多100个字");
            }
            u.introduce = value;
        } else {
            return fail(400, "不能修改该资料");
        }
        return ok(profile(u));
    }

    private Object uploadAvatar(StubServer.Req req, User u) {
        byte[] file = req.files.get("file");
        if (file == null || file.length == 0) {
            return fail(400, "请选择头像图片");
        }
        String key = "avatar/" + u.uid + "/" + Oss.md5(file) + ".png";
        server.oss.objects.put(key, file);
        u.avatar = server.oss.url(key);
        return ok(obj("avatar", u.avatar));
    }

    private Object pushToken(StubServer.Req req) {
        String token = req.param("token");
        if (empty(token)) {
            return fail(400, "缺少推送token");
        }
        pushTokens.put(token, req.param("uid") == null ? "" : req.param("uid"));
        return ok(obj("token", token, "uid", pushTokens.get(token)));
    }

    // ---- catalogue --------------------------------------------------------------------------

    private Image image(String id) {
        return images.stream().filter(i -> i.id.equals(id)).findFirst().orElse(null);
    }

    private Pack pack(String id) {
        return packs.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    private String gif(Image i) {
        return server.url("/files/" + i.id + ".gif");
    }

    private String still(Image i) {
        return server.url("/files/" + i.id + ".png");
    }

    private static boolean matches(String keyword, String name, List<String> tags) {
        if (empty(keyword)) {
            return false;
        }
        String k = keyword.trim().toLowerCase();
        if (name != null && name.toLowerCase().contains(k)) {
            return true;
        }
        for (String tag : tags) {
            if (tag.contains(k) || k.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> feedItem(Image i) {
        return obj("uniqid", i.id, "imgurl", gif(i), "width", i.w, "height", i.h);
    }

    /** An image as the search results read it (search.Image). */
    private Map<String, Object> searchImage(Image i) {
        return obj("id", i.id, "url", gif(i), "w", i.w, "h", i.h, "isvideo", 0);
    }

    /** A package as search and detail read it (search.EmojiPackage). */
    private Map<String, Object> searchPack(Pack p) {
        List<String> covers = new ArrayList<>();
        p.images.stream().limit(3).forEach(id -> covers.add(gif(image(id))));
        return obj("id", p.id, "name", p.name, "summary", p.summary, "count", p.images.size(), "img", covers);
    }

    private Object hotEmojis(StubServer.Req req) {
        List<Map<String, Object>> list = new ArrayList<>();
        packs.stream().limit(Math.max(1, number(req.param("limit"), 8)))
                .forEach(p -> list.add(obj("id", Integer.parseInt(p.id), "name", p.name, "img", gif(image(p.images.get(0))))));
        return ok(list);
    }

    private Object banners() {
        List<Map<String, Object>> icons = list(catalogue.get("banners"));
        return ok(obj("domain", server.base + "/files/", "icons", obj("list", icons, "status", 1)));
    }

    private Object suggestions(String kw) {
        Set<String> words = new LinkedHashSet<>();
        hotwords.forEach(w -> words.add((String) w.get("word")));
        packs.forEach(p -> words.add(p.name));
        images.forEach(i -> words.addAll(i.tags));
        List<Map<String, Object>> list = new ArrayList<>();
        if (!empty(kw)) {
            for (String w : words) {
                if (w.toLowerCase().contains(kw.trim().toLowerCase())) {
                    list.add(obj("name", w, "weight", 100 * kw.trim().length() / w.length()));
                }
            }
        }
        list.sort((a, b) -> (Integer) b.get("weight") - (Integer) a.get("weight"));
        return list.size() > 10 ? list.subList(0, 10) : list;
    }

    private Object search(StubServer.Req req) {
        String keyword = req.param("keyword");
        List<Image> found = new ArrayList<>();
        images.forEach(i -> { if (matches(keyword, null, i.tags)) found.add(i); });
        if ("hot".equals(req.param("block"))) {
            List<Map<String, Object>> emolist = new ArrayList<>();
            packs.forEach(p -> { if (matches(keyword, p.name, p.tags)) emolist.add(searchPack(p)); });
            List<Map<String, Object>> hot = map(found.subList(0, Math.min(6, found.size())), this::searchImage);
            boolean none = emolist.isEmpty() && hot.isEmpty();
            return ok(obj("list", obj("emolist", emolist, "hot", hot, "relate_gifs", none ? related(keyword) : null)));
        }
        if (!"list".equals(req.param("block"))) {
            return fail(400, "block参数错误");
        }
        if (found.isEmpty()) {
            // list_status 0: the list holds related keyword groups instead of images.
            return ok(obj("list", related(keyword), "list_status", 0));
        }
        // Most recent first; list_status 4: images shown as normal.
        Collections.reverse(found);
        Map<String, Object> answer = page(map(found, this::searchImage), req, SEARCH_PAGE);
        answer.put("data", obj("list", answer.get("data"), "list_status", 4));
        return answer;
    }

    /** Groups of images for hot words other than the keyword (search.KeywordResult). */
    private List<Map<String, Object>> related(String keyword) {
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map<String, Object> w : hotwords) {
            String word = (String) w.get("word");
            List<Map<String, Object>> items = new ArrayList<>();
            images.forEach(i -> { if (i.tags.contains(word)) items.add(searchImage(i)); });
            if (!word.equals(keyword) && !items.isEmpty() && groups.size() < 3) {
                groups.add(obj("name", word, "count", items.size(), "items", items.subList(0, Math.min(4, items.size()))));
            }
        }
        return groups;
    }

    private Object textImage(String text) {
        if (empty(text)) {
            return fail(400, "文字不能为空");
        }
        int width = Math.min(480, 40 + 28 * text.length());
        BufferedImage image = new BufferedImage(width, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, 80);
        g.setColor(Color.BLACK);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
            g.drawString(text, 20, 50);
        } catch (Throwable noFonts) {
            g.fillRect(20, 30, width - 40, 20);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            return fail(500, "生成失败");
        }
        String id = Oss.md5(text.getBytes(StandardCharsets.UTF_8));
        server.oss.objects.put("text2img/" + id + ".png", png.toByteArray());
        return ok(obj("img", server.oss.url("text2img/" + id + ".png"), "width", width, "height", 80,
                "id", id, "filesize", png.size()));
    }

    private Object emotions(StubServer.Req req) {
        Pack p = pack(req.param("id"));
        if (p == null) {
            return fail(404, "表情包不存在");
        }
        User user = optionalUser(req);
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : p.images) {
            Image i = image(id);
            list.add(obj("id", i.id, "type", "gif", "isfavorite", user != null && user.favourites.contains("gif:" + i.id) ? 1 : 0,
                    "images", obj("id", i.id, "url_thumb", gif(i), "url_still", still(i), "url_origin", gif(i), "w", i.w, "h", i.h)));
        }
        return ok(obj("name", p.name, "coverpic", gif(image(p.images.get(0))), "list", list,
                "isfavorite", user != null && user.favourites.contains("emotion:" + p.id) ? 1 : 0));
    }

    private Object detail(StubServer.Req req) {
        Image i = image(req.param("id"));
        if (i == null) {
            return fail(404, "表情不存在");
        }
        User user = optionalUser(req);
        List<Map<String, Object>> tags = new ArrayList<>();
        i.tags.forEach(t -> tags.add(obj("id", t, "name", t)));
        List<Map<String, Object>> related = new ArrayList<>();
        for (Image other : images) {
            if (other != i && !Collections.disjoint(other.tags, i.tags) && related.size() < 8) {
                int id = Integer.parseInt(other.id);
                related.add(obj("id", other.id, "type", "gif", "images", obj(
                        "fixed_w", obj("url", gif(other), "id", id, "w", other.w, "h", other.h),
                        "fixed_w_still", obj("url", still(other), "id", id, "w", other.w, "h", other.h))));
            }
        }
        List<Map<String, Object>> packages = new ArrayList<>();
        packs.forEach(p -> { if (p.images.contains(i.id)) packages.add(searchPack(p)); });
        return ok(obj("favorite", user != null && user.favourites.contains("gif:" + i.id) ? 1 : 0,
                "image", obj("id", i.id, "url", gif(i), "w", i.w, "h", i.h, "url_still", still(i), "origin_url", gif(i)),
                "tags", tags, "related", related, "emolist", packages,
                "source", packages.isEmpty() ? "" : packages.get(0).get("name")));
    }

    /** fav_type emotion names a package, gif a single image. */
    private boolean exists(String type, String id) {
        return "emotion".equals(type) ? pack(id) != null : "gif".equals(type) && image(id) != null;
    }

    private Object isFavored(StubServer.Req req, User u) {
        String type = req.param("fav_type");
        String id = req.param("media_id");
        if (!exists(type, id)) {
            return fail(404, "表情不存在");
        }
        return ok(obj("isFavored", u.favourites.contains(type + ":" + id) ? 1 : 0));
    }

    private Object favourite(StubServer.Req req, User u, boolean add) {
        String type = req.param("fav_type");
        List<String> ids = add ? Collections.singletonList(req.param("media_id"))
                : Arrays.asList(String.valueOf(req.param("ids")).split(","));
        for (String id : ids) {
            if (!exists(type, id)) {
                return fail(404, "表情不存在");
            }
        }
        ids.forEach(id -> {
            if (add) u.favourites.add(type + ":" + id); else u.favourites.remove(type + ":" + id);
        });
        return ok(obj("fav_type", type, "ids", ids, "isFavored", add ? 1 : 0));
    }

    private Object splash() {
        List<Map<String, Object>> ads = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Map<String, Object> ad : list(catalogue.get("splash"))) {
            try {
                if (format.parse((String) ad.get("endDateTime")).after(new Date())) {
                    String image = server.url((String) ad.remove("image"));
                    ad.put("imgurl", obj("1280_720", image, "1920_1080", image, "2560_1440", image));
                    ad.put("lastmodify", ((Number) ad.get("lastmodify")).longValue());
                    ad.put("openType", ((Number) ad.get("openType")).intValue());
                    ads.add(ad);
                }
            } catch (java.text.ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        return ok(ads);
    }

    private Object update() {
        Map<String, Object> release = gson.fromJson(published != null ? published : catalogue.get("update"), Map.class);
        release.put("versionCode", ((Number) release.get("versionCode")).intValue());
        release.put("apk", server.url((String) release.get("apk")));
        return release;
    }

    private Map<String, Object> trick(Trick t) {
        return obj("id", t.id, "name", t.name, "desc", t.desc, "img", server.url(t.img), "detailpic", server.url(t.detailpic));
    }

    private Object trickDetail(String id) {
        for (Trick t : tricks) {
            if (t.id.equals(id)) {
                return ok(obj("id", Integer.parseInt(t.id), "url", server.url(t.detailpic), "w", t.w, "h", t.h));
            }
        }
        return fail(404, "内容不存在");
    }

    // ---- posts, comments, reports -----------------------------------------------------------

    /**
     * The media JSON UploadDialog builds ([{path, thumbnail, type, width, height, ...}]), each path
     * an uploaded object, turned into URLs; null when a file was not uploaded.
     */
    private List<Map<String, Object>> media(String imgs) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (empty(imgs)) {
            return list;
        }
        for (JsonElement e : new JsonParser().parse(imgs).getAsJsonArray()) {
            Map<String, Object> item = new LinkedHashMap<>(gson.<Map<String, Object>>fromJson(e, Map.class));
            String path = (String) item.get("path");
            if (path == null || !server.oss.objects.containsKey(path)) {
                return null;
            }
            item.put("url", server.oss.url(path));
            if (item.get("thumbnail") != null) {
                item.put("thumbnail", server.oss.url((String) item.get("thumbnail")));
            }
            list.add(item);
        }
        return list;
    }

    private Object createPost(StubServer.Req req, User u) {
        List<Map<String, Object>> media;
        try {
            media = media(req.param("imgs"));
        } catch (RuntimeException e) {
            return fail(400, "图片参数错误");
        }
        if (media == null) {
            return fail(400, "文件未上传");
        }
        if (empty(req.param("content")) && media.isEmpty()) {
            return fail(400, "内容不能为空");
        }
        Map<String, Object> post = new ConcurrentHashMap<>(obj("id", String.valueOf(ids.incrementAndGet()), "uid", u.uid,
                "nickname", u.nickname, "content", req.param("content") == null ? "" : req.param("content"), "imgs", media,
                "created", System.currentTimeMillis() / 1000));
        posts.add(post);
        Map<String, Object> answer = new LinkedHashMap<>(post);
        post.put("comments", new CopyOnWriteArrayList<>());
        return ok(answer);
    }

    @SuppressWarnings("unchecked")
    private Object createComment(StubServer.Req req, User u) {
        Map<String, Object> post = posts.stream().filter(p -> p.get("id").equals(req.param("post_id"))).findFirst().orElse(null);
        if (post == null) {
            return fail(404, "帖子不存在");
        }
        List<Map<String, Object>> comments = (List<Map<String, Object>>) post.get("comments");
        String replyTo = req.param("comment_id");
        if (!empty(replyTo) && comments.stream().noneMatch(c -> replyTo.equals(c.get("id")))) {
            return fail(404, "评论不存在");
        }
        List<Map<String, Object>> media;
        try {
            media = media(req.param("imgs"));
        } catch (RuntimeException e) {
            return fail(400, "图片参数错误");
        }
        if (media == null) {
            return fail(400, "文件未上传");
        }
        if (empty(req.param("content")) && media.isEmpty()) {
            return fail(400, "评论不能为空");
        }
        Map<String, Object> comment = obj("id", String.valueOf(ids.incrementAndGet()), "post_id", post.get("id"),
                "reply_to", empty(replyTo) ? null : replyTo, "uid", u.uid, "nickname", u.nickname,
                "content", req.param("content") == null ? "" : req.param("content"), "imgs", media,
                "created", System.currentTimeMillis() / 1000);
        comments.add(comment);
        return ok(comment);
    }

    private Object report(StubServer.Req req) {
        int type = number(req.param("type"), 0);
        if (empty(req.param("modular_id")) || type < 1 || type > 6) {
            return fail(400, "举报参数错误");
        }
        if (type == 6 && empty(req.param("content"))) {
            return fail(400, "请填写举报原因");
        }
        User user = optionalUser(req);
        Map<String, Object> report = obj("id", String.valueOf(ids.incrementAndGet()), "modular_id", req.param("modular_id"),
                "modular_type", req.param("modular_type"), "type", type, "content", req.param("content"),
                "uid", user == null ? null : user.uid);
        reports.add(report);
        return ok(report);
    }
}
