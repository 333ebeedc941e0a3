/*
 * Builds Container objects whose data is always a string: a String is stored as is, any other
 * object is serialized to JSON by one shared Gson, and null becomes the constant "empty". Every
 * container built here, or updated through setData, gets a verify code computed from its data by
 * the shared validater, which ContainerIOImpl checks on receipt. getData and fromJson turn JSON
 * back into objects, wrapping any parse failure in a RuntimeException.
 */
package com.quavatix.util.trans;

import com.google.gson.Gson;
import com.quavatix.util.trans.check.ValidateFactory;

public class ContainerKit {

	public final static ContainerKit me() {
		return ME;
	}

	/**
	 * 建立容器以便传输使用
	 * @param data
	 * @param code
	 * @param message
	 * @return
	 */
	public <T> Container create(T data, int code, String message) {
		Container container = new Container();
		container.setCode(code);
		container.setMessage(message);
		if (data == null) {
			container.setData(EMPTY); //$NON-NLS-1$
		} else {
			if (data instanceof String) {
				container.setData(data.toString());
			} else {
				try {
					container.setData(gson.toJson(data));
				} catch (Exception e) {
					// A serialization failure becomes a container with code -1 and the exception
					// text; the recursion ends because null data skips serialization.
					return ContainerKit.me().create(null, -1, e.toString());
				}
			}
		}
		container.setVerify(ValidateFactory.getValidater().create(container.getData()));
		return container;
	}
	
	/**
	 * 建立容器以便传输使用（默认code=1000为正常传输）
	 * @param data
	 * @param message
	 * @return
	 */
	public <T> Container create(T data, String message) {
		return create(data, 1000, message);
	}

	public <T> T getData(Class<T> klass, Container container) {
		try {
			return fromJson(klass, container.getData());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public <T> void setData(Container container, T data) {
		if (container != null) {
			// Unlike create, a String is serialized to JSON here as well, so it is stored with
			// surrounding quotes; a null container is ignored.
			container.setData(gson.toJson(data));
			container.setVerify(ValidateFactory.getValidater().create(container.getData()));
		}
	}

	public String toJson(Container container) {
		return gson.toJson(container);
	}

	public <T> T fromJson(Class<T> klass, String json) {
		try {
			return gson.fromJson(json, klass);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private ContainerKit() {
	}

	private final static ContainerKit ME = new ContainerKit();
	private final static Gson gson = new Gson();
	/** 常量字符串,数据为null时使用 */
	private final static String EMPTY = "empty";

}
