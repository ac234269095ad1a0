/*
 * Runs one Robolectric test that drives the library end to end against a local StandInServer. It
 * covers SM2 key generation, SM3 hashing, signing and server-side verification through the
 * blocking model, then certificate issuance through the callback model. It then runs an upgrade
 * check that ends in a dialog, and bank card recognition on a barcode drawn into a grayscale
 * frame. The steps share the server, the application context and AddressConfig.post_url.
 * Asynchronous results are awaited with waitUntil, which keeps running the paused main looper,
 * because listener callbacks and the dialog are posted there.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.com.torromex.app_upgrade.AppUpgrade;
import cn.com.torromex.app_upgrade.R;
import cn.lansatec.jni.BankCardInfo;
import cn.lansatec.jni.BankCardRecog;
import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.sync.define.SyncBusinessModelSM2impl;
import standin.StandInServer;

/** The README's example: the library used as an app would, under Robolectric, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Port 0, plus one colon-joined string made of the app id and secret used by the shield
        // models below and the package name.
        StandInServer server = new StandInServer(0, "demo-app:demo-secret:cn.com.torromex.app_upgrade");
        // Points the shield models at this server; it is set before any of them is created.
        AddressConfig.post_url = server.shieldUrl();
        Context context = RuntimeEnvironment.getApplication();

        SyncBusinessModelSM2impl shield = new SyncBusinessModelSM2impl(context, "demo-app", "demo-secret");
        // The same user and secret "1234" are reused below for signing and for certificate
        // issuance.
        System.out.println("SM2 public key of alice: " + shield.generateKey(0, "alice", "1234", null));
        // The message is hashed first, and the digest, not the text, is what gets signed and
        // verified.
        byte[] digest = shield.SM3Data("transfer 100 to bob".getBytes(StandardCharsets.UTF_8));
        String signature = shield.sign(0, "alice", "1234", digest);
        System.out.println("signature: " + signature);
        System.out.println("the service verifies it: " + shield.serverVerify(0, "alice", digest, signature));

        // One-element array, so the anonymous listener can store its result through a captured,
        // effectively final local.
        String[] cert = new String[1];
        // Asynchronous: both callbacks fill cert[0], so the wait below ends on an error as well as
        // on success.
        new BusinessModelSM2impl(context, "demo-app", "demo-secret").genCert(0, "alice", "1234", new BaseListener() {
            public void onSuccess(String result) {
                cert[0] = result;
            }

            public void onError(String errorCode, String errorMsg) {
                cert[0] = errorCode + " " + errorMsg;
            }
        });
        waitUntil(() -> cert[0] != null);
        // The success result is Base64 DER, decoded into a certificate to print its subject and
        // issuer.
        X509CertificateHolder holder = new X509CertificateHolder(Base64.getDecoder().decode(cert[0]));
        System.out.println("certificate subject: " + holder.getSubject() + ", issuer: " + holder.getIssuer());

        // Publishes version 2.0 for app key demo, newer than the 1.0 reported in the parameters
        // below.
        server.publishApp("demo", "2.0", "faster signing", 2, new byte[]{'P', 'K'}, false, null);
        // A real created, started and resumed Activity hosts the upgrade dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> params = new HashMap<>();
        params.put("appKey", "demo");
        params.put("appVersion", "1.0");
        new AppUpgrade().checkVersion(activity, server.upgradeUrl(), params);
        // The dialog is shown from the main looper, so the wait idles that looper.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("upgrade dialog: " + ((TextView) dialog.findViewById(R.id.upgrade_title)).getText());

        int width = 640;
        int height = 200;
        BitMatrix barcode = new Code128Writer().encode("6222020200112233446", BarcodeFormat.CODE_128, width, height);
        // One byte per pixel, 640 × 200 = 128000 bytes; set modules become 0 (black) and all
        // others 255.
        byte[] frame = new byte[width * height];
        for (int i = 0; i < frame.length; i++) {
            // Row-major indexing: i = 641 maps to x = 641 % 640 = 1 and y = 641 / 640 = 1.
            frame[i] = (byte) (barcode.get(i % width, i / width) ? 0 : 255);
        }
        BankCardRecog recog = BankCardRecog.getInstance();
        // The recognizer is initialised before any frame is passed in.
        recog.createBankCardRecog(context, "demo-key", "model");
        BankCardInfo info = new BankCardInfo();
        int ret = recog.doBankCardRecog(0, 0, frame, width, height, 1, info);
        System.out.println("bank card: ret " + ret + ", " + info.cardNum + ", " + info.bankName + ", "
                + info.cardName + ", " + info.cardType);
        server.stop();
    }

    /**
     * Idles the main looper so posted work runs, then sleeps 5 ms so background threads can
     * progress; it loops with no time limit.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
