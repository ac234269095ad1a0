/*
 * Shared engine behind the SM2 and RSA key services. Each operation is an Op: request() does the
 * local cryptography and builds the cloud command map, and finish() turns the cloud answer into
 * the result. The synchronous call posts the request on the current thread and wraps every failure
 * into SyncMobileShieldException. The asynchronous call runs request() and the send on a new
 * thread, then completes through BusinessModelSM2impl.ResponseHandler or the main-thread Handler.
 * Local key records are JSON objects holding a Base64 publicKey, a PIN-locked privateKey and an
 * optional cert. Every successful PIN unlock caches the raw private key, and PIN-less batch and
 * PKCS#7 signing depend on that cache.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONObject;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Data;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Form;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModel;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.define.CryptoOperations;
import quatetix.saas.mobileshield.sdk.business.listener.BXBatchEncKeyDecListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseCertListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.listener.BatchSignListener;
import quatetix.saas.mobileshield.sdk.business.listener.SocketResponseListener;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.internal.common.PostRequest;

import static quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils.base64decode;
import static quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils.base64encode;

/**
 * RequestMethodSM2 与 RequestMethodRSA 的公共部分：每个操作写一次（Op），同步接口与异步接口都经由它；
 * 云服务请求；本地密钥（私钥用PIN派生的密钥加密保存）。
 * 密钥类型：SM2、RSA1024、RSA2048。
 */
public abstract class RequestMethod<T extends RequestMethod<T>> {

    /**
     * A single generator shared by all instances. It supplies the fresh salt and IV for each
     * stored private key.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    protected final Context context;
    /**
     * Null until withExtraParams is called. After that it is handed to every PostRequest built
     * later through setParams.
     */
    private Map<String, String> extraParams;
    /* 本次使用中经PIN解开过的私钥，供不带PIN的批量签名使用 */
    private final Map<String, byte[]> unlocked = new ConcurrentHashMap<>();

    /**
     * The context is used for the post URL resource, for key storage and for the per-user device
     * id.
     */
    protected RequestMethod(Context context) {
        this.context = context;
    }

    /** 额外的参数，随之后的请求发送 */
    @SuppressWarnings("unchecked")
    public T withExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
        // The unchecked cast holds only because each subclass declares itself as T. That lets
        // chained calls keep the subclass type.
        return (T) this;
    }

    /* 算法相关的运算：{公钥, 私钥}、签名、验签、加密、解密、JCA密钥与签名算法 */
    abstract byte[][] newKeyPair(String type) throws Exception;

    /**
     * Every primitive takes keys in the byte form that newKeyPair returns and the local record
     * stores. This is why the output of publicKey() and privateKey() can be passed straight in.
     */
    abstract byte[] signData(byte[] privateKey, byte[] data) throws Exception;

    abstract boolean verifyData(byte[] publicKey, byte[] data, byte[] signature) throws Exception;

    abstract byte[] encrypt(byte[] publicKey, byte[] data) throws Exception;

    abstract byte[] decrypt(byte[] privateKey, byte[] data) throws Exception;

    /**
     * Converts the stored byte form into JCA keys so the BouncyCastle builders in csr() and p7()
     * can use them.
     */
    abstract PublicKey jcaPublicKey(byte[] publicKey) throws Exception;

    abstract PrivateKey jcaPrivateKey(byte[] privateKey) throws Exception;

    /**
     * The JCA signature name used for CSRs, and for PKCS#7 when the caller gives no algorithm.
     */
    abstract String signatureAlgorithm();

    /** 证书中的公钥，形式与本机公钥相同 */
    abstract byte[] publicKeyOf(SubjectPublicKeyInfo info) throws IOException;

    /**
     * 一次操作：request() 在工作线程完成本地运算并给出云服务请求（不请求云服务时为null），
     * finish() 用云服务的应答（未请求时为null）完成操作并给出结果
     */
    abstract static class Op<R> {
        /**
         * The default null means the operation stays local and no request is sent. finish() then
         * receives null and must not read the answer.
         */
        Map<String, Object> request() throws Exception {
            return null;
        }

        abstract R finish(SocketResponseSM2Data answer) throws Exception;
    }

    /** 同步执行操作 */
    <R> R call(Op<R> op) throws SyncMobileShieldException {
        try {
            Map<String, Object> request = op.request();
            // finish() runs only after post() returns. Any exception from request() therefore
            // means nothing was sent to the cloud service.
            return op.finish(request == null ? null : post(request));
        } catch (Exception e) {
            throw error(e);
        }
    }

    /**
     * A SyncMobileShieldException passes through unchanged. An IOException becomes NETWORK_ERROR,
     * and anything else, such as a JSONException or GeneralSecurityException, becomes
     * CRYPTO_ERROR. A null message becomes the text "null".
     */
    private static SyncMobileShieldException error(Exception e) {
        if (e instanceof SyncMobileShieldException) {
            return (SyncMobileShieldException) e;
        }
        return new SyncMobileShieldException(e instanceof IOException ? SyncMobileShieldException.NETWORK_ERROR
                : SyncMobileShieldException.CRYPTO_ERROR, String.valueOf(e.getMessage()));
    }

    /**
     * 异步执行操作（在主线程调用）：工作线程准备请求并发送，应答的JSON交给 BusinessModelSM2impl.ResponseHandler，
     * 由其 SocketResponseListener 在主线程完成操作并回调；不请求云服务的操作在工作线程完成，在主线程回调
     */
    private <R> void call(Op<R> op, Consumer<R> onSuccess, BiConsumer<String, String> onError) {
        // Used to bring local-only results and worker-thread failures back to the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        // Built before the worker starts, so the worker only has to hand over the raw send()
        // result. Exceptions thrown in finish() are mapped through error(), which gives the same
        // codes as the synchronous path.
        Handler responseHandler = new BusinessModelSM2impl.ResponseHandler(context, new SocketResponseListener() {
            @Override
            public void onResponse(SocketResponseSM2Form response) {
                try {
                    onSuccess.accept(op.finish(response.Data));
                } catch (Exception e) {
                    SyncMobileShieldException error = error(e);
                    onError.accept(error.getErrorCode(), error.getMessage());
                }
            }

            @Override
            public void onError(SocketResponseForm.SocketResponseData error) {
                // Errors reported by the cloud service pass their result code and message through
                // unmapped.
                onError.accept(error.result, error.msg);
            }
        });
        // Each asynchronous call starts its own thread; there is no pool.
        new Thread(() -> {
            try {
                Map<String, Object> request = op.request();
                if (request == null) {
                    // For a local-only operation, finish() runs on the worker thread. Only the
                    // delivery of the result goes to the main thread.
                    R result = op.finish(null);
                    main.post(() -> onSuccess.accept(result));
                } else {
                    // The send() result goes to the response handler as the object of message 100.
                    responseHandler.obtainMessage(100, newPostRequest(request).send()).sendToTarget();
                }
            } catch (Exception e) {
                // The error is mapped on the worker thread before posting, so the lambda captures
                // a final value.
                SyncMobileShieldException error = error(e);
                main.post(() -> onError.accept(error.getErrorCode(), error.getMessage()));
            }
        }).start();
    }

    /** 结果为文本：字节为Base64，证书列表为其中的证书 */
    void call(Op<?> op, BaseListener listener) {
        // Converts the result to text. A byte array becomes Base64, and a list gives only its
        // first element, so certOp's [cert, caCert] reports just cert. Anything else goes through
        // String.valueOf, so Boolean true becomes "true".
        call(op, result -> listener.onSuccess(result instanceof byte[] ? base64encode((byte[]) result)
                : result instanceof List ? String.valueOf(((List<?>) result).get(0)) : String.valueOf(result)), listener::onError);
    }

    /**
     * The list overloads pass the operation's list to the listener unchanged.
     */
    void call(Op<List<String>> op, BatchSignListener listener) {
        call(op, listener::onSuccess, listener::onError);
    }

    void call(Op<List<String>> op, BaseCertListener listener) {
        call(op, listener::onSuccess, listener::onError);
    }

    void call(Op<List<String>> op, BXBatchEncKeyDecListener listener) {
        call(op, listener::onSuccess, listener::onError);
    }

    private SocketResponseSM2Data post(Map<String, Object> request) throws SyncMobileShieldException {
        try {
            // The cast relies on the PostRequest having been built for SocketResponseSM2Data.class
            // in newPostRequest.
            return (SocketResponseSM2Data) newPostRequest(request).execute();
        } catch (EOFException e) {
            // Only a truncated answer (EOFException) is rewrapped here, with an explanatory
            // prefix. Other IOExceptions reach error() and become NETWORK_ERROR there.
            throw new SyncMobileShieldException(SyncMobileShieldException.NETWORK_ERROR, "answer cut: " + e.getMessage());
        }
    }

    /** 请求体 {"command": ..., "data": {...}}，命令取自请求数据的 command */
    PostRequest newPostRequest(Map<String, Object> request) {
        Map<String, Object> body = new HashMap<>();
        // Removing the command mutates the caller's map, so "command" does not appear again inside
        // data. For example, {command: sign, loginid: u} is sent as
        // {"command":"sign","data":{"loginid":"u"}}.
        body.put("command", request.remove("command"));
        body.put("data", request);
        // A non-null AddressConfig.post_url overrides the URL from the app resources.
        String url = AddressConfig.post_url == null ? context.getString(R.string.post_url) : AddressConfig.post_url;
        return new PostRequest(context, "post", SocketResponseSM2Data.class)
                .setUrl(url).setBody(new Gson().toJson(body)).setParams(extraParams);
    }

    /** 请求数据：命令、应用凭据（appId、包名、secretKey）、用户、密钥类型与本机标识 */
    Map<String, Object> command(String command, String appId, String packageName, String secretKey, String user, String type) {
        Map<String, Object> data = new HashMap<>();
        data.put("command", command);
        // The appId parameter is sent as companyId and packageName is sent as appId. Null
        // arguments, as in keyMoveOp, are still put into the map.
        data.put("companyId", appId);
        data.put("appId", packageName);
        data.put("secretKey", secretKey);
        data.put("loginid", user);
        data.put("type", type);
        // The device id is derived per user, which is why keyMoveOp sends a separate id for the
        // new user.
        data.put("udid", BusinessLocalPublicUtils.getId(context, user));
        return data;
    }

    /* ---------------- 本地密钥 ---------------- */

    JSONObject keyRecord(String user, String type) throws SyncMobileShieldException {
        JSONObject record = BusinessLocalPublicUtils.loadKey(context, user, type);
        // A missing record is reported as KEY_NOT_FOUND, with the type and user in the message.
        if (record == null) {
            throw new SyncMobileShieldException(SyncMobileShieldException.KEY_NOT_FOUND, "no " + type + " key for " + user);
        }
        return record;
    }

    byte[] publicKey(String user, String type) throws Exception {
        return base64decode(keyRecord(user, type).getString("publicKey"));
    }

    /** 用PIN解开私钥，PIN错误时抛出 PIN_ERROR */
    byte[] privateKey(String user, String type, String pin) throws Exception {
        // The stored layout is salt (16 bytes), then IV (12 bytes), then the AES-GCM ciphertext
        // with its tag.
        byte[] locked = base64decode(keyRecord(user, type).getString("privateKey"));
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // pinKey reads only the first 16 bytes as salt. The IV is taken from offsets 16 to 27,
            // and the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, pinKey(pin, locked), new GCMParameterSpec(128, locked, 16, 12));
            // A wrong PIN derives a different AES key, so the GCM tag check fails with a
            // GeneralSecurityException. Any such exception, including one from a damaged record,
            // is reported as PIN_ERROR.
            byte[] key = cipher.doFinal(locked, 28, locked.length - 28);
            // The cache key is "user|type". A later successful unlock replaces the entry, and
            // nothing in this class removes entries.
            unlocked.put(user + "|" + type, key);
            return key;
        } catch (GeneralSecurityException e) {
            throw new SyncMobileShieldException(SyncMobileShieldException.PIN_ERROR, "pin error");
        }
    }

    /** 本次使用中已用PIN解开的私钥（批量签名不带PIN） */
    byte[] unlockedKey(String user, String type) throws SyncMobileShieldException {
        byte[] key = unlocked.get(user + "|" + type);
        // No earlier successful PIN unlock for this user and type in this object means no cached
        // key. This is reported as PIN_ERROR.
        if (key == null) {
            throw new SyncMobileShieldException(SyncMobileShieldException.PIN_ERROR, "pin not verified, check the pin first");
        }
        return key;
    }

    /** 保存私钥：salt(16) || iv(12) || AES-GCM(私钥)，密钥由PIN经PBKDF2派生 */
    void storePrivateKey(JSONObject record, byte[] privateKey, String pin) throws Exception {
        // The 28 random bytes serve as both salt and IV. Each store draws new ones, so re-locking
        // under a new PIN also changes salt and IV.
        byte[] locked = new byte[28];
        RANDOM.nextBytes(locked);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, pinKey(pin, locked), new GCMParameterSpec(128, locked, 16, 12));
        // This only mutates the record in memory; the caller decides when to save it with saveKey.
        record.put("privateKey", base64encode(org.bouncycastle.util.Arrays.concatenate(locked, cipher.doFinal(privateKey))));
    }

    private static SecretKeySpec pinKey(String pin, byte[] salt) throws GeneralSecurityException {
        // PBKDF2-HMAC-SHA256 runs 10000 iterations and produces 256 bits, used directly as an
        // AES-256 key. Copying 16 bytes cuts the salt out of the 28-byte buffer.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), Arrays.copyOf(salt, 16), 10000, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /* ---------------- 操作 ---------------- */

    /** 密钥是否存在：本机有密钥且已在云服务登记，结果为 "true"/"false" */
    Op<String> keyExistOp(String appId, String secretKey, String user, String type) {
        return new Op<String>() {
            @Override
            Map<String, Object> request() {
                // No package name is sent for this command.
                return command("keyExist", appId, null, secretKey, user, type);
            }

            @Override
            String finish(SocketResponseSM2Data answer) {
                // The result is "true" only when the cloud service reports the key and a local
                // record also exists. If the service says it exists but the local record was
                // deleted, the result is "false".
                return String.valueOf(answer.exist && BusinessLocalPublicUtils.loadKey(context, user, type) != null);
            }
        };
    }

    /** 在本机生成密钥，私钥用PIN保护，公钥在云服务登记；结果为公钥（Base64） */
    Op<String> generateKeyOp(String appId, String packageName, String secretKey, String user, String type,
                             String pin, String params) {
        return new Op<String>() {
            // The record lives only in this Op between request() and finish().
            JSONObject record;

            @Override
            Map<String, Object> request() throws Exception {
                // Index 0 is the public key and index 1 the private key.
                byte[][] pair = newKeyPair(type);
                record = new JSONObject().put("publicKey", base64encode(pair[0]));
                storePrivateKey(record, pair[1], pin);
                Map<String, Object> request = command("registerKey", appId, packageName, secretKey, user, type);
                request.put("publicKey", base64encode(pair[0]));
                request.put("params", params);
                return request;
            }

            @Override
            String finish(SocketResponseSM2Data answer) throws Exception {
                // The new key is saved only after the cloud service accepts the registration. A
                // failed request leaves local storage untouched.
                BusinessLocalPublicUtils.saveKey(context, user, type, record);
                return record.getString("publicKey");
            }
        };
    }

    /** 本机公钥（Base64） */
    Op<String> publicKeyOp(String user, String type) {
        return new Op<String>() {
            @Override
            String finish(SocketResponseSM2Data answer) throws Exception {
                return keyRecord(user, type).getString("publicKey");
            }
        };
    }

    /** PIN是否正确 */
    Op<Boolean> checkPinOp(String appId, String packageName, String secretKey, String user, String type, String pin) {
        return new Op<Boolean>() {
            // Stays false when the PIN is wrong. Any other failure, such as KEY_NOT_FOUND, is
            // rethrown. A correct PIN also fills the unlock cache that batch signing needs.
            boolean right;

            @Override
            Map<String, Object> request() throws Exception {
                try {
                    privateKey(user, type, pin);
                    right = true;
                } catch (SyncMobileShieldException e) {
                    if (!SyncMobileShieldException.PIN_ERROR.equals(e.getErrorCode())) {
                        throw e;
                    }
                }
                // The checkPin command is sent whether or not the PIN matched. The result comes
                // from the local check alone, and the answer is ignored.
                return command("checkPin", appId, packageName, secretKey, user, type);
            }

            @Override
            Boolean finish(SocketResponseSM2Data answer) {
                return right;
            }
        };
    }

    /** 修改PIN：用原PIN解开私钥，以新PIN保存 */
    Op<Boolean> changePinOp(String appId, String packageName, String secretKey, String user, String type,
                            String oldPin, String newPin) {
        return new Op<Boolean>() {
            JSONObject record;

            @Override
            Map<String, Object> request() throws Exception {
                record = keyRecord(user, type);
                // A wrong old PIN fails here, before any request is sent. A right one also caches
                // the key. The re-locked record is saved only in finish().
                storePrivateKey(record, privateKey(user, type, oldPin), newPin);
                return command("changePin", appId, packageName, secretKey, user, type);
            }

            @Override
            Boolean finish(SocketResponseSM2Data answer) {
                BusinessLocalPublicUtils.saveKey(context, user, type, record);
                return true;
            }
        };
    }

    /** 用本机公钥加密 */
    Op<byte[]> encryptOp(String user, String type, byte[] data) {
        return new Op<byte[]>() {
            @Override
            byte[] finish(SocketResponseSM2Data answer) throws Exception {
                // Purely local: no request is sent, and a missing key fails with KEY_NOT_FOUND.
                return encrypt(publicKey(user, type), data);
            }
        };
    }

    /** 用PIN解开的私钥解密 */
    Op<byte[]> decryptOp(String appId, String packageName, String secretKey, String user, String type,
                         String pin, byte[] data) {
        return new Op<byte[]>() {
            byte[] plain;

            @Override
            Map<String, Object> request() throws Exception {
                // Decryption happens before the cloud call. The plaintext is released only once
                // the decData command has been answered.
                plain = decrypt(privateKey(user, type, pin), data);
                return command("decData", appId, packageName, secretKey, user, type);
            }

            @Override
            byte[] finish(SocketResponseSM2Data answer) {
                return plain;
            }
        };
    }

    /** 签名，云服务验证并记录；结果为签名值（Base64） */
    Op<String> signOp(String appId, String packageName, String secretKey, String user, String type,
                      String pin, byte[] data) {
        return new Op<String>() {
            String signature;

            @Override
            Map<String, Object> request() throws Exception {
                // The signature is made locally, then sent with the data so the cloud service can
                // verify and record it.
                signature = base64encode(signData(privateKey(user, type, pin), data));
                Map<String, Object> request = command("sign", appId, packageName, secretKey, user, type);
                request.put("data", base64encode(data));
                request.put("signature", signature);
                return request;
            }

            @Override
            String finish(SocketResponseSM2Data answer) {
                return signature;
            }
        };
    }

    /** 用本机公钥验签 */
    Op<Boolean> localVerifyOp(String user, String type, byte[] data, byte[] signature) {
        return new Op<Boolean>() {
            @Override
            Boolean finish(SocketResponseSM2Data answer) throws Exception {
                return verifyData(publicKey(user, type), data, signature);
            }
        };
    }

    /** 用云服务登记的公钥验签 */
    Op<Boolean> serverVerifyOp(String appId, String packageName, String secretKey, String user, String type,
                               byte[] data, byte[] signature) {
        return new Op<Boolean>() {
            @Override
            Map<String, Object> request() {
                Map<String, Object> request = command("verify", appId, packageName, secretKey, user, type);
                request.put("data", base64encode(data));
                request.put("signature", base64encode(signature));
                return request;
            }

            @Override
            Boolean finish(SocketResponseSM2Data answer) {
                // The result comes entirely from the service's verify flag; no local key is
                // involved.
                return answer.verify;
            }
        };
    }

    /**
     * PKCS#10证书请求（Base64 DER）。extensions：以逗号或分号分隔的 "OID=值"，
     * 每项作为非关键扩展（值为UTF8String）放入 extensionRequest
     */
    Op<String> csrOp(String appId, String packageName, String secretKey, String user, String type,
                     String pin, String subject, String extensions) {
        return new Op<String>() {
            byte[] csr;

            @Override
            Map<String, Object> request() throws Exception {
                // The PIN is checked and the key cached while building the request. The CSR itself
                // is built locally.
                csr = csr(publicKey(user, type), privateKey(user, type, pin), subject, extensions);
                return command("generateCSR", appId, packageName, secretKey, user, type);
            }

            @Override
            String finish(SocketResponseSM2Data answer) {
                return base64encode(csr);
            }
        };
    }

    byte[] csr(byte[] publicKey, byte[] privateKey, String subject, String extensions) throws Exception {
        // The subject text is parsed as an X.500 name, and the request carries the stored public
        // key.
        PKCS10CertificationRequestBuilder builder =
                new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), jcaPublicKey(publicKey));
        if (extensions != null && !extensions.isEmpty()) {
            ExtensionsGenerator generator = new ExtensionsGenerator();
            for (String item : extensions.split("[,;]")) {
                String[] pair = item.split("=", 2);
                generator.addExtension(new ASN1ObjectIdentifier(pair[0].trim()), false, new DERUTF8String(pair[1].trim()));
            }
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, generator.generate());
        }
        // The request is signed with the matching private key through the BouncyCastle provider,
        // which proves possession of the key.
        return builder.build(new JcaContentSignerBuilder(signatureAlgorithm()).setProvider(CryptoOperations.BC)
                .build(jcaPrivateKey(privateKey))).getEncoded();
    }

    /** 密钥迁移：本机密钥记录与云服务的登记都改到新用户下（以原用户的本机标识证明本机持有密钥） */
    Op<Boolean> keyMoveOp(String user, String newUser, String type) {
        return new Op<Boolean>() {
            @Override
            Map<String, Object> request() throws Exception {
                // Called only to fail early with KEY_NOT_FOUND before contacting the service. No
                // app credentials are sent with this command.
                keyRecord(user, type);
                Map<String, Object> request = command("keyMove", null, null, null, user, type);
                request.put("newLoginid", newUser);
                request.put("newUdid", BusinessLocalPublicUtils.getId(context, newUser));
                return request;
            }

            @Override
            Boolean finish(SocketResponseSM2Data answer) throws Exception {
                // Saving under the new user comes before deleting the old record. If the save
                // fails, the original record remains.
                BusinessLocalPublicUtils.saveKey(context, newUser, type, keyRecord(user, type));
                BusinessLocalPublicUtils.deleteKey(context, user, type);
                return true;
            }
        };
    }

    /**
     * 批量签名，用本次使用中已用PIN解开的私钥（先调用 checkPin 等带PIN的接口），至多 BATCH_SIGN_MAX_SIGN 条。
     * items 为Base64数据；给出 digestAlgorithm 时每条是该算法的摘要，签名前编码为 DigestInfo。
     * p7 时每条的结果为 CMS SignedData（见 p7Op），否则为签名值；结果均为Base64，云服务记录每条签名，time 为签名时间，
     * record 为记录的原文，ips 为终端地址
     */
    Op<List<String>> batchSignOp(String appId, String packageName, String secretKey, String user, String type,
                                 String time, List<String> items, String digestAlgorithm, boolean p7,
                                 String certificate, String signAlgorithm, String record, String ips) {
        return new Op<List<String>>() {
            final List<String> signed = new ArrayList<>();
            final List<String> signatures = new ArrayList<>();

            @Override
            Map<String, Object> request() throws Exception {
                // Allows 1 to BATCH_SIGN_MAX_SIGN items. A null or empty list, or one that is too
                // long, fails with PARAM_ERROR before any signing.
                if (items == null || items.isEmpty() || items.size() > BusinessModel.BATCH_SIGN_MAX_SIGN) {
                    throw new SyncMobileShieldException(SyncMobileShieldException.PARAM_ERROR,
                            "1 to " + BusinessModel.BATCH_SIGN_MAX_SIGN + " items can be signed at once");
                }
                // No PIN is taken here, so a missing cache entry stops the whole batch before
                // anything is signed.
                byte[] key = unlockedKey(user, type);
                for (String item : items) {
                    byte[] data = base64decode(item);
                    if (digestAlgorithm != null) {
                        // Wraps the given digest in a DigestInfo for the named algorithm.
                        data = CryptoOperations.encodeDigestValue(data, digestAlgorithm);
                    }
                    // Records the bytes actually signed (after DigestInfo encoding), so the
                    // service verifies what was signed and not the raw item.
                    signed.add(base64encode(data));
                    // In p7 mode each item becomes an attached SignedData that uses the given or
                    // local certificate.
                    signatures.add(base64encode(p7 ? p7(user, type, key, data, certificate, signAlgorithm, true)
                            : signData(key, data)));
                }
                Map<String, Object> request = command("batchSign", appId, packageName, secretKey, user, type);
                request.put("dataList", signed);
                request.put("signatureList", signatures);
                request.put("time", time);
                request.put("p7", p7);
                request.put("data", record);
                request.put("ips", ips);
                return request;
            }

            @Override
            List<String> finish(SocketResponseSM2Data answer) {
                return signatures;
            }
        };
    }

    /**
     * 证书申请：newKey 时在本机生成新密钥；给出 p10Path 时用该文件中的PKCS#10（DER、PEM或Base64）；
     * 给出PIN时用本机密钥生成主题为 subject 的证书请求；否则由云服务为登记的公钥签发主题为 subject 的证书。
     * subject 为null时（续期）沿用本机证书的主题，本机没有证书时为 CN=user。
     * 证书存入本机密钥记录，结果为 [证书, 签发者证书]（Base64 DER）
     */
    Op<List<String>> certOp(String appId, String packageName, String secretKey, String user, String type, String pin,
                            String subject, int validDays, boolean newKey, String p10Path) {
        return new Op<List<String>>() {
            JSONObject newRecord;

            @Override
            Map<String, Object> request() throws Exception {
                Map<String, Object> request = command("issueCert", appId, packageName, secretKey, user, type);
                request.put("validDays", validDays);
                JSONObject current = BusinessLocalPublicUtils.loadKey(context, user, type);
                // optString yields an empty string when the record has no cert, and current is
                // null when there is no record at all.
                String certificate = current == null ? "" : current.optString("cert");
                // Subject choice, for example: subject null, no local cert, user "alice" gives
                // "CN=alice". With a stored cert, its subject is reused.
                String name = subject != null ? subject : certificate.isEmpty() ? "CN=" + user
                        : new X509CertificateHolder(base64decode(certificate)).getSubject().toString();
                // The branches are tried in order: newKey first, then p10Path, then pin, and
                // otherwise a subject-only request. The new key is locked with pin but is saved
                // only in finish().
                if (newKey) {
                    byte[][] pair = newKeyPair(type);
                    newRecord = new JSONObject().put("publicKey", base64encode(pair[0]));
                    storePrivateKey(newRecord, pair[1], pin);
                    request.put("publicKey", base64encode(pair[0]));
                    request.put("csr", base64encode(csr(pair[0], pair[1], name, null)));
                } else if (p10Path != null) {
                    // The PIN is verified (and the key cached), but the CSR is taken from the file
                    // as it is. It is not built from the local key.
                    privateKey(user, type, pin);
                    request.put("csr", base64encode(derOrText(Files.readAllBytes(new File(p10Path).toPath()))));
                } else if (pin != null) {
                    request.put("csr", base64encode(csr(publicKey(user, type), privateKey(user, type, pin), name, null)));
                } else {
                    // Without a CSR, the service issues the certificate for the public key it
                    // already has registered for this user.
                    request.put("subject", name);
                }
                return request;
            }

            @Override
            List<String> finish(SocketResponseSM2Data answer) throws Exception {
                // With newKey the record built in request() replaces the stored one. Otherwise the
                // current record is reloaded at finish time.
                JSONObject record = newKey ? newRecord : keyRecord(user, type);
                BusinessLocalPublicUtils.saveKey(context, user, type, record.put("cert", answer.cert));
                return Arrays.asList(answer.cert, answer.caCert);
            }
        };
    }

    /** 主题（文本）：types 与 values 一一对应，每个值转义，null 或空的值略去 */
    static String subject(ASN1ObjectIdentifier[] types, String... values) {
        // values is indexed by the positions in types, so it must have at least as many entries.
        // For example, types {CN, O} with values {"alice", ""} gives "CN=alice".
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        for (int i = 0; i < types.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                builder.addRDN(types[i], values[i]);
            }
        }
        return builder.build().toString();
    }

    /** DER原样返回；文本（PEM或Base64）解码为DER */
    static byte[] derOrText(byte[] data) {
        // DER certificates and CSRs begin with the ASN.1 SEQUENCE tag 0x30. Empty input goes down
        // the text path.
        if (data.length > 0 && data[0] == 0x30) {
            return data;
        }
        // Removes PEM armour lines such as the BEGIN and END markers before Base64 decoding.
        return base64decode(new String(data, StandardCharsets.US_ASCII).replaceAll("-----[^-]+-----", ""));
    }

    /** 注销证书：给出PIN时先验证；给出 subject 时须与证书主题相同。证书从本机删除 */
    Op<Boolean> revokeOp(String appId, String packageName, String secretKey, String user, String type, String pin,
                         String subject) {
        return new Op<Boolean>() {
            @Override
            Map<String, Object> request() throws Exception {
                // The PIN is optional here; when it is given, a wrong PIN stops the revocation
                // before the request.
                if (pin != null) {
                    privateKey(user, type, pin);
                }
                Map<String, Object> request = command("revokeCert", appId, packageName, secretKey, user, type);
                request.put("subject", subject);
                return request;
            }

            @Override
            Boolean finish(SocketResponseSM2Data answer) throws Exception {
                JSONObject record = keyRecord(user, type);
                // Only the cert is dropped. The key pair stays in the local record.
                record.remove("cert");
                BusinessLocalPublicUtils.saveKey(context, user, type, record);
                return true;
            }
        };
    }

    /** 导入本机证书（PEM或Base64 DER），须为本机密钥的证书；结果为证书（Base64） */
    Op<String> importLocalCertOp(String user, String type, String certificate) {
        return new Op<String>() {
            @Override
            String finish(SocketResponseSM2Data answer) throws Exception {
                // Accepts PEM or Base64 text; whichever form comes in, it is stored as Base64 DER.
                byte[] der = derOrText(certificate.getBytes(StandardCharsets.US_ASCII));
                JSONObject record = keyRecord(user, type);
                // The certificate's key, converted by publicKeyOf, must equal the stored public
                // key byte for byte. Otherwise PARAM_ERROR is thrown and nothing is saved.
                if (!Arrays.equals(publicKeyOf(new X509CertificateHolder(der).getSubjectPublicKeyInfo()),
                        base64decode(record.getString("publicKey")))) {
                    throw new SyncMobileShieldException(SyncMobileShieldException.PARAM_ERROR, "the certificate is not for the user's key");
                }
                BusinessLocalPublicUtils.saveKey(context, user, type, record.put("cert", base64encode(der)));
                return base64encode(der);
            }
        };
    }

    /** 导出本机证书（Base64） */
    Op<String> exportLocalCertOp(String user, String type) {
        return new Op<String>() {
            @Override
            String finish(SocketResponseSM2Data answer) throws Exception {
                return localCertificate(user, type);
            }
        };
    }

    String localCertificate(String user, String type) throws Exception {
        // optString returns an empty string when no cert was stored, which is reported as
        // KEY_NOT_FOUND.
        String certificate = keyRecord(user, type).optString("cert");
        if (certificate.isEmpty()) {
            throw new SyncMobileShieldException(SyncMobileShieldException.KEY_NOT_FOUND, "no certificate for " + user);
        }
        return certificate;
    }

    /**
     * PKCS#7签名（CMS SignedData，Base64）：attached 时内容在内并带签名属性（内容类型、摘要、签名时间），
     * 否则为不含内容、不带签名属性的分离式签名。certificate 为签名证书（Base64，未给出时为本机证书），
     * signAlgorithm 为JCA签名算法名（未给出时为 SM3withSM2 或 SHA256withRSA）。
     * pin 为null时用本次使用中已解开的私钥；云服务记录这次签名（record 为记录的原文，ips 为终端地址）
     */
    Op<String> p7Op(String appId, String packageName, String secretKey, String user, String type, String pin,
                    byte[] data, String certificate, String signAlgorithm, boolean attached, String record, String ips) {
        return new Op<String>() {
            String p7;

            @Override
            Map<String, Object> request() throws Exception {
                // A null PIN uses the unlock cache. A given PIN unlocks and also refreshes the
                // cache.
                byte[] key = pin == null ? unlockedKey(user, type) : privateKey(user, type, pin);
                p7 = base64encode(p7(user, type, key, data, certificate, signAlgorithm, attached));
                Map<String, Object> request = command("signP7", appId, packageName, secretKey, user, type);
                request.put("data", record);
                request.put("ips", ips);
                request.put("signature", p7);
                return request;
            }

            @Override
            String finish(SocketResponseSM2Data answer) {
                return p7;
            }
        };
    }

    byte[] p7(String user, String type, byte[] privateKey, byte[] data, String certificate, String signAlgorithm,
              boolean attached) throws Exception {
        // A null or empty certificate falls back to the stored one, which fails with KEY_NOT_FOUND
        // if there is none.
        X509CertificateHolder holder = new X509CertificateHolder(base64decode(
                certificate == null || certificate.isEmpty() ? localCertificate(user, type) : certificate));
        JcaSignerInfoGeneratorBuilder signerInfo = new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(CryptoOperations.BC).build());
        // A direct signature has no signed attributes. The detached form therefore signs the
        // content itself.
        signerInfo.setDirectSignature(!attached);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(signerInfo.build(new JcaContentSignerBuilder(
                signAlgorithm == null || signAlgorithm.isEmpty() ? signatureAlgorithm() : signAlgorithm)
                .setProvider(CryptoOperations.BC).build(jcaPrivateKey(privateKey)), holder));
        // The signer certificate is embedded so verifyPKCS7 can find it through the signer id.
        generator.addCertificate(holder);
        // The attached flag also decides whether the content is encapsulated in the output.
        return generator.generate(new CMSProcessableByteArray(data), attached).getEncoded();
    }

    /** 用PKCS#7中的证书验证签名；分离式签名用给出的内容，带内容时内容须与给出的相同（给出时） */
    public boolean verifyPKCS7(byte[] pkcs7, byte[] content) {
        try {
            CMSSignedData signed = new CMSSignedData(pkcs7);
            // Detached signatures have no content inside, so the message is rebuilt around the
            // content the caller supplies.
            if (signed.getSignedContent() == null) {
                signed = new CMSSignedData(new CMSProcessableByteArray(content), pkcs7);
            } else if (content != null && !Arrays.equals(content, (byte[]) signed.getSignedContent().getContent())) {
                return false;
            }
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                // The signer certificate is looked up inside the message. If none matches, the
                // exception leads to false.
                X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates()
                        .getMatches(signer.getSID()).iterator().next();
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CryptoOperations.BC).build(certificate))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
