package quatetix.saas.mobileshield.sdk.business.sync.define;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import quatetix.saas.mobileshield.sdk.MobileShieldCryptoException;
import quatetix.saas.mobileshield.sdk.business.define.CryptoOperations;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;

/**
 * Base class for the synchronous key operations. Subclasses bind the abstract methods to one
 * algorithm family. The concrete helpers below use no instance state and only delegate to
 * CryptoOperations.
 */
public abstract class SyncBusinessModel {
    /**
     * Selector for the enOrDe argument of the *EnDecrypt methods. Any other value makes those
     * methods return null rather than throw.
     */
    public static final int EncryptMode = 0;
    public static final int DecryptMode = 1;

    /**
     * Selector for the model argument of SM4SymEnDecrypt and AESSymEnDecrypt. Any other value
     * throws an Exception naming the model.
     */
    public static final int ECBModel = 48;
    public static final int CBCModel = 49;

    /**
     * Padding codes passed unchanged to the AES and RSA helpers. AES uses 32 and 33, RSA uses 16
     * to 18, so a code from one family never equals one from the other.
     */
    public static final int AESNoPadding = 32;
    public static final int AESPKCS5Padding = 33;

    public static final int RSANoPadding = 16;
    public static final int RSAPKCS1Padding = 17;
    public static final int RSAOAEPPadding = 18;

    public static final int SM4_SYM_KEY_TYPE = 65;
    public static final int AES_SYM_KEY_TYPE = 64;

    public static final int BATCH_SIGN_MAX_SIGN = 20;

    /**
     * Get the SDK version.
     * @return version string.
     */
    public static String getVersion(){
        // The trailing space is part of the returned string, so trim it before comparing.
        return "SM2&RSA SEGMENT : 1.0.17 ";
    }

    /**
     * Get device id
     * @param context Context
     * @return device id
     */
    public static String getDeviceID(Context context){
        return BusinessLocalPublicUtils.getId(context,null);
    }

    /**
     * Get all key users
     * @param context Context
     * @return all key users
     */
    public List<String> getUserList(Context context){
        return BusinessLocalPublicUtils.getUserList(context);
    }

    /**
     * Check if the key exist.
     * @param keyType key type
     * @param name  key name.
     * @throws SyncMobileShieldException
     */
    public abstract String keyExist(int keyType, String name)throws SyncMobileShieldException;

    /**
     * Generate key
     * @param keyType key type
     * @param name key name.
     * @param password password
     * @param params optional parameters
     * @throws SyncMobileShieldException
     */
    public abstract String generateKey(int keyType, String name, String password, @Nullable String params)throws SyncMobileShieldException;

    /**
     * Get public key.
     * @param keyType key type
     * @param name the key name.
     * @return public key.
     * @throws SyncMobileShieldException
     */
    public abstract String getPublicKey(int keyType, String name)throws SyncMobileShieldException;

    /**
     * Change key password.
     * @param keyType key type
     * @param name  key name.
     * @param oldPassword old password.
     * @param newPassword new password.
     * @return return true if changed.
     * @throws SyncMobileShieldException
     */
    public abstract boolean changePin(int keyType, String name, String oldPassword, String newPassword) throws SyncMobileShieldException;

    /**
     *  Check the key password
     * @param keyType key type
     * @param name key name.
     * @param password password
     * @return true if the password is correct.
     * @throws SyncMobileShieldException
     */
    public abstract boolean checkPin(int keyType, String name, String password) throws SyncMobileShieldException;

    /**
     * Dec the user data.
     * @param keyType key type
     * @param name key name.
     * @param password password.
     * @param data data to dec.
     * @return Dec data.
     * @throws SyncMobileShieldException
     */
    public abstract byte[] decData(int keyType, String name, String password, byte[] data) throws SyncMobileShieldException;

    /**
     * Enc the data with local public key.
     * @param keyType key type
     * @param name key name.
     * @param data data to enc
     * @return enc data.
     * @throws SyncMobileShieldException
     */
    public abstract byte[] encData(int keyType, String name, byte[] data) throws SyncMobileShieldException;

    /**
     * Sign the data with user key.
     * @param keyType key type
     * @param name key name.
     * @param password password.
     * @param data data to sign.
     * @return Signature(Base64 encoded)
     * @throws SyncMobileShieldException
     */
    public abstract String sign(int keyType, String name, String password, byte[] data) throws SyncMobileShieldException;


    /**
     * Verify Signature with local public key.
     * @param keyType key type
     * @param name key name.
     * @param data data to verify.
     * @param signData Signature to verify with local public key.(Base64 encoded)
     * @return True if verify OK
     * @throws SyncMobileShieldException
     */
    public abstract boolean localVerify(int keyType, String name, byte[] data, String signData) throws SyncMobileShieldException;

    /**
     * Verify signature with server public key.
     * @param keyType key type
     * @param name key name.
     * @param data data to verify
     * @param signature signature to verify.
     * @return True if verify
     * @throws SyncMobileShieldException
     */
    public abstract boolean serverVerify(int keyType, String name, byte[] data, String signature) throws SyncMobileShieldException;

    /**
     * Verify signature with your local cert.
     * @param cert Cert chain to verify with.
     * @param data data to verify.
     * @param signature Signature to verify.
     * @param keyType key type
     * @return True if verify
     * @throws InvalidKeyException
     * @throws CertificateException
     */
    public abstract boolean certVerifySignature(byte[] cert, byte[] data, byte[] signature, int keyType) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,  MobileShieldCryptoException ;

    /**
     * Generate CSR.
     * @param keyType key type
     * @param name key name;
     * @param pin password;
     * @param subjectDN CSR subjectDN
     * @param oidExtensions CSR oidExtensions
     * @return CSR ret.
     * @throws SyncMobileShieldException
     */
    public abstract String generateCSR(int keyType, String name, String pin, String subjectDN, String oidExtensions) throws SyncMobileShieldException;

    /**
     * Local SM3 hash.
     * @param toSign data to hash
     * @return sm3 hash
     */
    public byte[] SM3Data(byte[] toSign){
        return CryptoOperations.sm3(toSign);
    }

    /**
     * Local SM3 hash. use public key.
     * @param toSign data to hash
     * @param pubKey user public key,to hash info
     * @return sm3 hash
     */
    public byte[] SM3DataWithPublicKey(byte[] toSign,byte[] pubKey){
        return CryptoOperations.sm3WithPublicKey(toSign,pubKey);
    }

    /**
     * Local SM3 hash. use public key and id.
     * @param toSign data to hash
     * @param pubKey user public key,to hash info
     * @param id  user id,to hash info
     * @return sm3 hash
     */
    public byte[] SM3DataWithPublicKeyAndId(byte[] toSign,byte[] pubKey,byte[] id){
        return CryptoOperations.sm3WithPublicKeyAndId(toSign,pubKey,id);
    }
    //******实现RSA算法的X509证书加密和私钥加密。实现SM2算法的X509证书加密和私钥加密**///
    //******实现SM4算法的ECB和CBC对称加密和解密。实现AES算法的ECB和CBC对称加密和解密**///
    public byte[] SM2ASymEnDecrypt(int enOrDe, byte[] input, @Size(max=64,min=32,multiple=32)byte[] key) throws MobileShieldCryptoException{
        // The key is annotated as 32 to 64 bytes in multiples of 32, so 32 or 64 bytes. An enOrDe
        // other than EncryptMode or DecryptMode returns null.
        if (enOrDe == EncryptMode) {
            return  CryptoOperations.sm2Encrypt(input,key);
        } else if (enOrDe == DecryptMode) {
            return CryptoOperations.sm2Decrypt(input,key);
        }
        return null;
    }

    /**
     * The input is annotated as at most 256 bytes. The padding should be RSANoPadding,
     * RSAPKCS1Padding or RSAOAEPPadding. An unknown enOrDe returns null.
     */
    public byte[] RSAASymEnDecrypt(int enOrDe, @Size(max=256) byte[] input, byte[] key, int padding ) throws Exception{
        if (enOrDe == EncryptMode) {
            return CryptoOperations.rsaEncrypt(input,key,padding);
        } else if (enOrDe == DecryptMode) {
            return CryptoOperations.rsaDecrypt(input,key,padding);
        }
        return null;
    }

    public byte[] SM2CertEncrypt(byte[] input,byte[] cert) throws MobileShieldCryptoException {
        return CryptoOperations.sm2CertEncrypt(input,cert);
    }

    /**
     * The same 256-byte input limit applies as in RSAASymEnDecrypt. The public key is taken from
     * cert instead of being passed in raw.
     */
    public byte[] RSACertEncrypt(@Size(max=256) byte[] input,byte[] cert, int padding) throws Exception {
        return CryptoOperations.rsaCertEncrypt(input,cert,padding);
    }

    /**
     * There is no padding parameter, so the input must already be a multiple of 16 bytes; for
     * example, 20 bytes of data must be padded to 32 first. The key is exactly 16 bytes. The iv is
     * only used in CBCModel. An unknown model throws, but an unknown enOrDe falls through to null.
     */
    public byte[] SM4SymEnDecrypt(int enOrDe, int model, @Size(multiple=16) byte[] input,@Size(16) byte[] key,byte[] iv) throws Exception{
        if(enOrDe == EncryptMode){
            if (model == ECBModel) {
                return CryptoOperations.sm4EcbEncrypt(input,key );
            } else if (model == CBCModel) {
                return CryptoOperations.sm4CbcEncrypt(input,key,iv);
            }else{
                throw new Exception("unsupported enc model "+model);
            }
        }else if(enOrDe == DecryptMode){
            if (model == ECBModel) {
                return CryptoOperations.sm4EcbDecrypt(input, key);
            } else if (model == CBCModel) {
                return CryptoOperations.sm4CbcDecrypt(input, key, iv);
            } else {
                throw new Exception("unsupported dec model "+model);
            }
        }
        return null;
    }

    /**
     * The key is 16 or 32 bytes per the annotation. The padding, AESNoPadding or AESPKCS5Padding,
     * is passed through unchecked, and with AESNoPadding the input length is the caller's
     * responsibility. The iv is only used in CBCModel. An unknown model throws, and an unknown
     * enOrDe returns null.
     */
    public byte[] AESSymEnDecrypt(int enOrDe, int model, byte[] input,@Size(max=32,min=16,multiple=16) byte[] key,int padding,byte[] iv) throws Exception{
        if(enOrDe == EncryptMode){
            if (model == ECBModel) {
                return CryptoOperations.aesEcbEncrypt(input, key,padding);
            } else if (model == CBCModel) {
                return CryptoOperations.aesCbcEncrypt(input,key,iv,padding);
            }else{
                throw new Exception("unsupported enc model "+model);
            }
        }else if(enOrDe == DecryptMode){
            if (model == ECBModel) {
                return CryptoOperations.aesEcbDecrypt(input, key,padding);
            } else if (model == CBCModel) {
                return CryptoOperations.aesCbcDecrypt(input,key,iv,padding);
            } else {
                throw new Exception("unsupported dec model "+model);
            }
        }
        return null;
    }

    /**
     * DER encode signature.
     * @param derSign derSign to encode.
     * @return encoded data.
     */
    public byte[] DEREncodeSM2Signature(byte[] derSign){
        return CryptoOperations.derEncodeSm2Signature(derSign);
    }

    /**
     * DER decode signature.
     * @param derSign derSign to decode.
     * @return decoded data.
     */
    public byte[] DERDecodeSM2Signature(byte[] derSign){
        return CryptoOperations.derDecodeSm2Signature(derSign);
    }


    /**
     * Gen RSA pubKey to java key
     * @param pubKey encoded RSA pub key
     * @return PublicKey in RSAPublicKey format
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public RSAPublicKey parseEncodedKeyToRSAPublicKey(byte[] pubKey) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return CryptoOperations.parseRsaPublicKey(pubKey);
    }

    //********实现根据指定的算法得到的信息摘要************//
    public byte[] digestMessage(byte[] message,String algorithm) throws NoSuchAlgorithmException {

        return CryptoOperations.digest(message,algorithm);
    }

    //********实现根据待签数据的摘要构建Digestinfo。************//
    public byte[] encodeDigestValue(byte[] digestValue,String digestAlgOid) throws IOException {

       return CryptoOperations.encodeDigestValue(digestValue,digestAlgOid);
    }

    //********实现对待签名数据先用指定算法hash，再用digestAlgOid对应的hash算法计算digestinfo的功能************//
    public byte[] hashDataAndEncodeHashAlg(byte[] messageToSign,String digestAlgOid) throws IOException,  NoSuchAlgorithmException {

       // This hashes first and then wraps the digest as a DigestInfo. The same digestAlgOid string
       // is used both as the algorithm for digestMessage and as the OID for encodeDigestValue, so
       // it has to be accepted by both.
       return encodeDigestValue(digestMessage(messageToSign,digestAlgOid),digestAlgOid);
    }
}
