/*
 * Computes a file's CRC-32 as an eight-character hex string by reading the file in fixed-size
 * chunks through a table-driven, bit-reflected CRC. The static block fills the 256-entry table
 * once, when the class loads. calculateCRC32 folds each chunk into the running value. getFileCRC32
 * applies the standard starting value and final inversion, then formats the result.
 */
package com.cytedor.downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class HashUtil {
    /**
     * Bit-reversed CRC-32 polynomial, which matches the right-shifting,
     * least-significant-bit-first loop below.
     */
    private static final int POLYNOMIAL = 0xEDB88320;
    private static final int[] TABLE = new int[256];
    
    // 初始化CRC32查找表
    static {
        for (int i = 0; i < TABLE.length; i++) {
            int value = i;
            for (int j = 0; j < 8; j++) {
                if ((value & 1) == 1) {
                    value = (value >>> 1) ^ POLYNOMIAL;
                } else {
                    value = value >>> 1;
                }
            }
            TABLE[i] = value;
        }
    }
    
    /**
     * 计算字节数组的CRC32值
     *
     * @param data    要计算CRC32的字节数组
     * @param offset  数组的起始偏移量
     * @param length  要计算CRC32的数据长度
     * @param crc     初始CRC32值（通常为0xFFFFFFFF）
     * @return 计算得到的CRC32值
     */
    private static int calculateCRC32(byte[] data, int offset, int length, int crc) {
        for (int i = offset; i < offset + length; i++) {
            // The XOR sign-extends the byte, so masking with 0xFF is what keeps the table index
            // within 0 to 255.
            crc = (crc >>> 8) ^ TABLE[(crc ^ data[i]) & 0xFF];
        }
        return crc;
    }
    
    /**
     * 获取文件的CRC32值
     *
     * @param file 要计算CRC32的文件
     * @return 计算得到的CRC32值（字节数组的表示）
     * @throws IOException 如果读取文件时发生错误
     */
    public static String getFileCRC32(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            int crc = 0xFFFFFFFF;
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                crc = calculateCRC32(buffer, 0, bytesRead, crc);
            }
            // For an empty file the value stays 0xFFFFFFFF and inverts to 0, which gives
            // "00000000".
            crc = ~crc;
            byte[] result = new byte[4];
            // Bytes are written low byte first, so a CRC of 0xCBF43926 prints as "2639f4cb", not
            // in the usual big-endian form.
            result[0] = (byte) (crc & 0xFF);
            result[1] = (byte) ((crc >> 8) & 0xFF);
            result[2] = (byte) ((crc >> 16) & 0xFF);
            result[3] = (byte) ((crc >> 24) & 0xFF);
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                String hex = Integer.toHexString(0xFF & result[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        }
    }

    private static final int BUFFER_SIZE = 8192;
}
