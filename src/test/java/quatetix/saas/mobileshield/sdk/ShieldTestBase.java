package quatetix.saas.mobileshield.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import standin.StandInServer;

/** Starts the service stand-in once and points the SDK's setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShieldTestBase {

    protected static final String APP_ID = "app-1";
    protected static final String SECRET = "secret-1";
    protected static final StandInServer SERVER = start();

    protected Context context;

    private static StandInServer start() {
        try {
            return new StandInServer(0, APP_ID + ":" + SECRET + ":" + "cn.com.torromex.app_upgrade");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void pointAtStandIn() {
        AddressConfig.post_url = SERVER.shieldUrl();
        context = RuntimeEnvironment.getApplication();
    }

    /** A self-signed RSA certificate, Base64 DER. */
    protected static String selfSignedCertificate(String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        Date now = new Date();
        return Base64.getEncoder().encodeToString(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
                new Date(now.getTime() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded());
    }

    public interface Call {
        void run() throws Exception;
    }

    /** The call fails with a SyncMobileShieldException of that code, or an exception of that message. */
    protected static void assertFails(String codeOrMessage, Call call) {
        try {
            call.run();
            fail("expected " + codeOrMessage);
        } catch (SyncMobileShieldException e) {
            assertEquals(codeOrMessage, e.getErrorCode());
        } catch (Exception e) {
            assertEquals(codeOrMessage, e.getMessage());
        }
    }
}
