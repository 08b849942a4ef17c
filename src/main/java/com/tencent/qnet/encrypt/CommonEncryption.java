/*
 * Converts between bytes and Base64 text, makes random 16-byte keys, encrypts and decrypts strings
 * with AES, and computes CRC32 checksums. The encrypt method passes cipher bytes through
 * base64Encode, and the decrypt method undoes that with base64Decode, so text only round-trips
 * when both sides use the same key bytes. Failures are logged or printed and returned as null.
 */
package com.tencent.qnet.encrypt;

import android.util.Base64;
import android.util.Log;

import com.tencent.qnet.global.GlobalSettings;

import java.security.SecureRandom;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CommonEncryption
{
    public static String base64Encode(byte[] data)
    {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] base64Decode(String strData)
    {
        return Base64.decode(strData, Base64.DEFAULT);
    }

    public static byte[] generate128BitsKey() {
        try{
            // Fills 16 bytes from a SHA1PRNG generator, the key length AES-128 expects; any
            // exception leads to a null return below.
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            byte[] key128Bit = new byte[16];
            sr.nextBytes(key128Bit);
            return key128Bit;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * AES加密，结果为Base64字符串
     */
    public static String aes128EcbEncrypt(byte[] key,String content){
        // A key length AES rejects makes cipher.init throw, which ends in the catch and a null
        // result instead of an exception.
        try {
            // 根据传入的字节数组生成AES密钥
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            // 根据指定算法AES自成密码器
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");//java默认的则是 :PKCS5Padding
            // 初始化密码器，第一个参数为加密(Encrypt_mode)或者解密(Decrypt_mode)操作，第二个参数为使用的KEY
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // 获取加密内容的字节数组(使用默认字符集)
            byte [] byte_encode = content.getBytes();
            // 根据密码器的初始化方式--加密：将数据加密
            byte [] byte_AES = cipher.doFinal(byte_encode);
            // 将加密后的数据转换为字符串返回
            return base64Encode(byte_AES);
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "aes encode exception : " + e.getMessage());
        }

        return null;
    }

    /**
     * 解密AES加密过的字符串
     */
    public static String aes128EcbDecrypt(byte[] key, String encrypted){
        byte [] content_byte;
        try {
            // 将Base64编码的内容解码成字节数组
            content_byte = base64Decode(encrypted);
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            // 根据指定算法AES自成密码器
            Cipher cipher=Cipher.getInstance("AES/ECB/PKCS5Padding");
            // 初始化密码器，第一个参数为加密(Encrypt_mode)或者解密(Decrypt_mode)操作，第二个参数为使用的KEY
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            /*
             * 解密
             */
            byte [] byte_decode = cipher.doFinal(content_byte);
            // Decodes with the platform default charset, matching the getBytes() call in the
            // encrypt method.
            return new String(byte_decode);
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "aes decode exception : " + e.getMessage());
            return null;
        }
    }

    public static long getCrc32(String src)
    {
        // The checksum covers the default-charset bytes of src and is an unsigned 32-bit value
        // held in a long, from 0 to 4294967295.
        CRC32 crc32 = new CRC32();
        crc32.update(src.getBytes());
        return crc32.getValue();
    }
}
