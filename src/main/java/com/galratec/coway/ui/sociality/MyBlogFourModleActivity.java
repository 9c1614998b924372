/*
 * Shows a form for posting in one of the categories 3 to 6, whose code arrives as the "type" extra
 * and picks the heading. The detail field shows how many of 140 characters remain after each edit.
 * The emotion dialog inserts its text at the cursor only while the total stays within 140. Send
 * checks that title and detail are not blank, disables both header buttons and posts with flag
 * 1303. The reply reaches getMyBolgFormAsync through setOnPostExecute; it closes the screen on
 * "success" and re-enables the buttons in every case.
 */
package com.galratec.coway.ui.sociality;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.EmotionDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBlogFourModleActivity extends BaseAsyncActivity implements View.OnClickListener,TextWatcher {
	private Button btnLeft;
	private Button btnRight;
	private TextView textViewTitle;
	/**
	 * Replaced in onCreate by the "email" extra, which Android returns as null when the intent
	 * lacks it; sent as the first request value.
	 */
	private String myEmail="";
	private EditText editTextTitle;
	/**
	 * Category code as a decimal string; parsed by setTitle and sent unchanged with the post.
	 */
	private String type;
	private TextView tv_text_limit = null;
	private EditText et_user_blog_submmit;
	private ImageButton ib_face_keyboard=null;
	private EmotionDialog emoDialog;
	private LinearLayout ll_text_limit_unit = null;

	/** 
	 *  方法_描述：启动View点击事件
	 */
	private void enableEvent() {
		btnLeft.setClickable(true);
		btnRight.setClickable(true);
	}
	/** 
	 *  方法_描述：禁用View点击事件
	 */
	private void disableEvent() {
		btnLeft.setClickable(false);
		btnRight.setClickable(false);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myblog_four_modle);
        // 获取传入的邮箱
        myEmail = getIntent().getStringExtra("email");
        type = getIntent().getStringExtra("type");
        editTextTitle = (EditText) findViewById(R.id.myblog_four_title);
        tv_text_limit = (TextView) findViewById(R.id.tv_text_limit);
        et_user_blog_submmit = (EditText) findViewById(R.id.et_user_blog_submmit);
        textViewTitle = (TextView) findViewById(R.id.title);
        // Must run after textViewTitle is found, since setTitle writes into that view.
        setTitle(type);
    	emoDialog = new EmotionDialog(this, new EmotionDialog.EmotionListener() {

			@Override
			public void onEmotionListener(String emoStr) {
				// Inserts only if the result fits in 140 characters: 138 characters plus a
				// 4-character emotion string make 142, so nothing is inserted.
				if((et_user_blog_submmit.getText().length() + emoStr.length()) <= 140){
					int index=et_user_blog_submmit.getSelectionStart();
					Editable editable=et_user_blog_submmit.getEditableText();         
					editable.insert(index,emoStr);
					// setText moves the cursor, so setSelection then puts it just past the
					// inserted text: cursor 10 and a 4-character string give 14.
					et_user_blog_submmit.setText(editable);
					et_user_blog_submmit.setSelection(index+emoStr.length());
				}
			}
		});
        
        btnLeft = (Button) findViewById(R.id.btn_left);
        btnLeft.setText(getResources().getString(R.string.back));
        btnRight = (Button) findViewById(R.id.btn_right);
        btnRight.setText(getResources().getString(R.string.send_commit_blog));
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        
        et_user_blog_submmit.setHint(getResources().getString(R.string.enter_the_detail));
        // The activity is its own TextWatcher, so onTextChanged keeps tv_text_limit in step with
        // every edit, including inserted emotions.
        et_user_blog_submmit.addTextChangedListener(this);
        
        ib_face_keyboard = (ImageButton) findViewById(R.id.ib_face_keyboard);
        ib_face_keyboard.setOnClickListener(this);
        
        ll_text_limit_unit = (LinearLayout) findViewById(R.id.ll_text_limit_unit);
        ll_text_limit_unit.setOnClickListener(this);
    }
    
    private void setTitle(String type)
    {
    	// Integer.valueOf throws NumberFormatException for a null or non-numeric type; codes other
    	// than 3 to 6 match no case and leave the layout's title.
    	switch(Integer.valueOf(type))
    	{
    	case 3:
    		textViewTitle.setText(getResources().getString(R.string.send_blog_communication));
    		break;
    	case 4:
    		textViewTitle.setText(getResources().getString(R.string.send_blog_management));
    		break;
    	case 5:
    		textViewTitle.setText(getResources().getString(R.string.send_blog_technolog));
    		break;
    	case 6:
    		textViewTitle.setText(getResources().getString(R.string.send_blog_activity));
    		break;
    	}
    }
    /**
     * 通过异步通信发送BLOG
     */
    private void sendMyBolgFromAsync()
    {
    	// Both fields are checked after trim, so a title of only spaces counts as empty and only
    	// the toast appears, with no request.
    	if(editTextTitle.getText().toString().trim().equals("") || et_user_blog_submmit.getText().toString().trim().equals(""))
    	{
    		Toast.makeText(this, getResources().getString(R.string.send_blog_null_value), Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		disableEvent();
        	// Keys pair by position with the five values given to execute: email, parent id "0",
        	// type, then the untrimmed title and detail text.
        	AsyncHandle asyncHandle = getAsyncTask(new String[]{"email", "parentid","type", "title", "content"}, 
    				1303, "postNewOtherBlog");
    		asyncHandle.execute(myEmail, "0", type,editTextTitle.getText().toString(),et_user_blog_submmit.getText().toString());
    	}
    }
    /**
     * Expects a JSON object with a string field "result". Only the exact value "success" finishes
     * the activity; any other value shows the failure toast. A reply that is not such an object is
     * printed and otherwise ignored, and the finally block still re-enables the buttons.
     */
    public void getMyBolgFormAsync(String result){
		try {
			JSONObject jsonObject=new JSONObject(result);
			String resultString = jsonObject.getString("result");
			if(resultString.equals("success"))
			{
				Toast.makeText(this,getResources().getString(R.string.send_blog_success), Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				Toast.makeText(this,getResources().getString(R.string.send_blog_faile), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finally
		{
			enableEvent();
		}
    }
	
	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		// No flag check is needed, because 1303 is the only task this screen starts.
		showProgressDialog(getString(R.string.read_data));
	}
	
	@Override
	protected void setOnPostExecute(String result, int flag) throws JSONException {
		super.setOnPostExecute(result, flag);
		
		getMyBolgFormAsync(result);
	}
	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		// Re-enables the buttons that sendMyBolgFromAsync disabled, so the user can send again.
		enableEvent();
	}
    @Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_left:
			disableEvent();
			finish();
			break;
		case R.id.btn_right:  
			sendMyBolgFromAsync();
			break;
		case R.id.ib_face_keyboard:
			// Either way the dialog opens; a non-focusable field is made focusable first.
			if(et_user_blog_submmit.isFocusable())
			{
				emoDialog.showEmoDialog();
			}else{
				et_user_blog_submmit.setFocusable(true);
				emoDialog.showEmoDialog();
			}
			break;
		case R.id.ll_text_limit_unit:
			// Clearing fires onTextChanged, which resets the counter to 140.
			et_user_blog_submmit.setText("");
			et_user_blog_submmit.setHint(getResources().getString(R.string.enter_the_detail));
			break;
		}
	}
    
    @Override
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
			
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows 140 minus the current length: 25 characters show "115".
		tv_text_limit.setText((140-s.length()) + "");
	}
}
