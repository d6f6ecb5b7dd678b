package cn.norrovia.utils;

import android.util.Base64;

/**
 * 云存档协议中存档数据的编码: Base64, 不换行
 */
public class ByteCodec {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
