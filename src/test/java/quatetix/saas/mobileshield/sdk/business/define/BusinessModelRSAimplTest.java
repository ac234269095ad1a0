/*
 * Runs each RSA operation of BusinessModelRSAimpl against the StandInServer from ShieldTestBase,
 * once with 1024-bit and once with 2048-bit keys; the size is the first argument of every call.
 * Tests generate a key under a random user name, then chain calls through run(...): text() or
 * list() unwraps a success, and errorCode checks a refusal. Signatures, certificates, CSRs and
 * PKCS#7 structures are checked through the model's own verify methods and also independently with
 * JCA and Bouncy Castle, so the SDK's output must be standard. holder, b64 and the user-info
 * fixtures come from BusinessModelSM2implTest.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2implTest.b64;
import static quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2implTest.holder;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import quatetix.saas.mobileshield.sdk.ShieldTestBase;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import standin.StandInServer;

/** Every operation of BusinessModelRSAimpl against the stand-in, with 1024 and 2048 bit keys. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BusinessModelRSAimplTest extends ShieldTestBase {

    /**
     * The PIN given at key generation; the tests expect "0000" to be refused.
     */
    static final String PIN = "1234";
    static final byte[] MESSAGE = "pay 100 to bob".getBytes(StandardCharsets.UTF_8);

    /**
     * Each row is one constructor argument, and name labels the runs RSA1024 and RSA2048.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "RSA{0}")
    public static List<Object[]> keyLengths() {
        return Arrays.asList(new Object[][]{{1024}, {2048}});
    }

    private final int bits;
    /**
     * A fresh name for each test instance, so keys made by different tests and key sizes on the
     * shared server do not collide.
     */
    private final String user = UUID.randomUUID().toString();
    private BusinessModelRSAimpl model;

    public BusinessModelRSAimplTest(int bits) {
        this.bits = bits;
    }

    @Before
    public void setUp() {
        // Runs after ShieldTestBase's @Before, so context is already set here.
        model = new BusinessModelRSAimpl(context, APP_ID, SECRET);
    }

    private String newKey() throws Exception {
        // Generates the key and returns what the listener reports: the public key in Base64.
        return run(r -> model.generateKey(bits, user, "alias", PIN, r)).text();
    }

    /**
     * Checks the signature with plain JCA SHA256withRSA over the raw message, so an SDK signature
     * passes only if it is a standard PKCS#1 signature. The model itself turns the Base64 key into
     * a PublicKey.
     */
    private boolean sha256WithRsa(String publicKey, byte[] message, String signature) throws Exception {
        Signature jca = Signature.getInstance("SHA256withRSA");
        jca.initVerify(model.parseEncodedKeyToRSAPublicKey(Base64.getDecoder().decode(publicKey)));
        jca.update(message);
        return jca.verify(Base64.getDecoder().decode(signature));
    }

    @Test
    public void keyExistAndPins() throws Exception {
        String publicKey = newKey();
        assertEquals("true", run(r -> model.keyExist(bits, user, r)).text());
        assertEquals(publicKey, run(r -> model.getPublicKey(bits, user, r)).text());
        assertEquals("true", run(r -> model.checkPin(bits, user, PIN, r)).text());
        assertEquals("false", run(r -> model.checkPin(bits, user, "0000", r)).text());

        // text() here only asserts that the change succeeded.
        run(r -> model.changePin(bits, user, PIN, "5678", r)).text();

        assertEquals("false", run(r -> model.checkPin(bits, user, PIN, r)).text());
        assertEquals("true", run(r -> model.checkPin(bits, user, "5678", r)).text());
    }

    @Test
    public void signVerifiesEverywhereAndBatchSignUsesTheDigestAlgorithm() throws Exception {
        String publicKey = newKey();
        // sign receives this encoding rather than MESSAGE, yet the test expects the result to
        // verify as SHA256withRSA over MESSAGE itself.
        byte[] data = model.hashDataAndEncodeHashAlg(MESSAGE, "SHA-256");
        // The encoding for a single zero byte, used as data the signature must not match.
        byte[] altered = model.hashDataAndEncodeHashAlg(new byte[1], "SHA-256");

        String signature = run(r -> model.sign(bits, user, PIN, data, r)).text();

        assertEquals("true", run(r -> model.localVerify(bits, publicKey, data, signature, r)).text());
        assertEquals("true", run(r -> model.serverVerify(bits, user, data, signature, r)).text());
        assertTrue(sha256WithRsa(publicKey, MESSAGE, signature));
        assertEquals("false", run(r -> model.localVerify(bits, publicKey, altered, signature, r)).text());
        assertEquals("false", run(r -> model.serverVerify(bits, user, altered, signature, r)).text());
        // The RSA certificate check takes the certificate first and the key size last, which
        // differs from the SM2 model's argument order.
        byte[] cert = holder(run(r -> model.genCert(bits, user, PIN, r)).text()).getEncoded();
        assertTrue(model.certVerifySignature(cert, data, Base64.getDecoder().decode(signature), bits));
        assertFalse(model.certVerifySignature(cert, altered, Base64.getDecoder().decode(signature), bits));

        // batchSign takes Base64 SHA-256 digests, not the messages, along with the digest name.
        // The test expects each signature, in list order, to verify over the matching raw message.
        byte[][] messages = {MESSAGE, new byte[3]};
        List<String> digests = Arrays.asList(b64(MessageDigest.getInstance("SHA-256").digest(messages[0])),
                b64(MessageDigest.getInstance("SHA-256").digest(messages[1])));
        List<String> signatures = run(r -> model.batchSign(bits, user, "SHA-256", digests, r)).list();
        for (int i = 0; i < messages.length; i++) {
            assertTrue(sha256WithRsa(publicKey, messages[i], signatures.get(i)));
        }
        // One digest more than BATCH_SIGN_MAX_SIGN. The limit is reported through onError as
        // PARAM_ERROR rather than thrown.
        List<String> tooMany = Collections.nCopies(BusinessModel.BATCH_SIGN_MAX_SIGN + 1, digests.get(0));
        assertEquals(SyncMobileShieldException.PARAM_ERROR, run(r -> model.batchSign(bits, user, "SHA-256", tooMany, r)).errorCode);
    }

    @Test
    public void encDataThenDecData() throws Exception {
        newKey();
        // encData answers in Base64, while decData takes raw bytes and answers with the plaintext
        // in Base64.
        byte[] encrypted = Base64.getDecoder().decode(run(r -> model.encData(bits, user, MESSAGE, r)).text());

        assertEquals(b64(MESSAGE), run(r -> model.decData(bits, user, PIN, encrypted, r)).text());
        // Decryption needs the PIN, so a wrong one is refused as PIN_ERROR.
        assertEquals(SyncMobileShieldException.PIN_ERROR, run(r -> model.decData(bits, user, "0000", encrypted, r)).errorCode);
    }

    @Test
    public void certificatesFromTheRsaRoot() throws Exception {
        newKey();
        X509CertificateHolder cert = holder(run(r -> model.genCert(bits, user, PIN, r)).text());
        assertEquals("CN=Stand-in RSA Root", cert.getIssuer().toString());
        // The same signature algorithm OID is expected for both key sizes.
        assertEquals("1.2.840.113549.1.1.11", cert.getSignatureAlgorithm().getAlgorithm().getId());
        // A renewed certificate must carry a new serial number.
        assertNotEquals(cert.getSerialNumber(), holder(run(r -> model.updateCert(bits, user, PIN, r)).text()).getSerialNumber());
        run(r -> model.logoutCert(bits, user, r)).text();
        // After logout there is no local certificate, which is reported as KEY_NOT_FOUND.
        assertEquals(SyncMobileShieldException.KEY_NOT_FOUND, run(r -> model.exportLocalCert(bits, user, r)).errorCode);

        // For RSA, the SWCA calls take the PIN after the user name; the subject passed in comes
        // back unchanged in the certificate.
        assertEquals("CN=" + user + ",O=SWCA", holder(run(r -> model.genCertSWCA(bits, user, PIN, "CN=" + user + ",O=SWCA", r)).text()).getSubject().toString());
        assertEquals("CN=s2", holder(run(r -> model.updateCertSWCA(bits, user, PIN, "CN=s2", r)).text()).getSubject().toString());
        // Here the third argument of logoutCertSWCA is the PIN, so "0000" is refused before the
        // real PIN succeeds.
        assertEquals(SyncMobileShieldException.PIN_ERROR, run(r -> model.logoutCertSWCA(bits, user, "0000", r)).errorCode);
        run(r -> model.logoutCertSWCA(bits, user, PIN, r)).text();

        // The subject is built from the fields of userInfo(), and the updateCert that follows
        // keeps it.
        assertEquals(BusinessModelSM2implTest.USER_INFO_SUBJECT,
                holder(run(r -> model.generateCert_FJJH(bits, user, PIN, BusinessModelSM2implTest.userInfo(), r)).text()).getSubject().toString());
        assertEquals(BusinessModelSM2implTest.USER_INFO_SUBJECT,
                holder(run(r -> model.updateCert(bits, user, PIN, r)).text()).getSubject().toString());

        String other = user + "-new";
        // genKeyAndCertSWCA creates both a key and a certificate for a name that had no key. The
        // RSA public key text must equal the Base64 SubjectPublicKeyInfo inside the certificate.
        String made = run(r -> model.genKeyAndCertSWCA(bits, other, PIN, "CN=made", r)).text();
        assertEquals(run(r -> model.getPublicKey(bits, other, r)).text(), b64(holder(made).getSubjectPublicKeyInfo().getEncoded()));
    }

    @Test
    public void customCertificatesP10CsrAndLocalCertificates() throws Exception {
        CertBusData data = new CertBusData();
        data.subject = "CN=custom";
        data.validDays = 10;
        // Answers with a chain: the first entry is the user's certificate and the second is the
        // certificate that signed it.
        List<String> chain = run(r -> model.generateKeyCusCert(bits, user, PIN, data, r)).list();
        assertTrue(holder(chain.get(0)).isSignatureValid(new JcaContentVerifierProviderBuilder().build(holder(chain.get(1)))));
        // Updating the custom certificate keeps the same key pair.
        assertEquals(holder(chain.get(0)).getSubjectPublicKeyInfo(),
                holder(run(r -> model.updateCusCert(bits, user, data, r)).list().get(0)).getSubjectPublicKeyInfo());

        // The second argument becomes the C attribute and the user name the CN. The last argument
        // asks for an extension whose OID is the part before "=".
        String csr = run(r -> model.generateCSR(bits, "CN", user, PIN, "1.2.3.4=ext", r)).text();
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(csr));
        assertEquals("C=CN,CN=" + user, request.getSubject().toString());
        // A name containing a comma must be escaped in the CSR subject, as the backslash in the
        // expected string shows.
        String liSi = "Li, Si " + user;
        run(r -> model.generateKey(bits, liSi, "alias", PIN, r)).text();
        assertEquals("C=CN,CN=Li\\, Si " + user, new PKCS10CertificationRequest(Base64.getDecoder().decode(
                run(r -> model.generateCSR(bits, "CN", liSi, PIN, null, r)).text())).getSubject().toString());
        // The requested extension must appear inside the PKCS#9 extensionRequest attribute.
        assertTrue(Extensions.getInstance(request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0]
                .getAttrValues().getObjectAt(0)).getExtension(new ASN1ObjectIdentifier("1.2.3.4")) != null);
        String path = new File(context.getFilesDir(), "user.p10").getPath();
        // This file holds the Base64 text as ASCII, whereas the SM2 test writes decoded DER.
        // importP10 reads the CSR from the path and answers with a certificate for its subject.
        model.saveFileStream(csr.getBytes(StandardCharsets.US_ASCII), path);
        assertEquals("C=CN,CN=" + user, holder(run(r -> model.importP10(bits, user, PIN, path, r)).text()).getSubject().toString());

        // A certificate for another key is refused as PARAM_ERROR, while the chain's own
        // certificate is accepted and then exported unchanged.
        assertEquals(SyncMobileShieldException.PARAM_ERROR,
                run(r -> model.importLocalCert(bits, user, selfSignedCertificate("CN=x"), r)).errorCode);
        assertEquals(chain.get(0), run(r -> model.importLocalCert(bits, user, chain.get(0), r)).text());
        assertEquals(chain.get(0), run(r -> model.exportLocalCert(bits, user, r)).text());
    }

    @Test
    public void pkcs7WithTheCertificateAndAlgorithmGiven() throws Exception {
        newKey();
        String cert = run(r -> model.genCert(bits, user, PIN, r)).text();

        // signPKCS7 takes the certificate and a signature algorithm; the SHA384 choice is checked
        // at the end through the signer's digest OID.
        String p7 = run(r -> model.signPKCS7(bits, user, PIN, MESSAGE, cert, "SHA384withRSA", r)).text();
        String detached = run(r -> model.signPKCS7NoAuthContent(bits, user, PIN, MESSAGE, cert, "SHA256withRSA", r)).text();
        // batchSignP7 takes Base64 messages and answers with one PKCS#7 structure per message.
        List<String> p7s = run(r -> model.batchSignP7(bits, user, "SHA-256", Arrays.asList(b64(MESSAGE)), cert, "SHA256withRSA", r)).list();

        assertTrue(model.verifyPKCS7(Base64.getDecoder().decode(p7), MESSAGE));
        assertTrue(model.verifyPKCS7(Base64.getDecoder().decode(detached), MESSAGE));
        // The detached form holds no content, so verification relies on the data passed in and
        // fails for other bytes.
        assertFalse(model.verifyPKCS7(Base64.getDecoder().decode(detached), new byte[2]));
        assertTrue(model.verifyPKCS7(Base64.getDecoder().decode(p7s.get(0)), MESSAGE));
        assertEquals("2.16.840.1.101.3.4.2.2", new org.bouncycastle.cms.CMSSignedData(Base64.getDecoder().decode(p7))
                .getSignerInfos().getSigners().iterator().next().getDigestAlgOID());
    }

    @Test
    public void decDataByEncCertDecryptsAndChecksTheSendersSignature() throws Exception {
        String publicKey = newKey();
        // The sender has its own RSA key, certified by ShieldTestBase's issuer. The message is
        // encrypted to the user's public key and signed with the sender's private key.
        KeyPair sender = rsaKeyPair(1024);
        byte[] senderCert = Base64.getDecoder().decode(certificate("CN=sender", "RSA", b64(sender.getPublic().getEncoded())));
        byte[] label = {1, 2, 3};
        // OAEP with SHA-1 for both the digest and MGF1, plus a non-empty label; decDataByEncCert
        // is given the same label and RSAOAEPPadding to undo it.
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
        oaep.init(Cipher.ENCRYPT_MODE, model.parseEncodedKeyToRSAPublicKey(Base64.getDecoder().decode(publicKey)),
                new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(label)));
        byte[] encrypted = oaep.doFinal(MESSAGE);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(sender.getPrivate());
        signer.update(MESSAGE);
        byte[] signature = signer.sign();
        int oaepPadding = BusinessModel.RSAOAEPPadding;

        // Answers with the decrypted message in Base64, after the sender's signature over it has
        // been checked.
        assertEquals(b64(MESSAGE), run(r -> model.decDataByEncCert(bits, user, PIN, senderCert, encrypted, signature, 256, oaepPadding, label, r)).text());
        // The ciphertext is the one just decrypted, so it is the all-zero signature of the same
        // length that makes the call fail with CRYPTO_ERROR.
        assertEquals(SyncMobileShieldException.CRYPTO_ERROR,
                run(r -> model.decDataByEncCert(bits, user, PIN, senderCert, encrypted, new byte[signature.length], 256, oaepPadding, label, r)).errorCode);
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        // A 512-bit key size is refused as PARAM_ERROR.
        assertEquals(SyncMobileShieldException.PARAM_ERROR, run(r -> model.generateKey(512, user, "a", PIN, r)).errorCode);
        // Same app id but another secret, so StandInServer refuses the request as NOT_AUTHORISED.
        BusinessModelRSAimpl wrong = new BusinessModelRSAimpl(context, APP_ID, "wrong");
        assertEquals(StandInServer.NOT_AUTHORISED, run(r -> wrong.generateKey(bits, user, "a", PIN, r)).errorCode);
    }
}
