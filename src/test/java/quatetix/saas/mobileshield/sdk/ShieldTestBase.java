/*
 * Shared base for the SDK's Robolectric tests. One StandInServer is started when the class is
 * initialised. Before every test, the static AddressConfig.post_url is pointed at that server and
 * the application context is captured. Subclasses build their models in their own @Before methods,
 * which JUnit runs after this one, so context is already set. run turns the SDK's listener
 * callbacks into a blocking call: it idles the main looper until a Result is marked done.
 * certificate builds X.509 test certificates, all signed by the single RSA ISSUER key.
 */
package quatetix.saas.mobileshield.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import quatetix.saas.mobileshield.sdk.business.listener.BXBatchEncKeyDecListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseCertListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.listener.BatchSignListener;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import standin.StandInServer;

/** Starts the service stand-in once and points the SDK's setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShieldTestBase {

    /**
     * Credentials the models are built with. start joins them with a package name into the string
     * StandInServer starts from, and the tests that use another secret expect NOT_AUTHORISED.
     */
    protected static final String APP_ID = "app-1";
    protected static final String SECRET = "secret-1";
    /**
     * Initialised once, when the class loads, so every test in a subclass talks to this same
     * server; the tests keep their keys apart with random UUID user names.
     */
    protected static final StandInServer SERVER = start();

    protected Context context;

    private static StandInServer start() {
        // A static initialiser cannot throw checked exceptions, so any failure is rethrown
        // unchecked and breaks class loading rather than a single test.
        try {
            return new StandInServer(0, APP_ID + ":" + SECRET + ":" + "cn.com.torromex.app_upgrade");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void pointAtStandIn() {
        // post_url is a static field, so it is set again before every test to keep it pointed at
        // SERVER whatever an earlier test left there.
        AddressConfig.post_url = SERVER.shieldUrl();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Signs every certificate that certificate() makes, whatever the subject key type. Static
     * initialisers run in textual order, so this key is generated after SERVER has started.
     */
    protected static final KeyPair ISSUER = rsaKeyPair(1024);

    /**
     * Generates a fresh RSA pair of the given size in bits, such as 1024 for ISSUER, and wraps
     * checked failures so it can be called from static initialisers.
     */
    protected static KeyPair rsaKeyPair(int length) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(length);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An RSA certificate for a new key, Base64 DER. */
    protected static String selfSignedCertificate(String subject) throws Exception {
        return certificate(subject, "RSA", Base64.getEncoder().encodeToString(rsaKeyPair(1024).getPublic().getEncoded()));
    }

    /** A certificate, Base64 DER, for an SDK public key: SM2 64 bytes X||Y, or RSA X.509. */
    protected static String certificate(String subject, String alg, String publicKey) throws Exception {
        // publicKey is Base64: for SM2 it decodes to 64 bytes X||Y; for anything else it decodes
        // to a whole SubjectPublicKeyInfo DER structure, which is used as it is.
        byte[] key = Base64.getDecoder().decode(publicKey);
        // For SM2 the byte 0x04 is put in front, which makes the 65-byte uncompressed point that
        // id_ecPublicKey on the sm2p256v1 curve expects.
        SubjectPublicKeyInfo info = "SM2".equals(alg)
                ? new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1), Arrays.prepend(key, (byte) 4))
                : SubjectPublicKeyInfo.getInstance(key);
        // Issuer CN=Test CA, serial 1, valid from now for 86400000 ms, which is one day, and
        // signed SHA256withRSA with ISSUER's private key, so an SM2 subject key still gets an RSA
        // signature.
        Date now = new Date();
        return Base64.getEncoder().encodeToString(new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.ONE,
                now, new Date(now.getTime() + 86400000L), new X500Name(subject), info)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ISSUER.getPrivate())).getEncoded());
    }

    /**
     * The body of an asynchronous SDK call; it receives the Result to pass in as the listener.
     */
    public interface Async {
        void call(Result result) throws Exception;
    }

    /** Makes an async call and idles the main looper until its listener is told. */
    protected static Result run(Async call) throws Exception {
        Result result = new Result();
        call.call(result);
        // Gives up after 60 seconds. fail throws an AssertionError, so a listener that is never
        // called fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 60000;
        while (!result.done) {
            // Runs whatever has been posted to the main looper, which is where the tests take the
            // SDK's callbacks from.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer");
            }
            // A short sleep between polls lets work on other threads move on before the looper is
            // idled again.
            Thread.sleep(2);
        }
        return result;
    }

    /** What a listener of any of the four kinds was told. */
    protected static class Result implements BaseListener, BatchSignListener, BaseCertListener, BXBatchEncKeyDecListener {
        /**
         * Set by every callback; run polls it to know the call has finished.
         */
        boolean done;
        /**
         * Holds the String or List<String> of a success, or the message of an error.
         */
        Object value;
        /**
         * Null unless onError was called; tests read it directly to check that a call was refused.
         */
        public String errorCode;

        @Override
        public void onSuccess(String result) {
            value = result;
            done = true;
        }

        @Override
        public void onSuccess(List<String> result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(String code, String message) {
            errorCode = code;
            value = message;
            done = true;
        }

        /**
         * Fails the test with the error code and message if the call reported an error, so a
         * chained .text() both checks for success and unwraps the answer.
         */
        public String text() {
            assertNull(errorCode + " " + value, errorCode);
            return (String) value;
        }

        /**
         * The unchecked cast is valid only for calls that answer through onSuccess(List).
         */
        @SuppressWarnings("unchecked")
        public List<String> list() {
            assertNull(errorCode + " " + value, errorCode);
            return (List<String>) value;
        }
    }

    /**
     * A synchronous call that may throw, used with assertFails.
     */
    public interface Call {
        void run() throws Exception;
    }

    /** The call fails with a SyncMobileShieldException of that code, or an exception of that message. */
    protected static void assertFails(String codeOrMessage, Call call) {
        try {
            call.run();
            // fail throws AssertionError, which is an Error, so neither catch below swallows it
            // and a call that returns normally fails the test.
            fail("expected " + codeOrMessage);
        } catch (SyncMobileShieldException e) {
            assertEquals(codeOrMessage, e.getErrorCode());
        } catch (Exception e) {
            assertEquals(codeOrMessage, e.getMessage());
        }
    }
}
