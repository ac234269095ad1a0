/*
 * Drives BankCardRecog through create, recognise and destroy, as an app would, on grey frames that
 * carry a card number as a Code 128 barcode. The tests check the result codes for success, an
 * unreadable frame, a rejected number and a destroyed recogniser. BankCardInfo is checked for the
 * fields recognition fills in and for a Parcel round trip.
 */
package cn.lansatec.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** BankCardRecog as an app calls it, on frames the test draws. */
@RunWith(RobolectricTestRunner.class)
public class BankCardRecogTest {

    static final int WIDTH = 640;
    static final int HEIGHT = 200;

    /** A grey frame holding the number as a barcode. */
    public static byte[] frame(String number) {
        // Renders the barcode at WIDTH by HEIGHT. Each set module becomes 0 (black) and every
        // other pixel 255 (white), one byte per pixel in row-major order, so pixel (3, 2) lands at
        // index 2 * 640 + 3 = 1283.
        BitMatrix matrix = new Code128Writer().encode(number, BarcodeFormat.CODE_128, WIDTH, HEIGHT);
        byte[] grey = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                grey[y * WIDTH + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return grey;
    }

    @Test
    public void recognisesEachCardsNumberBankAndType() {
        BankCardRecog recog = BankCardRecog.getInstance();
        assertNotEquals(0, recog.createBankCardRecog(RuntimeEnvironment.getApplication(), "key", "model"));
        BankCardInfo icbc = new BankCardInfo();
        BankCardInfo cmb = new BankCardInfo();

        // A return of 0 means the number was recognised and the info object has been filled.
        assertEquals(0, recog.doBankCardRecog(0, 0, frame("6222020200112233446"), WIDTH, HEIGHT, 1, icbc));
        assertEquals(0, recog.doBankCardRecog(0, 0, frame("6225751234123412341"), WIDTH, HEIGHT, 1, cmb));

        assertEquals(Arrays.asList("6222020200112233446", "中国工商银行", "牡丹灵通卡", "借记卡"),
                Arrays.asList(icbc.cardNum, icbc.bankName, icbc.cardName, icbc.cardType));
        assertEquals(Arrays.asList("6225751234123412341", "招商银行", "信用卡"), Arrays.asList(cmb.cardNum, cmb.bankName, cmb.cardType));
        assertTrue(BankCardRecog.getCardRecogVersion().contains("stand-in"));
    }

    @Test
    public void unreadableFramesAndADestroyedRecogniserFail() {
        BankCardRecog recog = BankCardRecog.getInstance();
        int handle = (int) recog.createBankCardRecog(RuntimeEnvironment.getApplication(), "key", "model");
        BankCardInfo info = new BankCardInfo("1", "bank", "name", "type", null);

        // An all-zero buffer of 640 * 200 * 3 / 2 = 192000 bytes is a black frame with no barcode,
        // which gives -1.
        assertEquals(-1, recog.doBankCardRecog(0, 0, new byte[WIDTH * HEIGHT * 3 / 2], WIDTH, HEIGHT, 1, info));
        // This number differs from the accepted one only in its last digit, which breaks its Luhn
        // check: the accepted number's Luhn sum is 60 and this one's is 59. It gives -3.
        assertEquals(-3, recog.doBankCardRecog(0, 0, frame("6222020200112233445"), WIDTH, HEIGHT, 1, info));
        // Failed calls leave the fields the info object already held unchanged.
        assertEquals(Arrays.asList("1", "bank", "name", "type"), Arrays.asList(info.cardNum, info.bankName, info.cardName, info.cardType));

        assertEquals(0, recog.destroyBankCardRecog(handle));
        // After destroy, recognition returns -2, and a second destroy of the same handle returns
        // -1.
        assertEquals(-2, recog.doBankCardRecog(0, 0, frame("6222020200112233446"), WIDTH, HEIGHT, 1, info));
        assertEquals(-1, recog.destroyBankCardRecog(handle));
    }

    @Test
    public void bankCardInfoGoesThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new BankCardInfo("6228480012345678903", "中国农业银行", "金穗借记卡", "借记卡", "/sdcard/card.jpg").writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written field.
        parcel.setDataPosition(0);

        BankCardInfo back = BankCardInfo.CREATOR.createFromParcel(parcel);

        assertEquals(Arrays.asList("6228480012345678903", "中国农业银行", "金穗借记卡", "借记卡", "/sdcard/card.jpg"),
                Arrays.asList(back.cardNum, back.bankName, back.cardName, back.cardType, back.cardImageFilePath));
    }
}
