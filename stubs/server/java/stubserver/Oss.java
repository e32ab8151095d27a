/*
 * Stand-in for Aliyun STS (temporary credentials, as the app's STS URL hands them out) and for the
 * OSS object store the OSS SDK writes to: PutObject and the multipart calls of its resumable upload
 * (initiate, upload part, complete, list parts, abort). Objects are kept in memory and served back
 * at /weshine-img/<key>.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Oss {

    static final String BUCKET = "weshine-img";
    private static final long CREDENTIAL_LIFETIME = 3600_000L;

    private final StubServer server;
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** AccessKeyId → {secret, security token, expiry in epoch ms}. */
    private final Map<String, Object[]> credentials = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    Oss(StubServer server) {
        this.server = server;
    }

    /** The public URL of a stored object. */
    String url(String key) {
        return server.base + "/" + BUCKET + "/" + key;
    }

    void sts(StubServer.Req req) throws IOException {
        String ak = "STS." + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String sk = UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() + CREDENTIAL_LIFETIME;
        credentials.put(ak, new Object[]{sk, token, expiry});
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("StatusCode", "200");
        body.put("AccessKeyId", ak);
        body.put("AccessKeySecret", sk);
        body.put("SecurityToken", token);
        body.put("Expiration", iso.format(new Date(expiry)));
        req.send(200, "application/json; charset=utf-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    void handle(StubServer.Req req) throws IOException {
        // Path style (/bucket/key) or the bucket in Host (/key, or //key from the SDK for an IP endpoint).
        String key = req.path.startsWith("/" + BUCKET + "/") ? req.path.substring(BUCKET.length() + 2) : req.path.replaceFirst("^/+", "");
        String uploadId = req.query.get("uploadId");
        if (req.method.equals("GET") && uploadId == null || req.method.equals("HEAD")) {
            byte[] data = objects.get(key);
            if (data == null) {
                error(req, 404, "NoSuchKey", "The specified key does not exist.");
            } else {
                req.send(200, StubServer.contentType(key), data);
            }
            return;
        }
        String denied = checkCredentials(req);
        if (denied != null) {
            error(req, 403, denied, "The security token or access key is not valid.");
        } else if (key.isEmpty()) {
            error(req, 400, "InvalidObjectName", "The object key is empty.");
        } else if (req.method.equals("PUT") && uploadId == null) {
            objects.put(key, req.body);
            etag(req, req.body).send(200, "text/plain", new byte[0]);
        } else if (req.method.equals("POST") && req.query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            uploads.put(id, new TreeMap<>());
            xml(req, 200, "InitiateMultipartUploadResult", "<Bucket>" + BUCKET + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + id + "</UploadId>");
        } else if (!uploads.containsKey(uploadId)) {
            error(req, 404, "NoSuchUpload", "The specified upload does not exist.");
        } else if (req.method.equals("PUT")) {
            int number = Integer.parseInt(req.query.get("partNumber"));
            uploads.get(uploadId).put(number, req.body);
            etag(req, req.body).send(200, "text/plain", new byte[0]);
        } else if (req.method.equals("POST")) {
            completeUpload(req, key, uploadId);
        } else if (req.method.equals("GET")) {
            StringBuilder parts = new StringBuilder();
            // This list always comes back whole, with IsTruncated false and no paging, unlike real
            // OSS, which pages the parts by max-parts and a part-number marker.
            for (Map.Entry<Integer, byte[]> part : uploads.get(uploadId).entrySet()) {
                parts.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><ETag>\"")
                        .append(md5(part.getValue())).append("\"</ETag><Size>").append(part.getValue().length)
                        .append("</Size></Part>");
            }
            xml(req, 200, "ListPartsResult", "<Bucket>" + BUCKET + "</Bucket><Key>" + key + "</Key><UploadId>"
                    + uploadId + "</UploadId><IsTruncated>false</IsTruncated>" + parts);
        } else if (req.method.equals("DELETE")) {
            uploads.remove(uploadId);
            req.send(204, "text/plain", new byte[0]);
        } else {
            error(req, 405, "MethodNotAllowed", "The specified method is not allowed.");
        }
    }

    /** Joins the parts the request lists, in its order, into the object. */
    private void completeUpload(StubServer.Req req, String key, String uploadId) throws IOException {
        Map<Integer, byte[]> parts = uploads.get(uploadId);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // Only the part numbers in the request body are read. The listed ETags, the part order and
        // the part sizes are never checked here, unlike real OSS, which rejects mismatched ETags,
        // parts out of ascending order and parts other than the last that are smaller than its
        // minimum size.
        Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(req.body, StandardCharsets.UTF_8));
        while (m.find()) {
            byte[] part = parts.get(Integer.parseInt(m.group(1)));
            if (part == null) {
                error(req, 400, "InvalidPart", "Part " + m.group(1) + " was not uploaded.");
                return;
            }
            joined.write(part);
        }
        uploads.remove(uploadId);
        objects.put(key, joined.toByteArray());
        xml(req, 200, "CompleteMultipartUploadResult", "<Location>" + url(key) + "</Location><Bucket>" + BUCKET
                + "</Bucket><Key>" + key + "</Key><ETag>\"" + md5(joined.toByteArray()) + "\"</ETag>");
    }

    /** Null when the request is signed with live STS credentials, else the OSS error code. */
    private String checkCredentials(StubServer.Req req) {
        String auth = req.ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || !auth.contains(":")) {
            return "AccessDenied";
        }
        // Only the AccessKeyId before the colon, its expiry and the security token are checked
        // here; the signature after the colon is never verified, unlike real OSS, which rejects a
        // request whose signature does not match the request.
        Object[] credential = credentials.get(auth.substring(4, auth.indexOf(':')));
        if (credential == null) {
            return "InvalidAccessKeyId";
        }
        if ((Long) credential[2] < System.currentTimeMillis()) {
            return "SecurityTokenExpired";
        }
        return credential[1].equals(req.ex.getRequestHeaders().getFirst("x-oss-security-token")) ? null : "InvalidSecurityToken";
    }

    private StubServer.Req etag(StubServer.Req req, byte[] data) {
        req.ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
        return requestId(req);
    }

    private static StubServer.Req requestId(StubServer.Req req) {
        req.ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        return req;
    }

    private static void xml(StubServer.Req req, int status, String root, String content) throws IOException {
        requestId(req).send(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">"
                + content + "</" + root + ">").getBytes(StandardCharsets.UTF_8));
    }

    private static void error(StubServer.Req req, int status, String code, String message) throws IOException {
        xml(req, status, "Error", "<Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId>");
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
