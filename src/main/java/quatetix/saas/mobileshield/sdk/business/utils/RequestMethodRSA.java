package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;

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
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import quatetix.saas.mobileshield.sdk.business.define.BusinessModel;
import quatetix.saas.mobileshield.sdk.business.define.CryptoOperations;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;

/**
 * RSA移动盾请求：密钥长度1024或2048，公钥为X.509编码，签名为PKCS#1 v1.5（对给出的数据，如DigestInfo，直接签名），
 * 加密为PKCS#1 v1.5
 */
public class RequestMethodRSA extends RequestMethod<RequestMethodRSA> {

    public RequestMethodRSA(Context context) {
        super(context);
    }

    private static String type(int keyLength) {
        return "RSA" + keyLength;
    }

    @Override
    byte[][] newKeyPair(String type) throws Exception {
        int keyLength = Integer.parseInt(type.substring(3));
        if (keyLength != 1024 && keyLength != 2048) {
            throw new SyncMobileShieldException(SyncMobileShieldException.PARAM_ERROR, "unsupported key length " + keyLength);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keyLength);
        KeyPair pair = generator.generateKeyPair();
        return new byte[][]{pair.getPublic().getEncoded(), pair.getPrivate().getEncoded()};
    }

    @Override
    byte[] signData(byte[] privateKey, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(jcaPrivateKey(privateKey));
        signature.update(data);
        return signature.sign();
    }

    @Override
    boolean verifyData(byte[] publicKey, byte[] data, byte[] signature) throws Exception {
        return verify(jcaPublicKey(publicKey), data, signature);
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Signature verifier = Signature.getInstance("NONEwithRSA");
        verifier.initVerify(key);
        try {
            verifier.update(data);
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        }
    }

    @Override
    byte[] encrypt(byte[] publicKey, byte[] data) throws Exception {
        return CryptoOperations.rsaEncrypt(data, publicKey, BusinessModel.RSAPKCS1Padding);
    }

    @Override
    byte[] decrypt(byte[] privateKey, byte[] data) throws Exception {
        return CryptoOperations.rsaDecrypt(data, privateKey, BusinessModel.RSAPKCS1Padding);
    }

    @Override
    PublicKey jcaPublicKey(byte[] publicKey) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
    }

    @Override
    PrivateKey jcaPrivateKey(byte[] privateKey) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
    }

    @Override
    String signatureAlgorithm() {
        return "SHA256withRSA";
    }

    @Override
    byte[] publicKeyOf(SubjectPublicKeyInfo info) throws IOException {
        return info.getEncoded();
    }

    /* ---------------- 同步接口 ---------------- */

    public String keyExist(String name, String identifier, String tenantId, int keyType) throws SyncMobileShieldException {
        return call(keyExistOp(identifier, tenantId, name, type(keyType)));
    }

    public String generateKey(String identifier, String packageName, String tenantId, int keyType, String params,
                              String name, String password) throws SyncMobileShieldException {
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
        return call(decryptOp(identifier, packageName, tenantId, name, type(keyType), password, data));
    }

    public byte[] encryptData(int keyType, String name, byte[] data) throws SyncMobileShieldException {
        return call(encryptOp(name, type(keyType), data));
    }

    public String sign(String identifier, String packageName, String tenantId, int keyType, String name,
                       String password, byte[] data) throws SyncMobileShieldException {
        return call(signOp(identifier, packageName, tenantId, name, type(keyType), password, data));
    }

    public boolean localVerify(int keyType, String name, byte[] data, byte[] signature) throws SyncMobileShieldException {
        return call(localVerifyOp(name, type(keyType), data, signature));
    }

    public boolean serverVerify(String identifier, String packageName, String tenantId, int keyType, String name,
                                byte[] data, byte[] signature) throws SyncMobileShieldException {
        return call(serverVerifyOp(identifier, packageName, tenantId, name, type(keyType), data, signature));
    }

    /** 用证书的公钥验证PKCS#1 v1.5签名 */
    public boolean verifyCertSignature(byte[] cert, byte[] data, byte[] signature, int keyType)
            throws InvalidKeyException, NoSuchAlgorithmException, CertificateException {
        return verify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert))
                .getPublicKey(), data, signature);
    }

    public String generateCsr(String identifier, String packageName, String tenantId, int keyType, String subjectDN,
                              String name, String pin, String oidExtensions) throws SyncMobileShieldException {
        return call(csrOp(identifier, packageName, tenantId, name, type(keyType), pin, subjectDN, oidExtensions));
    }
}
