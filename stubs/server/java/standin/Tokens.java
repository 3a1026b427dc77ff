// Signed, expiring tokens of the stand-in server: JWT-shaped bearer tokens and session cookies, and signatures for stream URLs.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class Tokens {
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile byte[] key = newKey();
    /** Lifetime of bearer tokens and session cookies, seconds. */
    final long ttlSeconds = 3600L;
    /** Lifetime of signed stream URLs, seconds. */
    final long streamTtlSeconds = 3 * 3600L;

    private static byte[] newKey() {
        byte[] k = new byte[32];
        RANDOM.nextBytes(k);
        return k;
    }

    /** Makes every token, session and stream URL handed out so far invalid. */
    void revokeAll() {
        key = newKey();
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /** header.payload.signature, payload {"sub":kind,"iat":..,"exp":..,"jti":..}. */
    String issue(String kind) {
        long now = nowSeconds();
        JSONObject payload = new JSONObject();
        try {
            payload.put("sub", kind);
            payload.put("iat", now);
            payload.put("exp", now + ttlSeconds);
            payload.put("jti", Long.toHexString(RANDOM.nextLong()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        String body = b64(payload.toString());
        return head + "." + body + "." + sign(head + "." + body);
    }

    /** True when the token was issued by this server for kind and has not expired. */
    boolean valid(String token, String kind) {
        if (token == null) {
            return false;
        }
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3 || !same(sign(parts[0] + "." + parts[1]), parts[2])) {
            return false;
        }
        try {
            JSONObject payload = new JSONObject(new String(
                    Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return kind.equals(payload.optString("sub")) && payload.optLong("exp", 0) > nowSeconds();
        } catch (Exception e) {
            return false;
        }
    }

    /** Query suffix "exp=..&sig=.." for a stream URL of the given media file. */
    String streamQuery(String file) {
        long exp = nowSeconds() + streamTtlSeconds;
        return "exp=" + exp + "&sig=" + sign("stream|" + file + "|" + exp);
    }

    boolean streamValid(String file, String exp, String sig) {
        if (exp == null || sig == null) {
            return false;
        }
        try {
            return Long.parseLong(exp) > nowSeconds() && same(sign("stream|" + file + "|" + exp), sig);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return B64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean same(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(String s) {
        return B64.encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
