/*
 * Abstract base for a key and certificate service. Its concrete methods are thin wrappers that
 * pass work to CryptoOperations: SM3, MD5 and named digests, SM4/AES symmetric and RSA/SM2
 * asymmetric ciphers, SM2 signature DER conversion and certificate key extraction. It also adds
 * hex and XOR helpers and device or user lookups through BusinessLocalPublicUtils. The integer
 * constants are the selectors callers pass to the dispatch methods to choose direction, block mode
 * and padding. The class holds no instance state, so calls need no particular order.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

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

public abstract class BusinessModel {

    public static final int AES_SYM_KEY_TYPE = 64;//sym key aes 128 256
    public static final int SM4_SYM_KEY_TYPE = 65;//sym key sm4


    /**
     * Padding selectors for the padding argument of RSAASymEnDecrypt and RSACertEncrypt; these
     * methods forward the values unchanged to CryptoOperations.
     */
    public static final int RSANoPadding = 16;
    public static final int RSAPKCS1Padding = 17;
    public static final int RSAOAEPPadding = 18;

    /**
     * Padding selectors for the paddType argument of AESSymEnDecrypt, forwarded unchanged to
     * CryptoOperations.
     */
    public static final int AESNoPadding = 32;
    public static final int AESPKCS5Padding = 33;

    /**
     * Block-mode selectors for the model argument of SM4SymEnDecrypt and AESSymEnDecrypt. The ECB
     * branches never pass the iv on; the CBC branches do.
     */
    public static final int ECBModel = 48;
    public static final int CBCModel = 49;

    /**
     * Direction selectors for the type argument of all four *EnDecrypt methods. Any other value
     * makes each of them return null rather than throw.
     */
    public static final int EncryptMode = 0;
    public static final int DecryptMode = 1;

    public static final int BATCH_SIGN_MAX_SIGN = 20;


    public byte[] SM3Data(byte[] data) {
        return CryptoOperations.sm3(data);
    }

    public byte[] SM3DataWithPublicKeyAndId(byte[] data, byte[] publicKey, byte[] id) {
        return CryptoOperations.sm3WithPublicKeyAndId(data, publicKey, id);
    }

    public byte[] SM3DataWithPublicKey(byte[] data, byte[] publicKey) {
        return CryptoOperations.sm3WithPublicKey(data, publicKey);
    }

    public byte[] SM4SymEnDecrypt(int type, int model,
                                  @Size(multiple = 16) byte[] in,
                                  @Size(16) byte[] key,
                                  byte[] iv) throws Exception {
        if(type == EncryptMode){
            if(model == ECBModel){
                return CryptoOperations.sm4EcbEncrypt(in,key);
            }else if(model == CBCModel){
                return CryptoOperations.sm4CbcEncrypt(in, key, iv);
            }
            throw new Exception("unsupported enc model " + type);

        }else if(type == DecryptMode){
            if(model == ECBModel){
                return CryptoOperations.sm4EcbDecrypt(in,key);
            }else if(model == CBCModel){
                return CryptoOperations.sm4CbcDecrypt(in,key,iv);
            }
            throw new Exception("unsupported dec model " +type);
        }
        return null;
    }

    /**
     * Same dispatch as SM4SymEnDecrypt, plus paddType (AESNoPadding or AESPKCS5Padding), which is
     * passed through unchanged. The key hint allows 16 or 32 bytes, the only multiples of 16 from
     * 16 to 32, which matches the AES 128 and 256 sizes.
     */
    public byte[] AESSymEnDecrypt(int type, int model,
                                  byte[] in,
                                  @Size(min = 16, max = 32, multiple = 16) byte[] key,
                                  int paddType,
                                  byte[] iv) throws Exception {
        if(type == EncryptMode){
            if(model == ECBModel){
                return CryptoOperations.aesEcbEncrypt(in,key,paddType);
            }else if(model == CBCModel){
                return CryptoOperations.aesCbcEncrypt(in, key, iv, paddType);
            }
            throw new Exception("unsupported enc model " + type);

        }else if(type == DecryptMode){
            if(model == ECBModel){
                return CryptoOperations.aesEcbDecrypt(in,key,paddType);
            }else if(model == CBCModel){
                return CryptoOperations.aesCbcDecrypt(in,key,iv,paddType);
            }
            throw new Exception("unsupported dec model " +type);
        }
        return null;
    }

    /**
     * Paired conversions to and from the DER form of an SM2 signature; CryptoOperations handles
     * both directions.
     */
    public byte[] DEREncodeSM2Signature(byte[] signRs) {
        return CryptoOperations.derEncodeSm2Signature(signRs);
    }

    public byte[] DERDecodeSM2Signature(byte[] derSignature) {
        return CryptoOperations.derDecodeSm2Signature(derSignature);
    }

    public byte[] RSAASymEnDecrypt(int type, @Size(max = 256) byte[] in, byte[] key, int padding) throws Exception {
        if (type == EncryptMode) {
            return CryptoOperations.rsaEncrypt(in, key, padding);
        } else if (type == DecryptMode) {
            return CryptoOperations.rsaDecrypt(in, key, padding);
        }

        return null;
    }

    /**
     * Chooses sm2Encrypt or sm2Decrypt by type and returns null for any other value. Unlike the
     * RSA and symmetric variants, it declares only MobileShieldCryptoException.
     */
    public byte[] SM2ASymEnDecrypt(int type, byte[] in, @Size(min = 32, max = 64, multiple = 32) byte[] key) throws MobileShieldCryptoException {
        if(type == EncryptMode){
            return CryptoOperations.sm2Encrypt(in, key);
        }else if(type == DecryptMode){
            return CryptoOperations.sm2Decrypt(in, key);
        }
        return null;
    }


    /**
     * Encrypt-only helpers that take the recipient certificate bytes instead of a raw key and hand
     * both to CryptoOperations.
     */
    public byte[] RSACertEncrypt(@Size(max = 256) byte[] in,byte[] certificate,int padding) throws Exception {
        return CryptoOperations.rsaCertEncrypt(in, certificate,padding);
    }

    public byte[] SM2CertEncrypt(byte[] in, byte[] certificate) throws MobileShieldCryptoException {
        return CryptoOperations.sm2CertEncrypt(in, certificate);
    }

    /**
     * Renders each byte as two lowercase hex digits. Masking with 0xFF stops negative bytes from
     * sign-extending, and a single digit gets a leading 0. Example: {0x0A, (byte)0xFF} gives 10 ->
     * "a" -> "0a" and 255 -> "ff", so the result is "0aff".
     */
    public static String bytesToHexString(byte[] bytesSrc) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            // Null or empty input raises a checked Exception. sneakyThrow rethrows it, so the
            // method needs no throws clause, yet callers still receive it at runtime.
            if (bytesSrc == null || bytesSrc.length <= 0) {
                throw new Exception("param is null or empty.");
            }
            for (byte aBytesSrc : bytesSrc) {
                int value = aBytesSrc & 0xFF;
                String tmpStr = Integer.toHexString(value);
                if (tmpStr.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(tmpStr);
            }
            return stringBuilder.toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**
     * Maps a lowercase hex digit to 0..15 by its index in the alphabet; any other character gives
     * -1. hexStringToBytes validates and lowercases before calling, so only 0..15 reach its loop.
     */
    private static byte charToByte(char c)
    {
        return (byte) "0123456789abcdef".indexOf(c);
    }

    public static byte[] hexStringToBytes(String hexString) {
        try {
            // hexString的长度对2取整，作为bytes的长度
            if (hexString == null || hexString.isEmpty()) {
                throw new Exception("param is null or empty.");
            }
            // The regex accepts only whole pairs of hex digits, so odd lengths and non-hex
            // characters fail before parsing, and len below is exact.
            if(!Pattern.matches("^([0-9A-Fa-f]{2})+$",hexString))
                throw new Exception("hexadecimal data format error.");
            // Locale.ROOT keeps the lowercased letters within the alphabet charToByte recognises,
            // whatever the device locale.
            hexString = hexString.toLowerCase(Locale.ROOT);
            int len = hexString.length()/2;
            byte[] bytes = new byte[len];
            byte high = 0;
            byte low = 0;

            for(int i=0; i<len; i++){
                // Example for "0aFf", lowercased to "0aff" with len 2. At i=0, high is 0<<4=0 and
                // low is 10, giving 0x0A. At i=1, high is (byte)(15<<4)=0xF0 and low is 15, giving
                // 0xFF. Shifting the high nibble first lets OR combine the two without overlap.
                high = (byte) (charToByte(hexString.toCharArray()[2*i]) << 4);
                low = charToByte(hexString.toCharArray()[2*i+1]);
                bytes[i] = (byte) (high | low);
            }
            return bytes;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Null or empty input is rejected with an Exception. An exception from the digest itself is
     * only printed, and the method then returns null.
     */
    public static byte[] md5Data(byte[] in) throws Exception {
        if (in == null || in.length == 0) {
            throw new Exception("param is null or empty.");
        }
        byte[] md5Bytes = null;
        try {
            md5Bytes = digestMessage(in, "MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return md5Bytes;
    }

    /**
     * The algorithm name goes to CryptoOperations as given; md5Data reaches it through this same
     * path with "MD5".
     */
    public static byte[] digestMessage(byte[] in, String digestAlgorithm) throws NoSuchAlgorithmException {
        return CryptoOperations.digest(in,digestAlgorithm);
    }

    public byte[] encodeDigestValue(byte[] digest, String digestAlgorithm) throws IOException {
        return CryptoOperations.encodeDigestValue(digest, digestAlgorithm );
    }
    /**
     * Hashes with digestMessage, then passes the raw digest and the same algorithm name to
     * encodeDigestValue, so the encoding names the algorithm actually used.
     */
    public byte[] hashDataAndEncodeHashAlg(byte[] data, String digestAlgorithm) throws IOException, NoSuchAlgorithmException {
        byte[] digest = digestMessage(data, digestAlgorithm);
        return encodeDigestValue(digest, digestAlgorithm);
    }

    /**
     * Rejects null or empty certificate bytes with an Exception before handing extraction to
     * CryptoOperations.
     */
    public static byte [] sm2CertGetPublicKey64(byte[] certData) throws Exception {
        if (certData == null || certData.length == 0) {
            throw new Exception("param is null or empty.");
        }
        return CryptoOperations.sm2CertGetPublicKey(certData);
    }

    public RSAPublicKey parseEncodedKeyToRSAPublicKey(byte[] encodedRSAPublicKey) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return CryptoOperations.parseRsaPublicKey(encodedRSAPublicKey);
    }



    /**
     * XORs byte by byte over the shorter input's length and drops the tail of the longer one. Null
     * or empty on either side returns null. Example: {1,2,3} with {3,1} gives {1^3, 2^1} = {2,3}.
     */
    public static byte[] xorData(byte[] in1, byte[] in2) {
        byte[] result = null;
        if(in1 == null || in2 == null || in1.length == 0 || in2.length ==0 ){
            return result;
        }
        int chunkSize = Math.min(in1.length, in2.length);
        result = new byte[chunkSize];
        for (int i = 0; i < chunkSize; i ++) {
            result[i] = (byte)(in1[i] ^ in2[i]);
        }

        return result;
    }


    /**
     * Fixed literal, trailing space included; nothing here computes it.
     */
    public static String getVersion() {
        return "SM2&RSA SEGMENT : 1.0.17 ";
    }

    /**
     * The identifier comes from BusinessLocalPublicUtils.getId with null as its second argument.
     */
    public static String getDeviceID(Context context) {
        return BusinessLocalPublicUtils.getId(context, null);
    }


    public List<String> getUserList(Context context) {
        return BusinessLocalPublicUtils.getUserList(context);
    }


    /**
     * Writes the bytes to filePath through BusinessLocalPublicUtils; the declared Exception lets
     * its failures reach the caller.
     */
    public void  saveFileStream(@NonNull byte[] fileStream, @NonNull String filePath) throws Exception {
        BusinessLocalPublicUtils.saveFileStream(fileStream,filePath);
    }

    /**
     * These abstract operations return void, so subclasses must deliver their outcome through the
     * listener argument. Callers wait for that callback rather than reading a return value.
     */
    public abstract void  keyMove(String sourceUserName, @NonNull String targetUserName, @NonNull BaseListener listener);

    public abstract void  keyExist(int keyType, @NonNull String userName, @NonNull BaseListener listener);

    public abstract void  importP10(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull String subject, @NonNull BaseListener listener);

    public abstract void  generateCert_FJJH(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull UserInfoForP10Data userInfoForP10Data, @NonNull BaseListener listener);

    public abstract void generateCSR(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull String subject, @NonNull String signalg, @NonNull BaseListener listener);

    public abstract void logoutCert(int keyType, @NonNull String userName, @NonNull BaseListener listener);

    public abstract void logoutCertSWCA(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull BaseListener listener);

    public abstract void updateCert(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull BaseListener listener);

    public abstract void updateCertSWCA(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull String subject, @NonNull BaseListener listener);

    public abstract void updateCusCert(int keyType, @NonNull String userName, @NonNull CertBusData certBusData, @NonNull BaseCertListener listener);

    public abstract void generateKeyCusCert(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull CertBusData certBusData, @NonNull BaseCertListener listener);

    public abstract void genKeyAndCertSWCA(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull String userInfo, @NonNull BaseListener listener);

    public abstract void importLocalCert(int keyType, @NonNull String userName, String certPem, @NonNull BaseListener listener);

    public abstract void exportLocalCert(int keyType, @NonNull String userName, @NonNull BaseListener listener);

    public abstract void generateKey(int keyType, @NonNull String userName, @NonNull String keyName, @Nullable String secret, @NonNull BaseListener listener);

    public abstract void genCert(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull BaseListener listener);

    public abstract void genCertSWCA(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull String subject, @NonNull BaseListener listener);

    /**
     * One of only two abstract operations that return a value. It returns the verification result
     * directly and may throw any of the listed crypto exceptions.
     */
    public abstract boolean certVerifySignature(byte[] data, byte[] certificate, byte[] signature, int keyType) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, MobileShieldCryptoException;

    public abstract void sign(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull byte[] data, @NonNull BaseListener listener);

    /**
     * Besides using the listener, this method declares IOException and
     * CertificateParsingException, so callers must also handle those checked exceptions.
     */
    public abstract void signPKCS7NoAuthContent(int mdk, @NonNull String userName, @NonNull String keyName, @NonNull byte[] data, @NonNull String hashAlg, @NonNull String signAlg, @NonNull BaseListener listener) throws IOException, CertificateParsingException;

    public abstract void signPKCS7(int mdk, @NonNull String userName, @NonNull String keyName, @NonNull byte[] data, @NonNull String hashAlg, @NonNull String signAlg, @NonNull BaseListener listener);

    public abstract void batchSign(int keyType, @NonNull String userName, @NonNull String keyName, List<String> dataList, @NonNull BatchSignListener listener);

    public abstract void batchSignP7(int keyType, @NonNull String userName, @NonNull String keyName, List<String> dataList, @NonNull String hashAlg, @NonNull String signAlg, @NonNull BatchSignListener listener);

    public abstract void  changePin(int keyType, @NonNull String userName, @NonNull String oldPin, @NonNull String newPin, @NonNull BaseListener listener);

    public abstract void  checkPin(int keyType, @NonNull String userName, @NonNull String pin, @NonNull BaseListener listener);

    /**
     * The second value-returning operation: a synchronous PKCS#7 check over the given content and
     * signature bytes.
     */
    public abstract boolean  verifyPKCS7(@NonNull byte[] contentBase64,@NonNull byte[] signature);

    public abstract void encData(int keyType, @NonNull String userName, byte[] data, @NonNull BaseListener listener);

    public abstract void decData(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull byte[] enc, @NonNull BaseListener listener);

    public abstract void decDataStartByServer(int keyType, @NonNull String userName, @NonNull String keyName, @NonNull byte[] enc, @NonNull BaseListener listener);

    public abstract void decEncEnvelopeBX(int keyType, @NonNull String userName, @NonNull String tempUserName, @NonNull byte[] encEnvelope, @NonNull BaseListener listener);

    public abstract void decGBDigitalEnvelopeServer(@NonNull String userName, @NonNull String keyName, @NonNull byte[] encEnvelope, @NonNull BaseListener listener);

    public abstract void decGBDigitalEnvelopeClient1(@NonNull String userName, @NonNull String tempUserName, @NonNull byte[] encEnvelope, int symType, int model, byte[] iv, @NonNull BaseListener listener);

    public abstract void decGBDigitalEnvelopeClient2(@NonNull String userName, @NonNull String tempUserName, @NonNull byte[] encEnvelope, int symType, int model, byte[] iv, @NonNull BaseListener listener);

    public abstract void decEncEnvelopeGLD(int keyType, @NonNull String userName, @NonNull String tempUserName, @NonNull byte[] encEnvelope, @NonNull BaseListener listener);


    /**
     * Multi-item counterparts: they take a list of BxCipherDecObj and report through a
     * BXBatchEncKeyDecListener.
     */
    public abstract void decMultipleDataGLD(int keyType, @NonNull String userName, @NonNull String tempUserName, List<BxCipherDecObj> encEnvelope, @NonNull BXBatchEncKeyDecListener listener);

    public abstract void decMultipleDataBX(int keyType, @NonNull String userName, @NonNull String tempUserName, List<BxCipherDecObj> encEnvelope, @NonNull BXBatchEncKeyDecListener listener);



    public abstract void decDataAndGetEncKeyBX(@NonNull String userName, @NonNull String tempUserName, @NonNull byte[] tempEncEnvelope, int symType, int model, byte[] iv, @NonNull BaseListener listener);

    public abstract void decDataAndGetEncKeyGLD(@NonNull String userName, @NonNull String tempUserName, @NonNull byte[] tempEncEnvelope, int symType, int model, byte[] iv, @NonNull BaseListener listener);

    public abstract void decDataByEncCert(int keyType, @NonNull String userName, @NonNull String tempUserName, @NonNull byte[] tempEncEnvelope, @NonNull byte[] certificate, @NonNull byte[] encKey, int symType, int model, @Nullable byte[] iv, @NonNull BaseListener listener);



    public abstract void serverVerify(int keyType, @NonNull String userName, @NonNull byte[] data, @NonNull String signature, @NonNull BaseListener listener);

    public abstract void localVerify(int keyType, @NonNull String userName, @NonNull byte[] data, @NonNull String signature, @NonNull BaseListener listener);

    public abstract void getPublicKey(int keyType, @NonNull String userName, @NonNull BaseListener listener);

    // Rethrows a checked exception without declaring it in the caller's signature
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable T is unchecked and erased, so the original exception,
        // checked or not, is thrown as is. The RuntimeException return type only lets callers
        // write throw sneakyThrow(t), which satisfies the compiler that the branch ends.
        throw (T) thrown;
    }

}
