/*
 * Holds server settings as plain fields with accessors, plus three advertising switches packed
 * into one boolean array.
 */
package com.briderix.tingshubao.beans;

import java.io.Serializable;

public class ServerInfoBean implements Serializable{

	private static final long serialVersionUID = 1L;

	private String id = "";
	private String serverPath = "";
	private String cfgFilePath = "";
	private String apkUrl = "";
	/**
	 * noAd and loadingBackImg stay null until set, and their getters return the stored array
	 * itself, not a copy.
	 */
	private String[] noAd = null;
	/**
	 * Positions are 0 banner, 1 wall and 2 free wall, read by the three is-methods below; a null
	 * array makes all three report false.
	 */
	private boolean[] adFlgs = null;
	private String[] loadingBackImg = null;

	/**
	 * The array is stored as given, so later changes by the caller show through the is-methods.
	 */
	public void setAdFlgs(boolean[] adFlgs){
		this.adFlgs = adFlgs;
	}

	public boolean isUseBanner(){
		return adFlgs!=null?adFlgs[0]:false;
	}

	public boolean isUseWall(){
		return adFlgs==null?false:adFlgs[1];
	}

	public boolean isFreeWall(){
		return adFlgs==null?false:adFlgs[2];
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public String getCfgFilePath() {
		return cfgFilePath;
	}

	public void setCfgFilePath(String cfgFilePath) {
		this.cfgFilePath = cfgFilePath;
	}

	public String[] getNoAd() {
		return noAd;
	}

	public void setNoAd(String[] noAd) {
		this.noAd = noAd;
	}

	public String[] getLoadingBackImg() {
		return loadingBackImg;
	}

	public void setLoadingBackImg(String[] loadingBackImg) {
		this.loadingBackImg = loadingBackImg;
	}
}
