/*
 * Checks the local crypto helpers of the SM2 toolbox and of BusinessModel against BouncyCastle and
 * the JCA. The areas covered are SM3 digests (including the hash behind SM2 signatures), SM4 and
 * AES in ECB and CBC, SM2 and RSA encryption with raw keys and with certificates, the DER
 * signature codec, and the hex, MD5, digest-encoding and XOR helpers. Tests that need the toolbox
 * build a fresh one from the base class's context, APP_ID and SECRET. SM2 keys come from a new
 * random generator on sm2p256v1 and reach the toolbox as 64 raw bytes, X then Y. Most checks go
 * both ways, so toolbox output is read by the library and library output by the toolbox.
 */
package quatetix.saas.mobileshield.sdk.business.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static quatetix.saas.mobileshield.sdk.business.define.BusinessModel.bytesToHexString;
import static quatetix.saas.mobileshield.sdk.business.define.BusinessModel.hexStringToBytes;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import quatetix.saas.mobileshield.sdk.ShieldTestBase;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModel;
import quatetix.saas.mobileshield.sdk.business.sync.define.SyncBusinessModel;
import quatetix.saas.mobileshield.sdk.business.sync.define.SyncBusinessModelSM2impl;

/** The local crypto toolbox of SyncBusinessModel and BusinessModel's statics, checked against BouncyCastle and the JCA. */
public class CryptoToolboxTest extends ShieldTestBase {

    /**
     * Curve parameters shared by key generation, the signature equation check and the order n used
     * in it.
     */
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final byte[] MESSAGE = "message digest".getBytes(StandardCharsets.UTF_8);

    /**
     * A new instance per call, so no test sees state left by another.
     */
    private SyncBusinessModel toolbox() {
        return new SyncBusinessModelSM2impl(context, APP_ID, SECRET);
    }

    /**
     * Every call gives a new random key pair, so tests depend on no fixed key.
     */
    private static AsymmetricCipherKeyPair sm2KeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(new ECDomainParameters(SM2), new SecureRandom()));
        return generator.generateKeyPair();
    }

    /**
     * The uncompressed point is 65 bytes, 0x04 then X and Y of 32 bytes each; dropping the first
     * byte leaves the 64-byte X||Y form the toolbox takes for SM2 public keys.
     */
    private static byte[] raw(AsymmetricCipherKeyPair pair) {
        byte[] point = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        return Arrays.copyOfRange(point, 1, 65);
    }

    @Test
    public void sm3MatchesTheStandardAndTheHashThatSm2SignaturesUse() throws Exception {
        SyncBusinessModel toolbox = toolbox();
        // Expected SM3 digest of the three bytes of "abc", compared as lowercase hex.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                bytesToHexString(toolbox.SM3Data("abc".getBytes(StandardCharsets.US_ASCII))));

        AsymmetricCipherKeyPair pair = sm2KeyPair();
        byte[] e = toolbox.SM3DataWithPublicKey(MESSAGE, raw(pair));
        // The variant without an id must equal the one given this 16-byte id, so it uses this id
        // when none is passed.
        assertArrayEquals(e, toolbox.SM3DataWithPublicKeyAndId(MESSAGE, raw(pair),
                "1234567812345678".getBytes(StandardCharsets.US_ASCII)));
        // a BouncyCastle SM2 signature holds r = e + x1 mod n, e being SM3(Z || M)
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(pair.getPrivate(), new SecureRandom()));
        signer.update(MESSAGE, 0, MESSAGE.length);
        byte[] der = signer.generateSignature();
        // Splits the DER signature into 64 bytes, r then s, each 32 bytes; re-encoding must give
        // back the exact same DER bytes.
        byte[] rs = toolbox.DERDecodeSM2Signature(der);
        assertArrayEquals(der, toolbox.DEREncodeSM2Signature(rs));
        BigInteger n = SM2.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(rs, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64));
        // Recomputes s·G + (r+s mod n)·Q; for a valid signature its x equals the x1 of the
        // signer's random point, so the next assertion holds only if e is the digest the signer
        // used.
        ECPoint point = SM2.getG().multiply(s).add(((ECPublicKeyParameters) pair.getPublic()).getQ()
                .multiply(r.add(s).mod(n))).normalize();
        assertEquals(r, new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(n));
        // A different id changes Z and so the digest, which shows the id really enters the hash.
        assertFalse(Arrays.equals(e, toolbox.SM3DataWithPublicKeyAndId(MESSAGE, raw(pair), new byte[]{1})));
    }

    @Test
    public void sm4MatchesGbt32907BothWaysInEcbAndCbc() throws Exception {
        SyncBusinessModel toolbox = toolbox();
        // The same 16 bytes serve as plaintext and key; the expected ECB block below is that key
        // encrypted under itself.
        byte[] key = hexStringToBytes("0123456789ABCDEFFEDCBA9876543210");
        byte[] iv = hexStringToBytes("000102030405060708090a0b0c0d0e0f");

        byte[] ecb = toolbox.SM4SymEnDecrypt(SyncBusinessModel.EncryptMode, SyncBusinessModel.ECBModel, key, key, null);
        assertEquals("681edf34d206965e86b3e94f536e4246", bytesToHexString(ecb));
        // Decrypting the single ECB block must return the key, which shows no padding is added or
        // removed.
        assertArrayEquals(key, toolbox.SM4SymEnDecrypt(SyncBusinessModel.DecryptMode, SyncBusinessModel.ECBModel, ecb, key, null));

        byte[] cbc = toolbox.SM4SymEnDecrypt(SyncBusinessModel.EncryptMode, SyncBusinessModel.CBCModel, key, key, iv);
        // For one 16-byte block, CBC is ECB of plaintext XOR iv; equality with the one-block ECB
        // result also shows the CBC output is exactly 16 bytes.
        assertArrayEquals(toolbox.SM4SymEnDecrypt(SyncBusinessModel.EncryptMode, SyncBusinessModel.ECBModel,
                BusinessModel.xorData(key, iv), key, null), cbc);
        assertArrayEquals(key, toolbox.SM4SymEnDecrypt(SyncBusinessModel.DecryptMode, SyncBusinessModel.CBCModel, cbc, key, iv));
        // Model 50 is refused with a message naming the direction: 0 gives "enc" and 1 gives
        // "dec", for both SM4 and AES.
        assertFails("unsupported enc model 50", () -> toolbox.SM4SymEnDecrypt(0, 50, key, key, null));
        assertFails("unsupported dec model 50", () -> toolbox.AESSymEnDecrypt(1, 50, key, key, 33, null));
    }

    @Test
    public void aesAgreesWithTheJcaBothWays() throws Exception {
        SyncBusinessModel toolbox = toolbox();
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(key);
        Cipher jca = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The JCA side decrypts with the same key and iv array that the toolbox encrypts with
        // below, so only the cipher layout can differ.
        jca.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

        // Direction 0 encrypts here, matching the "enc" message above.
        byte[] cbc = toolbox.AESSymEnDecrypt(0, SyncBusinessModel.CBCModel, MESSAGE, key, SyncBusinessModel.AESPKCS5Padding, iv);

        assertArrayEquals(MESSAGE, jca.doFinal(cbc));
        byte[] ecb = toolbox.AESSymEnDecrypt(0, SyncBusinessModel.ECBModel, MESSAGE, key, SyncBusinessModel.AESPKCS5Padding, null);
        assertArrayEquals(MESSAGE, toolbox.AESSymEnDecrypt(1, SyncBusinessModel.ECBModel, ecb, key, SyncBusinessModel.AESPKCS5Padding, null));
        // With no padding, 32 input bytes give 32 output bytes (length / 2 == 16); PKCS5 would
        // have added a 16-byte block and given 48.
        assertEquals(16, toolbox.AESSymEnDecrypt(0, SyncBusinessModel.ECBModel, key, key, SyncBusinessModel.AESNoPadding, null).length / 2);
    }

    @Test
    public void sm2CiphertextsAreC1C3C2ForBouncyCastleAndForCertificates() throws Exception {
        SyncBusinessModel toolbox = toolbox();
        AsymmetricCipherKeyPair pair = sm2KeyPair();
        // d as exactly 32 unsigned big-endian bytes, zero-padded on the left when d is short, the
        // length the toolbox expects for SM2 private keys.
        byte[] privateKey = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
        // The engine is set to the C1C3C2 layout, so toolbox output decrypting here proves the
        // toolbox writes that layout.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);

        engine.init(false, pair.getPrivate());
        byte[] encrypted = toolbox.SM2ASymEnDecrypt(SyncBusinessModel.EncryptMode, MESSAGE, raw(pair));
        assertArrayEquals(MESSAGE, engine.processBlock(encrypted, 0, encrypted.length));
        // Reinitialised to encrypt with the public key, so the toolbox must also read C1C3C2
        // ciphertext made elsewhere.
        engine.init(true, new ParametersWithRandom(pair.getPublic(), new SecureRandom()));
        byte[] fromBc = engine.processBlock(MESSAGE, 0, MESSAGE.length);
        assertArrayEquals(MESSAGE, toolbox.SM2ASymEnDecrypt(SyncBusinessModel.DecryptMode, fromBc, privateKey));

        // The helper returns Base64; it is decoded to the bytes the certificate methods take.
        byte[] cert = Base64.getDecoder().decode(certificate("CN=sm2", "SM2", Base64.getEncoder().encodeToString(raw(pair))));
        assertArrayEquals(raw(pair), BusinessModel.sm2CertGetPublicKey64(cert));
        // Encrypting through the certificate must reach the same key pair, so decrypting with its
        // private key gives the message back.
        assertArrayEquals(MESSAGE, toolbox.SM2ASymEnDecrypt(1, toolbox.SM2CertEncrypt(MESSAGE, cert), privateKey));
        // Empty input is refused before any parsing.
        assertFails("param is null or empty.", () -> BusinessModel.sm2CertGetPublicKey64(new byte[0]));
    }

    @Test
    public void rsaAgreesWithTheJcaForKeysAndCertificates() throws Exception {
        SyncBusinessModel toolbox = toolbox();
        KeyPair pair = rsaKeyPair(1024);
        // The JCA encoding of the public key, which the toolbox must accept as its RSA public key
        // input.
        byte[] publicKey = pair.getPublic().getEncoded();
        Cipher jca = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jca.init(Cipher.DECRYPT_MODE, pair.getPrivate());

        // Direction 0 with PKCS1 padding encrypts; the JCA must be able to decrypt the result.
        assertArrayEquals(MESSAGE, jca.doFinal(toolbox.RSAASymEnDecrypt(0, MESSAGE, publicKey, SyncBusinessModel.RSAPKCS1Padding)));
        byte[] cert = Base64.getDecoder().decode(certificate("CN=rsa", "RSA", Base64.getEncoder().encodeToString(publicKey)));
        assertArrayEquals(MESSAGE, jca.doFinal(toolbox.RSACertEncrypt(MESSAGE, cert, SyncBusinessModel.RSAPKCS1Padding)));
        // OAEP ciphertext from the JCA, using SHA-1 and MGF1, must decrypt with the toolbox's
        // RSAOAEPPadding and the JCA-encoded private key.
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        oaep.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        assertArrayEquals(MESSAGE, toolbox.RSAASymEnDecrypt(1, oaep.doFinal(MESSAGE), pair.getPrivate().getEncoded(),
                SyncBusinessModel.RSAOAEPPadding));
        // Parsing the encoded key must yield a key equal to the original under RSA key equality.
        assertEquals(pair.getPublic(), toolbox.parseEncodedKeyToRSAPublicKey(publicKey));
        // Padding code 19 is refused with a message naming it.
        assertFails("unsupported padding 19", () -> toolbox.RSAASymEnDecrypt(0, MESSAGE, publicKey, 19));
    }

    @Test
    public void hexDigestsAndTheirMistakes() throws Exception {
        SyncBusinessModel toolbox = toolbox();
        // Hex input is read without regard to case, and output is always lowercase.
        assertEquals("00ff10", bytesToHexString(hexStringToBytes("00FF10")));
        // A non-hex character is refused.
        assertFails("hexadecimal data format error.", () -> hexStringToBytes("0g"));
        // Odd length is refused: "abc" has three digits, so the last byte would be incomplete.
        assertFails("hexadecimal data format error.", () -> hexStringToBytes("abc"));
        // Expected MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", bytesToHexString(BusinessModel.md5Data("abc".getBytes())));
        assertFails("param is null or empty.", () -> BusinessModel.md5Data(new byte[0]));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(MESSAGE), toolbox.digestMessage(MESSAGE, "SHA-256"));
        // Naming the hash "SHA-256" and naming it by its OID 2.16.840.1.101.3.4.2.1 must give the
        // same encoded digest, so both select one algorithm and one encoding.
        assertArrayEquals(toolbox.hashDataAndEncodeHashAlg(MESSAGE, "SHA-256"),
                toolbox.encodeDigestValue(toolbox.digestMessage(MESSAGE, "2.16.840.1.101.3.4.2.1"), "2.16.840.1.101.3.4.2.1"));
        // Lengths 3 and 2 give 2 bytes here: 1^2=3 and 4^1=5, and the third byte, 9, is dropped.
        assertArrayEquals(new byte[]{3, 5}, BusinessModel.xorData(new byte[]{1, 4, 9}, new byte[]{2, 1}));
    }

    @Test
    public void versionAndAStableDeviceId() {
        // Compared exactly, including the trailing space.
        assertEquals("SM2&RSA SEGMENT : 1.0.17 ", SyncBusinessModel.getVersion());
        String deviceId = SyncBusinessModel.getDeviceID(context);
        assertNotNull(deviceId);
        // Both classes must report the same id for one context.
        assertEquals(deviceId, BusinessModel.getDeviceID(context));
    }
}
