package com.quavatix.util.trans.io;

import com.google.gson.Gson;
import com.quavatix.util.trans.Container;
import com.quavatix.util.trans.ContainerKit;
import com.quavatix.util.trans.check.ValidateFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

public abstract class ContainerIOImpl implements ContainerIO {
	
	private static final Gson gson=new Gson();
	
	protected ContainerIOImpl(){
		
	}

	@Override
	public Container write(URL url, Container container){
		return write(url, container, 0);
	}

	@Override
	public Container write(URL url,Container container, int timeOutMiSec){
		OutputStream osm = null;
		InputStream ism = null;
		OutputStreamWriter osw = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		Container tmp;
		try {
			URLConnection con = url.openConnection();
			con.setRequestProperty("content-type", "application/json");
			if (timeOutMiSec > 0) {
				con.setConnectTimeout(timeOutMiSec);
			}
			con.setDoInput(true);
			con.setDoOutput(true);
			con.connect();
			osm = con.getOutputStream();
			osw = new OutputStreamWriter(osm, "UTF-8");
			BufferedWriter bw = new BufferedWriter(osw);
			gson.toJson(container, bw);
			osw.flush();
			bw.flush();
			ism = con.getInputStream();
			isr = new InputStreamReader(ism, "UTF-8");
			br = new BufferedReader(isr);
			tmp=read(br);
			if (!ValidateFactory.getValidater().check(tmp)) {
				tmp=ContainerKit.me().create(null,-1,"Container data is error!");
			}
		} catch (SocketException e) {
			e.printStackTrace();
			tmp = ContainerKit.me().create(null, -1, "通信层连接超时");
		} catch (Throwable e) {
			e.printStackTrace();
			tmp = ContainerKit.me().create(null, -1, "通信层传输失败");
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					return ContainerKit.me().create(null, -1, e.toString());
				}
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					return ContainerKit.me().create(null, -1, e.toString());
				}
			}
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
					return ContainerKit.me().create(null, -1, e.toString());
				}
			}
			if (osm != null) {
				try {
					osm.close();
				} catch (IOException e) {
					return ContainerKit.me().create(null, -1, e.toString());
				}
			}
			if (ism != null) {
				try {
					ism.close();
				} catch (IOException e) {
					return ContainerKit.me().create(null, -1, e.toString());
				}
			}
		}
		return tmp;
	}

	@Override
	public Container write(String url,Container container) {
		return write(url, container, 0);
	}

	@Override
	public Container write(String url, Container container, int timeOutMiSec){
		Container container1;
		try {
			container1=write(new URL(url), container,timeOutMiSec);
		} catch (Exception e) {
			container1=ContainerKit.me().create(null,-1,e.toString());
		}
		return container1;
	}

	public Container write(OutputStreamWriter writer,Container container){
		Container container1;
		try {
			writer.flush();
			gson.toJson(container, writer);
			container1=ContainerKit.me().create(null,"write sucess");
		} catch (Throwable e) {
			container1=ContainerKit.me().create(null, -1, e.toString());
		}
		return container1;
	}

	@Override
	public Container read(BufferedReader reader) {
		Container container;
		try {
			container=gson.fromJson(reader,Container.class);
			if (container != null) {
				if (!ValidateFactory.getValidater().check(container)) {
					container=ContainerKit.me().create(null, -1, "数据传输失败");
				}
			} else {
				container=ContainerKit.me().create(null, -1, "网络通信失败");
			}
		} catch (Throwable e) {
			container=ContainerKit.me().create(null, -1, e.toString());
		}
		return container;
	}
}
