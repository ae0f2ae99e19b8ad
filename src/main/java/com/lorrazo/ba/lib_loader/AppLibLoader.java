/*
 * Base set of hooks for app lifecycle, activity, login, push, URL, share, custom command and
 * network request events. Every method does nothing or returns a pass-through default, so a
 * subclass overrides only the events it cares about.
 */
package com.lorrazo.ba.lib_loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.NoObfuscate;

import java.util.Map;

public class AppLibLoader implements NoObfuscate {
	/**
	 * Captured when the instance is constructed, so it holds whatever UserApp.curApp() returned at
	 * that moment.
	 */
	protected UserApp theApp = UserApp.curApp();

	public void onAppInit() {		///程序被系统自动启动时调用
	}
	public void onAppStart() {		///程序活动主动启动时调用，一般是程序回到前台
	}
	public void onAppExit() {		///程序将要退出时调用
	}
	public void onActResume(Activity act) {		///是活动恢复时调用
	}
	public void onActPause(Activity act) {		///是活动暂停时调用
	}
	public void onActStop(Activity act) {		///是活动界面退出时调用
	}
	public void onAppEvent(Context ctx, String evtType, String evtName, int evtCtrlId) {		///是发生其他事件时调用
	}
	public void onAppError(String errInfo) {		///是发生应用程序错误时调用
	}
	public void beforeUserLogout() {		///是把要(通知服务器)退出用户登录时调用
	}
	public void afterUserLogout() {		///是已完成用户退出时调用
	}
	public void afterUserLogin(boolean isAutoLogin) {		///是已完成用户登录时调用
	}
	public void onPushMessageReceived(int msgId, String msgEvent, Map<String, Object> msgData) {		///是已完成收到PUSH消息后时调用
	}
	public String onAppURLCall(Context ctx, View v, String url) {		///是URL被访问时调用，如果返回NULL则表示已被处理，返回其它的为被处理的URL
		// By default the URL is returned unchanged, so it is not treated as handled here.
		return url;
	}
	public String callCustCmd(Context ctx, String cmd, String v1, String v2) {		///是自定义的通用命令调用。
		// Returns null for every command.
		return null;
	}
	public boolean onAppShareInfo(Context ctx, String shareType, String shareText, Object shareImage) {		///是当要分享内容时调用，返回true表示已被处理，false表示未处理，将按默认处理
		return false;
	}
	public void onActivityResult(Activity act, int reqId, int resultId, Intent intent) {		///是当活动(子活动)返回时被调用
	}
	public Object beforeNetReq(String fmt, String url, Map<String, Object> args, boolean isAsync) {		///是当执行联网Json数据请求前时被调用,返回的如果不为空，表示返回的Json对象不再请求网络数据，而直接返回，可用于建立自己的数据请求机制
		// A null result lets the network request go ahead as normal.
		return null;
	}
	public void afterNetReq(String fmt, String url, Map<String, Object> args, Object ret, Object error) {		///是当执行联网Json数据请求后时被调用,如果有错误，error 引用的是Exception数据
	}
	public void doHandleMessage(Message message) {		///是执行的主动消息回调
	}

}
