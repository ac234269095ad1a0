package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.Arrays;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not the real service (stubs/): a small in-process replacement for the Mobile Shield cloud service,
 * listening on loopback. It knows the apps it was started with (appId, secretKey, packageName) and refuses any
 * other call with an error result. It keeps accounts, per user and key type (SM2, RSA1024, RSA2048) the key and
 * certificate records with their status, and sign records.
 * Protocol: POST {"command": ..., "data": {...}} to /MobileShield/mobileshield.do, answer {"Data": {"result", "msg", ...}}.
 * Start alone: java standin.StandInServer PORT APPID:SECRETKEY:PACKAGENAME ...
 */
public class StandInServer {

    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    public static final String OK = "0x00000000";
    public static final String NOT_AUTHORISED = "0x0B000001";
    public static final String BAD_REQUEST = "0x0B000002";
    public static final String USER_EXISTS = "0x0B000003";
    public static final String NOT_FOUND = "0x0B000004";
    public static final String BAD_SIGNATURE = "0x0B000005";

    private final HttpServer http;
    /* appId -> {secretKey, packageName} */
    private final Map<String, String[]> apps = new HashMap<>();
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    /* "user|type" -> key and certificate record */
    private final Map<String, JsonObject> keys = new ConcurrentHashMap<>();
    /* user -> sign records */
    private final Map<String, JsonArray> signs = new ConcurrentHashMap<>();

    /** An error answer: its result code and msg. */
    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public StandInServer(int port, String... appTriples) throws IOException {
        for (String triple : appTriples) {
            String[] parts = triple.split(":");
            apps.put(parts[0], new String[]{parts[1], parts[2]});
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/MobileShield/mobileshield.do", this::shield);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        String[] triples = new String[args.length - 1];
        System.arraycopy(args, 1, triples, 0, triples.length);
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), triples);
        System.out.println("Mobile Shield stand-in: " + server.shieldUrl());
    }

    public String shieldUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/MobileShield/mobileshield.do";
    }

    public void stop() {
        http.stop(0);
    }

    private void shield(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            answer = handle(request.get("command").getAsString(), request.getAsJsonObject("data"));
            answer.addProperty("result", OK);
            answer.addProperty("msg", "success");
        } catch (Fail f) {
            answer = new JsonObject();
            answer.addProperty("result", f.code);
            answer.addProperty("msg", f.getMessage());
        } catch (RuntimeException e) {
            answer = new JsonObject();
            answer.addProperty("result", BAD_REQUEST);
            answer.addProperty("msg", String.valueOf(e));
        }
        JsonObject form = new JsonObject();
        form.add("Data", answer);
        send(exchange, 200, form.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    JsonObject handle(String command, JsonObject d) {
        authorise(d);
        JsonObject out = new JsonObject();
        String user = need(d, "loginid");
        switch (command) {
            case "register":
                if (accounts.putIfAbsent(user, d) != null) {
                    throw new Fail(USER_EXISTS, "user " + user + " exists");
                }
                return out;
            case "verifyUser":
                if (accounts.containsKey(user)) {
                    throw new Fail(USER_EXISTS, "user " + user + " exists");
                }
                return out;
            case "getInfo": {
                JsonObject record = keys.get(user + "|" + need(d, "type"));
                out.addProperty("loginid", user);
                out.addProperty("type", need(d, "type"));
                out.addProperty("keyExist", record != null);
                if (record != null) {
                    copy(record, out, "udid", "publicKey", "certStatus");
                }
                return out;
            }
            case "delKey":
                record(user, d);
                keys.remove(user + "|" + need(d, "type"));
                return out;
            case "updateCert": {
                JsonObject record = keys.computeIfAbsent(user + "|" + need(d, "type"), k -> new JsonObject());
                copy(d, record, "udid", "signCert", "encCert", "encPrivate");
                record.addProperty("certStatus", need(d, "operType"));
                return out;
            }
            case "getCert":
                copy(record(user, d), out, "signCert", "encCert", "encPrivate", "certStatus");
                return out;
            case "certinfo": {
                JsonObject record = record(user, d);
                X509CertificateHolder cert = certificate(need(record, "signCert"));
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                out.addProperty("serialNumber", cert.getSerialNumber().toString(16));
                out.addProperty("subject", cert.getSubject().toString());
                out.addProperty("issuer", cert.getIssuer().toString());
                out.addProperty("notBefore", format.format(cert.getNotBefore()));
                out.addProperty("notAfter", format.format(cert.getNotAfter()));
                copy(record, out, "certStatus");
                return out;
            }
            case "registerKey": {
                JsonObject record = new JsonObject();
                copy(d, record, "udid", "publicKey", "params");
                keys.put(user + "|" + need(d, "type"), record);
                return out;
            }
            case "keyExist":
                out.addProperty("exist", keys.containsKey(user + "|" + need(d, "type"))
                        && keys.get(user + "|" + need(d, "type")).has("publicKey"));
                return out;
            case "checkPin":
            case "changePin":
            case "decData":
            case "generateCSR":
                registered(user, d);
                return out;
            case "sign": {
                String data = need(d, "data");
                String signature = need(d, "signature");
                if (!verify(need(d, "type"), need(registered(user, d), "publicKey"), data, signature)) {
                    throw new Fail(BAD_SIGNATURE, "signature does not verify");
                }
                addSign(user, need(d, "type"), data, signature);
                return out;
            }
            case "verify":
                out.addProperty("verify", verify(need(d, "type"), need(registered(user, d), "publicKey"),
                        need(d, "data"), need(d, "signature")));
                return out;
            case "signinfo":
                out.add("signList", signs.getOrDefault(user, new JsonArray()));
                return out;
            default:
                throw new Fail(BAD_REQUEST, "unknown command " + command);
        }
    }

    /** The app must be one the stand-in was started with: appId, its secretKey and, when sent, its packageName. */
    private void authorise(JsonObject d) {
        String[] app = apps.get(str(d, "companyId"));
        if (app == null || !app[0].equals(str(d, "secretKey"))
                || (d.has("appId") && !app[1].equals(str(d, "appId")))) {
            throw new Fail(NOT_AUTHORISED, "app not authorised");
        }
    }

    private JsonObject record(String user, JsonObject d) {
        JsonObject record = keys.get(user + "|" + need(d, "type"));
        if (record == null) {
            throw new Fail(NOT_FOUND, "no " + str(d, "type") + " key for " + user);
        }
        return record;
    }

    /** The user's key record, which must hold a registered public key. */
    private JsonObject registered(String user, JsonObject d) {
        JsonObject record = keys.get(user + "|" + need(d, "type"));
        if (record == null || !record.has("publicKey")) {
            throw new Fail(NOT_FOUND, "unknown user " + user);
        }
        return record;
    }

    /** SM3withSM2 (default id) for SM2 keys (64 bytes X||Y), PKCS#1 v1.5 over the data as given for RSA keys. */
    public static boolean verify(String type, String publicKey, String data, String signature) {
        try {
            byte[] key = Base64.getDecoder().decode(publicKey);
            Signature verifier;
            if ("SM2".equals(type)) {
                ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
                verifier = Signature.getInstance("SM3withSM2", BC);
                verifier.initVerify(KeyFactory.getInstance("EC", BC).generatePublic(
                        new ECPublicKeySpec(spec.getCurve().decodePoint(Arrays.prepend(key, (byte) 4)), spec)));
            } else {
                verifier = Signature.getInstance("NONEwithRSA");
                verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            }
            verifier.update(Base64.getDecoder().decode(data));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private void addSign(String user, String type, String data, String signature) {
        JsonObject sign = new JsonObject();
        sign.addProperty("type", type);
        sign.addProperty("time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        sign.addProperty("data", data);
        sign.addProperty("signature", signature);
        signs.computeIfAbsent(user, k -> new JsonArray()).add(sign);
    }

    static X509CertificateHolder certificate(String base64) {
        try {
            return new X509CertificateHolder(Base64.getMimeDecoder().decode(base64));
        } catch (IOException e) {
            throw new Fail(BAD_REQUEST, "not a certificate");
        }
    }

    static void copy(JsonObject from, JsonObject to, String... names) {
        for (String name : names) {
            JsonElement value = from.get(name);
            if (value != null) {
                to.add(name, value);
            }
        }
    }

    static String str(JsonObject d, String name) {
        JsonElement value = d.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static String need(JsonObject d, String name) {
        String value = str(d, name);
        if (value == null || value.isEmpty()) {
            throw new Fail(BAD_REQUEST, name + " is empty");
        }
        return value;
    }
}
