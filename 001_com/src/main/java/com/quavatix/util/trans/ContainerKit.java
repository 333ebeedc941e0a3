package com.quavatix.util.trans;

import com.google.gson.Gson;
import com.quavatix.util.trans.check.ValidateFactory;

public class ContainerKit {

	private static final ContainerKit ME=new ContainerKit();
	private static final Gson gson=new Gson();

	public static ContainerKit me(){
		return ME;
	}

	private ContainerKit(){

	}

	public <T> Container create(T data,int code,String msg){
		Container container=new Container();
		container.setCode(code);
		container.setMessage(msg);

		if (data==null) {
			container.setData("empty");
		} else {
			if (data instanceof String) {
				container.setData(data.toString());
			} else {
				try {
					container.setData(gson.toJson(data));
				} catch (Exception e) {
					return me().create(null,-1,e.toString());
				}
			}
		}

		container.setVerify(ValidateFactory.getValidater().create(container.getData()));
		return container;
	}

	public <T> Container create(T data,String msg){
		return me().create(data, 1000, msg);
	}

	public <T> T getData(Class<T> klass,Container container){
		try {
			return me().fromJson(klass,container.getData());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public <T> void setData(Container container,T data){
		if (container != null) {
			container.setData(gson.toJson(data));
			container.setVerify(ValidateFactory.getValidater().create(container.getData()));
		}
	}

	public String toJson(Container container){
		return gson.toJson(container);
	}

	public <T> T fromJson(Class<T> klass,String json){
		try {
			return gson.fromJson(json, klass);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
