package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;

import com.google.gson.Gson;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONObject;

import java.io.EOFException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Data;
import quatetix.saas.mobileshield.sdk.business.define.CryptoOperations;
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

    private static final SecureRandom RANDOM = new SecureRandom();

    protected final Context context;
    private Map<String, String> extraParams;

    protected RequestMethod(Context context) {
        this.context = context;
    }

    /** 额外的参数，随之后的请求发送 */
    @SuppressWarnings("unchecked")
    public T withExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
        return (T) this;
    }

    /* 算法相关的运算：{公钥, 私钥}、签名、验签、加密、解密、JCA密钥与签名算法 */
    abstract byte[][] newKeyPair(String type) throws Exception;

    abstract byte[] signData(byte[] privateKey, byte[] data) throws Exception;

    abstract boolean verifyData(byte[] publicKey, byte[] data, byte[] signature) throws Exception;

    abstract byte[] encrypt(byte[] publicKey, byte[] data) throws Exception;

    abstract byte[] decrypt(byte[] privateKey, byte[] data) throws Exception;

    abstract PublicKey jcaPublicKey(byte[] publicKey) throws Exception;

    abstract PrivateKey jcaPrivateKey(byte[] privateKey) throws Exception;

    abstract String signatureAlgorithm();

    /**
     * 一次操作：request() 在工作线程完成本地运算并给出云服务请求（不请求云服务时为null），
     * finish() 用云服务的应答（未请求时为null）完成操作并给出结果
     */
    abstract static class Op<R> {
        Map<String, Object> request() throws Exception {
            return null;
        }

        abstract R finish(SocketResponseSM2Data answer) throws Exception;
    }

    /** 同步执行操作 */
    <R> R call(Op<R> op) throws SyncMobileShieldException {
        try {
            Map<String, Object> request = op.request();
            return op.finish(request == null ? null : post(request));
        } catch (SyncMobileShieldException e) {
            throw e;
        } catch (Exception e) {
            throw new SyncMobileShieldException(SyncMobileShieldException.CRYPTO_ERROR, String.valueOf(e.getMessage()));
        }
    }

    private SocketResponseSM2Data post(Map<String, Object> request) throws SyncMobileShieldException {
        try {
            return (SocketResponseSM2Data) newPostRequest(request).execute();
        } catch (EOFException e) {
            throw new SyncMobileShieldException(SyncMobileShieldException.NETWORK_ERROR, "answer cut: " + e.getMessage());
        }
    }

    /** 请求体 {"command": ..., "data": {...}}，命令取自请求数据的 command */
    PostRequest newPostRequest(Map<String, Object> request) {
        Map<String, Object> body = new HashMap<>();
        body.put("command", request.remove("command"));
        body.put("data", request);
        String url = AddressConfig.post_url == null ? context.getString(R.string.post_url) : AddressConfig.post_url;
        return new PostRequest(context, "post", SocketResponseSM2Data.class)
                .setUrl(url).setBody(new Gson().toJson(body)).setParams(extraParams);
    }

    /** 请求数据：命令、应用凭据（appId、包名、secretKey）、用户、密钥类型与本机标识 */
    Map<String, Object> command(String command, String appId, String packageName, String secretKey, String user, String type) {
        Map<String, Object> data = new HashMap<>();
        data.put("command", command);
        data.put("companyId", appId);
        data.put("appId", packageName);
        data.put("secretKey", secretKey);
        data.put("loginid", user);
        data.put("type", type);
        data.put("udid", BusinessLocalPublicUtils.getId(context, user));
        return data;
    }

    /* ---------------- 本地密钥 ---------------- */

    JSONObject keyRecord(String user, String type) throws SyncMobileShieldException {
        JSONObject record = BusinessLocalPublicUtils.loadKey(context, user, type);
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
        byte[] locked = base64decode(keyRecord(user, type).getString("privateKey"));
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, pinKey(pin, locked), new GCMParameterSpec(128, locked, 16, 12));
            return cipher.doFinal(locked, 28, locked.length - 28);
        } catch (GeneralSecurityException e) {
            throw new SyncMobileShieldException(SyncMobileShieldException.PIN_ERROR, "pin error");
        }
    }

    /** 保存私钥：salt(16) || iv(12) || AES-GCM(私钥)，密钥由PIN经PBKDF2派生 */
    void storePrivateKey(JSONObject record, byte[] privateKey, String pin) throws Exception {
        byte[] locked = new byte[28];
        RANDOM.nextBytes(locked);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, pinKey(pin, locked), new GCMParameterSpec(128, locked, 16, 12));
        record.put("privateKey", base64encode(org.bouncycastle.util.Arrays.concatenate(locked, cipher.doFinal(privateKey))));
    }

    private static SecretKeySpec pinKey(String pin, byte[] salt) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), java.util.Arrays.copyOf(salt, 16), 10000, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /* ---------------- 操作 ---------------- */

    /** 密钥是否存在：本机有密钥且已在云服务登记，结果为 "true"/"false" */
    Op<String> keyExistOp(String appId, String secretKey, String user, String type) {
        return new Op<String>() {
            @Override
            Map<String, Object> request() {
                return command("keyExist", appId, null, secretKey, user, type);
            }

            @Override
            String finish(SocketResponseSM2Data answer) {
                return String.valueOf(answer.exist && BusinessLocalPublicUtils.loadKey(context, user, type) != null);
            }
        };
    }

    /** 在本机生成密钥，私钥用PIN保护，公钥在云服务登记；结果为公钥（Base64） */
    Op<String> generateKeyOp(String appId, String packageName, String secretKey, String user, String type,
                             String pin, String params) {
        return new Op<String>() {
            byte[][] pair;

            @Override
            Map<String, Object> request() throws Exception {
                pair = newKeyPair(type);
                Map<String, Object> request = command("registerKey", appId, packageName, secretKey, user, type);
                request.put("publicKey", base64encode(pair[0]));
                request.put("params", params);
                return request;
            }

            @Override
            String finish(SocketResponseSM2Data answer) throws Exception {
                JSONObject record = new JSONObject().put("publicKey", base64encode(pair[0]));
                storePrivateKey(record, pair[1], pin);
                BusinessLocalPublicUtils.saveKey(context, user, type, record);
                return base64encode(pair[0]);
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
                csr = csr(user, type, pin, subject, extensions);
                return command("generateCSR", appId, packageName, secretKey, user, type);
            }

            @Override
            String finish(SocketResponseSM2Data answer) {
                return base64encode(csr);
            }
        };
    }

    byte[] csr(String user, String type, String pin, String subject, String extensions) throws Exception {
        PKCS10CertificationRequestBuilder builder =
                new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), jcaPublicKey(publicKey(user, type)));
        if (extensions != null && !extensions.isEmpty()) {
            ExtensionsGenerator generator = new ExtensionsGenerator();
            for (String item : extensions.split("[,;]")) {
                String[] pair = item.split("=", 2);
                generator.addExtension(new ASN1ObjectIdentifier(pair[0].trim()), false, new DERUTF8String(pair[1].trim()));
            }
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, generator.generate());
        }
        PrivateKey key = jcaPrivateKey(privateKey(user, type, pin));
        return builder.build(new JcaContentSignerBuilder(signatureAlgorithm()).setProvider(CryptoOperations.BC).build(key)).getEncoded();
    }
}
