package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.Arrays;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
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
 * certificate records with their status, and sign records. It is a CA (an SM2 root signing SM3withSM2 and an RSA root
 * signing SHA256withRSA, both made at start) that issues, renews and revokes X.509 certificates, and it re-wraps an
 * envelope key sent to its own SM2 key (the SM2 root's) to a user's registered public key: it holds no user's private key.
 * Protocol: POST {"command": ..., "data": {...}} to /MobileShield/mobileshield.do, answer {"Data": {"result", "msg", ...}}.
 * It is also the app-upgrade service: POST form params (appKey, appVersion) to /upgrade/open/mobileapp/fetchAppVersion
 * answers {result_code, result_msg, body{appVersion, releaseNote, updateType, apkFilePath or apkFileId, marketUrl}}
 * from the newest version published for that app key (updateType 3 when the posted version is not older), and
 * GET /upgrade/file/downloadApk/ID serves the APK's bytes.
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

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final KeyPair sm2Root;
    private final KeyPair rsaRoot;
    private final String sm2RootCert;
    private final String rsaRootCert;
    /* appId -> {secretKey, packageName} */
    private final Map<String, String[]> apps = new HashMap<>();
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    /* "user|type" -> key and certificate record */
    private final Map<String, JsonObject> keys = new ConcurrentHashMap<>();
    /* app key -> newest release, and the APKs by id */
    private final Map<String, JsonObject> releases = new ConcurrentHashMap<>();
    private final Map<String, byte[]> apks = new ConcurrentHashMap<>();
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

    public StandInServer(int port, String... appTriples) throws IOException, GeneralSecurityException {
        KeyPairGenerator sm2 = KeyPairGenerator.getInstance("EC", BC);
        sm2.initialize(new ECGenParameterSpec("sm2p256v1"));
        sm2Root = sm2.generateKeyPair();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        rsaRoot = rsa.generateKeyPair();
        sm2RootCert = issue("SM2", new X500Name("CN=Stand-in SM2 Root"), SubjectPublicKeyInfo.getInstance(sm2Root.getPublic().getEncoded()), 3650);
        rsaRootCert = issue("RSA", new X500Name("CN=Stand-in RSA Root"), SubjectPublicKeyInfo.getInstance(rsaRoot.getPublic().getEncoded()), 3650);
        for (String triple : appTriples) {
            String[] parts = triple.split(":");
            apps.put(parts[0], new String[]{parts[1], parts[2]});
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/MobileShield/mobileshield.do", this::shield);
        http.createContext("/upgrade/open/mobileapp/fetchAppVersion", this::fetchAppVersion);
        http.createContext("/upgrade/file/downloadApk/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] apk = apks.get(path.substring(path.lastIndexOf('/') + 1));
            send(exchange, apk == null ? 404 : 200, apk == null ? new byte[0] : apk);
        });
        http.start();
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        String[] triples = new String[args.length - 1];
        System.arraycopy(args, 1, triples, 0, triples.length);
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), triples);
        System.out.println("Mobile Shield stand-in: " + server.shieldUrl());
    }

    public String shieldUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/MobileShield/mobileshield.do";
    }

    public String upgradeUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/upgrade/open/mobileapp/fetchAppVersion";
    }

    /**
     * Publishes the newest version of an app: its APK is offered by apkFileId when byFileId, else by apkFilePath;
     * marketUrl, when given, sends the user to the store instead.
     */
    public void publishApp(String appKey, String version, String releaseNote, int updateType, byte[] apk,
                           boolean byFileId, String marketUrl) {
        String id = appKey + "-" + version;
        apks.put(id, apk);
        JsonObject body = new JsonObject();
        body.addProperty("appVersion", version);
        body.addProperty("releaseNote", releaseNote);
        body.addProperty("updateType", updateType);
        body.addProperty(byFileId ? "apkFileId" : "apkFilePath", byFileId ? id
                : upgradeUrl().replace("open/mobileapp/fetchAppVersion", "file/downloadApk/") + id);
        if (marketUrl != null) {
            body.addProperty("marketUrl", marketUrl);
        }
        releases.put(appKey, body);
    }

    private void fetchAppVersion(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        JsonObject release = releases.get(String.valueOf(form.get("appKey")));
        JsonObject answer = new JsonObject();
        answer.addProperty("result_code", release == null ? 1 : 0);
        answer.addProperty("result_msg", release == null ? "unknown app key " + form.get("appKey") : "success");
        if (release != null) {
            JsonObject body = release.deepCopy();
            if (!older(form.getOrDefault("appVersion", "0"), release.get("appVersion").getAsString())) {
                body.addProperty("updateType", 3);
            }
            answer.add("body", body);
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Whether dotted version a is older than b. */
    static boolean older(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    /** The service's own SM2 public key (64 bytes X||Y), to which envelope keys for the server variants are wrapped. */
    public byte[] sm2PublicKey() {
        return rawSm2Key(SubjectPublicKeyInfo.getInstance(sm2Root.getPublic().getEncoded()));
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
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    JsonObject handle(String command, JsonObject d) {
        JsonObject out = new JsonObject();
        String user = need(d, "loginid");
        if ("keyMove".equals(command)) {
            // no app credentials: the device proves itself with the old user's device id
            JsonObject record = registered(user, d);
            if (!need(d, "udid").equals(str(record, "udid"))) {
                throw new Fail(NOT_AUTHORISED, "not the device that holds the key");
            }
            record.addProperty("udid", need(d, "newUdid"));
            keys.put(need(d, "newLoginid") + "|" + need(d, "type"), record);
            keys.remove(user + "|" + need(d, "type"));
            return out;
        }
        authorise(d);
        String type = str(d, "type");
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
                JsonObject record = keys.get(user + "|" + type);
                out.addProperty("loginid", user);
                out.addProperty("type", type);
                out.addProperty("keyExist", record != null);
                if (record != null) {
                    copy(record, out, "udid", "publicKey", "certStatus");
                }
                return out;
            }
            case "delKey":
                record(user, d);
                keys.remove(user + "|" + type);
                return out;
            case "updateCert": {
                JsonObject record = keys.computeIfAbsent(user + "|" + type, k -> new JsonObject());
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
                keys.put(user + "|" + type, record);
                return out;
            }
            case "keyExist": {
                JsonObject record = keys.get(user + "|" + type);
                out.addProperty("exist", record != null && record.has("publicKey"));
                return out;
            }
            case "checkPin":
            case "changePin":
            case "decData":
            case "generateCSR":
                registered(user, d);
                return out;
            case "sign": {
                String data = need(d, "data");
                String signature = need(d, "signature");
                if (!verify(type, need(registered(user, d), "publicKey"), data, signature)) {
                    throw new Fail(BAD_SIGNATURE, "signature does not verify");
                }
                addSign(user, type, data, signature, null);
                return out;
            }
            case "batchSign": {
                JsonArray data = d.getAsJsonArray("dataList");
                JsonArray signatures = d.getAsJsonArray("signatureList");
                boolean p7 = d.has("p7") && d.get("p7").getAsBoolean();
                String record = p7 ? str(d, "data") : null;
                for (int i = 0; i < data.size(); i++) {
                    if (!p7 && !verify(type, need(registered(user, d), "publicKey"), data.get(i).getAsString(), signatures.get(i).getAsString())) {
                        throw new Fail(BAD_SIGNATURE, "signature " + i + " does not verify");
                    }
                    addSign(user, p7 ? "P7" : type, record != null ? record : data.get(i).getAsString(),
                            signatures.get(i).getAsString(), str(d, "time"));
                }
                return out;
            }
            case "signP7":
                registered(user, d);
                addSign(user, "P7", str(d, "data"), need(d, "signature"), null);
                return out;
            case "issueCert": {
                JsonObject record;
                if (d.has("publicKey")) {
                    record = new JsonObject();
                    copy(d, record, "udid", "publicKey");
                    keys.put(user + "|" + type, record);
                } else {
                    record = registered(user, d);
                }
                SubjectPublicKeyInfo key = subjectPublicKeyInfo(type, need(record, "publicKey"));
                X500Name subject = new X500Name("CN=" + user);
                if (d.has("csr")) {
                    PKCS10CertificationRequest csr = csr(need(d, "csr"));
                    if (!keyOf(type, csr.getSubjectPublicKeyInfo()).equals(need(record, "publicKey"))) {
                        throw new Fail(BAD_REQUEST, "the request is not for the user's key");
                    }
                    subject = csr.getSubject();
                }
                if (str(d, "subject") != null) {
                    subject = new X500Name(str(d, "subject"));
                }
                String cert = issue(type, subject, key, d.has("validDays") ? d.get("validDays").getAsInt() : 365);
                record.addProperty("signCert", cert);
                record.addProperty("certStatus", "1");
                out.addProperty("cert", cert);
                out.addProperty("caCert", type.startsWith("RSA") ? rsaRootCert : sm2RootCert);
                return out;
            }
            case "revokeCert": {
                JsonObject record = registered(user, d);
                X509CertificateHolder cert = certificate(need(record, "signCert"));
                if (str(d, "subject") != null && !new X500Name(str(d, "subject")).equals(cert.getSubject())) {
                    throw new Fail(BAD_REQUEST, "the certificate's subject is " + cert.getSubject());
                }
                record.addProperty("certStatus", "10");
                return out;
            }
            case "rewrapKey":
                try {
                    SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                    engine.init(false, PrivateKeyFactory.createKey(sm2Root.getPrivate().getEncoded()));
                    byte[] cipher = Base64.getDecoder().decode(need(d, "keyCipher"));
                    byte[] key = engine.processBlock(cipher, 0, cipher.length);
                    SubjectPublicKeyInfo userKey = subjectPublicKeyInfo(type, need(registered(user, d), "publicKey"));
                    engine.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(userKey), RANDOM));
                    out.addProperty("data", Base64.getEncoder().encodeToString(engine.processBlock(key, 0, key.length)));
                    return out;
                } catch (IOException | InvalidCipherTextException e) {
                    throw new Fail(BAD_REQUEST, "can not re-wrap the key: " + e.getMessage());
                }
            case "verify":
                out.addProperty("verify", verify(type, need(registered(user, d), "publicKey"),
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

    /** A certificate from this CA, Base64 DER: SM3withSM2 for SM2 keys, SHA256withRSA for RSA keys. */
    private String issue(String type, X500Name subject, SubjectPublicKeyInfo key, int days) {
        boolean rsa = type.startsWith("RSA");
        try {
            Date now = new Date();
            X500Name issuer = new X500Name(rsa ? "CN=Stand-in RSA Root" : "CN=Stand-in SM2 Root");
            return Base64.getEncoder().encodeToString(new X509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM),
                    new Date(now.getTime() - 60000L), new Date(now.getTime() + days * 86400000L), subject, key)
                    .build(new JcaContentSignerBuilder(rsa ? "SHA256withRSA" : "SM3withSM2").setProvider(BC)
                            .build((rsa ? rsaRoot : sm2Root).getPrivate())).getEncoded());
        } catch (OperatorCreationException | IOException e) {
            throw new Fail(BAD_REQUEST, "can not issue: " + e.getMessage());
        }
    }

    /** A PKCS#10 request whose signature verifies. */
    private static PKCS10CertificationRequest csr(String base64) {
        try {
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(base64));
            if (csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(csr.getSubjectPublicKeyInfo()))) {
                return csr;
            }
        } catch (IOException | OperatorCreationException | PKCSException e) {
            // refused below
        }
        throw new Fail(BAD_REQUEST, "not a valid PKCS#10 request");
    }

    /** A registered key in the form the SDK sends it: SM2 64 bytes X||Y, RSA X.509, Base64. */
    private static String keyOf(String type, SubjectPublicKeyInfo info) {
        try {
            return Base64.getEncoder().encodeToString(type.startsWith("RSA") ? info.getEncoded() : rawSm2Key(info));
        } catch (IOException e) {
            throw new Fail(BAD_REQUEST, e.getMessage());
        }
    }

    private static byte[] rawSm2Key(SubjectPublicKeyInfo info) {
        byte[] point = info.getPublicKeyData().getBytes();
        return Arrays.copyOfRange(point, 1, point.length);
    }

    private static SubjectPublicKeyInfo subjectPublicKeyInfo(String type, String key) {
        byte[] bytes = Base64.getDecoder().decode(key);
        return type.startsWith("RSA") ? SubjectPublicKeyInfo.getInstance(bytes)
                : new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1), Arrays.prepend(bytes, (byte) 4));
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

    private void addSign(String user, String type, String data, String signature, String time) {
        JsonObject sign = new JsonObject();
        sign.addProperty("type", type);
        sign.addProperty("time", time != null ? time : new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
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
