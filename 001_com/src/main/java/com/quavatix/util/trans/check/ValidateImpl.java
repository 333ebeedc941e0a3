package com.quavatix.util.trans.check;

import com.quavatix.util.trans.Container;
import com.quavatix.util.trans.MD5Assistant;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class ValidateImpl implements Validater {

	protected ValidateImpl() {}

	@Override
	public boolean check(Container container){
		
		try {
			String verify = container.getVerify();
			if (verify == null || "".equals(verify)) {
				return false;
			}
			
			String md5Code = MD5Assistant.getMD5(container.getData());
			if (verify.equals(md5Code)) {
				return true;
			}
		} catch (Throwable e) {

		}
		
		List<String> list=new ArrayList<String>();
		try {
			
			String[] string_md5=container.getVerify().split("[A-Za-z]");
			for (String tmp:string_md5) {
				if (tmp!=null&&!tmp.equals("")) {
					list.add(tmp);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("verify is null or wrong!");
		}
		try {
			MessageDigest digest=MessageDigest.getInstance("MD5");
			byte[] digest_md5=digest.digest(container.getData().getBytes("UTF-8"));
			for (int i = 0; i < digest_md5.length; i++) {
				if (digest_md5[i]!=Byte.parseByte(list.get(i))) {
					return false;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	@Override
	public String create(String json){

		StringBuilder stringBuilder=new StringBuilder();
		try {
			MessageDigest digest=MessageDigest.getInstance("MD5");
			Random random=new Random();
			byte[] tmp=digest.digest(json.getBytes("UTF-8"));
			for (byte b:tmp) {
				stringBuilder.append(new StringBuilder().append(CHAR_DICT[random.nextInt(CHAR_DICT.length)]).append(Integer.toString(b)).toString());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return stringBuilder.toString();
	}
}
