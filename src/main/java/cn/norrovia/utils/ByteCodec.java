/*
 * Base64-encodes and decodes byte arrays with the basic java.util.Base64 codec; invalid input
 * makes decode throw IllegalArgumentException.
 */
package cn.norrovia.utils;

import java.util.Base64;

/**
 * 云存档协议中存档数据的编码: Base64, 不换行; 解码时不接受字母表以外的字节
 */
public class ByteCodec {
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }
}
