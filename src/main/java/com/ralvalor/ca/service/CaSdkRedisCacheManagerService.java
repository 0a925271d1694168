package com.ralvalor.ca.service;

/**
 * redis缓存的相关接口
 */
public interface CaSdkRedisCacheManagerService {
	/**
	 * 缓存CA通道信息
	 */
	Boolean cacheCaSdkCmpInfo(String caSn, String certValue);
	
	/**
	 * 删除CA通道信息
	 * @param caSn  CA 通道序列号
	 */
	String removeCaSdkCmpInfo(String caSn);
	
	/**
	 * 获取CA通道信息
	 * @param caSn  CA 通道序列号
	 */
	String getCaSdkCmpInfo(String caSn);

	/**
	 * 获取递增的cmp请求id
	 */
    Long getIncCaCmpReqId();
}
