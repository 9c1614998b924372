/*
 * Displays one of two HTML agreements from string resources, chosen by the PROTOCAL int extra.
 * Value 1 shows the safety rules with the screen's own title bar hidden, for embedding in another
 * screen. Value 2, which is also used when the extra is missing, shows the registration agreement
 * with a back button and title. Any other value finishes the activity at once.
 */
package com.galratec.coway.ui.other;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galratec.coway.R;

public class UserSafetyRuleActivity extends Activity {
	private Button btnBack;
	private TextView title;
	public final static String PROTOCAL = "protocal";
	public final static int USERSATYRULEPROTOCAL = 1;
	public final static int USERREGISTERPROTOCAL = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_safte_rule);
		// flag must be read before initView, which switches on it; the field's initial 0 is always
		// overwritten here.
		flag = getIntent().getIntExtra(PROTOCAL, USERREGISTERPROTOCAL);
		initView();
	}

	private TextView tvUserSafetyRule;
	private View common_title_bar;
	private int flag = 0;

	private void initView() {
		tvUserSafetyRule = (TextView) findViewById(R.id.tvUserSafetyRule);
		switch (flag) {
		case USERSATYRULEPROTOCAL:
			common_title_bar = findViewById(R.id.common_title_bar);
			common_title_bar.setVisibility(View.GONE);
			tvUserSafetyRule.setText(Html.fromHtml(getString(R.string.user_safe_rule)));
			break;
		case USERREGISTERPROTOCAL:
			btnBack = (Button) findViewById(R.id.btn_left);
			btnBack.setText(R.string.back);
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UserSafetyRuleActivity.this.finish();

				}
			});
			findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
			title = (TextView) findViewById(R.id.title);
			title.setText(R.string.user_register);
			tvUserSafetyRule.setText(Html.fromHtml			(getString(R.string.register_protocl)));
			break;
		default:
			finish();
		}
	}
}
