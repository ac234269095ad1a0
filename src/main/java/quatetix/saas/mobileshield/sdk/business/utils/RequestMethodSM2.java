/*
 * Adapts the shared request flow to SM2 keys, which all use the single type string SM2. The
 * overrides generate keys on the SM2 domain and delegate signing, verifying, encryption and key
 * parsing to CryptoOperations, using a 64-byte X||Y public key and a 32-byte private scalar. Most
 * public methods build an operation with an inherited factory and pass it to call, returning its
 * result synchronously or reporting through a listener. The envelope methods differ only in the
 * flags they pass to envelopeOp. envelopeOp splits the envelope, settles on a private key, has the
 * key ciphertext decrypted locally or rewrapped by the cloud service, then decrypts the data with
 * symmetricDecrypt.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import quatetix.saas.mobileshield.sdk.MobileShieldCryptoException;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.BxCipherDecObj;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Data;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModel;
import quatetix.saas.mobileshield.sdk.business.define.CryptoOperations;
import quatetix.saas.mobileshield.sdk.business.listener.BXBatchEncKeyDecListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseCertListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.listener.BatchSignListener;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;

import static quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils.base64decode;
import static quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils.base64encode;

/**
 * SM2移动盾请求：公钥为64字节 X||Y，签名为SM3withSM2（默认ID）的DER编码，密文为 C1C3C2
 */
public class RequestMethodSM2 extends RequestMethod<RequestMethodSM2> {

    /**
     * Every operation here receives this type string; unlike the RSA class, there is no key length
     * to encode.
     */
    private static final String SM2 = "SM2";
    /* 16字节对称密钥的SM2密文（C1C3C2）长度 */
    private static final int KEY_CIPHER_LENGTH = 113;

    public RequestMethodSM2(Context context) {
        super(context);
    }

    @Override
    byte[][] newKeyPair(String type) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(CryptoOperations.SM2_DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        // The uncompressed encoding is 0x04||X||Y, 65 bytes. Dropping the prefix leaves the
        // 64-byte X||Y public form.
        byte[] point = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        // The private scalar d is written as exactly 32 unsigned bytes, left-padded with zeros
        // when d is short.
        return new byte[][]{Arrays.copyOfRange(point, 1, point.length),
                BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD())};
    }

    @Override
    byte[] signData(byte[] privateKey, byte[] data) throws MobileShieldCryptoException {
        return CryptoOperations.sm2Sign(data, privateKey);
    }

    @Override
    boolean verifyData(byte[] publicKey, byte[] data, byte[] signature) {
        return CryptoOperations.sm2Verify(data, publicKey, signature);
    }

    @Override
    byte[] encrypt(byte[] publicKey, byte[] data) throws MobileShieldCryptoException {
        return CryptoOperations.sm2Encrypt(data, publicKey);
    }

    @Override
    byte[] decrypt(byte[] privateKey, byte[] data) throws MobileShieldCryptoException {
        return CryptoOperations.sm2Decrypt(data, privateKey);
    }

    @Override
    PublicKey jcaPublicKey(byte[] publicKey) throws Exception {
        // Receives the raw 64-byte point and 32-byte scalar that newKeyPair produces, not X.509 or
        // PKCS#8 encodings as in the RSA class.
        return CryptoOperations.sm2PublicKey(publicKey);
    }

    @Override
    PrivateKey jcaPrivateKey(byte[] privateKey) throws Exception {
        return CryptoOperations.sm2PrivateKey(privateKey);
    }

    @Override
    String signatureAlgorithm() {
        return "SM3withSM2";
    }

    @Override
    byte[] publicKeyOf(SubjectPublicKeyInfo info) {
        // The BIT STRING of a SubjectPublicKeyInfo holds the uncompressed point. Dropping its
        // first byte gives the same 64-byte X||Y that newKeyPair stores.
        byte[] point = info.getPublicKeyData().getBytes();
        return Arrays.copyOfRange(point, 1, point.length);
    }

    /* ---------------- 同步接口 ---------------- */

    public String keyExist(String name, String identifier, String tenantId) throws SyncMobileShieldException {
        // Like the RSA version, the factory takes the identifier and tenant before the key name.
        return call(keyExistOp(identifier, tenantId, name, SM2));
    }

    public String generateKey(String identifier, String packageName, String tenantId, String params, String name,
                              String pin) throws SyncMobileShieldException {
        // params goes last, after the PIN.
        return call(generateKeyOp(identifier, packageName, tenantId, name, SM2, pin, params));
    }

    public String getPublicKey(String name) throws SyncMobileShieldException {
        return call(publicKeyOp(name, SM2));
    }

    public boolean changePin(String identifier, String packageName, String tenantId, String name, String oldPin,
                             String newPin) throws SyncMobileShieldException {
        return call(changePinOp(identifier, packageName, tenantId, name, SM2, oldPin, newPin));
    }

    public boolean checkPin(String identifier, String packageName, String tenantId, String name, String pin)
            throws SyncMobileShieldException {
        return call(checkPinOp(identifier, packageName, tenantId, name, SM2, pin));
    }

    public byte[] decryptData(String identifier, String packageName, String tenantId, String name, String pin,
                              byte[] data) throws SyncMobileShieldException {
        return call(decryptOp(identifier, packageName, tenantId, name, SM2, pin, data));
    }

    public byte[] encryptData(String name, byte[] data) throws SyncMobileShieldException {
        return call(encryptOp(name, SM2, data));
    }

    public String sign(String identifier, String packageName, String tenantId, String name, String pin, byte[] data)
            throws SyncMobileShieldException {
        return call(signOp(identifier, packageName, tenantId, name, SM2, pin, data));
    }

    public boolean localVerify(String name, byte[] data, byte[] signature) throws SyncMobileShieldException {
        return call(localVerifyOp(name, SM2, data, signature));
    }

    public boolean serverVerify(String identifier, String packageName, String tenantId, String name, byte[] data,
                                byte[] signature) throws SyncMobileShieldException {
        return call(serverVerifyOp(identifier, packageName, tenantId, name, SM2, data, signature));
    }

    /** 用证书的公钥验证SM3withSM2签名 */
    public static boolean verifyCertSignature(byte[] cert, byte[] data, byte[] signature) throws MobileShieldCryptoException {
        // Static, so no context is needed. The certificate's public key is extracted in the same
        // 64-byte form that sm2Verify takes elsewhere.
        return CryptoOperations.sm2Verify(data, CryptoOperations.sm2CertGetPublicKey(cert), signature);
    }

    public String generateCsr(String identifier, String packageName, String tenantId, String subjectDN, String name,
                              String pin, String oidExtensions) throws SyncMobileShieldException {
        return call(csrOp(identifier, packageName, tenantId, name, SM2, pin, subjectDN, oidExtensions));
    }

    /* ---------------- 异步接口：在主线程调用，结果在主线程回调 ---------------- */

    public void generateKey(String appId, String packageName, String secretKey, String alias, String userId,
                            String password, BaseListener listener) {
        // userId is the key name, and alias fills the slot where the synchronous generateKey
        // passes params.
        call(generateKeyOp(appId, packageName, secretKey, userId, SM2, password, alias), listener);
    }

    public void getPublicKey(String userId, BaseListener listener) {
        call(publicKeyOp(userId, SM2), listener);
    }

    public void changePin(String appId, String packageName, String secretKey, String userId, String oldPassword,
                          String newPassword, BaseListener listener) {
        call(changePinOp(appId, packageName, secretKey, userId, SM2, oldPassword, newPassword), listener);
    }

    public void checkPin(String appId, String packageName, String secretKey, String userId, String password,
                         BaseListener listener) {
        call(checkPinOp(appId, packageName, secretKey, userId, SM2, password), listener);
    }

    public void sign(String appId, String packageName, String secretKey, String userId, String password,
                     byte[] digestToSign, BaseListener listener) {
        call(signOp(appId, packageName, secretKey, userId, SM2, password, digestToSign), listener);
    }

    public void keyExist(String userId, String appId, String secretKey, BaseListener listener) {
        // The key is found by userId, and only appId and secretKey identify the caller.
        call(keyExistOp(appId, secretKey, userId, SM2), listener);
    }

    public void keyMove(String oldUserId, String newUserId, BaseListener listener) {
        call(keyMoveOp(oldUserId, newUserId, SM2), listener);
    }

    public void localVerify(String userId, byte[] digestToVerify, byte[] signature, BaseListener listener) {
        call(localVerifyOp(userId, SM2, digestToVerify, signature), listener);
    }

    /** 用证书（signPk）的公钥验证签名 */
    public static boolean certVerifySignature(byte[] signedContent, byte[] signature, byte[] signPk)
            throws MobileShieldCryptoException {
        // signPk is the certificate, so it moves to the first argument of verifyCertSignature.
        return verifyCertSignature(signPk, signedContent, signature);
    }

    public void serverVerify(String appId, String packageName, String secretKey, String userId, byte[] digestToVerify,
                             byte[] signature, BaseListener listener) {
        call(serverVerifyOp(appId, packageName, secretKey, userId, SM2, digestToVerify, signature), listener);
    }

    public void encData(String userId, byte[] dataToEncrypt, BaseListener listener) {
        call(encryptOp(userId, SM2, dataToEncrypt), listener);
    }

    public void decData(String appId, String packageName, String secretKey, String userId, String password,
                        byte[] dataToDecrypt, BaseListener listener) {
        call(decryptOp(appId, packageName, secretKey, userId, SM2, password, dataToDecrypt), listener);
    }

    /** dataToDecrypt 为给加密证书 encCert 的数字信封（密钥密文 || 数据密文，见 envelopeOp），encKey 为用户公钥加密的加密私钥 */
    public void decDataByEncCert(String appId, String packageName, String secretKey, String userId, String pin,
                                 byte[] dataToDecrypt, byte[] encCert, byte[] encKey, int symType, int model,
                                 byte[] iv, BaseListener listener) {
        // The flags select a concatenated envelope, the caller's symmetric settings, local key
        // decryption and the encryption-certificate key. The plaintext is returned without the
        // key.
        call(envelopeOp(appId, packageName, secretKey, userId, pin, dataToDecrypt, false, symType, model, iv,
                false, encCert, encKey, false), listener);
    }

    /** 信封为 DER SEQUENCE { 密钥密文, 数据密文 }，数据为SM4-ECB（见 envelopeOp） */
    public void decEncEnvelopeBX(String appId, String packageName, String secretKey, String userId, String pin,
                                 byte[] dataToDecrypt, BaseListener listener) {
        // Uses the DER form, SM4-ECB with no IV and local key decryption, and returns the plain
        // result.
        call(envelopeOp(appId, packageName, secretKey, userId, pin, dataToDecrypt, true,
                BusinessModel.SM4_SYM_KEY_TYPE, BusinessModel.ECBModel, null, false, null, null, false), listener);
    }

    /** 信封为 密钥密文 || 数据密文，数据为SM4-ECB（见 envelopeOp） */
    public void decEncEnvelopeGLD(String appId, String packageName, String secretKey, String userId, String pin,
                                  byte[] dataToDecrypt, BaseListener listener) {
        // Same as decEncEnvelopeBX, except the envelope is split at 113 bytes instead of parsed as
        // DER.
        call(envelopeOp(appId, packageName, secretKey, userId, pin, dataToDecrypt, false,
                BusinessModel.SM4_SYM_KEY_TYPE, BusinessModel.ECBModel, null, false, null, null, false), listener);
    }

    /** 信封为 DER SEQUENCE { 密钥密文, 数据密文 }，pinnedId 为对称算法，outputType 为模式，extendedInfo 为iv；结果带对称密钥 */
    public void decDataAndGetEncKeyBX(String appId, String packageName, String secretKey, String userId, String pin,
                                      byte[] dataToDecrypt, int pinnedId, int outputType, byte[] extendedInfo,
                                      BaseListener listener) {
        // Setting withKey to true makes the result a JSON string that also carries the symmetric
        // key.
        call(envelopeOp(appId, packageName, secretKey, userId, pin, dataToDecrypt, true, pinnedId, outputType,
                extendedInfo, false, null, null, true), listener);
    }

    /** 信封为 密钥密文 || 数据密文，pinnedId 为对称算法，outputType 为模式，extendedInfo 为iv；结果带对称密钥 */
    public void decDataAndGetEncKeyGLD(String appId, String packageName, String secretKey, String userId, String pin,
                                       byte[] dataToDecrypt, int pinnedId, int outputType, byte[] extendedInfo,
                                       BaseListener listener) {
        call(envelopeOp(appId, packageName, secretKey, userId, pin, dataToDecrypt, false, pinnedId, outputType,
                extendedInfo, false, null, null, true), listener);
    }

    /** 信封为 密钥密文 || 数据密文，密钥给云服务的SM2密钥，数据为SM4-ECB（见 envelopeOp） */
    public void decDataStartByServer(String appId, String packageName, String secretKey, String userId, String pin,
                                     byte[] dataToDecrypt, BaseListener listener) {
        // Setting byServer to true sends the key ciphertext to the cloud service for rewrapping
        // before decryption.
        call(envelopeOp(appId, packageName, secretKey, userId, pin, dataToDecrypt, false,
                BusinessModel.SM4_SYM_KEY_TYPE, BusinessModel.ECBModel, null, true, null, null, false), listener);
    }

    /** 信封为 DER SEQUENCE { 密钥密文, 数据密文 }，pinnedId 为对称算法，outputType 为模式，extendedInfo 为iv */
    public void decGBDigitalEnvelopeClient1(String appId, String packageName, String secretKey, String userId,
                                            String pin, byte[] inData, int pinnedId, int outputType,
                                            byte[] extendedInfo, BaseListener listener) {
        // Same as decDataAndGetEncKeyBX, but without the key in the result.
        call(envelopeOp(appId, packageName, secretKey, userId, pin, inData, true, pinnedId, outputType,
                extendedInfo, false, null, null, false), listener);
    }

    /** 信封为 密钥密文 || 数据密文，pinnedId 为对称算法，outputType 为模式，extendedInfo 为iv */
    public void decGBDigitalEnvelopeClient2(String appId, String packageName, String secretKey, String userId,
                                            String pin, byte[] inData, int pinnedId, int outputType,
                                            byte[] extendedInfo, BaseListener listener) {
        // Same as decDataAndGetEncKeyGLD, but without the key in the result.
        call(envelopeOp(appId, packageName, secretKey, userId, pin, inData, false, pinnedId, outputType,
                extendedInfo, false, null, null, false), listener);
    }

    /** 信封为 DER SEQUENCE { 密钥密文, 数据密文 }，密钥给云服务的SM2密钥，数据为SM4-ECB（见 envelopeOp） */
    public void decGBDigitalEnvelopeServer(String appId, String packageName, String secretKey, String userId,
                                           String pin, byte[] inData, BaseListener listener) {
        // The DER counterpart of decDataStartByServer.
        call(envelopeOp(appId, packageName, secretKey, userId, pin, inData, true,
                BusinessModel.SM4_SYM_KEY_TYPE, BusinessModel.ECBModel, null, true, null, null, false), listener);
    }

    public void exportLocalCert(String userId, BaseListener listener) {
        call(exportLocalCertOp(userId, SM2), listener);
    }

    public void importLocalCert(String userId, String cert, BaseListener listener) {
        call(importLocalCertOp(userId, SM2, cert), listener);
    }

    public void logoutCert(String appId, String packageName, String secretKey, String userId, BaseListener listener) {
        // Revokes with neither a PIN nor a subject.
        call(revokeOp(appId, packageName, secretKey, userId, SM2, null, null), listener);
    }

    /** 证书主题由用户信息构成 */
    public void generateCert_FJJH(String appId, String packageName, String secretKey, String userId, String password,
                                  UserInfoForP10Data info, BaseListener listener) {
        call(certOp(appId, packageName, secretKey, userId, SM2, password, subject(info), 365, false, null), listener);
    }

    /**
     * Package-private and static so the RSA class can reuse it. Each field of info lines up by
     * position with one identifier, so the two lists must change together.
     */
    static String subject(UserInfoForP10Data info) {
        return subject(new ASN1ObjectIdentifier[]{BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU, BCStyle.CN,
                BCStyle.E}, info.countryName, info.province, info.city, info.organization, info.department,
                info.commonName, info.email);
    }

    public void generateKeyCusCert(String appId, String packageName, String secretKey, String cusCertId,
                                   String cusCertPass, CertBusData certBusData, BaseCertListener listener) {
        // cusCertPass acts as the PIN, and validity comes from certBusData rather than 365 days.
        call(certOp(appId, packageName, secretKey, cusCertId, SM2, cusCertPass, certBusData.subject,
                certBusData.validDays, true, null), listener);
    }

    public void updateCusCert(String appId, String packageName, String secretKey, String cusCertId,
                              CertBusData certBusData, BaseCertListener listener) {
        // Passes no PIN, unlike generateKeyCusCert.
        call(certOp(appId, packageName, secretKey, cusCertId, SM2, null, certBusData.subject,
                certBusData.validDays, false, null), listener);
    }

    public void importP10(String appId, String packageName, String secretKey, String userId, String pin,
                          String p10FilePath, BaseListener listener) {
        // The file path goes in the last position with a null subject.
        call(certOp(appId, packageName, secretKey, userId, SM2, pin, null, 365, false, p10FilePath), listener);
    }

    /** 带内容与签名属性的PKCS#7签名；云服务记录这次签名，originTxt 为记录的原文，ips 为终端地址 */
    public void signPKCS7(String appId, String packageName, String secretKey, String userId, String pin,
                          byte[] inDataToBeSigned, String originTxt, String ips, BaseListener listener) {
        // No signing certificate or algorithm is passed, unlike the RSA signPKCS7, so both are
        // left to p7Op.
        call(p7Op(appId, packageName, secretKey, userId, SM2, pin, inDataToBeSigned, null, null, true, originTxt, ips),
                listener);
    }

    /** kmiIpAndPort：证书请求不经由密钥管理服务，不使用 */
    public void generateCSR(String appId, String packageName, String secretKey, String kmiIpAndPort, String userId,
                            String pin, String subjectDN, BaseListener listener) {
        // subjectDN passes through unchanged, with no extensions.
        call(csrOp(appId, packageName, secretKey, userId, SM2, pin, subjectDN, null), listener);
    }

    public void updateCert(String appId, String packageName, String secretKey, String userId, String pin,
                           BaseListener listener) {
        call(certOp(appId, packageName, secretKey, userId, SM2, pin, null, 365, false, null), listener);
    }

    public void batchSign(String appId, String packageName, String secretKey, String userId, String utcTime,
                          List<String> digestToSign, BatchSignListener listener) {
        // Passes utcTime, no digest algorithm, and the PKCS#7 flag off.
        call(batchSignOp(appId, packageName, secretKey, userId, SM2, utcTime, digestToSign, null, false, null, null,
                null, null), listener);
    }

    public void batchSignP7(String appId, String packageName, String secretKey, String userId, String utcTime,
                            List<String> digestToSign, String originTxt, String ips, BatchSignListener listener) {
        // Turns the PKCS#7 flag on and records originTxt and ips.
        call(batchSignOp(appId, packageName, secretKey, userId, SM2, utcTime, digestToSign, null, true, null, null,
                originTxt, ips), listener);
    }

    public void genCert(String appId, String packageName, String secretKey, String userId, String password,
                        BaseListener listener) {
        // The subject is CN set to userId, with a fixed validity of 365 days.
        call(certOp(appId, packageName, secretKey, userId, SM2, password, "CN=" + userId, 365, false, null), listener);
    }

    public void genCertSWCA(String appId, String packageName, String secretKey, String userId, String password,
                            String subject, BaseListener listener) {
        // genCertSWCA and updateCertSWCA build the same operation.
        call(certOp(appId, packageName, secretKey, userId, SM2, password, subject, 365, false, null), listener);
    }

    public void updateCertSWCA(String appId, String packageName, String secretKey, String userId, String password,
                               String subject, BaseListener listener) {
        call(certOp(appId, packageName, secretKey, userId, SM2, password, subject, 365, false, null), listener);
    }

    public void logoutCertSWCA(String appId, String packageName, String secretKey, String userId, String subject,
                               BaseListener listener) {
        // subject goes where the RSA logoutCertSWCA passes null, and no PIN is sent.
        call(revokeOp(appId, packageName, secretKey, userId, SM2, null, subject), listener);
    }

    public void genKeyAndCertSWCA(String appId, String packageName, String secretKey, String userId, String password,
                                  String content, BaseListener listener) {
        // Same as genCertSWCA except for the true flag, which generateKeyCusCert also sets.
        call(certOp(appId, packageName, secretKey, userId, SM2, password, content, 365, true, null), listener);
    }

    /** 每条密文：encKey 为SM4密钥的SM2密文，encData 为SM4-ECB（PKCS#7填充）的数据；结果为每条的明文（Base64） */
    public void decMultipleData(String appId, String packageName, String secretKey, String userId, String password,
                                List<BxCipherDecObj> encData, BXBatchEncKeyDecListener listener) {
        call(new Op<List<String>>() {
            // Filled in request and returned by finish, in the same order as encData.
            final List<String> plain = new ArrayList<>();

            @Override
            Map<String, Object> request() throws Exception {
                // Fetched once before the loop and reused for every item.
                byte[] privateKey = privateKey(userId, SM2, password);
                for (BxCipherDecObj item : encData) {
                    // For each item, SM2-decrypt the Base64 key ciphertext, SM4-ECB-decrypt the
                    // Base64 data with that key, then Base64-encode the plaintext. Any failing
                    // item throws out of request before the command is built.
                    plain.add(base64encode(symmetricDecrypt(CryptoOperations.sm2Decrypt(base64decode(item.encKey), privateKey),
                            base64decode(item.encData), BusinessModel.SM4_SYM_KEY_TYPE, BusinessModel.ECBModel, null)));
                }
                // Reached only after every item has decrypted.
                return command("decData", appId, packageName, secretKey, userId, SM2);
            }

            @Override
            List<String> finish(SocketResponseSM2Data answer) {
                return plain;
            }
        }, listener);
    }

    /** 不含内容、不带签名属性（无签名时间）的PKCS#7签名；云服务记录这次签名，digest 为记录的原文，ips 为终端地址 */
    public void signPKCS7NoAuthContent(String appId, String packageName, String secretKey, String userId,
                                       String password, byte[] utcTime, String digest, String ips, BaseListener listener) {
        // The bytes named utcTime go into p7Op's data slot, and the false flag drops content and
        // signed attributes.
        call(p7Op(appId, packageName, secretKey, userId, SM2, password, utcTime, null, null, false, digest, ips), listener);
    }

    /**
     * 数字信封解密。信封由16字节对称密钥的SM2密文（C1C3C2，113字节）与数据的对称密文组成：der 时为
     * DER SEQUENCE { OCTET STRING 密钥密文, OCTET STRING 数据密文 }，否则为 密钥密文 || 数据密文。
     * 数据的对称算法为 symType（SM4_SYM_KEY_TYPE 或 AES_SYM_KEY_TYPE），模式为 model（ECBModel，或用iv的CBCModel），PKCS#7填充。
     * byServer 时密钥密文给云服务的SM2密钥，由云服务转加密给用户登记的公钥；给出 encKey 时密钥密文给加密证书 encCert，
     * 其私钥为 encKey（用户公钥加密的32字节私钥，C1C3C2）。结果为明文，withKey 时为 {"data": 明文, "key": 对称密钥}（Base64）
     */
    Op<Object> envelopeOp(String appId, String packageName, String secretKey, String userId, String pin,
                          byte[] envelope, boolean der, int symType, int model, byte[] iv, boolean byServer,
                          byte[] encCert, byte[] encKey, boolean withKey) {
        return new Op<Object>() {
            // keyCipher, dataCipher and privateKey are set by request and read by finish, so
            // request must run first.
            byte[] keyCipher;
            byte[] dataCipher;
            byte[] privateKey;

            @Override
            Map<String, Object> request() throws Exception {
                if (der) {
                    // Expects a SEQUENCE whose first two elements are OCTET STRINGs. Other shapes
                    // make getInstance throw.
                    ASN1Sequence sequence = ASN1Sequence.getInstance(envelope);
                    keyCipher = ASN1OctetString.getInstance(sequence.getObjectAt(0)).getOctets();
                    dataCipher = ASN1OctetString.getInstance(sequence.getObjectAt(1)).getOctets();
                } else {
                    // The first 113 bytes are the key ciphertext and the rest is data ciphertext;
                    // for example, a 145-byte envelope leaves 32 bytes of data ciphertext.
                    keyCipher = Arrays.copyOfRange(envelope, 0, KEY_CIPHER_LENGTH);
                    dataCipher = Arrays.copyOfRange(envelope, KEY_CIPHER_LENGTH, envelope.length);
                }
                privateKey = privateKey(userId, SM2, pin);
                if (encKey != null) {
                    // The user's key decrypts encKey into the encryption certificate's 32-byte
                    // private scalar, which then replaces privateKey for the rest of the
                    // operation.
                    privateKey = CryptoOperations.sm2Decrypt(encKey, privateKey);
                    // Recomputes d·G from that scalar and compares bytes 1 to 64 of its
                    // uncompressed encoding, which are X||Y, with the certificate's public key. A
                    // mismatched pair is rejected before any command is built.
                    byte[] point = CryptoOperations.SM2_CURVE.getG().multiply(new BigInteger(1, privateKey)).normalize().getEncoded(false);
                    if (!Arrays.areEqual(Arrays.copyOfRange(point, 1, 65), CryptoOperations.sm2CertGetPublicKey(encCert))) {
                        throw new SyncMobileShieldException(SyncMobileShieldException.PARAM_ERROR, "encKey is not the key of encCert");
                    }
                }
                if (!byServer) {
                    return command("decData", appId, packageName, secretKey, userId, SM2);
                }
                // Sends the key ciphertext so the service can re-encrypt the symmetric key to the
                // user's registered public key; finish then decrypts answer.data.
                Map<String, Object> request = command("rewrapKey", appId, packageName, secretKey, userId, SM2);
                request.put("keyCipher", base64encode(keyCipher));
                return request;
            }

            @Override
            Object finish(SocketResponseSM2Data answer) throws Exception {
                // With byServer, the rewrapped ciphertext from the service is decrypted; otherwise
                // the original key ciphertext is. Both use privateKey, which is the certificate's
                // key when encKey was given.
                byte[] key = CryptoOperations.sm2Decrypt(byServer ? base64decode(answer.data) : keyCipher, privateKey);
                byte[] plain = symmetricDecrypt(key, dataCipher, symType, model, iv);
                // With withKey, this returns a JSON string holding the Base64 data and key;
                // otherwise it returns raw plaintext bytes, hence Op<Object>.
                return withKey ? new JSONObject().put("data", base64encode(plain)).put("key", base64encode(key)).toString() : plain;
            }
        };
    }

    private static byte[] symmetricDecrypt(byte[] key, byte[] data, int symType, int model, byte[] iv) throws Exception {
        // Only SM4 and AES in ECB or CBC mode are accepted; anything else fails with PARAM_ERROR
        // before a Cipher is created.
        String algorithm = symType == BusinessModel.SM4_SYM_KEY_TYPE ? "SM4" : symType == BusinessModel.AES_SYM_KEY_TYPE ? "AES" : null;
        if (algorithm == null || (model != BusinessModel.ECBModel && model != BusinessModel.CBCModel)) {
            throw new SyncMobileShieldException(SyncMobileShieldException.PARAM_ERROR, "unsupported symType " + symType + " or model " + model);
        }
        boolean cbc = model == BusinessModel.CBCModel;
        // For example, SM4 with CBC gives "SM4/CBC/PKCS7Padding", taken from the provider
        // CryptoOperations.BC.
        Cipher cipher = Cipher.getInstance(algorithm + (cbc ? "/CBC" : "/ECB") + "/PKCS7Padding", CryptoOperations.BC);
        // ECB passes no parameters, while CBC wraps iv, so callers choosing CBC must supply one.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), cbc ? new IvParameterSpec(iv) : null);
        return cipher.doFinal(data);
    }
}
