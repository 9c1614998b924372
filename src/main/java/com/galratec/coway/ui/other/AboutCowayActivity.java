/*
 * Shows the installed version and checks a server for a newer one. The update button fetches the
 * version text on a background thread, and onPostExecute hands it to getServerVerCode. That method
 * turns failure markers into toasts or parses the JSON into the newVer* fields, and only after
 * that may the version comparison and doNewVersionUpdate read those fields. Accepting the offer
 * opens the APK URL through a VIEW intent.
 */
package com.galratec.coway.ui.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AboutCowayActivity extends Activity implements View.OnClickListener{

	private Button btnCheckForUpdate;
	private Button btnVersionInstroduction;
	private Button btnAccessWebsite;
	private TextView tvVersionName;
	/**
	 * Set by getServerVerCode and compared in onPostExecute; reset to -1 when parsing fails.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	private String newSize = "";
	private String updateTime = "";
	private String updateContent = "";
	public ProgressDialog pBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initView();
	}

	private void initView() {
		btnCheckForUpdate = (Button) findViewById(R.id.btnCheckForUpdate);
		btnCheckForUpdate.setOnClickListener(this);

		btnVersionInstroduction = (Button) findViewById(R.id.btnVersionInstroduction);
		btnVersionInstroduction.setOnClickListener(this);

		btnAccessWebsite = (Button) findViewById(R.id.btnAccessWebsite);
		btnAccessWebsite.setOnClickListener(this);

		tvVersionName = (TextView) findViewById(R.id.tvAppver);

		tvVersionName.setText(getString(R.string.ver, UpdateAPK.getVerName(this)));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAccessWebsite:
			Intent intent = new Intent("android.intent.action.VIEW",
					Uri.parse(getString(R.string.website_information)));
			startActivity(intent);
			break;

		case R.id.btnVersionInstroduction:

			Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
			break;

		case R.id.btnCheckForUpdate:
			// 读取服务器上的版本信息要联网，放到后台执行，结果回到界面线程处理
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... url) {
					try {
						return UpdateAPK.getContent(url[0]);
					} catch (Exception e) {
						e.printStackTrace();
						return "otherException";
					}
				}

				@Override
				protected void onPostExecute(String verjson) {
					// 用户已离开这个界面时不再弹出更新对话框
					if (!isFinishing() && getServerVerCode(verjson)) {
						int vercode = UpdateAPK.getVerCode(AboutCowayActivity.this);
						// Example: server versionCode 5 against installed 4 opens the update
						// dialog; 4 against 4 shows only the is-newest toast.
						if (newVerCode > vercode) {
							doNewVersionUpdate();
						} else {
							notNewVersionShow();
						}
					}
				}
			}.execute("http://" + MainApplication.SERVER_HOST + ":8080/coway_server/version.xml");
			break;
		}
	}

	/**
	 * Reads the body as UTF-8, appending a newline after every line, and returns connectTimeout,
	 * readTimeout or otherException on failure. A real body is either empty or ends in a newline,
	 * so it never equals a marker. A response without an entity yields the empty string.
	 */
	public static String getContent(String urlAddress) throws Exception {
		StringBuilder sb = new StringBuilder();
		try {

			// 新建HttpClient对象
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			// 设置连接超时和 Socket 超时  
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);  
			HttpConnectionParams.setSoTimeout(httpParams, 3000);   
			// 获取HttpResponse实例
			HttpResponse httpResp = httpClient.execute(new HttpGet(urlAddress));
				HttpEntity entity = httpResp.getEntity();
				// 判断entity是否为空
				if (entity != null) {

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(entity.getContent(), "UTF-8"),
							8192);
					//从content读取返回结果
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					reader.close();
				}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return "connectTimeout";
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return "readTimeout";
		} catch (Exception e) {
			e.printStackTrace();
			return "otherException";
		}
		return sb.toString();
	}

	/**
	 * Returns true only when verjson parses with all five keys; a marker shows its toast and
	 * returns false. Any parse error, such as an empty body for which new JSONObject throws, sets
	 * newVerCode to -1, clears newVerName and shows the is-newest toast.
	 */
	private boolean getServerVerCode(String verjson) {
		boolean canUpdate = false;
		try {
			System.out.println(verjson);
			if (verjson.equals("connectTimeout")) {
				Toast.makeText(this, R.string.connect_time_out,
						Toast.LENGTH_SHORT).show();
			} else if (verjson.equals("readTimeout")) {
				Toast.makeText(this, R.string.read_time_out, Toast.LENGTH_SHORT)
						.show();
			} else if (verjson.equals("otherException")) {
				Toast.makeText(this, R.string.connect_failed,
						Toast.LENGTH_SHORT).show();
			} else {
				JSONObject obj = new JSONObject(verjson);
				// getString also returns the text of a JSON number, so versionCode may be quoted
				// or not; non-numeric text throws and lands in the catch.
				newVerCode = Integer.parseInt(obj.getString("versionCode"));
				newVerName = obj.getString("versionName");
				newSize = obj.getString("size");
				updateTime = obj.getString("time");
				updateContent = obj.getString("content");
				canUpdate = true;
			}
		} catch (Exception e) {
			newVerCode = -1;
			newVerName = "";
			notNewVersionShow();
			e.printStackTrace();
		}
		return canUpdate;
	}

	private void notNewVersionShow() {
		Toast.makeText(this, R.string.is_newest_version, Toast.LENGTH_SHORT)
				.show();
	}

	private void doNewVersionUpdate() {
		// Html.fromHtml renders this snippet, so the br tags become line breaks and any markup
		// inside updateContent is rendered too.
		StringBuffer sb = new StringBuffer();
		sb.append("版本：");
		sb.append(newVerName);
		sb.append("<br/>大小：");
		sb.append(newSize);
		sb.append("<br/>更新时间：");
		sb.append(updateTime);
		sb.append("<br/><br/><h><font size=20 color=#F9F900>更新内容：</font></h>");
		sb.append("<br/>" + updateContent);
		// The negative button has no listener, so it only dismisses the dialog.
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.newest_version_is_avaliable)
				.setMessage(Html.fromHtml(sb.toString()))
				.setPositiveButton(R.string.update_now,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// pBar is given a 0 to 100 range before downApk is called with the
								// APK address on the same host and port as the version check.
								pBar = new ProgressDialog(
										AboutCowayActivity.this);
								pBar.setTitle(R.string.downloading);
								pBar.setMessage(getString(R.string.wait_for_a_moment));
								pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								pBar.setMax(100);
								pBar.setProgress(0);
								downApk("http://" + MainApplication.SERVER_HOST + ":8080/coway_server/coway.apk");
							}
						}).setNegativeButton(R.string.update_in_future, null)
				.create();
		dialog.show();
	}

	

	/**
	 * Starts no download here: the URL goes to whichever app handles VIEW for it.
	 */
	void downApk(String url) {

		Intent intent = new Intent("android.intent.action.VIEW",
				Uri.parse(url));
		startActivity(intent);
	}
}
