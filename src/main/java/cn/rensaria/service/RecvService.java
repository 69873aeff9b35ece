/*
 * Keeps a UDP link to a server running in the background. Each message it receives is logged, then
 * routed by marker text to broadcasts, database writes or a notification. Server address, port and
 * user mobile come from the shared user data, the start intent or the local user database, in that
 * order of fallback. onStart creates the single shared client socket, the receive loop and the
 * broadcast receivers. Outgoing commands arrive as onStart extras or as SendCmdReceiver broadcasts
 * and are sent on short tasks over that socket; a failed send swaps the socket for a new one.
 * onDestroy stops the loop, closes the socket and unregisters the receivers.
 */
package cn.rensaria.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import cn.rensaria.main.MSGBoxActivity;
import cn.rensaria.main.R;
import cn.rensaria.main.VisitCustBoxActivity;
import cn.rensaria.sql.LocOpenHelper;
import cn.rensaria.sql.MsgOpenHelper;
import cn.rensaria.sql.SysLogOpenHelper;
import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.sql.VisitCustDBHelp;
import cn.rensaria.staticdata.PgpsUserData;
import cn.rensaria.util.Base64;
import cn.rensaria.util.UdpClientSocket;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 
 * 接收服务
 * 
 */
public class RecvService extends Service {

	/**
	 * Connection settings, kept as strings; the port is parsed on every receive and send, so a
	 * non-numeric value makes each of those calls throw.
	 */
	private String ip;
	private String port;
	private String mobile;
	/**
	 * Receive-loop condition: set true only when onStart first creates the client, and set false
	 * in onDestroy, so the loop stops at its next check.
	 */
	private Boolean flag = false;
	/**
	 * Volatile because the receive loop reads it on a worker thread while
	 * SendAsyncTask.onPostExecute replaces it on the main thread after a failed send.
	 */
	private volatile UdpClientSocket client;
	/**
	 * Both receivers are registered only together with client creation, so null here means not
	 * registered; onDestroy relies on that before unregistering.
	 */
	private SendCmdBroadcastReceiver sendCmdBroadcastReceiver;
	private TotalLoginBroadcast totalLoginBroadcast; // 广播接收登陆后数据

	private NotificationManager mNotificationManager;
	private Notification notification;
	private PendingIntent mPendingIntent;

	/**
	 * Used only as a started service; returning null refuses binding.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Tries the shared user data first and falls back to the database only if any setting is
	 * missing.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		this.ip = PgpsUserData.getInstance().userIP;
		this.port = PgpsUserData.getInstance().userPort;
		this.mobile = PgpsUserData.getInstance().userMobile;
		if ((this.ip == null || "".equals(this.ip))
				|| (this.port == null || "".equals(this.port))
				|| (this.mobile == null || "".equals(this.mobile))) {
			getUserIpPort();
		}
		 // Fetched here as well, so cancelNotification in onDestroy works even if onStart never
		 // ran.
		 mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		System.out.println("onDestroy");
		// Cleared before the socket is closed, so the loop ends instead of counting receive
		// failures toward a heartbeat.
		flag = false;
		if (client != null) {
			client.close();
		}
		if (sendCmdBroadcastReceiver != null) {
			unregisterReceiver(sendCmdBroadcastReceiver);
		}
		if (totalLoginBroadcast != null) {
			unregisterReceiver(totalLoginBroadcast);
		}
		cancelNotification();
		super.onDestroy();
	}

	/**
	 * Runs on every startService call. The first call sets up the socket, the receive task and the
	 * receivers; later calls only send a command if one is given. Intent extras fill the settings
	 * only when one of them is missing, and the database is the last fallback.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		System.out.println("onStart");
		super.onStart(intent, startId);
		try {
			if (intent != null && ((this.ip == null || "".equals(this.ip))
					|| (this.port == null || "".equals(this.port))
					|| (this.mobile == null || "".equals(this.mobile)))) {
				this.ip = intent.getStringExtra("ip");
				this.port = intent.getStringExtra("port");
				this.mobile = intent.getStringExtra("mobile");
			}
			if ((this.ip == null || "".equals(this.ip))
					|| (this.port == null || "".equals(this.port))
					|| (this.mobile == null || "".equals(this.mobile))) {
				getUserIpPort();
			}
			// Order ip, port, mobile matches how RecvAsyncTask reads its parameters.
			String[] params = new String[] { this.ip, this.port, this.mobile };
			// 已启动时只发送
			if (client == null) {
				flag = true;
				client = new UdpClientSocket();
				// A 5000 ms timeout makes receive return regularly, so the loop can recheck the
				// flag and count silent periods.
				client.setSoTimeout(5000);
				// 接收
				RecvAsyncTask recvAsyncTask = new RecvAsyncTask();
				recvAsyncTask.execute(params);
				// 注册广播接收器
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("cn.rensaria.broadcast.SendCmdReceiver");
				sendCmdBroadcastReceiver = new SendCmdBroadcastReceiver();
				registerReceiver(sendCmdBroadcastReceiver, intentFilter, PgpsUserData.BROADCAST_PERMISSION, null);

				// 广播接收登陆后数据
				IntentFilter intentFilter2 = new IntentFilter();
				intentFilter2.addAction("cn.rensaria.broadcast.sendLogindata");
				totalLoginBroadcast = new TotalLoginBroadcast();
				registerReceiver(totalLoginBroadcast, intentFilter2, PgpsUserData.BROADCAST_PERMISSION, null);
			}

			// 发送
			if (intent != null && intent.getStringExtra("cmd") != null) {
				// Order cmd, ip, port is the layout SendAsyncTask expects.
				params = new String[] { intent.getStringExtra("cmd"), this.ip,
						this.port };
				SendAsyncTask sendAsyncTask = new SendAsyncTask();
				sendAsyncTask.execute(params);
			}
			 mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		} catch (Exception e) {
		}
	}

	/**
	 * Long-running receive loop on a worker thread; it publishes each message to the main thread
	 * for handling.
	 */
	class RecvAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			String ip = params[0];
			String port = params[1];
			String mobile = params[2];
			// Counts consecutive receive failures and resets on any success. If each failure is a
			// 5000 ms timeout, ten of them means about 50 seconds without data before a heartbeat
			// is sent.
			int outTimes = 0;
			while (flag) {
				String info = null;
				try {
					info = client.receive(ip, Integer.parseInt(port));
					System.out.println(info);
					outTimes = 0;
				} catch (Exception e) {
					outTimes = outTimes + 1;
					// 连续10次接收失败后发送心跳包
					if (outTimes >= 10) {
						// Heartbeat command "*EX,<mobile>,LINK#"; the server's RECVED,LINK# reply
						// is matched and ignored in onProgressUpdate.
						String[] lparams = new String[] { "*EX," + mobile
								+ ",LINK#", ip, port };
						SendAsyncTask sendAsyncTask = new SendAsyncTask();
						sendAsyncTask.execute(lparams);
						outTimes = 0;
					}
				}
				if (info != null) {
					publishProgress(new String[] { info });
				}
			}

			return "";
		}

		/**
		 * Runs on the main thread. Every message is written to the system log first, then only the
		 * first matching branch of the chain handles it, so branch order decides which marker
		 * wins.
		 */
		@Override
		protected void onProgressUpdate(String... values) {

			super.onProgressUpdate(values);
			writeSysLog(values[0]);
			if (values[0].indexOf("*EX,"
					+ PgpsUserData.getInstance().userMobile + ",MSG") > -1) {// 接收短消息
				try {
					// The id and body follow the last comma, separated by '#'. Example:
					// "...,MSG,abc#17#" gives "abc#17#", which splits to ["abc","17"] because
					// trailing empty parts are dropped, so content is "abc" and cmdno is "17".
					String cmdno = values[0].substring(values[0]
							.lastIndexOf(",") + 1);
					String content;
					if (cmdno != "") {
						String[] no = cmdno.split("#");
						if (no != null && no.length > 1) {
							cmdno = no[no.length - 1];
							content = no[no.length - 2];
						} else {
							cmdno = cmdno.substring(cmdno.indexOf("#"));
							cmdno = cmdno.replaceAll("#", "");
							content = values[0].substring(
									values[0].lastIndexOf(",") + 1, values[0]
											.indexOf("#"));
						}

					} else {
						cmdno = values[0].substring(values[0].indexOf(","));
						cmdno = cmdno.replaceAll("#", "");
						content = values[0].substring(
								values[0].lastIndexOf(",") + 1, values[0]
										.indexOf("#"));
					}
					// Acknowledgement such as "*EX,<mobile>,RESPONSE,MSG,17,#", broadcast to this
					// service's own SendCmdBroadcastReceiver, which sends it.
					String cmd = "*EX," + PgpsUserData.getInstance().userMobile
							+ ",RESPONSE,MSG," + cmdno + ",#";
					Intent cmdIntent = new Intent();
					cmdIntent.putExtra("cmd", cmd);
					cmdIntent
							.putExtra("ip", PgpsUserData.getInstance().userIP);
					cmdIntent.putExtra("port",
							PgpsUserData.getInstance().userPort);
					cmdIntent.setAction("cn.rensaria.broadcast.SendCmdReceiver");
					sendBroadcast(cmdIntent);
					if (content != "") {
						String cnt = "";
						try {
							// The body is Base64 text in UTF-8 holding comma-separated fields.
							// cts[0] is the text, with "%&&" turned back into commas; cts[1] and
							// cts[2] go to the message table. If decoding or parsing throws, a
							// fallback text is shown, and the notification and broadcast still go
							// out.
							String ct = new String(Base64.decode(content),
									"UTF-8");
							String[] cts = ct.split(",");
							MsgOpenHelper msgOpenHelper = new MsgOpenHelper(
									RecvService.this, "msg.db", 1);
							cnt = cts[0].replaceAll("%&&", ",");
							msgOpenHelper.insert(cts[2], "0", cts[1], cnt, 1,
									PgpsUserData.getInstance().userMobile);
							msgOpenHelper.close();
						} catch (Exception e) {
							cnt = "提示:信息解析失败";
						}
						Intent msgIntent = new Intent();
						msgIntent.setAction("cn.rensaria.broadcast.MSGReceiver");
						showNotification(cnt, MSGBoxActivity.class);
						sendBroadcast(msgIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (values[0].indexOf("LOGIN,TRUE#") > -1 // 登陆返回消息
					|| values[0].indexOf("LOGIN,FALSE#") > -1) {
				// The whole reply is passed on so the receiver can tell TRUE from FALSE.
				Intent intent = new Intent();
				intent.setAction("cn.rensaria.broadcast.LoginReceiver");
				intent.putExtra("content", values[0]);
				sendBroadcast(intent);
			} else if (values[0].indexOf("RECVED,MSG#") > -1) {
				Intent intent = new Intent();
				intent.setAction("cn.rensaria.broadcast.SendMSGReceiver");
				sendBroadcast(intent);
			} else if (values[0].indexOf("RECVED,BIGMSG#") > -1) {
				Intent intent = new Intent();
				intent.setAction("cn.rensaria.broadcast.LogBoxReceiver");
				sendBroadcast(intent);
			} else if (values[0].indexOf("RECVED,SIGNIN#") > -1
					|| values[0].indexOf("RECVED,SIGNOUT#") > -1) {
				// 签到签退返回
				Intent intent = new Intent();
				intent.setAction("cn.rensaria.broadcast.SignReceiver");
				intent.putExtra("content", values[0]);
				sendBroadcast(intent);
			} else if (values[0].indexOf("RECVED,MOVE") > -1) {// 发送离线移动数据
				// Stored offline location rows for the current mobile are read, then deleted
				// before they are resent, each as a SendCmdReceiver broadcast.
				LocOpenHelper locOpenHelper = new LocOpenHelper(
						RecvService.this, "loc.db", 1);
				List<Map<String, Object>> list = locOpenHelper
						.query(PgpsUserData.getInstance().userMobile);
				locOpenHelper.delete(PgpsUserData.getInstance().userMobile);
				locOpenHelper.close();
				if (list.size() > 0) {
					for (int i = 1; i < list.size(); i++) {
						Intent cmdIntent = new Intent();
						cmdIntent.putExtra("cmd", list.get(i).get("locContent")
								.toString());
						cmdIntent.putExtra("ip",
								PgpsUserData.getInstance().userIP);
						cmdIntent.putExtra("port",
								PgpsUserData.getInstance().userPort);
						cmdIntent
								.setAction("cn.rensaria.broadcast.SendCmdReceiver");
						sendBroadcast(cmdIntent);
					}
				}
			} else if (values[0].indexOf("CMD,UPLOC#") > -1) {
				// A server request for the current location is relayed as a broadcast carrying the
				// connection settings.
				Intent intent = new Intent("android.alarm.pgps.action");
				intent.putExtra("ip", PgpsUserData.getInstance().userIP);
				intent.putExtra("port", PgpsUserData.getInstance().userPort);
				intent.putExtra("mobile", PgpsUserData.getInstance().userMobile);
				sendBroadcast(intent);
			} else if (values[0].indexOf("RECVED,LINK#") > -1) {
				// do nothing
			} else if (values[0].indexOf("*EX,"
					+ PgpsUserData.getInstance().userMobile + ",VISIT") > -1) {
				// Takes the last comma field and turns '|' into commas. Example:
				// "...,VISIT,k|t|7|QQ==" gives ["k","t","7","QQ=="]. strs[0] keys the visit
				// record, strs[2] is matched against customer ids, and fields 3 to 5 are optional
				// Base64 title, content and remark. A missing index throws and is caught below.
				String[] strs = values[0]
						.substring(values[0].lastIndexOf(",") + 1)
						.replace("|", ",").split(",");
				if (strs != null && strs.length > 0) {
					try {
						VisitCustDBHelp visitOpenHelper = new VisitCustDBHelp(
								RecvService.this, "visit_cust.db", 1);
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						if (strs[0] != null && !"".equals(strs[0]) && strs[1] != null
								&& !"".equals(strs[1]) && strs[2] != null
								&& !"".equals(strs[2])) {
							String title = "", content = "", remark = "", cPhone = "", cName = "";
							if (strs.length >= 4) {
								try {
									title = new String(Base64.decode(strs[3]),
											"UTF-8");
									System.out.println(title);
								} catch (Exception e) {
									title = "";
								}
							}
							if (strs.length >= 5) {
								try {
									content = new String(
											Base64.decode(strs[4]), "UTF-8");
									System.out.println(content);
								} catch (Exception e) {
									content = "";
								}
							}
							if (strs.length >= 6) {
								try {
									remark = new String(Base64.decode(strs[5]),
											"UTF-8");
									System.out.println(remark);
								} catch (Exception e) {
									remark = "";
								}
							}
							// The three lists are read in parallel by index. If any is null or
							// empty, the handler returns without storing or notifying. If several
							// ids match, the last match wins.
							List<String> cNames = PgpsUserData.getInstance().custNames;
							List<Integer> cIds = PgpsUserData.getInstance().custIds;
							List<String> cphones = PgpsUserData.getInstance().Phones;
							if (cIds != null && cIds.size() > 0 && cNames != null
									&& cNames.size() > 0 && cphones != null
									&& cphones.size() > 0) {
								for (int i = 0; i < cIds.size(); i++) {
									if (cIds.get(i).toString()
											.equals(strs[2])) {
										cName = cNames.get(i);
										cPhone = cphones.get(i);
									}
								}
							} else {
								return;
							}
							try {
								// Query then update or insert, keyed on strs[0]. The helper is
								// closed after the query and a fresh one is opened for the write.
								List<Map<String, Object>> list = visitOpenHelper
										.query(strs[0]);
								visitOpenHelper.close();
								if (list != null && list.size() > 0) {
									visitOpenHelper = new VisitCustDBHelp(
											RecvService.this, "visit_cust.db",
											1);
									visitOpenHelper.update(sdf
											.format(new Date()), strs[0], strs[2],
											strs[1], "0", "0", title,
											content, "", cPhone, "", remark,
											"未完成", cName, PgpsUserData
													.getInstance().userMobile);
									visitOpenHelper.close();
								} else {
									visitOpenHelper = new VisitCustDBHelp(
											RecvService.this, "visit_cust.db",
											1);
									visitOpenHelper.insert(sdf
											.format(new Date()), strs[0], strs[2],
											strs[1], "0", "0", title,
											content, "", cPhone, "", remark,
											"未完成", cName, PgpsUserData
													.getInstance().userMobile);
									visitOpenHelper.close();
								}
								showNotification(title,
										VisitCustBoxActivity.class);
							} catch (Exception e) {
								e.printStackTrace();
								visitOpenHelper.close();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

		}

	}

	/**
	 * Sends params[0] as bytes in the platform default charset to params[1]:params[2]. Any
	 * exception is reported as false rather than thrown.
	 */
	class SendAsyncTask extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				client.send(params[1], Integer.parseInt(params[2]),
						params[0].getBytes());
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			// On failure, shows a toast and replaces the shared client with a new one that has the
			// same timeout. The receive loop picks up the new socket through the volatile field.
			if (!result) {
				showMsg("网络断开");
				try {
					client.close();
					client = new UdpClientSocket();
					client.setSoTimeout(5000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 广播接收器发送
	 * 
	 */
	public class SendCmdBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.rensaria.broadcast.SendCmdReceiver")) {
				String[] params = new String[] { intent.getStringExtra("cmd"),
						intent.getStringExtra("ip"),
						intent.getStringExtra("port") };
				SendAsyncTask sendAsyncTask = new SendAsyncTask();
				sendAsyncTask.execute(params);
			}
		}
	}

	/**
	 * 登陆后操作
	 * 
	 * 
	 */
	public class TotalLoginBroadcast extends BroadcastReceiver {
		/**
		 * After login, builds a JSON-style status string from the tip and tid extras; a
		 * non-numeric tid or tport throws and is only printed. It sends the string to the address
		 * stored under "lip" in the PGPS_MAP_TYPE preferences, with a built-in default, on a fixed
		 * port.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.rensaria.broadcast.sendLogindata")) {
				try {
					String sip = intent.getStringExtra("tip");
					Integer sport = Integer.parseInt(intent
							.getStringExtra("tport"));
					int uid = Integer.parseInt(intent.getStringExtra("tid"));
					String str = "人员定位手机端";
					String cmd = "{\"sid\":0" + ",\"sip\":\"" + sip
							+ "\",\"uid\":" + uid + ",\"vid\":0" + ",\"type\":"
							+ "1" + ",\"content\":\"" + str + "\"}";
					String[] params = new String[] { cmd, getSharedPreferences("PGPS_MAP_TYPE", MODE_PRIVATE).getString("lip", "203.0.113.10"),
							"16363" };
					SendAsyncTask sendAsyncTask = new SendAsyncTask();
					sendAsyncTask.execute(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens and closes a helper for each message, so every received message costs one database
	 * insert on the main thread.
	 */
	private void writeSysLog(String logContent) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String logTime = sdf.format(new Date());
		SysLogOpenHelper sysLogOpenHelper = new SysLogOpenHelper(this,
				"syslog.db", 1);
		sysLogOpenHelper.insert(logTime, logContent);
		sysLogOpenHelper.close();
	}

	private void showMsg(String content) {
		Toast t = Toast.makeText(this, content, Toast.LENGTH_LONG);
		t.show();
	}

	private void showNotification(String content, Class obj) {
		// Clearing all notifications first means at most one is shown at a time; a new message or
		// visit replaces the previous one.
		cancelNotification();
		Intent intent = new Intent(this, obj);
		intent.addCategory("window");
		mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification = new Notification();
		notification.icon = R.drawable.msg;
		notification.tickerText = content;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.setLatestEventInfo(this, getString(R.string.win_title), content,
				mPendingIntent);
		mNotificationManager.notify(0, notification);
	}

	/**
	 * Reads only the first user row and copies the values back into the shared user data so other
	 * readers see them. With no row, or a failed query, the fields keep their previous values.
	 */
	public void getUserIpPort() {
		UserOpenHelper userOpenHelper = null;
		List<Map<String, Object>> list = null;
		try {
			userOpenHelper = new UserOpenHelper(this, "pgps_user.db", 1);
			list = userOpenHelper.query();
			userOpenHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (userOpenHelper != null) {
				userOpenHelper.close();
			}
		}
		if (list != null && list.size() > 0) {
			Map<String, Object> map = list.get(0);
			if (map != null && map.size() > 0) {
				this.ip = map.get("userIP").toString();
				this.port = map.get("userPort").toString();
				this.mobile = map.get("userMobile").toString();
				PgpsUserData.getInstance().userIP = this.ip;
				PgpsUserData.getInstance().userPort = this.port;
				PgpsUserData.getInstance().userMobile = this.mobile;
			}
		}
	}

	/**
	 * 取消notification
	 */
	private void cancelNotification() {
		// The manager can be null only if onCreate has not yet assigned it.
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}
	}
}
