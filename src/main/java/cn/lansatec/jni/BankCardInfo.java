/*
 * Carries one bank card recognition result: names, number, type and image path as text, plus image
 * bounds, size and JPEG bytes, and can be passed between Android components as a Parcelable.
 */
package cn.lansatec.jni;

import android.os.Parcel;
import android.os.Parcelable;

//银行卡OCR信息
public class BankCardInfo implements Parcelable
{
    public String bankName;         //银行名称
    public String cardName;         //卡名称
    public String cardNum;          //卡号
    public String cardType;         //卡类型
    public String cardImageFilePath;//图片存储路径

    //图像位置
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;               //图像宽度
    public int height;              //图像高度

    //jpg数据
    public byte[] jpgdata;

    public BankCardInfo() {}

    public BankCardInfo(String cardNum, String bankName, String cardName, String cardType, String cardImageFilePath)
    {
        this.cardNum = cardNum;
        this.bankName = bankName;
        this.cardName = cardName;
        this.cardType = cardType;
        this.cardImageFilePath = cardImageFilePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNum);
        dest.writeString(bankName);
        dest.writeString(cardName);
        dest.writeString(cardType);
        dest.writeString(cardImageFilePath);
    }

    /**
     * Android uses this factory to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<BankCardInfo> CREATOR = new Creator<BankCardInfo>() {
        @Override
        public BankCardInfo createFromParcel(Parcel in) {
            return new BankCardInfo(in);
        }

        @Override
        public BankCardInfo[] newArray(int size) {
            return new BankCardInfo[size];
        }
    };

    protected BankCardInfo(Parcel in) {
        cardNum = in.readString();
        bankName = in.readString();
        cardName = in.readString();
        cardType = in.readString();
        cardImageFilePath = in.readString();
    }
}
