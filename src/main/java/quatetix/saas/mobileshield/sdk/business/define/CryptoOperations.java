/*
 * Static helpers for local cryptography on BouncyCastle: SM3 hashing, plain and with the SM2 Z
 * prefix; SM2 encryption, decryption, signing and verification on the sm2p256v1 curve; SM4 and AES
 * in ECB or CBC; RSA encryption; and DER conversion of signatures and digest info. Keys pass in
 * and out as raw bytes, and each call rebuilds the library key objects it needs. The only shared
 * state is therefore the constant curve, the provider and one SecureRandom. AES and RSA padding
 * codes from BusinessModel are mapped to JCA names, and any other code throws. SM2 encrypt,
 * decrypt and certificate errors surface as MobileShieldCryptoException, while sm2Verify reports
 * failure as false.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import quatetix.saas.mobileshield.sdk.MobileShieldCryptoException;

/**
 * 本地密码运算：SM2（公钥为64字节 X||Y，私钥为32字节，密文为 C1C3C2）、SM3、SM4、AES、RSA
 */
public class CryptoOperations {

    /**
     * Passed straight to getInstance, so it works without being registered with
     * java.security.Security; the RSA and certificate methods use the default providers instead.
     */
    public static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Curve, generator and order shared by every SM2 method and by the JCA key specs.
     */
    public static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    public static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE);
    /**
     * 16-byte default user ID, so ENTL in sm3WithPublicKeyAndId is 128 bits.
     */
    private static final byte[] DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    /**
     * One generator shared by encryption and signing for their per-call random scalar.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        // SM3 digests are 32 bytes whatever the input length; an empty array still gives a full
        // digest.
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    public static byte[] sm3WithPublicKey(byte[] data, byte[] publicKey) {
        return sm3WithPublicKeyAndId(data, publicKey, DEFAULT_ID);
    }

    /** SM3(Z || data)，Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) */
    public static byte[] sm3WithPublicKeyAndId(byte[] data, byte[] publicKey, byte[] id) {
        ECPoint g = SM2_CURVE.getG();
        // The uncompressed encoding is 04||X||Y; the leading 04 is dropped below, so only xA||yA
        // enters Z.
        byte[] rawKey = sm2Point(publicKey).getEncoded(false);
        // ENTL is the ID length in bits, written as two big-endian bytes: a 16-byte ID gives 128,
        // encoded as 0x00 0x80.
        int bits = id.length * 8;
        // a, b, xG and yG each encode as 32-byte field elements, so with the default ID, Z hashes
        // 2 + 16 + 192 = 210 bytes.
        byte[] z = sm3(Arrays.concatenate(new byte[][]{new byte[]{(byte) (bits >> 8), (byte) bits}, id,
                SM2_CURVE.getCurve().getA().getEncoded(), SM2_CURVE.getCurve().getB().getEncoded(),
                g.getAffineXCoord().getEncoded(), g.getAffineYCoord().getEncoded(),
                Arrays.copyOfRange(rawKey, 1, rawKey.length)}));
        // The result is SM3(Z||data), the 32-byte value an SM2 signature is computed over.
        return sm3(Arrays.concatenate(z, data));
    }

    /**
     * With NoPadding, the input must be a whole number of 16-byte blocks and the key must be 16
     * bytes, or the cipher throws.
     */
    public static byte[] sm4EcbEncrypt(byte[] in, byte[] key) throws Exception {
        return symmetric("SM4/ECB/NoPadding", Cipher.ENCRYPT_MODE, in, key, null);
    }

    public static byte[] sm4EcbDecrypt(byte[] in, byte[] key) throws Exception {
        return symmetric("SM4/ECB/NoPadding", Cipher.DECRYPT_MODE, in, key, null);
    }

    /**
     * The iv must be one 16-byte block.
     */
    public static byte[] sm4CbcEncrypt(byte[] in, byte[] key, byte[] iv) throws Exception {
        return symmetric("SM4/CBC/NoPadding", Cipher.ENCRYPT_MODE, in, key, iv);
    }

    public static byte[] sm4CbcDecrypt(byte[] in, byte[] key, byte[] iv) throws Exception {
        return symmetric("SM4/CBC/NoPadding", Cipher.DECRYPT_MODE, in, key, iv);
    }

    /**
     * The key must be 16, 24 or 32 bytes; with NoPadding, the input must fill whole 16-byte
     * blocks.
     */
    public static byte[] aesEcbEncrypt(byte[] in, byte[] key, int padding) throws Exception {
        return symmetric("AES/ECB/" + aesPadding(padding), Cipher.ENCRYPT_MODE, in, key, null);
    }

    public static byte[] aesEcbDecrypt(byte[] in, byte[] key, int padding) throws Exception {
        return symmetric("AES/ECB/" + aesPadding(padding), Cipher.DECRYPT_MODE, in, key, null);
    }

    public static byte[] aesCbcEncrypt(byte[] in, byte[] key, byte[] iv, int padding) throws Exception {
        return symmetric("AES/CBC/" + aesPadding(padding), Cipher.ENCRYPT_MODE, in, key, iv);
    }

    public static byte[] aesCbcDecrypt(byte[] in, byte[] key, byte[] iv, int padding) throws Exception {
        return symmetric("AES/CBC/" + aesPadding(padding), Cipher.DECRYPT_MODE, in, key, iv);
    }

    /**
     * Unknown codes throw here, before any cipher object is made.
     */
    private static String aesPadding(int padding) throws Exception {
        if (padding == BusinessModel.AESNoPadding) {
            return "NoPadding";
        } else if (padding == BusinessModel.AESPKCS5Padding) {
            return "PKCS5Padding";
        }
        throw new Exception("unsupported padding " + padding);
    }

    private static byte[] symmetric(String transformation, int mode, byte[] in, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, BC);
        // The key algorithm is the text before the first slash; for example, SM4/ECB/NoPadding
        // gives SM4.
        SecretKeySpec keySpec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
        // The ECB wrappers always pass null here, and the CBC ones pass their caller's iv.
        if (iv == null) {
            cipher.init(mode, keySpec);
        } else {
            cipher.init(mode, keySpec, new IvParameterSpec(iv));
        }
        // Single-shot: the whole input is processed in one doFinal call.
        return cipher.doFinal(in);
    }

    /** r||s（各32字节）编码为DER */
    public static byte[] derEncodeSm2Signature(byte[] signRs) {
        try {
            // Each 32-byte half is read as unsigned, so a set top bit does not make r or s
            // negative; DER then adds any leading zero the encoding needs.
            return new DERSequence(new ASN1Integer[]{
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signRs, 0, 32))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signRs, 32, 64)))}).getEncoded();
        } catch (IOException e) {
            // Rethrown unchecked, so the method declares no checked exception.
            throw new IllegalArgumentException(e);
        }
    }

    /** DER签名解码为 r||s（各32字节） */
    public static byte[] derDecodeSm2Signature(byte[] derSignature) {
        ASN1Sequence sequence = ASN1Sequence.getInstance(derSignature);
        // Each integer is left-padded to 32 bytes: a 31-byte r gains a zero byte, and a 33-byte
        // DER value loses its sign byte; a value over 32 bytes throws.
        return Arrays.concatenate(
                BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue()),
                BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue()));
    }

    /** 公钥为X.509（或PKCS#1）编码 */
    public static byte[] rsaEncrypt(byte[] in, byte[] key, int padding) throws Exception {
        // parseRsaPublicKey tries X.509 first and falls back to a bare PKCS#1 key.
        return rsa(Cipher.ENCRYPT_MODE, in, parseRsaPublicKey(key), padding);
    }

    /** 私钥为PKCS#8编码 */
    public static byte[] rsaDecrypt(byte[] in, byte[] key, int padding) throws Exception {
        // Uses the default RSA KeyFactory, not the BouncyCastle instance above.
        return rsa(Cipher.DECRYPT_MODE, in, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)), padding);
    }

    public static byte[] rsaCertEncrypt(byte[] in, byte[] certificate, int padding) throws Exception {
        // Any X.509 certificate is accepted here; its key must still suit the RSA cipher in rsa.
        PublicKey key = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
        return rsa(Cipher.ENCRYPT_MODE, in, key, padding);
    }

    private static byte[] rsa(int mode, byte[] in, Key key, int padding) throws Exception {
        String name;
        if (padding == BusinessModel.RSANoPadding) {
            name = "NoPadding";
        } else if (padding == BusinessModel.RSAPKCS1Padding) {
            name = "PKCS1Padding";
        } else if (padding == BusinessModel.RSAOAEPPadding) {
            // OAEP with SHA-1 as both the hash and the MGF1 digest.
            name = "OAEPWithSHA-1AndMGF1Padding";
        } else {
            throw new Exception("unsupported padding " + padding);
        }
        // No provider is named, so the platform's default RSA implementation is used.
        Cipher cipher = Cipher.getInstance("RSA/ECB/" + name);
        cipher.init(mode, key);
        return cipher.doFinal(in);
    }

    public static byte[] sm2Encrypt(byte[] in, byte[] publicKey) throws MobileShieldCryptoException {
        try {
            // C1C3C2 output is C1 (a 65-byte uncompressed point), then C3 (a 32-byte SM3 hash),
            // then C2 (as long as the input), so 10 bytes of plaintext become 107.
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            // The shared RANDOM supplies the ephemeral scalar, so encrypting the same data twice
            // gives different ciphertexts.
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(sm2Point(publicKey), SM2_DOMAIN), RANDOM));
            return engine.processBlock(in, 0, in.length);
        } catch (RuntimeException | InvalidCipherTextException e) {
            throw new MobileShieldCryptoException("sm2 encrypt failed: " + e.getMessage(), e);
        }
    }

    public static byte[] sm2Decrypt(byte[] in, byte[] privateKey) throws MobileShieldCryptoException {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            // The private key bytes are read as an unsigned big-endian integer, and decryption
            // needs no randomness; input must use the same C1C3C2 layout, and a mismatched C3 hash
            // throws InvalidCipherTextException, which is wrapped below.
            engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, privateKey), SM2_DOMAIN));
            return engine.processBlock(in, 0, in.length);
        } catch (RuntimeException | InvalidCipherTextException e) {
            throw new MobileShieldCryptoException("sm2 decrypt failed: " + e.getMessage(), e);
        }
    }

    public static byte[] sm2CertEncrypt(byte[] in, byte[] certificate) throws MobileShieldCryptoException {
        // The certificate key arrives without its 04 prefix, and sm2Point adds it back.
        return sm2Encrypt(in, sm2CertGetPublicKey(certificate));
    }

    /** SM2证书的公钥，64字节 X||Y */
    public static byte[] sm2CertGetPublicKey(byte[] certData) throws MobileShieldCryptoException {
        try {
            byte[] point = new X509CertificateHolder(certData).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            // The subject key bits are 04||X||Y; dropping the first byte gives the 64-byte form,
            // which presumes an uncompressed key.
            return Arrays.copyOfRange(point, 1, point.length);
        } catch (IOException | RuntimeException e) {
            throw new MobileShieldCryptoException("not a certificate: " + e.getMessage(), e);
        }
    }

    /** SM3withSM2签名（默认ID），DER编码 */
    public static byte[] sm2Sign(byte[] data, byte[] privateKey) throws MobileShieldCryptoException {
        // SM2Signer computes Z from the key with its default ID and hashes with SM3 itself, so
        // data is the raw message; a digest from sm3WithPublicKey would be hashed again.
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(new BigInteger(1, privateKey), SM2_DOMAIN), RANDOM));
        signer.update(data, 0, data.length);
        try {
            // derDecodeSm2Signature converts this DER result to the 64-byte r||s form.
            return signer.generateSignature();
        } catch (CryptoException e) {
            throw new MobileShieldCryptoException("sm2 sign failed", e);
        }
    }

    /**
     * The signature must be DER, as sm2Sign produces; derEncodeSm2Signature converts an r||s pair
     * first.
     */
    public static boolean sm2Verify(byte[] data, byte[] publicKey, byte[] signature) {
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ECPublicKeyParameters(sm2Point(publicKey), SM2_DOMAIN));
            signer.update(data, 0, data.length);
            return signer.verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** 64字节 X||Y（或65字节 04||X||Y）的SM2公钥点 */
    public static ECPoint sm2Point(byte[] publicKey) {
        // A 64-byte key gets the 04 prefix, making 65 bytes; other lengths, such as 33-byte
        // compressed points, pass unchanged, and decodePoint rejects points not on the curve.
        return SM2_CURVE.getCurve().decodePoint(publicKey.length == 64 ? Arrays.prepend(publicKey, (byte) 4) : publicKey);
    }

    /** SM2密钥的JCA形式，用于证书请求、证书与PKCS#7 */
    public static PublicKey sm2PublicKey(byte[] publicKey) throws Exception {
        // Builds a BouncyCastle EC key with the explicit SM2 parameters from sm2Spec.
        return KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(sm2Point(publicKey), sm2Spec()));
    }

    public static PrivateKey sm2PrivateKey(byte[] privateKey) throws Exception {
        return KeyFactory.getInstance("EC", BC).generatePrivate(new ECPrivateKeySpec(new BigInteger(1, privateKey), sm2Spec()));
    }

    private static org.bouncycastle.jce.spec.ECParameterSpec sm2Spec() {
        // Built fresh on each call from SM2_CURVE, including the cofactor.
        return new org.bouncycastle.jce.spec.ECParameterSpec(SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());
    }

    /**
     * Algorithm names resolve through the BouncyCastle provider, for example SM3 or SHA-256;
     * unknown names throw NoSuchAlgorithmException.
     */
    public static byte[] digest(byte[] in, String digestAlgorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(digestAlgorithm, BC).digest(in);
    }

    /** PKCS#1 DigestInfo（算法参数为NULL）：算法为名称（如 SHA-256）或OID */
    public static byte[] encodeDigestValue(byte[] digest, String digestAlgorithm) throws IOException {
        // Digits separated by at least one dot, such as 1.2.3, count as an OID; any other text is
        // looked up as a name, such as SHA-256.
        AlgorithmIdentifier algorithm = digestAlgorithm.matches("\\d+(\\.\\d+)+")
                ? new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestAlgorithm))
                : new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgorithm);
        if (algorithm == null) {
            throw new IOException("unknown digest algorithm " + digestAlgorithm);
        }
        // Parameters are always set to NULL, whatever the lookup returned.
        return new DigestInfo(new AlgorithmIdentifier(algorithm.getAlgorithm(), DERNull.INSTANCE), digest)
                .getEncoded(ASN1Encoding.DER);
    }

    public static RSAPublicKey parseRsaPublicKey(byte[] encodedKey) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        try {
            // X.509 SubjectPublicKeyInfo is tried first.
            return (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(encodedKey));
        } catch (InvalidKeySpecException e) {
            // Fallback: a bare PKCS#1 sequence of modulus and exponent; if this parse also fails,
            // its runtime exception propagates.
            org.bouncycastle.asn1.pkcs.RSAPublicKey pkcs1 = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(encodedKey);
            return (RSAPublicKey) factory.generatePublic(new RSAPublicKeySpec(pkcs1.getModulus(), pkcs1.getPublicExponent()));
        }
    }
}
