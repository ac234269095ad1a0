/*
 * Adapts the SDK's business operations to an RSA backend by forwarding each call to a
 * RequestMethodRSA built from the given Context. The app id, the package name read once from the
 * Context, and a replaceable secret key are kept in fields and handed to most server-bound calls.
 * Local operations such as encryption, public key and certificate export or import, and local
 * verification get only their own arguments. Results come back through the listener passed in,
 * except certVerifySignature and verifyPKCS7, which return a boolean directly. Operations this
 * backend does not offer throw a checked Exception at once, without calling the listener.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import quatetix.saas.mobileshield.sdk.MobileShieldCryptoException;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.BxCipherDecObj;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;
import quatetix.saas.mobileshield.sdk.business.listener.BXBatchEncKeyDecListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseCertListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.listener.BatchSignListener;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;
import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodRSA;

/**
 * Apart from its fields this class keeps no state: each override of BusinessModel here either
 * delegates to requestMethod or rejects the call.
 */
public class BusinessModelRSAimpl extends BusinessModel {
    /**
     * Created once in the constructor and shared by every call on this object.
     */
    private final RequestMethodRSA requestMethod;

    /**
     * Sent with most requests to identify the caller; fixed for the life of the object.
     */
    private final String appId;
    /**
     * Read once from the Context at construction, so later calls never need a Context.
     */
    private final String packageName;
    /**
     * Not final so that updateSecretKey can replace it. Each delegating method reads the field
     * when it is called, so a new key affects only calls made afterwards.
     */
    private String secretKey;
    /**
     * Passed to requestMethod through withExtraParams only by changePin and keyExist; the
     * constructor assigns it from its options argument.
     */
    private Map<String, String> options = new HashMap<>();

    /**
     * Same as the four-argument constructor with options set to null.
     */
    public BusinessModelRSAimpl(@NonNull final Context context, @NonNull final String appId,
                         @NonNull final String secretKey) {
        this(context, appId, secretKey, null);
    }

    public BusinessModelRSAimpl(@NonNull final Context context, @NonNull final String appId,
                         @NonNull final String secretKey, final Map<String,String> options) {
        // Built before the other fields, from the same Context that later supplies the package
        // name.
        requestMethod = new RequestMethodRSA(context);
        this.appId = appId;
        this.secretKey = secretKey;
        // Resolved here rather than per call, so every request carries the same package name.
        this.packageName = BusinessLocalPublicUtils.getPackageName(context);
        this.options = options;
    }

    /**
     * Forwards the digest list unchanged, together with the stored credentials; the outcome
     * reaches batchSignListener.
     */
    @Override
    public void batchSign(int idCode, @NonNull String keyId, @NonNull String digestAlgorithm,
                          List<String> digestData, @NonNull BatchSignListener batchSignListener) {
        requestMethod.batchSign(appId, packageName, secretKey, idCode, keyId, digestAlgorithm,
                digestData, batchSignListener);
    }

    /**
     * Like batchSign, but also passes the signing certificate id and algorithm so requestMethod
     * can build PKCS#7 output.
     */
    @Override
    public void batchSignP7(int idCode, @NonNull String keyId, @NonNull String digestAlgorithm,
                          List<String> digestData, @NonNull String signCertId,
                          @NonNull String signAlg, @NonNull BatchSignListener batchSignListener) {
        requestMethod.batchSignP7(appId, packageName, secretKey, idCode, keyId, digestAlgorithm,
                digestData, signCertId, signAlg, batchSignListener);
    }

    /**
     * Runs synchronously and returns the verification result instead of using a listener. Crypto
     * and certificate failures propagate as the declared checked exceptions.
     */
    @Override
    public boolean certVerifySignature(byte[] certBytes, byte[] srcData, byte[] signData, int certType) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, MobileShieldCryptoException {
        return requestMethod.verifyCertSignature(certBytes,srcData,signData,certType);
    }

    @Override
    public void changePin(int idCode, @NonNull String keyId, @NonNull String oldPin,
                          @NonNull String newPin, @NonNull BaseListener changePinListener) {
        // One of only two calls that passes the options map. Note that idCode comes first here but
        // after secretKey in several other calls, so argument order must be checked against each
        // RequestMethodRSA signature.
        requestMethod.withExtraParams(options).changePin(idCode, appId, packageName, secretKey, keyId,
                oldPin, newPin, changePinListener);
    }

    @Override
    public void checkPin(int idCode, @NonNull String keyId, @NonNull String pin,
                         @NonNull BaseListener checkPinListener) {
        // Forwards the PIN check with the stored credentials, with idCode placed after secretKey.
        requestMethod.checkPin(appId, packageName, secretKey, idCode, keyId, pin, checkPinListener);
    }

    @Override
    public void decData(int idCode, @NonNull String keyId, @NonNull String pin,
                        @NonNull byte[] encryptedData, @NonNull BaseListener decDataListener) {
        // Decryption goes through the server-bound path, so the credentials are included alongside
        // the key id and PIN.
        requestMethod.decData(idCode, appId, packageName, secretKey, keyId, pin,
                encryptedData, decDataListener);
    }

    @Override
    public void decDataAndGetEncKeyBX(@NonNull String keyId, @NonNull String pin,
                                      @NonNull byte[] encryptedData, int keyAlg, int padding
            , byte[] foldingFactor, @NonNull BaseListener decDataBeanListener) {
         // Not offered by this backend. The throw is caught at once so that sneakyThrow can
         // rethrow the checked Exception without a throws clause; the caller receives it
         // synchronously and decDataBeanListener is never invoked.
         try {
             throw new Exception("unsupported method.");
        } catch (Exception e) {
            // Writing throw before the call tells the compiler this path ends, because sneakyThrow
            // never actually returns its RuntimeException.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void decDataAndGetEncKeyGLD(@NonNull String keyId, @NonNull String pin,
                                       @NonNull byte[] encryptedData, int keyAlg, int padding
            , byte[] foldingFactor, @NonNull BaseListener decDataBeanListener) {
        try {
            throw new Exception("unsupported method.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void decDataByEncCert(int idCode, @NonNull String keyId, @NonNull String pin,
                                 @NonNull byte[] signCert, @NonNull byte[] encryptedData,
                                 @NonNull byte[] signature, int keyAlg, int padding,
                                 @Nullable byte[] foldingFactor, @NonNull BaseListener decDataListener) {
        // Passes the sign certificate, signature, key algorithm, padding and the nullable folding
        // factor through unchanged, along with the stored credentials.
        requestMethod.decDataByEncCert(idCode, appId, packageName, secretKey, keyId, pin, signCert, encryptedData,
                signature, keyAlg, padding, foldingFactor, decDataListener);
    }

    @Override
    public void decDataStartByServer(int idCode, @NonNull String keyId, @NonNull String pin,
                                     @NonNull byte[] encryptedData, @NonNull BaseListener decDataBeanListener) {
        // Rejected the same way as decDataAndGetEncKeyBX.
        try {
            throw new Exception("unsupported method.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void decEncEnvelopeBX(int idCode, @NonNull String keyId, @NonNull String pin
            , @NonNull byte[] digitalEnvelope, @NonNull BaseListener baseListener) {
        // Rejected the same way; baseListener is not called.
        try {
            throw new Exception("unsupported method.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void decEncEnvelopeGLD(int idCode, @NonNull String keyId, @NonNull String pin
            , @NonNull byte[] digitalEnvelope, @NonNull BaseListener baseListener) {
        try {
            throw new Exception("unsupported method.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void decGBDigitalEnvelopeClient1(@NonNull String keyId,
            @NonNull String pin, @NonNull byte[] digitalEnvelope, int keyAlg,
                                            int padding, byte[] foldingFactor,
                                            @NonNull BaseListener decACPListener) {
        // Rejected the same way; decACPListener is not called.
        try {
            throw new Exception("unsupported method.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void decGBDigitalEnvelopeClient2(@NonNull String keyId, @NonNull String pin
            , @NonNull byte[] digitalEnvelope, int alg, int padding, byte[] foldingFactor,
                                            @NonNull BaseListener baseListener) {
        try {
            throw new Exception("unsupported method.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void decGBDigitalEnvelopeServer(@NonNull String userName, @NonNull String pin,
                                           @NonNull byte[] digitalEnvelope,
                                           @NonNull BaseListener baseListener) {
        // Rejected the same way, even though this variant takes a userName instead of a keyId.
        try {
            throw new Exception("unsupported method.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void decMultipleDataBX(int idCode, @NonNull String keyId, @NonNull String pin, List<BxCipherDecObj> cipherDecObjs, @NonNull BXBatchEncKeyDecListener multiDecDataListener) {
        // Rejected the same way; multiDecDataListener is not called.
        try {
            throw new Exception("unsupported method.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void decMultipleDataGLD(int idCode, @NonNull String keyId, @NonNull String pin
            , List<BxCipherDecObj> cipherDecObjs, @NonNull BXBatchEncKeyDecListener multiDecDataListener) {
        try {
            throw new Exception("unsupported method.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void encData(int idCode, @NonNull String keyId,
                        @NonNull byte[] rawData, @NonNull BaseListener encDataListener) {
        // A local operation: no app id, package name or secret key is passed.
        requestMethod.encData(idCode, keyId, rawData, encDataListener);
    }

    @Override
    public void exportLocalCert(int idCode, @NonNull String keyId, @NonNull BaseListener baseListener) {
        // Local as well, so no credentials are passed.
        requestMethod.exportLocalCert(idCode, keyId, baseListener);
    }


    @Override
    public void genCert(int idCode, @NonNull String keyId, @NonNull String pin, @NonNull BaseListener genCertListener) {
        // Server-bound: the PIN travels with the stored credentials.
        requestMethod.genCert(idCode, appId, packageName, secretKey, keyId, pin, genCertListener);
    }

    @Override
    public void genCertSWCA(int idCode, @NonNull String keyId, @NonNull String pin, @NonNull String extData, @NonNull BaseListener baseListener) {
       // Uses the same argument layout as genKeyAndCertSWCA below, with extData forwarded as
       // given.
       requestMethod.genCertSWCA(appId, packageName, secretKey, idCode, keyId, pin, extData, baseListener);
    }

    @Override
    public void genKeyAndCertSWCA(int idCode, @NonNull String keyId, @NonNull String pin, @NonNull String extData, @NonNull BaseListener baseListener) {
        requestMethod.genKeyAndCertSWCA(appId, packageName, secretKey, idCode, keyId, pin, extData, baseListener);
    }

    @Override
    public void generateCSR(@Size(min = 1024, max = 2048, multiple = 1024)
                                    int keyLength, @NonNull String C,
                            @NonNull String CN, @NonNull String pin, @NonNull String EXT,
                            @NonNull BaseListener p10Listener) {
        // The @Size hint allows keyLength values of 1024 or 2048. Note that the call moves pin
        // ahead of C, CN and EXT in the argument list.
        requestMethod.generateCSR(appId, packageName, secretKey, keyLength, pin, C, CN, EXT, p10Listener);
    }

    @Override
    public void generateCert_FJJH(int idCode, @NonNull String linkName, @NonNull String linkPin,
                                  @NonNull UserInfoForP10Data p10Data,
                                  @NonNull BaseListener p10Listener) {
        // Forwards the link name and PIN and the whole P10 user-info object without inspecting
        // them.
        requestMethod.generateCertFJJH(idCode, appId, packageName, secretKey, linkName, linkPin, p10Data, p10Listener);
    }

    @Override
    public void generateKey(@Size(min = 1024, max = 2048, multiple = 1024)
                                    int keyLength, @NonNull String partyID, @NonNull String userID,
                            @Nullable String pin, @NonNull BaseListener baseListener) {
        // pin is @Nullable here and is passed through as is. There is no idCode, and partyID and
        // userID come after pin.
        requestMethod.generateKey(appId, packageName, secretKey, keyLength, pin, partyID, userID, baseListener);
    }

    @Override
    public void generateKeyCusCert(int idCode, @NonNull String keyId, @NonNull String pin,
                                   @NonNull CertBusData certBusData, @NonNull BaseCertListener baseCertListener) {
        // Results are reported through a BaseCertListener rather than a BaseListener.
        requestMethod.generateKeyCusCert(appId, packageName, secretKey, idCode, keyId, pin, certBusData, baseCertListener);
    }

    @Override
    public void getPublicKey(int idCode, @NonNull String keyId, @NonNull BaseListener baseListener) {
        // Local lookup by idCode and keyId only.
        requestMethod.getPublicKey(idCode, keyId, baseListener);
    }

    @Override
    public void importLocalCert(int idCode, @NonNull String keyId,  String cert,
                                @NonNull BaseListener baseListener) {
        // cert is not annotated @NonNull, and it is passed through as received.
        requestMethod.importLocalCert(idCode, keyId ,cert, baseListener);
    }

    @Override
    public void importP10(int idCode, @NonNull String keyId, @NonNull String pin,
                          @NonNull String p10, @NonNull BaseListener baseListener) {
        // Server-bound import of a P10 string, with idCode first, as in genCert.
        requestMethod.importP10(idCode, appId, packageName, secretKey, keyId, pin, p10, baseListener);
    }


    //判断密钥和证书是否存在
    @Override
    public void keyExist(int idCode,@NonNull String userID, @NonNull BaseListener baseListener) {
        // Passes appId and secretKey but not packageName, and applies the options map through
        // withExtraParams.
        requestMethod.withExtraParams(options).keyExist( userID, appId, secretKey, idCode, baseListener);
    }

    @Override
    public void keyMove(String cid, @NonNull String newid, @NonNull BaseListener baseListener) {
    }

    @Override
    public void localVerify(@Size(min = 1024, max = 2048, multiple = 1024)
                                    int keyLength, @NonNull String signPublicKey,
                            @NonNull @Size(min = 32, max = 256, multiple = 32) byte[] rawData,
                            @NonNull String sign, @NonNull BaseListener baseListener) {
        // The Base64 sign string is decoded to bytes before the call, and no credentials are
        // passed. The @Size hints allow rawData lengths of 32, 64 and so on up to 256.
        requestMethod.localVerify(keyLength, signPublicKey, rawData,
                BusinessLocalPublicUtils.base64decode(sign), baseListener);
    }

    @Override
    public void logoutCert(int idCode, @NonNull String keyId, @NonNull BaseListener baseListener) {
        // Server-bound deregistration with the stored credentials and no PIN.
        requestMethod.logoutCert(appId, packageName, secretKey, idCode, keyId, baseListener);
    }

    @Override
    public void logoutCertSWCA(int idCode, @NonNull String keyId, @NonNull String pin, @NonNull BaseListener baseListener) {
        // The SWCA variant additionally passes the PIN.
        requestMethod.logoutCertSWCA(appId,packageName,secretKey,idCode,keyId,pin,baseListener);
    }

    @Override
    public void serverVerify(@Size(min = 1024, max = 2048, multiple = 1024)
                                     int keyLength, @NonNull String keyId,
                             @NonNull @Size(min = 128, max = 256, multiple = 128) byte[] rawData,
                             @NonNull String sign, @NonNull BaseListener baseListener) {
        // Like localVerify, it decodes the Base64 signature before the call. It looks the key up
        // by keyId and includes the credentials; rawData is hinted to be 128 or 256 bytes.
        requestMethod.serverVerify(appId, packageName, secretKey, keyLength, keyId,
                rawData, BusinessLocalPublicUtils.base64decode(sign), baseListener);
    }

    @Override
    public void sign(@Size(min = 1024, max = 2048, multiple = 1024)
                             int keyLength, @NonNull String keyId, @NonNull String pin,
                     @NonNull @Size(min = 128, max = 256, multiple = 128) byte[] rawData,
                     @NonNull BaseListener baseListener) {
        // rawData is hinted to be 128 or 256 bytes and keyLength 1024 or 2048. No idCode is
        // passed.
        requestMethod.sign(appId, packageName, secretKey, keyLength, keyId, pin, rawData, baseListener);
    }


    @Override
    public void signPKCS7(int idCode, @NonNull String keyId, @NonNull String pin,
                @NonNull byte[] rawData, @NonNull String signCertString,
                @NonNull String signAlg, @NonNull BaseListener p7Listener) {
        // Passes the signer certificate string and algorithm so requestMethod can produce PKCS#7
        // output.
        requestMethod.signPKCS7(appId, packageName, secretKey, idCode, keyId, pin, rawData, signCertString,
                signAlg, p7Listener);
    }

    @Override
    public void signPKCS7NoAuthContent(int idCode, @NonNull String keyId, @NonNull String pin,
                                       @NonNull byte[] rawData, @NonNull String signCertString,
                                       @NonNull String signAlg, @NonNull BaseListener p7Listener)
            throws CertificateParsingException {
        // Same arguments as signPKCS7. Certificate parsing failures reach the caller as the
        // declared CertificateParsingException.
        requestMethod.signPKCS7NoAuthContent(appId, packageName, secretKey, idCode, keyId, pin, rawData, signCertString,
                signAlg, p7Listener);
    }

    @Override
    public void updateCert(int idCode, @NonNull String keyid, @NonNull String pin, @NonNull BaseListener baseListener) {
        // The parameter is spelled keyid here, but it is forwarded in the keyId position.
        requestMethod.updateCert(appId, packageName, secretKey, idCode, keyid, pin, baseListener);
    }

    @Override
    public void updateCertSWCA(int idCode, @NonNull String keyId, @NonNull String pin, @NonNull String extData, @NonNull BaseListener baseListener) {
        // Follows the argument layout of genCertSWCA.
        requestMethod.updateCertSWCA(appId, packageName, secretKey, idCode, keyId, pin, extData, baseListener);
    }

    @Override
    public void updateCusCert(int idCode, @NonNull String keyId, @NonNull CertBusData certBusData, @NonNull BaseCertListener baseCertListener) {
        // Takes no PIN and reports through a BaseCertListener.
        requestMethod.updateCusCert(appId, packageName, secretKey, idCode, keyId, certBusData, baseCertListener);
    }

    @Keep
    public void updateSecretKey(String secretKey) {
        // Takes effect on the next delegated call; requests already handed to requestMethod keep
        // the key they were given.
        this.secretKey = secretKey;
    }

    @Override
    public boolean verifyPKCS7(@NonNull byte[] srcCert, @NonNull byte[] signCert) {
        // Synchronous: the result is returned directly and no listener is involved.
        return requestMethod.verifyPKCS7(srcCert,signCert);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, and the cast is erased, so no check
        // runs and the original checked Exception is thrown unchanged.
        throw (T) thrown;
    }
}
