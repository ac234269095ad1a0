/*
 * Drives SyncPostModelimpl against the StandInServer: user registration, recording and reading
 * certificates, deleting keys, sign lists and refusals. setUp builds a fresh client with the base
 * class's APP_ID and SECRET. Logins are distinct per test, so records left by other tests don't
 * clash.
 */
package quatetix.saas.mobileshield.sdk.postinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.ShieldTestBase;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.InfoBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.sync.define.SyncPostModelimpl;
import standin.StandInServer;

public class SyncPostModelimplTest extends ShieldTestBase {

    private SyncPostModelimpl post;

    @Before
    public void setUp() {
        post = new SyncPostModelimpl(context, APP_ID, SECRET);
    }

    @Test
    public void registerThenCanRegisterUserRefusesThatLoginId() throws Exception {
        // No exception means the login is free.
        post.canRegisterUser("reg-alice");
        post.register("reg-alice", "pwd", "Company", "13800000000", "a@example.com");

        // Once registered, both the check and a second registration fail with USER_EXISTS,
        // whatever the other fields are.
        assertFails(StandInServer.USER_EXISTS, () -> post.canRegisterUser("reg-alice"));
        assertFails(StandInServer.USER_EXISTS, () -> post.register("reg-alice", "p", "C", "1", "e"));
        // Refusing one login leaves other logins free.
        post.canRegisterUser("reg-bob");
    }

    @Test
    public void recordCertThenGetCertAndCertInfoReturnThem() throws Exception {
        String aliceCert = selfSignedCertificate("CN=alice");
        String bobCert = selfSignedCertificate("CN=bob");
        // Arguments: login, key length, algorithm, status, encryption cert, signing cert,
        // encrypted key; the null optional fields in the second call are accepted.
        post.recordCert("cert-alice", 256, "SM2", 1, "enc-a", aliceCert, "encKey-a");
        post.recordCert("cert-bob", 2048, "RSA", 2, null, bobCert, null);

        CertInfoDataBean alice = post.getCert("cert-alice", 256, "SM2");
        assertEquals(aliceCert, alice.signCert);
        assertEquals("enc-a", alice.encCert);
        assertEquals("encKey-a", alice.encPrivate);
        // The status recorded as 1 is returned as the string "1".
        assertEquals("1", alice.certStatus);
        assertEquals(bobCert, post.getCert("cert-bob", 2048, "RSA").signCert);
        // Records are found by login, length and algorithm together, so the right login with
        // length 1024 is NOT_FOUND.
        assertFails(StandInServer.NOT_FOUND, () -> post.getCert("cert-bob", 1024, "RSA"));

        CertBaseDataBean info = post.getCertInfo("cert-bob", 2048, "RSA");
        // The subject is read out of the recorded signing certificate.
        assertEquals("CN=bob", info.subject);
        assertEquals("2", info.certStatus);
    }

    @Test
    public void deleteKeyThenGetInfoShowsNoKey() throws Exception {
        post.recordCert("del-alice", 1024, "RSA", 1, null, selfSignedCertificate("CN=a"), null);
        // One login holds two keys, told apart by length and algorithm.
        post.recordCert("del-alice", 256, "SM2", 1, null, selfSignedCertificate("CN=a"), null);
        InfoBaseDataBean before = post.getInfo("del-alice", 1024, "RSA");
        assertTrue(before.keyExist);
        // The type string joins the algorithm and the length.
        assertEquals("RSA1024", before.type);

        post.deleteKey("del-alice", 1024, "RSA");

        assertFalse(post.getInfo("del-alice", 1024, "RSA").keyExist);
        // Deleting one key leaves the other key of the same login.
        assertTrue(post.getInfo("del-alice", 256, "SM2").keyExist);
    }

    @Test
    public void getSignInfoListOfUserWithoutSignsIsEmpty() throws Exception {
        // An unknown user gets an empty list, not an error.
        assertTrue(post.getSignInfoList("nobody").signList.isEmpty());
    }

    @Test
    public void mistakesAreRefused() {
        // An empty login and a null email are both refused as empty parameters.
        assertFails("parameterIsEmptyOrNull", () -> post.getInfo("", 256, "SM2"));
        assertFails("parameterIsEmptyOrNull", () -> post.register("u", "p", "c", "1", null));
        // The expected message starts with a space, and unsupported algorithms fail with it.
        assertFails(" algType :DSA does not support.", () -> post.getCert("u", 1024, "DSA"));
        // The length must fit the algorithm; RSA with 512 fails.
        assertFails("algorithm length:512 and algType:RSA does not match.", () -> post.deleteKey("u", 512, "RSA"));
        SyncPostModelimpl wrongSecret = new SyncPostModelimpl(context, APP_ID, "wrong");
        assertFails(StandInServer.NOT_AUTHORISED, () -> wrongSecret.canRegisterUser("someone"));
        // A static assignment, so clients made later in this process use the new URL; requests to
        // it must end in NETWORK_ERROR.
        AddressConfig.post_url = SERVER.upgradeUrl();
        assertFails(SyncMobileShieldException.NETWORK_ERROR, () -> new SyncPostModelimpl(context, APP_ID, SECRET).canRegisterUser("someone"));
    }
}
