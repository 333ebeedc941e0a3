package com.quavatix.util.trans.io;

import com.quavatix.util.trans.Container;

import java.io.BufferedReader;
import java.net.URL;

/**
 * Blocking exchange of Container objects with a URL or reader; the timeout is in milliseconds and
 * bounds only the connection, so reading can still block.
 */
public interface ContainerIO {

	/**
	 * 请求发送容器,阻塞模式(没有设置超时)
	 * 
	 * @param out
	 *            发送到的目的地址
	 * @param container
	 *            待发送容器
	 * @return
	 */
	public Container write(URL out, Container container);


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
	public Container write(URL out, Container container ,int timeOutMiSec);

	/**
	 * 请求发送容器,阻塞模式(没有设置超时)
	 * 
	 * @param out
	 *            请求发送到的目的地址
	 * @param container
	 *            待发送容器
	 * @return
	 */
	public Container write(String out, Container container);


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
	public Container write(String out, Container container, int timeOutMiSec);


	/**
	 * 读取容器,阻塞模式
	 * 
	 * @param in
	 *            读取请求来源的来源(返回结果可能为空,不能为null)
	 * @return
	 */
	public Container read(BufferedReader in);


}
