/*
 * Runs a login screen that sends a device number and password to a server through RecvService,
 * then loads that employee's settings over HTTP and stores them. onCreate registers two receivers
 * and runs checkUpdate. If that returns false and a network is up, loginLoad fills the form from
 * the first stored user row and may log in automatically. login() checks the fields, turns a host
 * name into a numeric address, puts the connection values in the shared PgpsUserData singleton and
 * starts RecvService. The service's reply comes back as a broadcast, and LoginBroadcastReceiver
 * handles it. Each handled outcome posts to the handler, which closes the progress dialog.
 */
package cn.rensaria.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import cn.rensaria.service.LocationService;
import cn.rensaria.service.RecvService;
import cn.rensaria.sql.SignOpenHelper;
import cn.rensaria.sql.SysLogOpenHelper;
import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.staticdata.PgpsUserData;
import cn.rensaria.util.HttpUtil;
import cn.rensaria.util.UpdateManager;

import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {

	final int Param_CONNECTION_OUT_TIME = 10000;
	final int Param_LOGIN_SUCCESS = 10001;
	final int Param_LOGIN_FAIL = 10002;

	EditText ipEdt;
	EditText portEdt;
	EditText mobileEdt;
	EditText pwdEdt;
	Button loginBtn;
	private Button logoutBtn;

	private LoginBroadcastReceiver loginBroadcastReceiver;
	/**
	 * Created anew on each login attempt that passes validation, so it stays null until the first
	 * attempt; that is why every use checks it first.
	 */
	ProgressDialog loginProDialog;
	
	/**
	 * Any message sent to this handler closes the progress dialog. The receiver sends empty
	 * messages, so the close is queued on the main looper instead of running inside the receiver
	 * call.
	 */
	private Handler handler;

	/**
	 * Holds the address from the last host-name lookup done in login().
	 */
	private InetAddress inetAddress;

	private CancelUpdateLoadLogin cancel = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		handler =new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				if(loginProDialog!=null)
					loginProDialog.dismiss();
			}
		};
		ipEdt = (EditText) this.findViewById(R.id.ipEdt);
		portEdt = (EditText) this.findViewById(R.id.portEdt);
		mobileEdt = (EditText) this.findViewById(R.id.mobileEdt);
		pwdEdt = (EditText) this.findViewById(R.id.pwdEdt);
		loginBtn = (Button) this.findViewById(R.id.LoginBtn);
		logoutBtn = (Button) findViewById(R.id.LogoutBtn);

		loginBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Tries to log in only when isNetworkAvailable sees a connected active network.
				// Otherwise it shows a prompt that can open the device settings.
				boolean boo= isNetworkAvailable(MainActivity.this);
				if(boo)
					login();
				else
					SetingPgpsConn("网络可能未开启,是否立即查看");
			}
		});

		logoutBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				exitPgpsLogin();
			}
		});
		// When this action arrives, loginLoad runs again, so the automatic login can still happen
		// after the update flow ends. Only senders that hold PgpsUserData.BROADCAST_PERMISSION can
		// reach this receiver.
		IntentFilter cancelupdate = new IntentFilter();
		cancelupdate.addAction("cn.rensaria.broadcast.cancelupdateLoadLogin");
		cancel = new CancelUpdateLoadLogin();
		registerReceiver(cancel, cancelupdate, PgpsUserData.BROADCAST_PERMISSION, null);

		/* 注册广播接收者 */
		IntentFilter intentFilter = new IntentFilter();
		// Registered before any login starts, so the service's reply or a network-loss notice is
		// not missed; LoginBroadcastReceiver handles both actions.
		intentFilter.addAction("cn.rensaria.broadcast.LoginReceiver");
		intentFilter.addAction("cn.rensaria.broadcast.InterNetReceiver");
		loginBroadcastReceiver = new LoginBroadcastReceiver();
		registerReceiver(loginBroadcastReceiver, intentFilter, PgpsUserData.BROADCAST_PERMISSION, null);

		UpdateManager update = new UpdateManager(this);
		boolean flag = update.checkUpdate();
		// The stored login is tried only when checkUpdate returns false and the network is
		// available.
		if (!flag){
			
			boolean boo= isNetworkAvailable(this);
			if(boo)
			  loginLoad();
			else
				SetingPgpsConn("网络可能未开启,是否立即查看");
		}
	}

	/**
	 * Returns true only when all of these hold: the connectivity service exists, there is an
	 * active network, it reports connected, and its state is CONNECTED. For example, with no
	 * active network it returns false.
	 */
	public boolean isNetworkAvailable(Context context)
	  { 
	  ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	  if (connectivity != null)
	   {
	    NetworkInfo info = connectivity.getActiveNetworkInfo();
	    if (info != null && info.isConnected()) 
	    {
	       if (info.getState() == NetworkInfo.State.CONNECTED)
	       {
	        return true;
	       }
	   } 
	   }
	   return false; 
	  }
	  
	/**
	 * Uses only the first stored user row. If the table is empty, the form stays blank and no
	 * login or dialog follows.
	 */
	public void loginLoad() {

		UserOpenHelper userOpenHelper = new UserOpenHelper(this, "pgps_user.db", 1);
		List<Map<String, Object>> users = userOpenHelper.query();
		userOpenHelper.close();
		if (users.size() > 0) {
			Map<String, Object> map = users.get(0);
			ipEdt.setText(map.get("userIP").toString());
			portEdt.setText(map.get("userPort").toString());
			mobileEdt.setText(map.get("userMobile").toString());
			pwdEdt.setText(map.get("userPwd").toString());

			Intent intent = getIntent();
			// An Intent with changeUser set to true fills the form but skips the automatic login,
			// so the user can edit the values. A missing extra defaults to false and the login
			// goes ahead.
			Boolean b = intent.getBooleanExtra("changeUser", false);
			if (!b) {
				/* 用户登录 */
				login();
			}
			else
			{
				/* 注册广播接收者 */
				
				if(loginBroadcastReceiver==null)
				{
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("cn.rensaria.broadcast.LoginReceiver");
					intentFilter.addAction("cn.rensaria.broadcast.InterNetReceiver");
					loginBroadcastReceiver = new LoginBroadcastReceiver();
					registerReceiver(loginBroadcastReceiver, intentFilter, PgpsUserData.BROADCAST_PERMISSION, null);
				}
				
			}
			// Checked on its own, apart from changeUser, so a caller can ask for the network-lost
			// notice whether or not the automatic login runs.
			Boolean noNet = intent.getBooleanExtra("noNet", false);
			if (noNet) {

				showDialog("网络中断,请检查手机网络状况.");
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = this.getResources().getConfiguration().orientation;
		}
	}

	@Override
	protected void onDestroy() {

		// Undoes both registrations made in onCreate, so the receivers do not stay tied to a
		// destroyed activity.
		if (loginBroadcastReceiver != null)
			unregisterReceiver(loginBroadcastReceiver);
		
		if (cancel != null)
			unregisterReceiver(cancel);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnBackKeyaWork = true;

		// Back sends a HOME intent and consumes the key, so this activity goes to the background
		// instead of finishing; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			returnBackKeyaWork = true;
		} else {
			returnBackKeyaWork = super.onKeyDown(keyCode, event);
		}
		return returnBackKeyaWork;
	}

	public void exitPgps() {

		new AlertDialog.Builder(this).setTitle("提示").setMessage(R.string.loginout_title).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				MainActivity.this.finish();
			}
		}).show();
	}

	/**
	 * After confirmation, finishes the activity and then ends the whole process with
	 * System.exit(0).
	 */
	public void exitPgpsLogin() {

		new AlertDialog.Builder(this).setTitle("提示").setMessage("确定退出登陆吗?").setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				MainActivity.this.finish();
				System.exit(0);
			}
		}).show();
	}
	
	public void SetingPgpsConn(String conn) {

		new AlertDialog.Builder(this).setTitle("提示").setMessage(conn).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				Intent intent; 
				// Above API level 10 the general settings screen opens; at level 10 or lower the
				// wireless settings screen opens instead.
				if(Build.VERSION.SDK_INT > 10){
					intent = new Intent(Settings.ACTION_SETTINGS);
				}else {
					intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				}
				startActivity(intent);
			}
		}).show();
	}
/**
 * Reruns loginLoad when the cancel-update broadcast arrives, so the form is filled and the
 * automatic login may start.
 */
public class CancelUpdateLoadLogin extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			// 判断广播消息的类型
			if (intent.getAction().equals(
					"cn.rensaria.broadcast.cancelupdateLoadLogin")) {
				
				loginLoad();
			}
		}
	}
	/**
	 * Turns the reply from RecvService into an outcome. If content contains "LOGIN,TRUE#", the
	 * server data is fetched and stored and the next screens open. If it contains "LOGIN,FALSE#",
	 * a wrong-credentials dialog appears. If it contains neither, nothing happens and the progress
	 * dialog stays open.
	 */
	public class LoginBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("cn.rensaria.broadcast.LoginReceiver")) {
				String content = intent.getStringExtra("content");
				if (content.indexOf("LOGIN,TRUE#") > -1) {

					try {
						// Asks the server at the resolved userIP, on fixed port 89, for this
						// device's employee parameters. An empty result counts as the backend
						// being down.
						String result = HttpUtil.getHttpGet("http://" + PgpsUserData.getInstance().userIP + ":89/pgps/empPr/empParamAction_sendEmpParam.action?phone=" + PgpsUserData.getInstance().userMobile, "UTF-8");
						if(!result.equals("")){
							// 解析返回的JSON
							JSONTokener jsonParser = new JSONTokener(result);
							JSONObject userJson = (JSONObject) jsonParser.nextValue();

							PgpsUserData.getInstance().userId = Integer.valueOf(userJson.getInt("empId")).toString();
							UserOpenHelper userOpenHelper = new UserOpenHelper(MainActivity.this, "pgps_user.db", 1);
							PgpsUserData.getInstance().reIntval = Integer.valueOf(userJson.getInt("reIntval")).toString();
							// Each flag is true only when the JSON integer is exactly 1; any other
							// value gives false.
							PgpsUserData.getInstance().pmsPowerBoot = userJson.getInt("pmsPowerBoot") == 1 ? true : false;
							PgpsUserData.getInstance().pmsNohup = userJson.getInt("pmsNohup") == 1 ? true : false;

							PgpsUserData.getInstance().nohup = userJson.getInt("nohup") == 1 ? true : false;
							PgpsUserData.getInstance().powerBoot = userJson.getInt("powerBoot") == 1 ? true : false;
							
							//系统当前星期
							SimpleDateFormat dfw = new SimpleDateFormat("EEEE", Locale.CHINA);
							String currw= dfw.format(new Date());
							// If the week key is missing, getString throws and the catch sets week
							// to true, which allows every day. A malformed mask ends up the same
							// way.
							try {
								if(userJson.getString("week")!=null&&userJson.getString("week")!=""){
									boolean boo =IsSignCurrDay(userJson.getString("week"), currw);
									PgpsUserData.getInstance().week=boo;}
								else{
									PgpsUserData.getInstance().week=true;
									}
							} catch (Exception e) {
								PgpsUserData.getInstance().week=true;
							}
							//允许上下班时间
							try {
								// If either time key is missing, getString throws, and the catch
								// sets both times to the defaults 06:30 and 23:30.
								PgpsUserData.getInstance().PositInTime = userJson.getString("PositInTime")==null?"06:30":userJson.getString("PositInTime");
								PgpsUserData.getInstance().PositOutTime = userJson.getString("PositOutTime")==null?"23:30":userJson.getString("PositOutTime");
								
							} catch (Exception e) {
								PgpsUserData.getInstance().PositInTime="06:30";
								PgpsUserData.getInstance().PositOutTime="23:30";
							}
							
							// 获得用户配置信息

							String userLat = null;
							String userLng = null;
							// 更新用户配置
							userOpenHelper.delete(mobileEdt.getText().toString());
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							userOpenHelper.insert(sdf.format(new Date()), ipEdt.getText().toString(), portEdt.getText().toString(), mobileEdt.getText().toString(), pwdEdt.getText().toString(), userLat, userLng, Integer.parseInt(PgpsUserData.getInstance().reIntval), PgpsUserData.getInstance().powerBoot, null, null, "0", Integer.valueOf(userJson.getInt("empId")).toString(),PgpsUserData.getInstance().PositInTime,PgpsUserData.getInstance().PositOutTime,"");
							userOpenHelper.close();

							// 获得用户对应的签到数据
							String staticDate = userJson.getString("staticDate");
							String signInTime = userJson.getString("signInTime");
							SignOpenHelper signOpenHelper = new SignOpenHelper(MainActivity.this, "sign.db", 1);
							// A non-blank signInTime replaces that day's sign record, with an
							// empty signOutTime stored as null. A blank signInTime only removes
							// the record for staticDate.
							if (!signInTime.trim().equals("")) {
								String signOutTime = userJson.getString("signOutTime");
								if (signOutTime.equals("")) {
									signOutTime = null;
								}
								// 更新用户签到数据
								signOpenHelper.delete(mobileEdt.getText().toString(), staticDate);
								signOpenHelper.insert(signInTime, signOutTime, mobileEdt.getText().toString(), staticDate);
							} else {

								// 删除用户签到数据
								signOpenHelper.delete(mobileEdt.getText().toString(), staticDate);
							}

							signOpenHelper.close();

							/* 启动位置更新后台服务 */
							Intent serviceIntent = new Intent(MainActivity.this, LocationService.class);
							serviceIntent.putExtra("uip", PgpsUserData.getInstance().userIP);
							serviceIntent.putExtra("uport", PgpsUserData.getInstance().userPort);
							serviceIntent.putExtra("umobile", PgpsUserData.getInstance().userMobile);
							serviceIntent.putExtra("ureIntval", PgpsUserData.getInstance().reIntval);
							serviceIntent.putExtra("uPositInTime", PgpsUserData.getInstance().PositInTime);
							serviceIntent.putExtra("uPositOutTime", PgpsUserData.getInstance().PositOutTime);
							
							startService(serviceIntent);

							/* 广播用户登录信息 */
							Intent cmdIntent = new Intent();

							cmdIntent.putExtra("tip", PgpsUserData.getInstance().userIP);
							cmdIntent.putExtra("tid", PgpsUserData.getInstance().userId);
							cmdIntent.putExtra("tport", PgpsUserData.getInstance().userPort);
							cmdIntent.setAction("cn.rensaria.broadcast.sendLogindata");
							sendBroadcast(cmdIntent);

							/* 切换到功能菜单 */
							Intent intent2 = new Intent(MainActivity.this, FuncActivity.class);
							startActivity(intent2);
							
							//切换到地图
							Intent intent3 = new Intent(MainActivity.this, GridMapActivity.class);
							startActivity(intent3);
							
							handler.obtainMessage().sendToTarget();
							MainActivity.this.finish();

						}
						else
						{
							handler.obtainMessage().sendToTarget();
							showDialog("后台服务可能未开启,请检查!");
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.obtainMessage().sendToTarget();
						showDialog("用户登录失败,服务器可能未开启.");
					}
				} else if (content.indexOf("LOGIN,FALSE#") > -1) {
					
					handler.obtainMessage().sendToTarget();
					showDialog("用户登录失败,用户名或密码错误.");
				}
			} else if (action.equals("cn.rensaria.broadcast.InterNetReceiver")) {
				
				handler.obtainMessage().sendToTarget();
				showDialog("网络中断,请检查手机网络状况.");
			}
		}
		/**
		 * week is a mask of at least seven characters, with index 0 for Sunday through index 6 for
		 * Saturday; each '1' appends that day's name. Example: "0111110" gives Monday through
		 * Friday, so a Wednesday currweek returns true and a Sunday one returns false. A shorter
		 * mask throws, and the caller's catch treats that as allowed.
		 */
		public boolean IsSignCurrDay(String week, String currweek) { 
			StringBuffer bsWeek = new StringBuffer();
			boolean boo =false;
			if(week.charAt(0)=='1')
			{
				bsWeek.append("星期日");
			}
			if(week.charAt(1)=='1')
			{
				bsWeek.append("星期一");
			}
			if(week.charAt(2)=='1')
			{
				bsWeek.append("星期二");
			}
			if(week.charAt(3)=='1')
			{
				bsWeek.append("星期三");
			}
			if(week.charAt(4)=='1')
			{
				bsWeek.append("星期四");
			}
			if(week.charAt(5)=='1')
			{
				bsWeek.append("星期五");
			}
			if(week.charAt(6)=='1')
			{
				bsWeek.append("星期六");
			}
			// A mask with no '1' allows no day and returns false. A missing week key is different:
			// the caller treats that as allowed.
			if(bsWeek.toString().equals(""))
				return false;
			if(bsWeek.toString().length()>0&&bsWeek.toString().indexOf(currweek)>-1)
				return true;
			else return boo;
		}

	}
	
	/* 显示提示对话框 */
		private void showDialog(String info) {
		
			// A private overload that takes a message string, separate from
			// Activity.showDialog(int). Its one button only closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
			builder.setMessage(info).setTitle("提示").setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
	
					dialog.cancel();
				}
			});
	
			AlertDialog alert = builder.create();
			alert.show();
		}
	
		private void login() {
			
			// The syslog table is cleared at the start of every attempt, even when validation
			// fails right after.
			SysLogOpenHelper sysLogOpenHelper = new SysLogOpenHelper(this, "syslog.db", 1);
			sysLogOpenHelper.delete();
			
			sysLogOpenHelper.close();
			String ip = ipEdt.getText().toString();
			String port = portEdt.getText().toString();
			String mobile = mobileEdt.getText().toString();
			String pwd = pwdEdt.getText().toString();
	
			// Fields are checked in order: IP, port, device number, password. Only the first blank
			// one is reported, and nothing is sent.
			if (ip.trim().equals("")) {
				
				showDialog("IP不能为空.");
			} else if (port.trim().equals("")) {
				
				showDialog("端口不能为空.");
			} else if (mobile.trim().equals("")) {
				
				showDialog("设备编号不能为空.");
			} else if (pwd.trim().equals("")) {
				
				showDialog("密码不能为空.");
			} else{
				
				try {
					
					boolean boo=isIpAddress(ip);
					if(!boo)
					{
						if(ip.indexOf("http:")<0)
							ip="http://"+ip;
						boolean urlb=isUrlAddress(ip);
						if(!urlb)
						{
							if(loginProDialog!=null)
								loginProDialog.cancel();
							showDialog("请输入正确的IP地址?");
							return;
						}
						else
						{
							urlb=isUrlConnection(ip);
							if(!urlb)
							{
								if(loginProDialog!=null)
									loginProDialog.cancel();
								showDialog("请输入正确的IP地址?");
								return;
							}
							
							else
							{
								try {
									if(ip.indexOf("http://")>-1)
									 ip=ip.substring("http://".length());
									inetAddress=InetAddress.getByName(ip);
									ip=inetAddress.getHostAddress();
									
								} catch (Exception e) {
									if(loginProDialog!=null)
										loginProDialog.cancel();
									showDialog("域名解析失败,请查证域名是否正确?");
									
									return;
									
								}
								
							}
						}
						
					}
					
					
				 }catch (Exception e) {
					  e.printStackTrace();
				   }
				System.out.println("*********************************Ip地址"+ip);
				loginProDialog=new ProgressDialog(this);
				loginProDialog.setMessage("正在登录...");
				loginProDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
				loginProDialog.setCancelable(true);// 设置是否可以通过点击Back键取消
				loginProDialog.show();
				// Set before the service starts, so the receiver builds its HTTP URL from the
				// resolved address rather than the typed host.
				PgpsUserData.getInstance().userIP = ip;
				PgpsUserData.getInstance().userPort = port;
				PgpsUserData.getInstance().userMobile = mobile;
	
				// Example: device 1001 with password abc gives "*EX,1001,LOGIN,1001,abc# ",
				// trailing space included.
				String cmd = "*EX," + mobile + ",LOGIN," + mobile + "," + pwd + "# ";
	
				/* 开启RecvService服务，并传递用户的登录信息 */
				if (PgpsUserData.getInstance().recvIntent != null) {
	
					stopService(PgpsUserData.getInstance().recvIntent); /* 关闭服务 */
					PgpsUserData.getInstance().recvIntent = null;
				}
	
				Intent recvIntent = new Intent(this, RecvService.class);
	
				recvIntent.putExtra("cmd", cmd);
	
				recvIntent.putExtra("ip", ip);
	
				recvIntent.putExtra("port", port);
	
				recvIntent.putExtra("mobile", mobile);
	
				PgpsUserData.getInstance().recvIntent = recvIntent;
	
				startService(recvIntent);
				
				/* 注册广播接收者 */
				
				if(loginBroadcastReceiver==null)
				{
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("cn.rensaria.broadcast.LoginReceiver");
					intentFilter.addAction("cn.rensaria.broadcast.InterNetReceiver");
					loginBroadcastReceiver = new LoginBroadcastReceiver();
					registerReceiver(loginBroadcastReceiver, intentFilter, PgpsUserData.BROADCAST_PERMISSION, null);
				}
				
				
			}
		}
	
	
		public boolean isIpAddress(String address) {
			// 设定IP的正则表示式字符串
			Pattern pa = Pattern
					.compile("^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\."
							+ "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\."
							+ "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\."
							+ "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$");
			Matcher m = pa.matcher(address); // 进行正则匹配
			return m.matches();
		}
		
		/**
		 * 验证输入URL的合法性
		 */
		public boolean isUrlConnection(String urlstr) { 
		    // Returns true when java.net.URL accepts the string, meaning it has a known protocol
		    // and valid syntax; any exception gives false.
		    try { 
		        new URL(urlstr); 
		        return true; 
		    } catch (Exception e) { 
		        return false; 
		    } 
		}
		
		
       public boolean isUrlAddress(String url) {
			
	         String regex = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
	         Pattern patt = Pattern.compile(regex);
	         Matcher matcher = patt.matcher(url);
	         boolean isMatch = matcher.matches();
		     return isMatch;
				
         }

}
