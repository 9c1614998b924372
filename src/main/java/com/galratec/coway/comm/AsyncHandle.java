/*
 * Sends one JSON POST to a servlet on the app server off the UI thread and hands the reply to a
 * screen or service chosen by the numeric flag. The constructor prepares a progress dialog and
 * onPreExecute shows it for flags not on its skip list. doInBackground builds the body by pairing
 * key names with the execute arguments and turns network or JSON failures into sentinel strings.
 * onPostExecute either toasts a sentinel or casts the stored context to the receiver for that
 * flag, so the context passed in must have the type the flag's branch expects.
 */
package com.galratec.coway.comm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.asmack.service.ContactService;
import com.galratec.coway.ui.carpoolingInstant.MainMapActivity;
import com.galratec.coway.ui.friends.NearbyPeopleView;
import com.galratec.coway.ui.loginRegister.Register;

import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP 请求异步类
 * params数量必须与key相等
 * */
public class AsyncHandle extends AsyncTask<Object, Object, Object> {
	private static final String TAG = "AsyncHandle";
	public static final String CONNECT_FLAG_FAILURE = "1";
	/**
	 * Sentinel results returned by doInBackground in place of a response body; onPostExecute
	 * matches them to tell failures apart from data.
	 */
	private static final String CONNECTTIMEOUT = "connectTimeout";
	private static final String READTIMEOUT = "readTimeout";
	private static final String OTHEREXCEPTION = "otherException";
	private static final String JSONEXCEPTION = "JSONException";

	private Context context;
	private String[] key;
	private int flag;
	private String servlet;
	private ProgressDialog progressDialog;

	public AsyncHandle(Context context, String[] key, int flag, String servlet) {
		this.context = context;
		this.key = key;
		this.flag = flag;
		this.servlet = servlet;
		// Flags 15002 to 15004 get no dialog at all, so progressDialog stays null for them and
		// every later use checks for null.
		if (flag != 15002 && flag != 15003 && flag != 15004) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.prompt);// 标题
			progressDialog.setCanceledOnTouchOutside(false);// 点击对话框以外的区域不关闭对话框
			// Flag 11102 shows the write_data message; every other flag that gets a dialog shows
			// read_data.
			if (flag == 11102) {
				progressDialog.setMessage(context.getResources()
						.getString(R.string.write_data).toString());// 消息
			} else {
				progressDialog.setMessage(context.getResources()
						.getString(R.string.read_data).toString());// 消息
			}
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {

						}
					});
		}
	}

	/**
	 * Shows the dialog only for flags missing from the list below, and only if the constructor
	 * created one.
	 */
	@Override
	protected void onPreExecute() {
		// 以下请求不显示进度对话框
		if (flag != 104
				&& flag != 201
				&& flag != 703
				&& flag != 1505
				&& flag != 1704
				&& flag != 1801
				&& flag != 202
				&& flag != 15002
				&& flag != 15003
				&& flag != 15004
				&& flag != 12003
				&& flag != 12001
				&& flag != 106
				&& flag != 12002
				&& progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		String result = "";
		// A new client is made for every call, with a 2000 ms connection timeout and a 5000 ms
		// socket read timeout, so a silent server yields READTIMEOUT after about five seconds.
		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		// 设置连接超时和 Socket 超时
		mHttpClient.getParams().setParameter("http.connection.timeout",
				2000);
		mHttpClient.getParams().setParameter("http.socket.timeout",
				5000);
		HttpPost httpPost = new HttpPost("http://" + MainApplication.SERVER_HOST + ":8080/coway_server/" + servlet);
		try {
			JSONObject jsonparams = new JSONObject();
			// Each key[i] is paired with the i-th execute argument, e.g. key {"a","b"} with
			// execute("x","y") sends {"a":"x","b":"y"}. Arguments past key.length are dropped, and
			// fewer arguments than keys throws an index error that lands in the generic catch as
			// OTHEREXCEPTION. With no arguments the body is only an err marker.
			if (params.length > 0) {
				for (int i = 0; i < key.length; i++) {
					jsonparams.put(key[i], params[i]);
				}
			} else {
				jsonparams.put("err", "error");
			}
			Log.d(TAG, "params : " + jsonparams.toString());
			StringEntity se = new StringEntity(jsonparams.toString(), "UTF-8");
			httpPost.setEntity(se); // 将参数输入流传给 post 请求
			HttpResponse httpResponse = mHttpClient.execute(httpPost); // 执行请求
			// Any status other than 200 leaves result as the empty string, which is not a sentinel
			// and so reaches the flag's receiver as data.
			if (httpResponse.getStatusLine().getStatusCode() == 200) { // 返回成功码（200）
				result = EntityUtils.toString(httpResponse.getEntity());
				Log.d(TAG, "result : " + result);
			} else {
				Log.e(TAG, "error : not 200");
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			result = CONNECTTIMEOUT;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			result = READTIMEOUT;
		} catch (JSONException e) {
			e.printStackTrace();
			result = JSONEXCEPTION;
		} catch (Exception e) {
			e.printStackTrace();
			result = OTHEREXCEPTION;
		} finally {
			if (mHttpClient != null) {// 关闭httphost
				mHttpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Flag 202 ends the nearby-people refresh before the result is examined, so the refresh
		// stops on errors as well as on success.
		switch (flag) {
		case 202:
			NearbyPeopleView.onRefreshComplete();
			break;
		}
		if (result.equals(CONNECTTIMEOUT)) {
			Toast.makeText(context, R.string.connect_time_out,
					Toast.LENGTH_SHORT).show();
		} else if (result.equals(READTIMEOUT)) {
			Toast.makeText(context, R.string.read_time_out,
					Toast.LENGTH_SHORT).show();
		} else if (result.equals(OTHEREXCEPTION)) {
			Toast.makeText(context, R.string.connect_failed,
					Toast.LENGTH_SHORT).show();
		} else if (result.equals(JSONEXCEPTION)) {
			Toast.makeText(context, R.string.send_date_erroe,
					Toast.LENGTH_SHORT).show();
		} else {
			// Each branch casts context: flags 701 to 703 need a MainMapActivity, 11102 a
			// Register, and 15002 to 15004 a ContactService. Any other flag carrying data is
			// ignored.
			switch (flag) {
			case 202:
				NearbyPeopleView.getNearbyPeople("" + result);
				NearbyPeopleView.refreshList();
				break;
			case 701:
				((MainMapActivity) context).receivePoint("" + result,
						701);
				break;
			case 702:
				((MainMapActivity) context).receivePoint("" + result,
						702);
				break;
			case 703:
				((MainMapActivity) context).changStatus("" + result);
				break;
			case 11102:
				((Register) context).registerStatus("" + result);
				break;
			case 15002:
				((ContactService) context).transJSONObjectToUser("" + result,
						15002);
				break;
			case 15003:
				((ContactService) context).transJSONObjectToUser("" + result,
						15003);
				break;
			case 15004:
				((ContactService) context).transJSONObjectToUser("" + result,
						15004);
				break;
			}
		}
		// Dismissed last, after the handler has run; flags without a dialog pass through because
		// of the null check.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
