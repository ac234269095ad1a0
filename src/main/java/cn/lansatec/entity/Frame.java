/*
 * Plain mutable holder for a frame's mode, data bytes and quality score, with no checks on any
 * value.
 */
package cn.lansatec.entity;

// 应用帧类
public class Frame
{
    // 帧数据类型
    private int mode;
    // 数据
    private byte[] alignData;
    // 质量分
    private float score;

    // 获取帧数据类型
    public int getMode() {
        return mode;
    }
    // 设置帧数据类型
    public void setMode(int mode) {
        this.mode = mode;
    }
    // 获取原始数据
    public byte[] getAlignData() {
        return alignData;
    }
    // 设置原始数据
    public void setAlignData(byte[] alignData) {
        // Keeps the caller's array itself, not a copy.
        this.alignData = alignData;
    }
    // 获取质量分
    public float getScore() {
        return score;
    }
    // 设置质量分
    public void setScore(float score) {
        this.score = score;
    }
}
