/*
 * Wraps the native bank card recognizer in a lazily built singleton: createBankCardRecog stores a
 * handle in mHandleRecog, doBankCardRecog recognizes one image with it and fills a BankCardInfo,
 * and destroyBankCardRecog frees it, so creation must come before recognition.
 */
package cn.lansatec.jni;

import android.content.Context;
import android.util.Log;

import cn.lansatec.Utils;

import java.util.HashMap;

public class BankCardRecog extends BankCardOCR
{
    private static volatile BankCardRecog bankCardRecog;
    private static volatile NativeBankCard nativeBankCard;
    long mHandleRecog = 0;

    /**
     * Double-checked locking on volatile fields; the native binding is checked on its own, so it
     * is still created when the instance already exists.
     */
    public static BankCardRecog getInstance()
    {
        if (null == bankCardRecog)
        {
            synchronized (BankCardRecog.class)
            {
                if (null == bankCardRecog)
                {
                    bankCardRecog = new BankCardRecog();
                }
            }
        }

        if (null == nativeBankCard)
        {
            synchronized (BankCardRecog.class)
            {
                if (null == nativeBankCard)
                {
                    nativeBankCard = new NativeBankCard();
                }
            }
        }

        return bankCardRecog;
    }

    public long createBankCardRecog(Context context, String ocKey, String modelPath)
    {
        mHandleRecog = createCardHandle(context, modelPath);
        return mHandleRecog;
    }

    /**
     * Releases the stored native handle only when it is set and then zeroes it, but passes the
     * argument, not the stored handle, to destroyCardHandle.
     */
    public int destroyBankCardRecog(int handleRecog)
    {
        if (0 != mHandleRecog)
        {
            nativeBankCard.unInitBankCard(mHandleRecog);
            mHandleRecog = 0;
        }

        return destroyCardHandle(handleRecog);
    }

    public static String getCardRecogVersion()
    {
        // Called only so that nativeBankCard exists before it is used.
        getInstance();
        return nativeBankCard.getBankCardVersion();
    }

    public int doBankCardRecog(int cmd, int subCmd, byte[] imageData, int width, int height, int faceNum, BankCardInfo bankCardInfo)
    {
        HashMap<String, Object> map = nativeBankCard.recogBankCard(mHandleRecog, imageData, width, height, faceNum);
        int iRet = Utils.getIntVal(map.get("card_recog_ret"), -1);
        // Any non-zero code, including the -1 fallback handed to Utils.getIntVal, returns early
        // without touching bankCardInfo.
        if (iRet != 0)
        {
            Log.e("doWork", "失败：银行卡信息识别");
            return iRet;
        }

        String bankName = (String)map.get("bank_name");
        String cardName = (String)map.get("card_name");
        String cardType = (String)map.get("card_type");
        String cardNum = (String)map.get("card_num");

        Log.i("here",String.valueOf(bankName));

        // A null bankCardInfo is allowed; only the four strings are filled, and the image fields
        // keep whatever they held.
        if (null != bankCardInfo)
        {
            bankCardInfo.bankName = bankName;
            bankCardInfo.cardName = cardName;
            bankCardInfo.cardNum = cardNum;
            bankCardInfo.cardType = cardType;
        }

        return iRet;
    }
}
