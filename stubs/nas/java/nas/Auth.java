// Part of the stand-in NAS (stubs/nas): sign-in. SYNO.API.Encryption hands out an RSA public key and
// SYNO.API.Auth decrypts the login fields (RSA over a form with a time token), checks account,
// password and one-time code against the accounts in the settings, trusts devices and keeps the
// sessions.
package nas;

import static nas.NasServer.map;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import nas.NasServer.Conf;
import nas.NasServer.NasError;
import nas.NasServer.Req;

final class Auth {
    static final String CIPHER_KEY = "__cIpHeRtExT", CIPHER_TOKEN = "__cIpHeRtOkEn";

    private final Map<String, String> passwords = new HashMap<>(), otp = new HashMap<>();
    private final Set<String> managers = new HashSet<>();
    private final Map<String, String> sessions = new HashMap<>(), devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair keys;

    Auth(Conf c) {
        // Accounts and passwords come from the settings here, admin:secret and guest:guest by
        // default, rather than from the NAS's own user list.
        for (String a : c.list("nas.accounts", "admin:secret,guest:guest")) {
            String name = a.substring(0, a.indexOf(':'));
            passwords.put(name, a.substring(a.indexOf(':') + 1));
            // The one-time code is a fixed string per account, so the same code passes at every
            // sign-in, unlike real two-step codes, which change with time.
            String code = c.get("nas.otp." + name, "");
            if (!code.isEmpty()) otp.put(name, code);
        }
        managers.addAll(c.list("nas.managers", "admin"));
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            keys = g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account of a live session, or null. */
    String account(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    boolean isManager(String account) {
        return managers.contains(account);
    }

    Object encryption(Req r) throws NasError {
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // The public key, the names of the ciphertext and time-token fields, and the server's clock.
        return Req.only(r, "getinfo", map("public_key", key, "cipher_key", CIPHER_KEY, "cipher_token", CIPHER_TOKEN,
                "server_time", now()));
    }

    Object auth(Req r) throws NasError {
        switch (r.method) {
            case "login":
                return login(r);
            case "logout":
                if (r.sid != null) sessions.remove(r.sid);
                return null;
            default:
                throw new NasError(103);
        }
    }

    private Object login(Req r) throws NasError {
        Map<String, String> p = new LinkedHashMap<>(r.params);
        if (p.containsKey(CIPHER_KEY)) p.putAll(decrypt(p.get(CIPHER_KEY)));
        String account = p.get("account");
        String pw = passwords.get(account);
        if (pw == null || !pw.equals(p.get("passwd"))) throw new NasError(400);
        String code = otp.get(account), did = null;
        if (code != null && !account.equals(devices.get(p.get("device_id")))) {
            String given = p.get("otp_code");
            if (given == null || given.isEmpty()) throw new NasError(403);
            if (!code.equals(given.trim())) throw new NasError(404);
            if ("yes".equals(p.get("enable_device_token"))) {
                did = token();
                devices.put(did, account);
            }
        }
        String sid = token();
        sessions.put(sid, account);
        r.setCookie = "id=" + sid + "; Path=/";
        return map("sid", sid, "did", did, "is_portal_port", false);
    }

    /** The ciphertext field: RSA/PKCS1 over a form whose time token must be within 300 s of the clock. */
    private Map<String, String> decrypt(String b64) throws NasError {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] plain = c.doFinal(Base64.getDecoder().decode(b64.replace(' ', '+')));
            Map<String, String> p = new LinkedHashMap<>();
            NasServer.form(new String(plain, StandardCharsets.UTF_8), p);
            if (Math.abs(Long.parseLong(p.remove(CIPHER_TOKEN)) - now()) > 300) throw new NasError(101);
            return p;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new NasError(101);
        }
    }

    private String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
