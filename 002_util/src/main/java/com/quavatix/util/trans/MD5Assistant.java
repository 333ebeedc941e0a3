/*
 * Computes MD5 digests of a file's contents or of a string's UTF-8 bytes and returns them as
 * lowercase hex text. Both getMD5 overloads pass the raw digest to byteToHexStringSingle, and on
 * failure they print the stack trace and return null.
 */
package com.quavatix.util.trans;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Assistant {
	
	public static String getMD5(File file) {
        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            // The file is read in 2048-byte chunks, and only the first length bytes of each read
            // are hashed because the last read may be partial.
            byte[] buffer = new byte[2048];
            int length=-1;
            while ((length = fis.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            return byteToHexStringSingle(md.digest());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    public static String getMD5(String message) {
        try {
            // 生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算md5函数
            return byteToHexStringSingle(md.digest(message.getBytes("utf-8")));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static String byteToHexStringSingle(byte[] byteArray) {
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // Masking with 0xff turns a negative byte such as -1 into 255, giving "ff" rather than
            // "ffffffff".
            int value = byteArray[i] & 0xff;
            // Single-digit values get a leading zero, so 10 becomes "0a" and every byte yields
            // exactly two characters.
            if (Integer.toHexString(value).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(value));
            } else {
                md5StrBuff.append(Integer.toHexString(value));
            }
        }
        return md5StrBuff.toString();
    }
}
