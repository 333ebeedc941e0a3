/*
 * Creates a new anonymous ContainerIOImpl on every call; no instance is cached.
 */
package com.quavatix.util.trans.io;

/**
 * 获取容器读写工具
 */
public class IOFactory {

    /**
     * 将获取到的容器读写工具作为全局工具顶层以控制系统运作,建议使用单例(此方法每次获取的实例是一个新建的实例)
     * 
     * @return
     */
	public static ContainerIO getContainerIO() {
		return new ContainerIOImpl() {
		};
	}
}
