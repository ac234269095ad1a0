package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import quatetix.saas.mobileshield.sdk.MobileShieldCryptoException;
import quatetix.saas.mobileshield.sdk.business.define.CryptoOperations;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;

/**
 * SM2移动盾请求：公钥为64字节 X||Y，签名为SM3withSM2（默认ID）的DER编码，密文为 C1C3C2
 */
public class RequestMethodSM2 extends RequestMethod<RequestMethodSM2> {

    private static final String SM2 = "SM2";

    public RequestMethodSM2(Context context) {
        super(context);
    }

    @Override
    byte[][] newKeyPair(String type) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(CryptoOperations.SM2_DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        byte[] point = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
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

    /* ---------------- 同步接口 ---------------- */

    public String keyExist(String name, String identifier, String tenantId) throws SyncMobileShieldException {
        return call(keyExistOp(identifier, tenantId, name, SM2));
    }

    public String generateKey(String identifier, String packageName, String tenantId, String params, String name,
                              String pin) throws SyncMobileShieldException {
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
        return CryptoOperations.sm2Verify(data, CryptoOperations.sm2CertGetPublicKey(cert), signature);
    }

    public String generateCsr(String identifier, String packageName, String tenantId, String subjectDN, String name,
                              String pin, String oidExtensions) throws SyncMobileShieldException {
        return call(csrOp(identifier, packageName, tenantId, name, SM2, pin, subjectDN, oidExtensions));
    }
}
