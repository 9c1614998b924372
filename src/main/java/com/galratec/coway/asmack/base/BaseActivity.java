/*
 * Gives each subclass a context alias, per-user preferences keyed by the intent's email extra, and
 * one progress dialog created in onCreate. Subclasses must call super.onCreate before they use
 * getProgressDialog or spf.
 */
package com.galratec.coway.asmack.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.galratec.coway.comm.BaseBackgroudActivity;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;

/**
 * 登录、注册、聊天界面的基类：上下文、当前用户的设置和一个共用的进度对话框
 */
public class BaseActivity extends BaseBackgroudActivity {
	protected Context MContext;
	/** 没有 "email" 参数时为 null（如登录界面） */
	protected SharedPreferenceUtils spf;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MContext = this;
		spf = SharedPreferenceUtils.getIntance(this, getIntent().getStringExtra("email"));
		progressDialog = new ProgressDialog(this);
	}

	/**
	 * 每次返回同一个对话框
	 */
	protected ProgressDialog getProgressDialog() {
		return progressDialog;
	}
}
