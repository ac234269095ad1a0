/*
 * Adapts the shared request flow to RSA keys of 1024 or 2048 bits. The overrides supply key
 * generation, raw PKCS#1 v1.5 signing and verifying, PKCS#1 encryption, and parsing of X.509 and
 * PKCS#8 encodings. Most public methods only build an operation with an inherited factory and hand
 * it to call. Synchronous methods return call's result or throw SyncMobileShieldException, while
 * asynchronous ones pass a listener to call instead. The key length travels as a type string such
 * as "RSA2048" made by type, which newKeyPair parses back, so the two must stay in step.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Data;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModel;
import quatetix.saas.mobileshield.sdk.business.define.CryptoOperations;
import quatetix.saas.mobileshield.sdk.business.listener.BaseCertListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.listener.BatchSignListener;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;

/**
 * RSA移动盾请求：密钥长度1024或2048，公钥为X.509编码，签名为PKCS#1 v1.5（对给出的数据，如DigestInfo，直接签名），
 * 加密为PKCS#1 v1.5
 */
public class RequestMethodRSA extends RequestMethod<RequestMethodRSA> {

    public RequestMethodRSA(Context context) {
        super(context);
    }

    /**
     * Builds the type string that every inherited factory here receives: for example, 2048 gives
     * "RSA2048". Any length passes through here unchecked; newKeyPair is where 1024 and 2048 are
     * enforced.
     */
    private static String type(int keyLength) {
        return "RSA" + keyLength;
    }

    @Override
    byte[][] newKeyPair(String type) throws Exception {
        // substring(3) skips the three-letter "RSA" prefix that type writes, so "RSA1024" parses
        // to 1024.
        int keyLength = Integer.parseInt(type.substring(3));
        if (keyLength != 1024 && keyLength != 2048) {
            // Any length other than 1024 or 2048, such as 4096, is rejected here before any key
            // material is generated.
            throw new SyncMobileShieldException(SyncMobileShieldException.PARAM_ERROR, "unsupported key length " + keyLength);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keyLength);
        KeyPair pair = generator.generateKeyPair();
        // getEncoded on JCA RSA keys yields X.509 SubjectPublicKeyInfo DER for the public key and
        // PKCS#8 DER for the private key. These are the same encodings that jcaPublicKey and
        // jcaPrivateKey parse back. The array order is public key first, then private key.
        return new byte[][]{pair.getPublic().getEncoded(), pair.getPrivate().getEncoded()};
    }

    @Override
    byte[] signData(byte[] privateKey, byte[] data) throws Exception {
        // NONEwithRSA applies PKCS#1 v1.5 type 1 padding to the data without hashing it, so
        // callers pass an already encoded DigestInfo. The input must fit the modulus less 11
        // bytes: 117 bytes for a 1024-bit key and 245 for a 2048-bit key.
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(jcaPrivateKey(privateKey));
        signature.update(data);
        return signature.sign();
    }

    @Override
    boolean verifyData(byte[] publicKey, byte[] data, byte[] signature) throws Exception {
        // Parses the X.509 public key and shares verify with verifyCertSignature, so both paths
        // treat malformed signatures the same way.
        return verify(jcaPublicKey(publicKey), data, signature);
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Signature verifier = Signature.getInstance("NONEwithRSA");
        verifier.initVerify(key);
        // A SignatureException, for example from a signature of the wrong length, becomes false,
        // so callers see a failed check rather than an error. An unsupported algorithm or an
        // unusable key still throws.
        try {
            verifier.update(data);
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        }
    }

    @Override
    byte[] encrypt(byte[] publicKey, byte[] data) throws Exception {
        // Uses the same PKCS#1 v1.5 padding constant as decrypt, so both directions agree on the
        // padding.
        return CryptoOperations.rsaEncrypt(data, publicKey, BusinessModel.RSAPKCS1Padding);
    }

    @Override
    byte[] decrypt(byte[] privateKey, byte[] data) throws Exception {
        return CryptoOperations.rsaDecrypt(data, privateKey, BusinessModel.RSAPKCS1Padding);
    }

    @Override
    PublicKey jcaPublicKey(byte[] publicKey) throws Exception {
        // Reverses the X.509 encoding that newKeyPair stores. Input in any other form fails inside
        // KeyFactory with an InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
    }

    @Override
    PrivateKey jcaPrivateKey(byte[] privateKey) throws Exception {
        // Reverses the PKCS#8 encoding from newKeyPair; other forms fail in KeyFactory the same
        // way.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
    }

    @Override
    String signatureAlgorithm() {
        // Unlike the NONEwithRSA used by signData, this name hashes with SHA-256 before padding. A
        // signature under it therefore covers the hash of the full input rather than the input
        // itself.
        return "SHA256withRSA";
    }

    @Override
    byte[] publicKeyOf(SubjectPublicKeyInfo info) throws IOException {
        // Returns the whole DER SubjectPublicKeyInfo, the same X.509 form newKeyPair yields, so
        // parsed and generated public keys share one encoding.
        return info.getEncoded();
    }

    /* ---------------- 同步接口 ---------------- */

    public String keyExist(String name, String identifier, String tenantId, int keyType) throws SyncMobileShieldException {
        // The factory takes the key name after the identifier and tenant, the reverse of this
        // method's parameter order.
        return call(keyExistOp(identifier, tenantId, name, type(keyType)));
    }

    public String generateKey(String identifier, String packageName, String tenantId, int keyType, String params,
                              String name, String password) throws SyncMobileShieldException {
        // The factory takes the name ahead of the type and password, with params moved to the end.
        return call(generateKeyOp(identifier, packageName, tenantId, name, type(keyType), password, params));
    }

    public String getPublicKey(int keyType, String name) throws SyncMobileShieldException {
        return call(publicKeyOp(name, type(keyType)));
    }

    public boolean changePin(int keyType, String identifier, String packageName, String tenantId, String name,
                             String oldPassword, String newPassword) throws SyncMobileShieldException {
        return call(changePinOp(identifier, packageName, tenantId, name, type(keyType), oldPassword, newPassword));
    }

    public boolean checkPin(String identifier, String packageName, String tenantId, int keyType, String name,
                            String password) throws SyncMobileShieldException {
        return call(checkPinOp(identifier, packageName, tenantId, name, type(keyType), password));
    }

    public byte[] decryptData(int keyType, String identifier, String packageName, String tenantId, String name,
                              String password, byte[] data) throws SyncMobileShieldException {
        // Unlike encryptData, decryption needs the PIN and caller identity, because it uses the
        // private key.
        return call(decryptOp(identifier, packageName, tenantId, name, type(keyType), password, data));
    }

    public byte[] encryptData(int keyType, String name, byte[] data) throws SyncMobileShieldException {
        // Needs only the key name and type, since encryption uses the public key.
        return call(encryptOp(name, type(keyType), data));
    }

    public String sign(String identifier, String packageName, String tenantId, int keyType, String name,
                       String password, byte[] data) throws SyncMobileShieldException {
        return call(signOp(identifier, packageName, tenantId, name, type(keyType), password, data));
    }

    public boolean localVerify(int keyType, String name, byte[] data, byte[] signature) throws SyncMobileShieldException {
        // Checks against the stored key found by name, whereas the asynchronous localVerify takes
        // the public key directly.
        return call(localVerifyOp(name, type(keyType), data, signature));
    }

    public boolean serverVerify(String identifier, String packageName, String tenantId, int keyType, String name,
                                byte[] data, byte[] signature) throws SyncMobileShieldException {
        return call(serverVerifyOp(identifier, packageName, tenantId, name, type(keyType), data, signature));
    }

    /** 用证书的公钥验证PKCS#1 v1.5签名 */
    public boolean verifyCertSignature(byte[] cert, byte[] data, byte[] signature, int keyType)
            throws InvalidKeyException, NoSuchAlgorithmException, CertificateException {
        // Parses the certificate with the standard X.509 factory and checks the signature with its
        // public key through verify. A failing signature therefore returns false, while a bad
        // certificate throws CertificateException.
        return verify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert))
                .getPublicKey(), data, signature);
    }

    public String generateCsr(String identifier, String packageName, String tenantId, int keyType, String subjectDN,
                              String name, String pin, String oidExtensions) throws SyncMobileShieldException {
        // subjectDN and oidExtensions pass through unchanged. The asynchronous generateCSR instead
        // builds its subject from C and CN.
        return call(csrOp(identifier, packageName, tenantId, name, type(keyType), pin, subjectDN, oidExtensions));
    }

    /* ---------------- 异步接口：在主线程调用，结果在主线程回调；idCode 为密钥长度 ---------------- */

    /** 密钥记在 partyID 下，userID 作为附加参数随登记发送 */
    public void generateKey(String appId, String packageName, String secretKey, int keyLength, String pin,
                            String partyID, String userID, BaseListener listener) {
        // The secret key fills the tenant position and pin the password position used by the
        // synchronous generateKey.
        call(generateKeyOp(appId, packageName, secretKey, partyID, type(keyLength), pin, userID), listener);
    }

    public void keyExist(String userID, String appId, String secretKey, int idCode, BaseListener listener) {
        // userID serves as the key name, and only appId and secretKey identify the caller.
        call(keyExistOp(appId, secretKey, userID, type(idCode)), listener);
    }

    public void getPublicKey(int idCode, String keyId, BaseListener listener) {
        call(publicKeyOp(keyId, type(idCode)), listener);
    }

    public void changePin(int idCode, String appId, String packageName, String secretKey, String keyId, String oldPin,
                          String newPin, BaseListener listener) {
        call(changePinOp(appId, packageName, secretKey, keyId, type(idCode), oldPin, newPin), listener);
    }

    public void checkPin(String appId, String packageName, String secretKey, int idCode, String keyId, String pin,
                         BaseListener listener) {
        call(checkPinOp(appId, packageName, secretKey, keyId, type(idCode), pin), listener);
    }

    public void encData(int idCode, String keyId, byte[] rawData, BaseListener listener) {
        call(encryptOp(keyId, type(idCode), rawData), listener);
    }

    public void decData(int idCode, String appId, String packageName, String secretKey, String keyId, String pin,
                        byte[] encryptedData, BaseListener listener) {
        call(decryptOp(appId, packageName, secretKey, keyId, type(idCode), pin, encryptedData), listener);
    }

    public void sign(String appId, String packageName, String secretKey, int keyLength, String keyId, String pin,
                     byte[] rawData, BaseListener listener) {
        call(signOp(appId, packageName, secretKey, keyId, type(keyLength), pin, rawData), listener);
    }

    /** 用给出的签名公钥（X.509，Base64）验签 */
    public void localVerify(int keyLength, String signPublicKey, byte[] rawData, byte[] signature, BaseListener listener) {
        // Only finish is overridden, so the inherited request is kept and the answer goes unused.
        // The check uses the Base64-decoded key given here rather than any stored key, and a
        // malformed key throws from jcaPublicKey.
        call(new Op<Boolean>() {
            @Override
            Boolean finish(SocketResponseSM2Data answer) throws Exception {
                return verifyData(BusinessLocalPublicUtils.base64decode(signPublicKey), rawData, signature);
            }
        }, listener);
    }

    public void serverVerify(String appId, String packageName, String secretKey, int keyLength, String keyId,
                             byte[] rawData, byte[] signature, BaseListener listener) {
        call(serverVerifyOp(appId, packageName, secretKey, keyId, type(keyLength), rawData, signature), listener);
    }

    /** digestData 为 digestAlgorithm 的摘要（Base64），每条编码为 DigestInfo 后签名 */
    public void batchSign(String appId, String packageName, String secretKey, int idCode, String keyId,
                          String digestAlgorithm, List<String> digestData, BatchSignListener listener) {
        // Passes no UTC time, passes the caller's digestAlgorithm, and leaves the PKCS#7 flag off.
        // The two trailing nulls leave the recorded original text and terminal address unset.
        call(batchSignOp(appId, packageName, secretKey, keyId, type(idCode), null, digestData, digestAlgorithm, false,
                null, null, null, null), listener);
    }

    /** 每条数据（Base64）的PKCS#7签名，signCertId 为签名证书（Base64，空时为本机证书），signAlg 为签名算法（其摘要即所用摘要） */
    public void batchSignP7(String appId, String packageName, String secretKey, int idCode, String keyId,
                            String digestAlgorithm, List<String> digestData, String signCertId, String signAlg,
                            BatchSignListener listener) {
        // Sets the PKCS#7 flag and passes signCertId and signAlg in place of a digest algorithm.
        call(batchSignOp(appId, packageName, secretKey, keyId, type(idCode), null, digestData, null, true,
                signCertId, signAlg, null, null), listener);
    }

    public void signPKCS7(String appId, String packageName, String secretKey, int idCode, String keyId, String pin,
                          byte[] rawData, String signCertString, String signAlg, BaseListener listener) {
        // The true flag asks p7Op for content and signed attributes. The last two nulls send no
        // recorded original text or terminal address.
        call(p7Op(appId, packageName, secretKey, keyId, type(idCode), pin, rawData, signCertString, signAlg, true,
                null, null), listener);
    }

    public void signPKCS7NoAuthContent(String appId, String packageName, String secretKey, int idCode, String keyId,
                                       String pin, byte[] rawData, String signCertString, String signAlg,
                                       BaseListener listener) {
        // Identical to signPKCS7 except for the false flag, which leaves out the content and
        // signed attributes.
        call(p7Op(appId, packageName, secretKey, keyId, type(idCode), pin, rawData, signCertString, signAlg, false,
                null, null), listener);
    }

    /**
     * 解密发给本用户的数据并验证发送方的签名：encryptedData 为用户公钥加密的数据，padding 为 RSAPKCS1Padding、
     * RSAOAEPPadding（SHA-1、MGF1，foldingFactor 为其标签）或 RSANoPadding；signature 为签名证书 signCert 的私钥
     * 对明文的签名，keyAlg 为其摘要：1 为 SHA1withRSA，256、384、512 为 SHA256withRSA 等。结果为明文
     */
    public void decDataByEncCert(int idCode, String appId, String packageName, String secretKey, String keyId,
                                 String pin, byte[] signCert, byte[] encryptedData, byte[] signature, int keyAlg,
                                 int padding, byte[] foldingFactor, BaseListener listener) {
        call(new Op<byte[]>() {
            // Set in request and returned by finish, so finish only has a result once request has
            // finished without throwing.
            byte[] plain;

            @Override
            Map<String, Object> request() throws Exception {
                // Any padding value other than OAEP or no padding falls back to PKCS#1 v1.5.
                Cipher cipher = Cipher.getInstance(padding == BusinessModel.RSAOAEPPadding ? "RSA/ECB/OAEPPadding"
                        : padding == BusinessModel.RSANoPadding ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding");
                // The key bytes from privateKey for this name, type and PIN are parsed as PKCS#8
                // by jcaPrivateKey.
                PrivateKey key = jcaPrivateKey(privateKey(keyId, type(idCode), pin));
                if (padding == BusinessModel.RSAOAEPPadding) {
                    // OAEP uses SHA-1 for both the hash and MGF1, with foldingFactor as the label.
                    // A null label means the empty default, and a label that differs from the
                    // encrypting side's makes doFinal fail.
                    cipher.init(Cipher.DECRYPT_MODE, key, new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
                            foldingFactor == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(foldingFactor)));
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, key);
                }
                // Held in a field so finish can return it once the command is answered; the answer
                // itself is not read.
                plain = cipher.doFinal(encryptedData);
                // keyAlg 1 gives "SHA1withRSA" and 256 gives "SHA256withRSA". A value with no such
                // algorithm, such as 100, makes getInstance throw NoSuchAlgorithmException.
                Signature verifier = Signature.getInstance(keyAlg == 1 ? "SHA1withRSA" : "SHA" + keyAlg + "withRSA");
                // Initialising with the certificate makes the verifier use the certificate's
                // public key, so the sender's key never has to be extracted separately.
                verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signCert)));
                verifier.update(plain);
                // A bad signature throws here, before command is reached, so no decData command is
                // built for data that fails the check.
                if (!verifier.verify(signature)) {
                    throw new SyncMobileShieldException(SyncMobileShieldException.CRYPTO_ERROR, "the signature does not verify");
                }
                // Reached only after decryption and the signature check have both succeeded.
                return command("decData", appId, packageName, secretKey, keyId, type(idCode));
            }

            @Override
            byte[] finish(SocketResponseSM2Data answer) {
                return plain;
            }
        }, listener);
    }

    public void exportLocalCert(int idCode, String keyId, BaseListener listener) {
        call(exportLocalCertOp(keyId, type(idCode)), listener);
    }

    public void importLocalCert(int idCode, String keyId, String cert, BaseListener listener) {
        call(importLocalCertOp(keyId, type(idCode), cert), listener);
    }

    public void genCert(int idCode, String appId, String packageName, String secretKey, String keyId, String pin,
                        BaseListener listener) {
        // The subject is just CN set to the key ID, with a fixed validity of 365 days.
        call(certOp(appId, packageName, secretKey, keyId, type(idCode), pin, "CN=" + keyId, 365, false, null), listener);
    }

    public void updateCert(String appId, String packageName, String secretKey, int idCode, String keyId, String pin,
                           BaseListener listener) {
        // Unlike genCert, this passes a null subject.
        call(certOp(appId, packageName, secretKey, keyId, type(idCode), pin, null, 365, false, null), listener);
    }

    public void logoutCert(String appId, String packageName, String secretKey, int idCode, String keyId,
                           BaseListener listener) {
        // Revokes without a PIN, whereas logoutCertSWCA passes one.
        call(revokeOp(appId, packageName, secretKey, keyId, type(idCode), null, null), listener);
    }

    /** extData 为证书主题 */
    public void genCertSWCA(String appId, String packageName, String secretKey, int idCode, String keyId, String pin,
                            String extData, BaseListener listener) {
        // genCertSWCA and updateCertSWCA build the same operation, with the caller's extData as
        // the whole subject.
        call(certOp(appId, packageName, secretKey, keyId, type(idCode), pin, extData, 365, false, null), listener);
    }

    /** extData 为证书主题 */
    public void updateCertSWCA(String appId, String packageName, String secretKey, int idCode, String keyId,
                               String pin, String extData, BaseListener listener) {
        call(certOp(appId, packageName, secretKey, keyId, type(idCode), pin, extData, 365, false, null), listener);
    }

    public void logoutCertSWCA(String appId, String packageName, String secretKey, int idCode, String keyId,
                               String pin, BaseListener listener) {
        call(revokeOp(appId, packageName, secretKey, keyId, type(idCode), pin, null), listener);
    }

    /** extData 为证书主题 */
    public void genKeyAndCertSWCA(String appId, String packageName, String secretKey, int idCode, String keyId,
                                  String pin, String extData, BaseListener listener) {
        // Same as genCertSWCA except for the true flag, which generateKeyCusCert also sets.
        call(certOp(appId, packageName, secretKey, keyId, type(idCode), pin, extData, 365, true, null), listener);
    }

    /** 证书主题由用户信息构成 */
    public void generateCertFJJH(int idCode, String appId, String packageName, String secretKey, String linkName,
                                 String linkPin, UserInfoForP10Data info, BaseListener listener) {
        // Borrows the SM2 class's subject builder, so RSA and SM2 certificates from user info get
        // the same attribute order.
        call(certOp(appId, packageName, secretKey, linkName, type(idCode), linkPin, RequestMethodSM2.subject(info),
                365, false, null), listener);
    }

    public void generateKeyCusCert(String appId, String packageName, String secretKey, int idCode, String keyId,
                                   String pin, CertBusData certBusData, BaseCertListener listener) {
        // Validity comes from certBusData instead of the fixed 365 days.
        call(certOp(appId, packageName, secretKey, keyId, type(idCode), pin, certBusData.subject,
                certBusData.validDays, true, null), listener);
    }

    public void updateCusCert(String appId, String packageName, String secretKey, int idCode, String keyId,
                              CertBusData certBusData, BaseCertListener listener) {
        // Passes no PIN, unlike generateKeyCusCert.
        call(certOp(appId, packageName, secretKey, keyId, type(idCode), null, certBusData.subject,
                certBusData.validDays, false, null), listener);
    }

    /** p10 为PKCS#10文件的路径 */
    public void importP10(int idCode, String appId, String packageName, String secretKey, String keyId, String pin,
                          String p10, BaseListener listener) {
        // The path goes in the last position with a null subject.
        call(certOp(appId, packageName, secretKey, keyId, type(idCode), pin, null, 365, false, p10), listener);
    }

    /** 用户 CN 的密钥的证书请求，主题为 C、CN，EXT 为扩展（见 csrOp） */
    public void generateCSR(String appId, String packageName, String secretKey, int keyLength, String pin, String C,
                            String CN, String EXT, BaseListener listener) {
        // CN doubles as the key name, and the subject is built in C, CN order.
        call(csrOp(appId, packageName, secretKey, CN, type(keyLength), pin,
                subject(new ASN1ObjectIdentifier[]{BCStyle.C, BCStyle.CN}, C, CN), EXT), listener);
    }
}
