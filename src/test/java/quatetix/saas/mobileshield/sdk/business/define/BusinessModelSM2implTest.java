/*
 * Runs each operation of BusinessModelSM2impl against the StandInServer from ShieldTestBase,
 * passing 0 where the RSA model takes a key size. Tests generate a key under a random user name,
 * drive calls through run(...), and check the results independently: signatures with
 * StandInServer.verify and Bouncy Castle, certificates and CMS structures by parsing them, and the
 * service's records through SyncPostModelimpl. The envelope tests build SM2-wrapped SM4 or AES
 * envelopes on the test side, in both a DER-sequence layout and a plain concatenated layout, and
 * expect each decrypt method to return the plaintext in Base64. Several static helpers here are
 * shared with BusinessModelRSAimplTest.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import quatetix.saas.mobileshield.sdk.ShieldTestBase;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.BxCipherDecObj;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.postinfo.bean.InfoBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.sync.define.SyncPostModelimpl;
import standin.StandInServer;

/** Every operation of BusinessModelSM2impl against the stand-in, its callbacks taken from the main looper. */
public class BusinessModelSM2implTest extends ShieldTestBase {

    static final String PIN = "1234";
    /**
     * 22 bytes long, so padded() adds 10 bytes of value 10 to make two 16-byte blocks.
     */
    static final byte[] DATA = "an envelope holds this".getBytes(StandardCharsets.UTF_8);
    /**
     * SM2 certificates and CMS signers are verified through this provider.
     */
    static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private BusinessModelSM2impl model;
    private final String user = UUID.randomUUID().toString();

    @Before
    public void setUp() {
        model = new BusinessModelSM2impl(context, APP_ID, SECRET);
    }

    private String newKey() throws Exception {
        // Key size 0 and a null last argument. The answer is the Base64 public key, which decodes
        // to 64 bytes X||Y, as the certificate checks show.
        return run(r -> model.generateKey(0, user, PIN, null, r)).text();
    }

    private String genCert() throws Exception {
        newKey();
        return run(r -> model.genCert(0, user, PIN, r)).text();
    }

    /**
     * Parses a Base64 DER certificate; the RSA test uses it too.
     */
    static X509CertificateHolder holder(String base64) throws Exception {
        return new X509CertificateHolder(Base64.getDecoder().decode(base64));
    }

    /**
     * The subject expected from userInfo(): the comma in the organization is escaped with a
     * backslash, and the certificates must carry the attributes in the order C, ST, L, O, CN, E.
     */
    static final String USER_INFO_SUBJECT = "C=CN,ST=Fujian,L=Fuzhou,O=Torromex\\, Ltd,CN=Zhang San,E=z@example.com";

    static UserInfoForP10Data userInfo() {
        UserInfoForP10Data info = new UserInfoForP10Data();
        info.countryName = "CN";
        info.province = "Fujian";
        info.city = "Fuzhou";
        info.organization = "Torromex, Ltd";
        info.commonName = "Zhang San";
        info.email = "z@example.com";
        return info;
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    @Test
    public void keyExistPinsAndKeyMove() throws Exception {
        // Checked before generating, so for an unknown name keyExist answers "false" rather than
        // reporting an error.
        assertEquals("false", run(r -> model.keyExist(0, user, r)).text());
        String publicKey = newKey();
        assertEquals("true", run(r -> model.keyExist(0, user, r)).text());
        assertEquals(publicKey, run(r -> model.getPublicKey(0, user, r)).text());
        assertEquals("true", run(r -> model.checkPin(0, user, PIN, r)).text());
        assertEquals("false", run(r -> model.checkPin(0, user, "0000", r)).text());

        run(r -> model.changePin(0, user, PIN, "5678", r)).text();
        assertEquals("false", run(r -> model.checkPin(0, user, PIN, r)).text());
        assertEquals("true", run(r -> model.checkPin(0, user, "5678", r)).text());

        String moved = user + "-moved";
        // keyMove renames the key: the new name keeps the same public key, and the old name no
        // longer exists.
        run(r -> model.keyMove(user, moved, r)).text();
        assertEquals("true", run(r -> model.keyExist(0, moved, r)).text());
        assertEquals("false", run(r -> model.keyExist(0, user, r)).text());
        assertEquals(publicKey, run(r -> model.getPublicKey(0, moved, r)).text());
        // Read through SyncPostModelimpl with 256 and "SM2" as given; the service's record must
        // follow the move as well.
        InfoBaseDataBean info = new SyncPostModelimpl(context, APP_ID, SECRET).getInfo(moved, 256, "SM2");
        assertEquals(publicKey, info.publicKey);
        assertFalse(new SyncPostModelimpl(context, APP_ID, SECRET).getInfo(user, 256, "SM2").keyExist);
    }

    @Test
    public void signVerifiesEverywhereAndBatchSignSignsEachDigest() throws Exception {
        String publicKey = newKey();
        // SM3Data produces the digest that the SM2 calls sign and verify.
        byte[] digest = model.SM3Data(DATA);
        byte[] altered = model.SM3Data(new byte[1]);

        String signature = run(r -> model.sign(0, user, PIN, digest, r)).text();

        assertEquals("true", run(r -> model.localVerify(0, user, digest, signature, r)).text());
        assertEquals("true", run(r -> model.serverVerify(0, user, digest, signature, r)).text());
        // StandInServer.verify takes the digest in Base64 and checks the signature without going
        // through the model.
        assertTrue(StandInServer.verify("SM2", publicKey, b64(digest), signature));
        assertEquals("false", run(r -> model.localVerify(0, user, altered, signature, r)).text());
        assertEquals("false", run(r -> model.serverVerify(0, user, altered, signature, r)).text());

        // The third entry repeats the first, so duplicate digests must each get their own
        // signature.
        List<String> digests = Arrays.asList(b64(digest), b64(altered), b64(model.SM3Data(DATA)));
        // batchSign takes no PIN. On a fresh model it is refused with PIN_ERROR until checkPin has
        // succeeded on that same instance, so checkPin must come first.
        BusinessModelSM2impl fresh = new BusinessModelSM2impl(context, APP_ID, SECRET);
        assertEquals(SyncMobileShieldException.PIN_ERROR, run(r -> fresh.batchSign(0, user, "20261210120000", digests, r)).errorCode);
        run(r -> fresh.checkPin(0, user, PIN, r)).text();
        // The third argument is passed through as given. Each signature, in list order, must
        // verify against its digest.
        List<String> signatures = run(r -> fresh.batchSign(0, user, "20261210120000", digests, r)).list();
        for (int i = 0; i < digests.size(); i++) {
            assertTrue(StandInServer.verify("SM2", publicKey, digests.get(i), signatures.get(i)));
        }
        List<String> tooMany = Collections.nCopies(BusinessModel.BATCH_SIGN_MAX_SIGN + 1, b64(digest));
        // One digest more than BATCH_SIGN_MAX_SIGN is refused as PARAM_ERROR through onError.
        assertEquals(SyncMobileShieldException.PARAM_ERROR, run(r -> model.batchSign(0, user, "t", tooMany, r)).errorCode);
    }

    @Test
    public void encDataThenDecData() throws Exception {
        newKey();
        String encrypted = run(r -> model.encData(0, user, DATA, r)).text();

        // decData takes the raw ciphertext bytes and answers with the plaintext in Base64.
        String decrypted = run(r -> model.decData(0, user, PIN, Base64.getDecoder().decode(encrypted), r)).text();

        assertEquals(b64(DATA), decrypted);
        assertEquals(SyncMobileShieldException.PIN_ERROR,
                run(r -> model.decData(0, user, "0000", Base64.getDecoder().decode(encrypted), r)).errorCode);
    }

    @Test
    public void genCertUpdateCertAndLogoutCert() throws Exception {
        String cert = genCert();
        X509CertificateHolder holder = holder(cert);
        assertEquals("CN=Stand-in SM2 Root", holder.getIssuer().toString());
        assertEquals("CN=" + user, holder.getSubject().toString());
        // sm2CertGetPublicKey64 takes the 64-byte X||Y key out of the certificate DER; it must
        // equal the decoded public key the model reports.
        assertArrayEquals(Base64.getDecoder().decode(run(r -> model.getPublicKey(0, user, r)).text()),
                BusinessModel.sm2CertGetPublicKey64(holder.getEncoded()));
        assertEquals(cert, run(r -> model.exportLocalCert(0, user, r)).text());
        byte[] digest = model.SM3Data(DATA);
        byte[] signature = Base64.getDecoder().decode(run(r -> model.sign(0, user, PIN, digest, r)).text());
        // The SM2 argument order is digest, signature, certificate, then 0.
        assertTrue(model.certVerifySignature(digest, signature, holder.getEncoded(), 0));
        assertFalse(model.certVerifySignature(model.SM3Data(new byte[1]), signature, holder.getEncoded(), 0));

        String renewed = run(r -> model.updateCert(0, user, PIN, r)).text();
        assertNotEquals(holder.getSerialNumber(), holder(renewed).getSerialNumber());

        run(r -> model.logoutCert(0, user, r)).text();
        assertEquals(SyncMobileShieldException.KEY_NOT_FOUND, run(r -> model.exportLocalCert(0, user, r)).errorCode);
        // After logout the service reports the cert status "10" for this user.
        assertEquals("10", new SyncPostModelimpl(context, APP_ID, SECRET).getCertInfo(user, 256, "SM2").certStatus);
    }

    @Test
    public void swcaCertificatesAndFjjh() throws Exception {
        newKey();
        // For SM2, the SWCA calls take the subject after the PIN, and the certificate carries it
        // unchanged.
        String cert = run(r -> model.genCertSWCA(0, user, PIN, "CN=" + user + ",O=SWCA", r)).text();
        assertEquals("CN=" + user + ",O=SWCA", holder(cert).getSubject().toString());
        String renewed = run(r -> model.updateCertSWCA(0, user, PIN, "CN=" + user + ",O=SWCA2", r)).text();
        assertEquals("CN=" + user + ",O=SWCA2", holder(renewed).getSubject().toString());
        // Here the third argument of logoutCertSWCA is a subject; one that does not match the
        // certificate is refused by StandInServer as BAD_REQUEST.
        assertEquals(StandInServer.BAD_REQUEST, run(r -> model.logoutCertSWCA(0, user, "CN=other", r)).errorCode);
        run(r -> model.logoutCertSWCA(0, user, "CN=" + user + ",O=SWCA2", r)).text();

        String fjjh = run(r -> model.generateCert_FJJH(0, user, PIN, userInfo(), r)).text();
        assertEquals(USER_INFO_SUBJECT, holder(fjjh).getSubject().toString());
        assertEquals(USER_INFO_SUBJECT, holder(run(r -> model.updateCert(0, user, PIN, r)).text()).getSubject().toString());

        String other = user + "-new";
        // Creates a key and a certificate together for a new name; the PIN given here is then
        // accepted by checkPin.
        String made = run(r -> model.genKeyAndCertSWCA(0, other, PIN, "CN=" + other, r)).text();
        assertEquals(run(r -> model.getPublicKey(0, other, r)).text(), b64(BusinessModel.sm2CertGetPublicKey64(holder(made).getEncoded())));
        assertEquals("true", run(r -> model.checkPin(0, other, PIN, r)).text());
    }

    @Test
    public void customCertificatesP10AndLocalCertificates() throws Exception {
        CertBusData data = new CertBusData();
        data.subject = "CN=custom,O=Quatetix";
        data.validDays = 30;
        // Answers with the user's certificate first and its issuer's certificate second.
        List<String> chain = run(r -> model.generateKeyCusCert(0, user, PIN, data, r)).list();
        X509CertificateHolder cert = holder(chain.get(0));
        assertTrue(cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                .build(holder(chain.get(1)))));
        // Validity in days: (notAfter - notBefore) / 86400000 must come to exactly the 30
        // requested.
        assertEquals(30L, (cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / 86400000L);
        data.validDays = 60;
        // Renewing with 60 days keeps the same key.
        List<String> updated = run(r -> model.updateCusCert(0, user, data, r)).list();
        assertEquals(cert.getSubjectPublicKeyInfo(), holder(updated.get(0)).getSubjectPublicKeyInfo());

        // The subject is the last argument here, with an empty string just before it.
        String csr = run(r -> model.generateCSR(0, user, PIN, "", "CN=p10,O=Quatetix", r)).text();
        // A path inside a subdirectory of the files dir. saveFileStream writes the decoded DER
        // there, and importP10 reads it back.
        String path = new File(context.getFilesDir(), "csr/user.p10").getPath();
        model.saveFileStream(Base64.getDecoder().decode(csr), path);
        String fromP10 = run(r -> model.importP10(0, user, PIN, path, r)).text();
        assertEquals("CN=p10,O=Quatetix", holder(fromP10).getSubject().toString());
        // The certificate made from the CSR must carry the key already held for this user.
        assertEquals(cert.getSubjectPublicKeyInfo(), holder(fromP10).getSubjectPublicKeyInfo());

        assertEquals(SyncMobileShieldException.PARAM_ERROR, run(r -> model.importLocalCert(0, user,
                selfSignedCertificate("CN=stranger"), r)).errorCode);
        // PEM wrapping is accepted; both the answer and the exported certificate are the bare
        // Base64 body.
        String pem = "-----BEGIN CERTIFICATE-----\n" + chain.get(0) + "\n-----END CERTIFICATE-----\n";
        assertEquals(chain.get(0), run(r -> model.importLocalCert(0, user, pem, r)).text());
        assertEquals(chain.get(0), run(r -> model.exportLocalCert(0, user, r)).text());
    }

    @Test
    public void pkcs7SignaturesVerify() throws Exception {
        genCert();
        // The two arguments after the data are passed as given. The result is attached CMS, with
        // the content embedded.
        String p7 = run(r -> model.signPKCS7(0, user, PIN, DATA, "pay bob", "127.0.0.1", r)).text();

        CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(p7));
        assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        // The signer's certificate is looked up inside the CMS by its signer id and checked with
        // Bouncy Castle, without going through the model.
        X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert)));
        assertTrue(model.verifyPKCS7(Base64.getDecoder().decode(p7), DATA));
        assertFalse(model.verifyPKCS7(Base64.getDecoder().decode(p7), new byte[3]));

        String detached = run(r -> model.signPKCS7NoAuthContent(0, user, PIN, DATA, "digest", "127.0.0.1", r)).text();
        CMSSignedData noContent = new CMSSignedData(Base64.getDecoder().decode(detached));
        // The detached form has no content and no signed attributes, so verifyPKCS7 needs the data
        // supplied and fails for other bytes.
        assertNull(noContent.getSignedContent());
        assertNull(noContent.getSignerInfos().getSigners().iterator().next().getSignedAttributes());
        assertTrue(model.verifyPKCS7(Base64.getDecoder().decode(detached), DATA));
        assertFalse(model.verifyPKCS7(Base64.getDecoder().decode(detached), new byte[3]));

        // One PKCS#7 per Base64 message, in order; the second must verify over the five zero
        // bytes.
        List<String> p7s = run(r -> model.batchSignP7(0, user, "20261210", Arrays.asList(b64(DATA), b64(new byte[5])), "text", "ip", r)).list();
        assertTrue(model.verifyPKCS7(Base64.getDecoder().decode(p7s.get(1)), new byte[5]));
        // The test expects this user's sign list on the service, after the four signatures made
        // above, to hold batchSignP7's text argument at index 3.
        assertEquals("text", new SyncPostModelimpl(context, APP_ID, SECRET).getSignInfoList(user).signList.get(3).data);
    }

    /**
     * Pads to a multiple of 16 with bytes each equal to the pad length, adding 1 to 16 bytes: 22
     * bytes get 10, and 16 bytes get a whole extra block of 16.
     */
    static byte[] padded(byte[] data) {
        int pad = 16 - data.length % 16;
        byte[] out = Arrays.copyOf(data, data.length + pad);
        Arrays.fill(out, data.length, out.length, (byte) pad);
        return out;
    }

    /**
     * Returns a followed by b in a new array.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * A DER SEQUENCE of two OCTET STRINGs: the wrapped key first, then the encrypted data.
     */
    static byte[] der(byte[] keyCipher, byte[] dataCipher) throws Exception {
        return new DERSequence(new DEROctetString[]{new DEROctetString(keyCipher), new DEROctetString(dataCipher)}).getEncoded();
    }

    @Test
    public void envelopesOpenedOnTheDevice() throws Exception {
        byte[] publicKey = Base64.getDecoder().decode(newKey());
        // The 32-byte SM3 digest of DATA is split: the first 16 bytes become the symmetric key and
        // the last 16 the IV.
        byte[] key = model.SM3Data(DATA);
        byte[] symKey = Arrays.copyOf(key, 16);
        byte[] iv = Arrays.copyOfRange(key, 16, 32);
        // Mode 0 encrypts the symmetric key with SM2 under the user's public key.
        byte[] keyCipher = model.SM2ASymEnDecrypt(0, symKey, publicKey);
        // SM4 in ECB gets data already padded by padded(), and no IV.
        byte[] sm4 = model.SM4SymEnDecrypt(0, BusinessModel.ECBModel, padded(DATA), symKey, null);
        // AES in CBC uses the IV and the AESPKCS5Padding option, and DATA goes in unpadded.
        byte[] aesCbc = model.AESSymEnDecrypt(0, BusinessModel.CBCModel, DATA, symKey, BusinessModel.AESPKCS5Padding, iv);
        String expected = b64(DATA);

        // The BX and Client1 variants read the DER layout; the GLD and Client2 variants read a
        // plain concatenation of the wrapped key and the ciphertext.
        assertEquals(expected, run(r -> model.decEncEnvelopeBX(0, user, PIN, der(keyCipher, sm4), r)).text());
        assertEquals(expected, run(r -> model.decEncEnvelopeGLD(0, user, PIN, concat(keyCipher, sm4), r)).text());
        int aes = BusinessModel.AES_SYM_KEY_TYPE;
        int cbc = BusinessModel.CBCModel;
        assertEquals(expected, run(r -> model.decGBDigitalEnvelopeClient1(user, PIN, der(keyCipher, aesCbc), aes, cbc, iv, r)).text());
        assertEquals(expected, run(r -> model.decGBDigitalEnvelopeClient2(user, PIN, concat(keyCipher, aesCbc), aes, cbc, iv, r)).text());
        // Answers with JSON holding the plaintext as data and the unwrapped symmetric key as key,
        // both in Base64.
        JSONObject bx = new JSONObject(run(r -> model.decDataAndGetEncKeyBX(user, PIN, der(keyCipher, aesCbc), aes, cbc, iv, r)).text());
        assertEquals(expected, bx.getString("data"));
        assertEquals(b64(symKey), bx.getString("key"));
        JSONObject gld = new JSONObject(run(r -> model.decDataAndGetEncKeyGLD(user, PIN, concat(keyCipher, sm4),
                BusinessModel.SM4_SYM_KEY_TYPE, BusinessModel.ECBModel, null, r)).text());
        assertEquals(expected, gld.getString("data"));

        // Each item carries the same wrapped key and its own SM4 ciphertext, both in Base64; both
        // multi-item methods answer with the plaintexts in item order.
        List<BxCipherDecObj> items = new ArrayList<>();
        for (byte[] plain : new byte[][]{DATA, new byte[20]}) {
            BxCipherDecObj item = new BxCipherDecObj();
            item.encKey = b64(keyCipher);
            item.encData = b64(model.SM4SymEnDecrypt(0, BusinessModel.ECBModel, padded(plain), symKey, null));
            items.add(item);
        }
        assertEquals(Arrays.asList(expected, b64(new byte[20])), run(r -> model.decMultipleDataBX(0, user, PIN, items, r)).list());
        assertEquals(Arrays.asList(expected, b64(new byte[20])), run(r -> model.decMultipleDataGLD(0, user, PIN, items, r)).list());
    }

    @Test
    public void envelopesForTheServiceAndForAnEncryptionCertificate() throws Exception {
        byte[] publicKey = Base64.getDecoder().decode(newKey());
        byte[] symKey = Arrays.copyOf(model.SM3Data(DATA), 16);
        byte[] sm4 = model.SM4SymEnDecrypt(0, BusinessModel.ECBModel, padded(DATA), symKey, null);
        // The key is wrapped for the server's SM2 public key rather than the user's, and the next
        // two calls are expected to decrypt it through the service.
        byte[] toService = model.SM2ASymEnDecrypt(0, symKey, SERVER.sm2PublicKey());

        assertEquals(b64(DATA), run(r -> model.decDataStartByServer(0, user, PIN, concat(toService, sm4), r)).text());
        assertEquals(b64(DATA), run(r -> model.decGBDigitalEnvelopeServer(user, PIN, der(toService, sm4), r)).text());

        // an encryption key pair: its certificate, and its private key sent to the user's key
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        // Uses the SM2 domain from CryptoOperations, so the pair lies on the curve the SDK uses.
        generator.init(new ECKeyGenerationParameters(CryptoOperations.SM2_DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        // The private scalar becomes exactly 32 unsigned bytes. The public key becomes 64 bytes
        // X||Y by dropping the leading 0x04 of the 65-byte uncompressed point.
        byte[] encPrivate = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
        byte[] encPublic = Arrays.copyOfRange(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false), 1, 65);
        byte[] encCert = Base64.getDecoder().decode(certificate("CN=enc", "SM2", b64(encPublic)));
        // The encryption private key is wrapped for the user's own SM2 key, while the envelope's
        // symmetric key is wrapped for the encryption public key.
        byte[] encKey = model.SM2ASymEnDecrypt(0, encPrivate, publicKey);
        byte[] envelope = concat(model.SM2ASymEnDecrypt(0, symKey, encPublic), sm4);
        int sm4Type = BusinessModel.SM4_SYM_KEY_TYPE;
        int ecb = BusinessModel.ECBModel;

        // The certificate carries the public half of the key wrapped in encKey, and the call
        // answers with the plaintext in Base64.
        assertEquals(b64(DATA), run(r -> model.decDataByEncCert(0, user, PIN, envelope, encCert, encKey, sm4Type, ecb, null, r)).text());
        // This certificate carries the user's key instead of encPublic, so it does not match
        // encKey and is refused as PARAM_ERROR.
        byte[] otherCert = Base64.getDecoder().decode(certificate("CN=enc", "SM2", b64(publicKey)));
        assertEquals(SyncMobileShieldException.PARAM_ERROR,
                run(r -> model.decDataByEncCert(0, user, PIN, envelope, otherCert, encKey, sm4Type, ecb, null, r)).errorCode);
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        newKey();
        // A wrong PIN on sign is refused as PIN_ERROR.
        assertEquals(SyncMobileShieldException.PIN_ERROR, run(r -> model.sign(0, user, "0000", new byte[32], r)).errorCode);
        // A name with no key is refused by StandInServer as NOT_FOUND.
        assertEquals(StandInServer.NOT_FOUND, run(r -> model.serverVerify(0, "nobody", new byte[32], "AA==", r)).errorCode);
        BusinessModelSM2impl wrong = new BusinessModelSM2impl(context, APP_ID, "wrong");
        // A name with no key yet, used with the wrong secret, is refused as NOT_AUTHORISED.
        assertEquals(StandInServer.NOT_AUTHORISED, run(r -> wrong.generateKey(0, user + "x", PIN, null, r)).errorCode);
    }
}
