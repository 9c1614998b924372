/*
 * Shows the help layout; the screen has no behaviour of its own.
 */
package com.galratec.coway.ui.other;

import android.app.Activity;
import android.os.Bundle;

import com.galratec.coway.R;

/**
 * 用户帮助（常见问题），作为OtherActivity的第二个标签页
 */
public class UserhelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userhelp);
	}
}
