package cn.lansatec.jni;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN, not the vendor's engine (stubs/): the native bank-card engine can't be had, so this Java class takes
 * its place in the build. It can't read embossed digits: it reads the card number from a barcode in the camera
 * frame (NV21, or plain grey of width*height) with ZXing, checks it with the Luhn rule, and takes the bank, card
 * name and card type from the number's issuer prefix in a small table of its own.
 * card_recog_ret: 0 recognised, -1 no readable number, -2 handle never created or released, -3 check digit wrong.
 */
public class NativeBankCard
{
    private static final Set<Long> HANDLES = ConcurrentHashMap.newKeySet();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    // 发卡行前缀：银行、卡名称、卡类型
    private static final String[][] ISSUERS = {
            {"622202", "中国工商银行", "牡丹灵通卡", "借记卡"},
            {"622848", "中国农业银行", "金穗借记卡", "借记卡"},
            {"622575", "招商银行", "招商银行信用卡", "信用卡"},
    };

    // 初始化识别引擎，返回句柄
    public long initBankCard(String modelPath)
    {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.add(handle);
        return handle;
    }

    public void unInitBankCard(long handle)
    {
        HANDLES.remove(handle);
    }

    public String getBankCardVersion()
    {
        return "BankCard stand-in 1.0 (ZXing barcode)";
    }

    public HashMap<String, Object> recogBankCard(long handle, byte[] imageData, int width, int height, int faceNum)
    {
        HashMap<String, Object> result = new HashMap<>();
        if (!HANDLES.contains(handle))
        {
            result.put("card_recog_ret", -2);
            return result;
        }
        String number;
        try
        {
            number = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(imageData, width, height, 0, 0, width, height, false)))).getText();
        }
        catch (NotFoundException e)
        {
            result.put("card_recog_ret", -1);
            return result;
        }
        if (!number.matches("\\d{12,19}") || !luhn(number))
        {
            result.put("card_recog_ret", -3);
            return result;
        }
        String[] issuer = {"", "未知银行", "", "未知"};
        for (String[] row : ISSUERS)
        {
            if (number.startsWith(row[0]))
            {
                issuer = row;
            }
        }
        result.put("card_recog_ret", 0);
        result.put("card_num", number);
        result.put("bank_name", issuer[1]);
        result.put("card_name", issuer[2]);
        result.put("card_type", issuer[3]);
        return result;
    }

    private static boolean luhn(String number)
    {
        int sum = 0;
        for (int i = 0; i < number.length(); i++)
        {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1)
            {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
