/*
 * Sends containers as JSON over a URL connection and reads replies back as containers, turning
 * each failure into a container with code -1 instead of throwing. The URL and String write
 * overloads all funnel into write(URL, Container, int), which posts the JSON body, parses the
 * reply through read, and checks its verify code. read also checks the verify code, so a reply
 * taken through write is checked twice. Instances come from IOFactory, since the class is abstract
 * and its constructor protected.
 */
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

	/**
	 * 请求发送容器,阻塞模式(没有设置超时)
	 * 
	 * @param url
	 *            发送到的目的地址
	 * @param container
	 *            待发送容器
	 * @return
	 */
	public Container write(URL url, Container container) {
		// A timeout of 0 skips setConnectTimeout below, leaving the connection's default.
		return this.write(url, container, 0);
	}

	/**
	 * 请求发送容器,阻塞模式(设置超时)
	 * 
	 * @param timeOutMiSec
	 *            连接超时(单位毫秒)
	 * @param url
	 *            请求发送到的目的地址
	 * @param container
	 *            待发送容器
	 * @return
	 */
	public Container write(URL url, Container container, int timeOutMiSec) {
		OutputStream osm = null;
		InputStream ism = null;
		
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			URLConnection con = url.openConnection();
			con.setRequestProperty("content-type", "application/json");
			// Only the connect timeout is set here; no read timeout is set, so waiting for a reply
			// can block indefinitely.
			if(timeOutMiSec > 0) {
				con.setConnectTimeout(timeOutMiSec);
			}
			// 设置是否向HttpURLConnection输出，因为这个是post请求，参数要放在
			// http正文内，因此需要设为true, 默认情况下是false;
			con.setDoOutput(true);
			// 设置是否从HttpUrlConnection读入，默认情况下是true;
			con.setDoInput(true);
			con.connect();
			// 输出流
			osm = con.getOutputStream();
			osw = new OutputStreamWriter(osm, "UTF-8");
			bw = new BufferedWriter(osw);
			// The body has to be fully written and flushed before getInputStream, which completes
			// the request and waits for the reply.
			gson.toJson(container, bw);
			osw.flush();
			bw.flush();
			
			// 输入流
			ism = con.getInputStream();
			isr = new InputStreamReader(ism, "UTF-8");
			br = new BufferedReader(isr);
			// read never returns null: its failures come back as code -1 containers whose verify
			// was made by ContainerKit, so they also pass the check below and keep their own
			// message.
			container = this.read(br);
			
			if (ValidateFactory.getValidater().check(container)) {
				return container;
			} else {
				// Reached when the reply's verify code does not match its data.
				return ContainerKit.me().create(null, -1, "Container data is error!");
			}
		} catch(SocketException ex) {
			ex.printStackTrace();
			return ContainerKit.me().create(null, -1, "通信层连接超时");
		} catch (Throwable t) {
			t.printStackTrace();
			return ContainerKit.me().create(null, -1, "通信层传输失败");
		} finally {
			// Each stream is closed in its own try block, so one failed close does not skip the
			// rest.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (osm != null) {
				try {
					osm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ism != null) {
				try {
					ism.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 请求发送容器,阻塞模式(没有设置超时)
	 * 
	 * @param out
	 *            请求发送到的目的地址
	 * @param container
	 *            待发送容器
	 * @return
	 */
	public Container write(String out, Container container) {
		return this.write(out, container, 0);
	}

	/**
	 * 请求发送容器,阻塞模式(设置超时)
	 * 
	 * @param timeOutMiSec
	 *            连接超时(单位毫秒)
	 * @param out
	 *            请求发送到的目的地址
	 * @param container
	 *            待发送容器
	 * @return
	 */
	public Container write(String out, Container container, int timeOutMiSec) {
		try {
			// A malformed address makes the URL constructor throw, which is returned here as a
			// code -1 container carrying the exception text.
			return this.write(new URL(out), container, timeOutMiSec);
		} catch (Exception e) {
			return ContainerKit.me().create(null, -1, e.toString());
		}
	}

	/**
	 * 请求发送容器,阻塞模式
	 * 
	 * @param osw
	 *            写入容器的输出流
	 * @param container
	 *            待发送容器
	 * @return
	 */
	public Container write(OutputStreamWriter osw, Container container) {
		try {
			// Unlike the URL overloads, this only writes and reads no reply; success is reported
			// as a container with code 1000.
			gson.toJson(container, osw);
			osw.flush();
			return ContainerKit.me().create(null, "write sucess");
		} catch (Throwable t) {
			return ContainerKit.me().create(null, -1, t.toString());
		}
	}

	/**
	 * 读取容器,阻塞模式
	 * 
	 * @param in
	 *            读取请求来源的来源(返回结果可能为空,不能为null)
	 * @return
	 */
	public Container read(BufferedReader in) {
		try {
			// Gson returns null when the stream is already at its end, which the else branch below
			// handles.
			Container container = gson.fromJson(in, Container.class);
			if (container != null) {
				if (ValidateFactory.getValidater().check(container)) {
					return container;
				} else {
					return ContainerKit.me().create(null, -1, "数据传输失败");
				}
			} else {
				return ContainerKit.me().create(null, -1, "网络通信失败");
			}
		} catch (Throwable t) {
			// Malformed JSON and other parse errors land here, so read does not throw.
			return ContainerKit.me().create(null, -1, t.toString());
		}
	}

	protected ContainerIOImpl() {
	}

	/**
	 * One Gson shared by every instance of this class, separate from the one in ContainerKit.
	 */
	private final static Gson gson = new Gson();
}
