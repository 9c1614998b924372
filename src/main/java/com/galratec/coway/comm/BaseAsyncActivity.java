/*
 * Base activity that runs JSON POST requests through an inner AsyncTask and routes each outcome to
 * overridable hooks. A subclass creates a task with getAsyncTask, executes it with values matching
 * its keys, and overrides setOnPostExecute to parse the reply; setOnPreExecute and the deal hooks
 * are optional. Every task created is kept in asyncList and cancelled in onDestroy. A single
 * progress dialog, made in onCreate, is shared by showProgressDialog and the completion of every
 * task.
 */
package com.galratec.coway.comm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity基类
 * 必需的方法：
 * setOnPostExecute();
 * getAsyncTask( );
 * 可选的方法：
 * setOnPreExecute();
 * dealConnectTimeOut();
 * dealReadTimeOut();
 * dealConnectFailed();
 * dealSendFailed();
 * dealRecevieFailed();
 */ 
public class BaseAsyncActivity extends BaseBackgroudActivity {
	protected SharedPreferenceUtils spf;
	protected String email;//保存邮件用户名
	/**
	 * Created in onCreate, so showProgressDialog works only after super.onCreate has run in the
	 * subclass.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Public sentinels that doInBackground returns instead of a body; onPostExecute matches them
	 * before treating the result as data.
	 */
	public static final String CONNECTTIMEOUT = "connectTimeout";
	public static final String READTIMEOUT = "readTimeout";
	public static final String OTHEREXCEPTION = "otherException";
	public static final String JSONEXCEPTION = "JSONException";
	private AsyncHandle asyncHandle;
	/**
	 * Entries are never removed, so the list holds every task created during this activity's life
	 * until onDestroy.
	 */
	private ArrayList<AsyncHandle> asyncList = new ArrayList<AsyncHandle>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
	}
	
	/**
	 * 进度条
	 * @param message
	 */
	protected void showProgressDialog(String message){
		// Each call resets the title, message and listener on the same dialog, so a second call
		// while it is showing just changes its text.
		progressDialog.setTitle(R.string.prompt);//标题
		progressDialog.setMessage(message);//消息
		progressDialog.setCanceledOnTouchOutside(false);//点击对话框以外的区域不关闭对话框
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
			}
		});
		progressDialog.show();
	}
	
	/**
	 * Empty defaults. setOnPreExecute runs on the UI thread before the request. setOnPostExecute
	 * receives the raw body, or an empty string after a non-200 status, and a JSONException it
	 * throws is caught and reported as a receive failure.
	 */
	protected void setOnPreExecute(int flag){};
	protected void setOnPostExecute(String result,int flag) throws JSONException{};
	/**
	 * 创建并记录请求任务
	 * @param key
	 * @param flag
	 * @param servlet
	 */
	protected AsyncHandle getAsyncTask(String[] key,int flag,String servlet){
		// asyncHandle only ever points at the latest task; cancellation relies on asyncList
		// instead.
		asyncHandle = new AsyncHandle(key,flag,servlet);
		asyncList.add(asyncHandle);
		return asyncHandle;
	}
	/**
	 * Each specific failure hook defaults to dealAllFailed, so a subclass can override that one
	 * method for uniform handling or a single hook for one case.
	 */
	protected void dealConnectTimeOut(int flag){
		dealAllFailed(flag);
	};
	protected void dealReadTimeOut(int flag){
		dealAllFailed(flag);
	};
	protected void dealConnectFailed(int flag){
		dealAllFailed(flag);
	};
	protected void dealSendFailed(int flag){
		dealAllFailed(flag);
	};
	protected void dealRecevieFailed(int flag){
		dealAllFailed(flag);
	};
	protected void dealAllFailed(int flag){};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels every task not already cancelled so none reports back into a destroyed activity;
		// a cancelled AsyncTask gets onCancelled instead of onPostExecute.
		for (AsyncHandle asyncTask : asyncList) {
			if (!asyncTask.isCancelled()) {
				asyncTask.cancel(true);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * HTTP 请求异步类
	 * 参数数量必须与key相等
	 * */
	public class AsyncHandle extends AsyncTask<Object, Object, Object> {
		private static final String TAG = "AsyncTask";
		public static final String CONNECT_FLAG_FAILURE = "1";
		
		private String[] key;
		private int flag;
		private String servlet;
		
		public AsyncHandle(String[] key,int flag,String servlet) {
			this.key = key;
			this.flag = flag;
			this.servlet = servlet;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setOnPreExecute(flag);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// Cancellation checks between steps return null early; AsyncTask then skips
			// onPostExecute, so the null never reaches the equals calls there.
			if (isCancelled()) {
				return null;
			}
			String result = "";
			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			// 设置连接超时和 Socket 超时
			mHttpClient.getParams().setParameter("http.connection.timeout", 2000);
			mHttpClient.getParams().setParameter("http.socket.timeout", 5000);
			HttpPost httpPost = new HttpPost("http://" + MainApplication.SERVER_HOST + ":8080/coway_server/" + servlet);
			try {
				JSONObject jsonparams = new JSONObject();
				if (params.length > 0) {
					// Pairs key[i] with the i-th argument: key {"a","b"} with execute("x","y")
					// sends {"a":"x","b":"y"}; fewer arguments than keys ends as OTHEREXCEPTION.
					for (int i = 0; i < key.length; i++) {
						jsonparams.put(key[i], params[i]);
					}
				} else {
					jsonparams.put("err", "error");
				}
				Log.d(TAG, "params : " + jsonparams.toString());
				if (isCancelled()) {
					return null;
				}
				StringEntity se = new StringEntity(jsonparams.toString(),"UTF-8");
				httpPost.setEntity(se); // 将参数输入流传给 post 请求
				HttpResponse httpResponse = mHttpClient.execute(httpPost); // 执行请求
				if (isCancelled()) {
					return null;
				}
				if (httpResponse.getStatusLine().getStatusCode() == 200) { // 返回成功码（200）
					result = EntityUtils.toString(httpResponse.getEntity());
					Log.d(TAG, "result : " + result);
				} else {
					Log.e(TAG, "error : not 200");
				}
				if (isCancelled()) {
					return null;
				}
				if (mHttpClient != null) { // 关闭httphost
					mHttpClient.getConnectionManager().shutdown();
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
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Each sentinel gets a toast plus its hook; any other result, including "", goes to
			// setOnPostExecute.
			if (result.equals(CONNECTTIMEOUT)) {
				Toast.makeText(BaseAsyncActivity.this,
						R.string.connect_time_out, Toast.LENGTH_SHORT).show();
				dealConnectTimeOut(flag);
			} else if (result.equals(READTIMEOUT)) {
				Toast.makeText(BaseAsyncActivity.this,
						R.string.read_time_out, Toast.LENGTH_SHORT).show();
				dealReadTimeOut(flag);
			} else if (result.equals(OTHEREXCEPTION)) {
				Toast.makeText(BaseAsyncActivity.this,
						R.string.connect_failed, Toast.LENGTH_SHORT).show();
				dealConnectFailed(flag);
			}  else if (result.equals(JSONEXCEPTION)) {
				Toast.makeText(BaseAsyncActivity.this,
						R.string.send_date_erroe, Toast.LENGTH_SHORT).show();
				dealSendFailed(flag);
			} else {
				try {
					setOnPostExecute("" + result,flag);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(BaseAsyncActivity.this,
							R.string.get_date_erroe, Toast.LENGTH_SHORT).show();
					dealRecevieFailed(flag);
				}
			}
			// Dismisses the shared dialog when any task completes, even if a different request
			// showed it.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			cancel(true);
		}
	}

}
