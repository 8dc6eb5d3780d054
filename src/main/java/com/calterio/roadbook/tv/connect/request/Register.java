/*
 * Reuses Login's fields and only replaces the path category after Login's constructor has set it.
 */
package com.calterio.roadbook.tv.connect.request;

/**
 * 接口 注册: the same fields as Login
 * */
public class Register extends Login{
	
	public Register(String deviceid,String email,String password){
		super(deviceid, email, password);
		mRequestCategry = "register";
	}

}
