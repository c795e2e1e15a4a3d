/*
 * Holds one app-wide constant switch, read elsewhere, and currently off.
 */
package com.garrivik.test;

/**
 * 为 true 时部分接口直接返回内置的测试数据,不访问服务器。
 */
public class TestData {
	public static final boolean TEST_DATA = false;
}
