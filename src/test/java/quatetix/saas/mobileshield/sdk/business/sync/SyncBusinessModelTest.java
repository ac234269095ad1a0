/*
 * Runs the sync key API end to end against the StandInServer, once for SM2 and once each for RSA
 * 1024 and 2048. Every instance gets a fresh random user, and setUp builds the model for its
 * algorithm. Each test first generates a key with PIN "1234" and then exercises key lookup, PIN
 * checks, signing with local, server, library and certificate verification, encryption, CSR
 * building, and refusal of bad input.
 */
package quatetix.saas.mobileshield.sdk.business.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import quatetix.saas.mobileshield.sdk.ShieldTestBase;
import quatetix.saas.mobileshield.sdk.business.sync.define.SyncBusinessModel;
import quatetix.saas.mobileshield.sdk.business.sync.define.SyncBusinessModelRSAimpl;
import quatetix.saas.mobileshield.sdk.business.sync.define.SyncBusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SignInfoListDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.sync.define.SyncPostModelimpl;
import standin.StandInServer;

/** The sync API through SyncBusinessModelSM2impl and SyncBusinessModelRSAimpl against the stand-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SyncBusinessModelTest extends ShieldTestBase {

    private static final byte[] MESSAGE = "pay 100 to bob".getBytes(StandardCharsets.UTF_8);

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}{1}")
    public static List<Object[]> keyTypes() {
        // SM2 is passed with key type 0; for RSA the key type is the modulus size in bits, which
        // the expected key length below relies on.
        return Arrays.asList(new Object[][]{{"SM2", 0}, {"RSA", 1024}, {"RSA", 2048}});
    }

    private final String alg;
    private final int keyType;
    /**
     * A new random login per test instance, so keys and sign records from other tests don't show
     * up in the assertions.
     */
    private final String user = UUID.randomUUID().toString();
    private SyncBusinessModel model;

    public SyncBusinessModelTest(String alg, int keyType) {
        this.alg = alg;
        this.keyType = keyType;
    }

    @Before
    public void setUp() {
        model = model(SECRET);
    }

    /**
     * Only "SM2" picks the SM2 model; every other alg gets the RSA model.
     */
    private SyncBusinessModel model(String secret) {
        return "SM2".equals(alg) ? new SyncBusinessModelSM2impl(context, APP_ID, secret)
                : new SyncBusinessModelRSAimpl(context, APP_ID, secret);
    }

    @Test
    public void generateKeyThenKeyExistAndGetPublicKey() throws Exception {
        // keyExist answers with the strings "false" and "true", not booleans.
        assertEquals("false", model.keyExist(keyType, user));

        String publicKey = model.generateKey(keyType, user, "1234", null);

        assertEquals("true", model.keyExist(keyType, user));
        assertEquals(publicKey, model.getPublicKey(keyType, user));
        // The user list holds exactly this user once the key exists.
        assertEquals(Arrays.asList(user), model.getUserList(context));
        // Decoded key sizes: SM2 gives 64 bytes; RSA 1024 gives 128+34=162 and RSA 2048 gives
        // 256+38=294.
        assertEquals("SM2".equals(alg) ? 64 : keyType / 8 + (keyType == 1024 ? 34 : 38),
                Base64.getDecoder().decode(publicKey).length);
    }

    @Test
    public void checkPinAndChangePin() throws Exception {
        model.generateKey(keyType, user, "1234", null);
        assertTrue(model.checkPin(keyType, user, "1234"));
        assertFalse(model.checkPin(keyType, user, "4321"));

        assertTrue(model.changePin(keyType, user, "1234", "5678"));

        assertFalse(model.checkPin(keyType, user, "1234"));
        assertTrue(model.checkPin(keyType, user, "5678"));
        // The old PIN no longer opens the key, so a second change with it fails with PIN_ERROR.
        assertFails(SyncMobileShieldException.PIN_ERROR, () -> model.changePin(keyType, user, "1234", "0000"));
    }

    @Test
    public void signVerifiesLocallyAtTheServiceWithBouncyCastleAndWithACertificate() throws Exception {
        String publicKey = model.generateKey(keyType, user, "1234", null);
        // The data to sign is the encoded SHA-256 digest of MESSAGE, not MESSAGE itself.
        byte[] data = model.hashDataAndEncodeHashAlg(MESSAGE, "SHA-256");
        byte[] altered = data.clone();
        // Flipping the low bit of the last byte must make every verifier below reject.
        altered[altered.length - 1] ^= 1;

        String signature = model.sign(keyType, user, "1234", data);

        assertTrue(model.localVerify(keyType, user, data, signature));
        assertTrue(model.serverVerify(keyType, user, data, signature));
        assertFalse(model.localVerify(keyType, user, altered, signature));
        assertFalse(model.serverVerify(keyType, user, altered, signature));
        Base64.Encoder b64 = Base64.getEncoder();
        if ("SM2".equals(alg)) {
            assertTrue(StandInServer.verify("SM2", publicKey, b64.encodeToString(data), signature));
        } else {
            // SHA256withRSA over the raw MESSAGE passes only if the bytes sign received are the
            // same DigestInfo that the JCA builds from MESSAGE.
            Signature jca = Signature.getInstance("SHA256withRSA");
            jca.initVerify(model.parseEncodedKeyToRSAPublicKey(Base64.getDecoder().decode(publicKey)));
            jca.update(MESSAGE);
            assertTrue(jca.verify(Base64.getDecoder().decode(signature)));
        }
        // A certificate for the same public key, checked against the raw signature bytes rather
        // than Base64.
        byte[] cert = Base64.getDecoder().decode(certificate("CN=" + user, alg, publicKey));
        byte[] rawSignature = Base64.getDecoder().decode(signature);
        assertTrue(model.certVerifySignature(cert, data, rawSignature, keyType));
        assertFalse(model.certVerifySignature(cert, altered, rawSignature, keyType));

        // The service keeps a record of each signature; a fresh user has exactly the one made
        // above.
        SignInfoListDataBean signs = new SyncPostModelimpl(context, APP_ID, SECRET).getSignInfoList(user);
        assertEquals(1, signs.signList.size());
        assertEquals(signature, signs.signList.get(0).signature);
    }

    @Test
    public void encDataThenDecDataGivesTheDataBack() throws Exception {
        model.generateKey(keyType, user, "1234", null);

        byte[] encrypted = model.encData(keyType, user, MESSAGE);

        assertArrayEquals(MESSAGE, model.decData(keyType, user, "1234", encrypted));
        // Decryption needs the right PIN; a wrong one fails with PIN_ERROR.
        assertFails(SyncMobileShieldException.PIN_ERROR, () -> model.decData(keyType, user, "9999", encrypted));
    }

    @Test
    public void generateCsrIsASignedPkcs10WithTheSubjectAndExtensions() throws Exception {
        model.generateKey(keyType, user, "1234", null);

        // The last argument is one extension given as OID=value.
        String csr = model.generateCSR(keyType, user, "1234", "CN=" + user + ",O=Quatetix,C=CN", "1.2.3.4=hello");

        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(csr));
        assertEquals("CN=" + user + ",O=Quatetix,C=CN", request.getSubject().toString());
        // The request must carry a valid self-signature under the key inside it, checked with the
        // BouncyCastle provider.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder()
                .setProvider(new BouncyCastleProvider()).build(request.getSubjectPublicKeyInfo())));
        // Reads the first extensionRequest attribute; the extension OID given above must be in it.
        Extensions extensions = Extensions.getInstance(request.getAttributes(
                PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        assertTrue(extensions.getExtension(new ASN1ObjectIdentifier("1.2.3.4")) != null);
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        // A wrong secret is refused with NOT_AUTHORISED, so generateKey reaches the service.
        assertFails(StandInServer.NOT_AUTHORISED, () -> model("wrong").generateKey(keyType, user, "1234", null));
        // Signing before any key exists fails with KEY_NOT_FOUND.
        assertFails(SyncMobileShieldException.KEY_NOT_FOUND, () -> model.sign(keyType, user, "1234", MESSAGE));
        if (!"SM2".equals(alg)) {
            // A 512-bit RSA key is refused with PARAM_ERROR; SM2 takes no size, so the check is
            // skipped for it.
            assertFails(SyncMobileShieldException.PARAM_ERROR, () -> model.generateKey(512, user, "1234", null));
        }
    }
}
