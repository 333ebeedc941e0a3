/*
 * Creates and checks verify codes for container data with MD5. create writes each of the 16 digest
 * bytes as a random letter followed by the byte's signed decimal value, so the same data gives a
 * different code each time. check first accepts a code equal to MD5Assistant.getMD5 of the data,
 * then falls back to splitting the code on letters and comparing each number with the recomputed
 * digest byte.
 */
package com.quavatix.util.trans.check;

import com.quavatix.util.trans.Container;
import com.quavatix.util.trans.MD5Assistant;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class ValidateImpl implements Validater {

    @Override
	public boolean check(Container container) {
    	// 先尝试按普通MD5字符串校验
    	try {
    		String verify =  container.getVerify();
    		// A missing or empty code fails at once, before the fallback is tried.
    		if(verify == null || "".equals(verify))return false; //$NON-NLS-1$
    		String md5Code = MD5Assistant.getMD5(container.getData());
    		if (verify.equals(md5Code)) {
    			return true;
    		}
		} catch (Throwable e) {
		}

        // 校验码格式: 每个摘要字节前带一个随机字母
        List<String> list = new ArrayList<String>();
        try {
            // Example: "a12Q-5" splits into "", "12" and "-5"; the leading empty piece is dropped,
            // leaving 12 and -5 in order.
            String[] string_md5 = container.getVerify().split("[A-Za-z]"); //$NON-NLS-1$
            for (String tmp : string_md5) {
                if (tmp != null && !tmp.equals("")) //$NON-NLS-1$
                    list.add(tmp);
            }
        } catch (Exception e) {
            throw new RuntimeException("verify is null or wrong!"); //$NON-NLS-1$
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
            byte[] digest_md5 = md.digest(container.getData().getBytes("UTF-8")); //$NON-NLS-1$
            for (int i = 0; i < digest_md5.length; i++) {
                // Fewer than 16 pieces makes list.get throw, which surfaces as a RuntimeException
                // rather than false; extra pieces past 16 are ignored.
                if (digest_md5[i] != Byte.parseByte(list.get(i))) {
                    return false;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
	public String create(String data) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
            Random random = new Random();
            byte[] digest_md5 = md.digest(data.getBytes("UTF-8")); //$NON-NLS-1$
            for (byte tmp : digest_md5) {
                // Integer.toString of a signed byte gives -128 to 127, so a number may carry a
                // minus sign, which the letter split keeps intact.
                stringBuilder.append(String.valueOf(CHAR_DICT[random.nextInt(CHAR_DICT.length)]) + Integer.toString(tmp));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return stringBuilder.toString();
    }

    protected ValidateImpl() {
    }

}
