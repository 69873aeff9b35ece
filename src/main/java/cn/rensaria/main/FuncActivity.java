/*
 * Shows the main grid of field-work functions and carries each one out: opening other screens,
 * photo upload, adding customers and map marks, sending feedback, and daily sign-in and sign-out.
 * getLatLngAndAddrAndProvider reads position, provider and address from the local user database
 * into shared fields. Every location-based action calls it first and stops when no coordinates are
 * stored. Sign-in and sign-out go out as command broadcasts; SignBroadcastReceiver handles the
 * reply by re-reading attendance data from the server, updating the local sign table and
 * relabelling the sign tile. Photo uploads gather their bytes on the UI thread and post them in
 * ImgAsyncTask, while onCreate also starts a repeating alarm broadcast and onDestroy stops the
 * background services and ends the process unless nohup is true.
 */
package cn.rensaria.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.rensaria.service.LocationService;
import cn.rensaria.service.RecvService;
import cn.rensaria.sql.SignOpenHelper;
import cn.rensaria.sql.UserOpenHelper;
import cn.rensaria.staticdata.PgpsUserData;
import cn.rensaria.util.Base64;
import cn.rensaria.util.HttpUtil;
import cn.rensaria.util.Md5;
import cn.rensaria.util.PhotoWatermark;
import cn.rensaria.util.PostFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the grid state and the location fields that its dialogs, receiver and upload task read and
 * write. Everything here runs on the main thread except ImgAsyncTask.doInBackground.
 */
public class FuncActivity extends Activity {

	/**
	 * Grid positions of the tiles. Each value must equal the index at which onCreate adds the
	 * matching map to maplist, because both the click switch and SignBroadcastReceiver look tiles
	 * up by position. Func_VisitCust (8) and Func_yijian (9) follow insertion order, not
	 * declaration order.
	 */
	final int Func_Loc = 0;
	final int Func_Msg = 1;
	final int Func_Log = 2;
	final int Func_Camera = 3;
	final int Func_Sign = 4;
	final int Func_Set = 5;
	final int Func_Custom = 6;
	final int Func_Mark = 7;
	final int Func_Logout = 10;
	final int Func_yijian = 9;
	final int Func_VisitCust=8;
	private EditText inputRemark;
	/**
	 * Last position values copied from the local user database by getLatLngAndAddrAndProvider.
	 * They start empty and keep their previous value whenever a later read finds a null or empty
	 * column.
	 */
	private String strlng = "", strlat = "";
	private String provider = "";
	private String posinfo = "";
	/**
	 * Server address and phone number captured by getLatLngAndAddrAndProvider; ImgAsyncTask builds
	 * its upload URL from them.
	 */
	private String ip = "", mobile = "";
	/**
	 * Fields of the photo-remark dialog, filled with provider and address before the dialog is
	 * shown.
	 */
	private EditText imgProvider, imgUploadAddr;
	/**
	 * Preferences file holding pic_type, lhost and the attendance times fetched in onCreate.
	 */
	SharedPreferences sharedPreferences;
	/**
	 * Photo quality choice, read from preferences when the upload button is pressed. A value of 0
	 * sends a rescaled PNG; any other value, including -1 when unset, sends the file itself.
	 * ImgAsyncTask reads this field on its worker thread, so it must be set before execute.
	 */
	private int pic_type = 0;
	/**
	 * Backing list of the grid. SignBroadcastReceiver edits the map at Func_Sign in place and then
	 * notifies the adapter.
	 */
	List<Map<String, Object>> maplist;
	/**
	 * Spinner created by showProgressMsg; each call replaces the previous one. The sign receiver,
	 * the upload task and the upload error paths dismiss whichever spinner is stored here.
	 */
	ProgressDialog proDialog;
	AlarmManager alarmManager;// 闹钟服务
	/**
	 * Repeating alarm broadcast created in setAlarmTime and also published through PgpsUserData.
	 */
	PendingIntent pendingIntent;
	/**
	 * File name of the photo the camera is asked to write. camera() sets it, and onActivityResult
	 * reads it again to find that file under /pgps.
	 */
	String empPhoto = "";

	Intent intentService;

	// 创建一个适配器
	SimpleAdapter adapter;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	SignBroadcastReceiver signBroadcastReceiver;

	// 图片请求代码
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * File handed to ImgAsyncTask; it is uploaded directly when pic_type is not 0.
	 */
	private File photoFile;

	/**
	 * Builds the eleven tiles in the order the Func_ constants expect and picks the sign tile's
	 * label from today's local sign row. It then fetches attendance times, wires the click switch,
	 * registers the sign receiver and starts the alarm.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.funclist);

		sharedPreferences = this.getSharedPreferences("PGPS_MAP_TYPE",
				Context.MODE_PRIVATE);

		// 获取GridView
		final GridView funcGrid = (GridView) findViewById(R.id.funcGrid);

		// 初始化list和map，map key=图标,文字
		maplist = new ArrayList<Map<String, Object>>();
		// Each tile is a map with an image resource under funcImg and a label under funcName. The
		// adapter below binds these two keys to the item layout's views.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.loc);
		map.put("funcName", "位置");
		maplist.add(map);

		map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.msg);
		map.put("funcName", "信箱");
		maplist.add(map);

		map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.log);
		map.put("funcName", "日志");
		maplist.add(map);

		map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.camera);
		map.put("funcName", "拍照");
		maplist.add(map);

		// The sign tile's map is created here but added only after the attendance fetch below, so
		// it still lands at index 4 (Func_Sign).
		map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.sign);

		// Rows are looked up by phone number and today's date in yyyyMMdd form. A failed query
		// leaves signlist null, which is treated the same as having no row.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		List<Map<String, Object>> signlist = null;
		SignOpenHelper signOpenHelper=null;
		try {
			signOpenHelper = new SignOpenHelper(this, "sign.db", 1);
			signlist = signOpenHelper.query(
					PgpsUserData.getInstance().userMobile,
					sdf.format(new Date()));
			// The helper is closed on both the success path and the failure path.
			signOpenHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
			if(signOpenHelper!=null){
				signOpenHelper.close();
			}
		}
		
		// Label rules: with no row the plain sign-in label stays. A sign-in time alone gives the
		// signed-in/not-out label, and a sign-out time overrides that with the fully-done label.
		// The click handler compares against these exact strings.
		map.put("funcName", "签到");
		if (signlist != null && signlist.size() > 0) {
			Map<String, Object> signMap = signlist.get(0);
			if (signMap.get("signInTime") != null) {
				map.put("funcName", "已签到/未签退");
			}
			if (signMap.get("signOutTime") != null) {
				map.put("funcName", "已签到/已签退");
			}
		}

		// 获取考勤参数
		try {
			// Attendance parameters for this phone are fetched synchronously, and only PositInTime
			// and PositOutTime are copied into preferences. Any network or JSON failure is only
			// logged, and earlier stored values stay in place.
			String url = "http://" + PgpsUserData.getInstance().userIP
					+ ":89/pgps/empPr/empParamAction_sendEmpParam.action?phone="
					+ PgpsUserData.getInstance().userMobile;
			String result = HttpUtil.getHttpGet(url, "UTF-8");
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject userJson = (JSONObject) jsonParser.nextValue();
			SharedPreferences.Editor edit = sharedPreferences.edit();
			String PositInTime=userJson.getString("PositInTime");String PositOutTime=userJson.getString("PositOutTime");
			edit.putString("PositInTime",PositInTime);
			edit.putString("PositOutTime",PositOutTime);
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		maplist.add(map);

		map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.setting);
		map.put("funcName", "设置");
		maplist.add(map);

		map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.add_custom);
		map.put("funcName", "添加客户");
		maplist.add(map);

		map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.add_mark);
		map.put("funcName", "添加标注");
		maplist.add(map);

		map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.visitcust);
		map.put("funcName", "客户拜访");
		maplist.add(map);

		map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.yijian);
		map.put("funcName", "意见反馈");
		maplist.add(map);

		map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.exit);
		map.put("funcName", "退出");
		maplist.add(map);
		// 初始化适配器
		adapter = new SimpleAdapter(this, maplist, R.layout.funclist_item,
				new String[] { "funcImg", "funcName" }, new int[] {
						R.id.funcImg, R.id.funcName });

		funcGrid.setAdapter(adapter);
		// Dispatches on the tile position. Each case matches one Func_ constant; any other
		// position falls to default.
		funcGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				switch (position) {
				case Func_Loc: {
					Intent intent = new Intent(FuncActivity.this,
							GridMapActivity.class);
					FuncActivity.this.startActivity(intent);
					break;
				}
				case Func_Msg: {
					Intent intent = new Intent(FuncActivity.this,
							MSGBoxActivity.class);
					FuncActivity.this.startActivity(intent);
					break;
				}
				case Func_Log: {
					Intent intent = new Intent(FuncActivity.this,
							LogBoxActivity.class);
					FuncActivity.this.startActivity(intent);
					break;
				}
				// The camera and gallery chooser is offered only while external storage is
				// mounted, since the camera writes its file under the storage root.
				case Func_Camera: {
					// 有SDCard时才使用拍照片功能
					if (Environment.getExternalStorageState()
							.equals(Environment.MEDIA_MOUNTED)) {
						showPicWindow();
					} else {
						showMsg("手机未插入SD卡.");
					}
					break;
				}

				// Sign actions are allowed only when PgpsUserData.week is true. The label of the
				// clicked item decides the action: the plain label asks to sign in (flag 0) and
				// the signed-in/not-out label asks to sign out (flag 1). The fully-done label does
				// nothing.
				case Func_Sign: {
					if (PgpsUserData.getInstance().week) {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) ((GridView) parent)
								.getAdapter().getItem(position);
						if (map.get("funcName").toString()
								.equals("签到")) {
							isSign("是否签到?", 0);
						} else if (map.get("funcName").toString()
								.equals("已签到/未签退")) {
							isSign("是否签退?", 1);
						}
					} else {
						showMsg("非工作日不能考勤!");
					}

					break;
				}
				// Started for result with request code 10000. When it returns RESULT_OK,
				// onActivityResult restarts MainActivity with changeUser.
				case Func_Set: {
					Intent intent = new Intent(FuncActivity.this,
							SettingActivity.class);
					FuncActivity.this.startActivityForResult(intent, 10000);
					break;
				}
				case Func_Custom: {
					showCustomForm();
					break;
				}
				case Func_Mark: {
					showMarkForm();
					break;
				}

				case Func_VisitCust: {
					Intent intent = new Intent(FuncActivity.this,
							VisitCustBoxActivity.class);
					FuncActivity.this.startActivity(intent);
					break;
				}
				
				
				case Func_Logout: {
					exitPgps();
					break;
				}
				
				case Func_yijian: {
					addYijianForm();
					break;
				}

				default:
					break;
				}

			}
		});

		// 注册签到结果广播
		IntentFilter intentFilter = new IntentFilter();
		// Delivery is limited to senders holding PgpsUserData.BROADCAST_PERMISSION; replies to the
		// sign commands arrive with this action.
		intentFilter.addAction("cn.rensaria.broadcast.SignReceiver");
		signBroadcastReceiver = new SignBroadcastReceiver();
		registerReceiver(signBroadcastReceiver, intentFilter, PgpsUserData.BROADCAST_PERMISSION, null);
		// reIntval holds a number of seconds as text, so "30" gives a repeat of 30000 ms. It must
		// parse as an integer, or onCreate throws here.
		setAlarmTime(this, Integer.parseInt(PgpsUserData.getInstance().reIntval) * 1000);

	}

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}

	}

	// 处理拍照、设置和本地相册的返回结果
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 首先判断是否获取到位置(替换用户除外)
		boolean boo = this.getLatLngAndAddrAndProvider();
		// Handles three request codes: 100 for the camera, 10000 for settings and 20000 for the
		// gallery. Every code except 10000 needs a stored position: the user row must exist and
		// both coordinate strings must be non-empty, otherwise a toast is shown and nothing else
		// happens. The 10000 result skips this check, so switching user works without a position.
		if (boo || requestCode == 10000) {
			if (requestCode != 10000 && !(strlat != null && strlat != "" && strlng != null && strlng != "")) {
				showMsg("没有获取到位置");
				return;
			}
		} else {
			showMsg("没有获取到位置");
			return;
		}
		// 拍照获取图片
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			// The camera wrote the image to the path built in camera(). Announcing that file to
			// the media scanner makes it visible to gallery apps.
			if (resultCode == Activity.RESULT_OK) {
				// image already saved by android camera
				// Image captured and saved to fileUri specified in the Intent
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
						.parse("file://"
								+ Environment.getExternalStorageDirectory() + "/pgps/" + empPhoto)));

				// 上传图片
				View imgeaddView = LayoutInflater.from(FuncActivity.this)
						.inflate(R.layout.img_remark, null);

				// Provider and address are filled into their fields only when the inflated layout
				// contains them.
				inputRemark = (EditText) imgeaddView
						.findViewById(R.id.remarkEditText);

				imgProvider = (EditText) imgeaddView
						.findViewById(R.id.imgeddwjd);
				imgUploadAddr = (EditText) imgeaddView
						.findViewById(R.id.imgedscdz);

				if (imgProvider != null) {
					imgProvider.setText(provider);
				}

				if (imgUploadAddr != null) {
					imgUploadAddr.setText(posinfo);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FuncActivity.this);
				builder.setTitle("照片描述")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(imgeaddView).setNegativeButton("取消", null);
				// Upload button: everything up to execute runs on the UI thread; the network post
				// itself happens in ImgAsyncTask.
				builder.setPositiveButton("上传",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showProgressMsg("正在上传照片...");
								
								String temp_photo_path=Environment
								.getExternalStorageDirectory() + "/pgps/"
								+ empPhoto;
								//添加水印
								PhotoWatermark swk=new PhotoWatermark();
								// The file is passed to the watermark helper before being read.
								// Its boolean result only gates a console print, so the upload
								// continues either way.
								boolean boo = swk.dealPhotoFile(temp_photo_path);
								if(boo){
									System.out.println("============");
								}
								
								
								// 上传图片
								try {
									FileInputStream fis = new FileInputStream(
											// 图片路径
											temp_photo_path);
									Bitmap bitmap = BitmapFactory
											.decodeStream(fis);
									fis.close();
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									// For pic_type 0 the bitmap is scaled to 400 px wide, keeping
									// its aspect ratio. A 2000 x 1500 image gives zoom 0.2 and a
									// 400 x 300 PNG in baos. Other values leave baos empty, and
									// the task sends the file instead.
									pic_type = sharedPreferences.getInt(
											"pic_type", -1);// 图片质量
									if (pic_type == 0) {
										// 获取缩放比
										float zoom = (float) (400) / bitmap.getWidth();
										Matrix matrix = new Matrix();
										matrix.postScale(zoom, zoom);
										Bitmap resizeBmp = Bitmap.createBitmap(
												bitmap, 0, 0,
												bitmap.getWidth(),
												bitmap.getHeight(), matrix,
												true);
										resizeBmp.compress(
												Bitmap.CompressFormat.PNG, 100,
												baos);
									}
									// Keeps the screen on during the upload; onPostExecute and the
									// catch below clear the flag.
									FuncActivity.this
											.getWindow()
											.setFlags(
													WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
													WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

									//提交
									ByteArrayOutputStream[] arr=new ByteArrayOutputStream[2];
									// The remark travels as Base64 of its UTF-8 bytes, held in a
									// second stream. The task turns it back into text and
									// URL-encodes it into the query.
									ByteArrayOutputStream remarkOutputStream=new ByteArrayOutputStream();
									remarkOutputStream
									.write(Base64
											.encode(inputRemark
													.getText()
													.toString()
													.getBytes(
															"UTF-8"))
											.getBytes("UTF-8"));
									// Index 0 carries the image bytes and index 1 the remark, the
									// order in which doInBackground reads them. photoFile must be
									// set before execute, because the task reads it when pic_type
									// is not 0.
									arr[0]=baos;arr[1]=remarkOutputStream;
									photoFile=new File(temp_photo_path);
                                    ImgAsyncTask imgAsyncTask=new ImgAsyncTask();
									imgAsyncTask.execute(arr);
								} catch (Exception e) {
									// Any exception before execute undoes the spinner and the
									// screen flag here. After execute, the task reports its own
									// outcome.
									e.printStackTrace();
									proDialog.dismiss();
									getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
									showMsg("上传失败.");
								}
								
							}
						});

				builder.show();
			}
			
			//替换用户
		} else if (requestCode == 10000) {
			// RESULT_OK from the settings screen means the user was changed. MainActivity is
			// started with changeUser, and this activity finishes, which runs onDestroy.
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(FuncActivity.this,
						MainActivity.class);
				intent.putExtra("changeUser", true);
				startActivity(intent);
				finish();
			}
		} else if (requestCode == 20000) {

			// A gallery result without a data Intent ends handling here.
			Uri uri = null;
			// 从本地相册选择的图片
			if (data != null) {
				uri = data.getData();
			} else {
				return;
			}

			String temp_path = "";
			// content URIs are resolved to a file path through the media store; other schemes such
			// as file already carry a path.
			if (uri.getScheme().equals("content")) {
				temp_path = getRealPathFromURI(uri);
			} else {
				temp_path = uri.getPath();
			}
			// Copied to a final local so the click listener below can capture it.
			final String temp_photo_path = temp_path;

			// 上传图片
			View imgeaddView = LayoutInflater.from(FuncActivity.this).inflate(
					R.layout.img_remark, null);

			inputRemark = (EditText) imgeaddView
					.findViewById(R.id.remarkEditText);

			imgProvider = (EditText) imgeaddView.findViewById(R.id.imgeddwjd);
			imgUploadAddr = (EditText) imgeaddView.findViewById(R.id.imgedscdz);

			if (imgProvider != null) {
				imgProvider.setText(provider);
			}

			if (imgUploadAddr != null) {
				imgUploadAddr.setText(posinfo);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					FuncActivity.this);
			builder.setTitle("照片描述")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(imgeaddView).setNegativeButton("取消", null);
			builder.setPositiveButton("上传",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Same upload steps as the camera branch, except that no watermark is
							// applied to a gallery image.
							showProgressMsg("正在上传照片...");
							// 上传图片
							try {
								FileInputStream fis = new FileInputStream(
										// 图片路径
										temp_photo_path);
								Bitmap bitmap = BitmapFactory.decodeStream(fis);
								fis.close();
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								pic_type = sharedPreferences.getInt("pic_type",
										-1);// 图片质量
								if (pic_type == 0) {
									// 获取缩放比
									float zoom = (float) (400) / bitmap.getWidth();
									Matrix matrix = new Matrix();
									matrix.postScale(zoom, zoom);
									Bitmap resizeBmp = Bitmap.createBitmap(
											bitmap, 0, 0, bitmap.getWidth(),
											bitmap.getHeight(), matrix, true);
									// compress to the BAOS
									resizeBmp.compress(
											Bitmap.CompressFormat.PNG, 100, baos);
								}
								FuncActivity.this
										.getWindow()
										.setFlags(
												WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
												WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

								//提交
								ByteArrayOutputStream[] arr=new ByteArrayOutputStream[2];
								ByteArrayOutputStream remarkOutputStream=new ByteArrayOutputStream();
								remarkOutputStream
								.write(Base64
										.encode(inputRemark
												.getText()
												.toString()
												.getBytes(
														"UTF-8"))
										.getBytes("UTF-8"));
								arr[0]=baos;arr[1]=remarkOutputStream;
								// photoFile points at the chosen gallery file itself.
								photoFile=new File(temp_photo_path);
                                ImgAsyncTask imgAsyncTask=new ImgAsyncTask();
								imgAsyncTask.execute(arr);
							} catch (Exception e) {
								e.printStackTrace();
								proDialog.dismiss();
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								showMsg("上传失败.");

							}
						}
					});

			builder.show();
		}
	}

	// 按返回键时回到桌面
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back becomes a jump to the home screen, so this activity stays alive. Leaving for good
		// goes through exitPgps, which finishes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 销毁方法
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		if (signBroadcastReceiver != null) {
			unregisterReceiver(signBroadcastReceiver);
		}
		try{
			// nohup is a Boolean, and only true keeps the services running and lets this method
			// reach super.onDestroy. Otherwise, whether it is false, null or an exception occurs,
			// the method stops the recvIntent service, LocationService and RecvService, clears
			// recvIntent and ends the process with System.exit(0).
			if (PgpsUserData.getInstance().nohup != null) {
				if (!PgpsUserData.getInstance().nohup) {
					if (PgpsUserData.getInstance().recvIntent != null) {
						stopService(PgpsUserData.getInstance().recvIntent);
						PgpsUserData.getInstance().recvIntent = null;
					}
					Intent i = new Intent();
					i.setClass(FuncActivity.this, LocationService.class);
					stopService(i);

					i = null;
					i = new Intent();
					i.setClass(FuncActivity.this, RecvService.class);
					stopService(i);

					i = null;
					System.exit(0);

				}
			} else {
				if (PgpsUserData.getInstance().recvIntent != null) {
					stopService(PgpsUserData.getInstance().recvIntent);
					PgpsUserData.getInstance().recvIntent = null;
				}
				Intent i = new Intent();
				i.setClass(FuncActivity.this, LocationService.class);
				stopService(i);

				i = null;
				i = new Intent();
				i.setClass(FuncActivity.this, RecvService.class);
				stopService(i);
				i = null;
				System.exit(0);

			}

		}catch(Exception e){
			// The catch path repeats the full teardown, so a failure while reading the settings
			// still stops the services and exits.
			e.printStackTrace();
			
			if (PgpsUserData.getInstance().recvIntent != null) {
				stopService(PgpsUserData.getInstance().recvIntent);
				PgpsUserData.getInstance().recvIntent = null;
			}
			Intent i = new Intent();
			i.setClass(FuncActivity.this, LocationService.class);
			stopService(i);

			i = null;
			i = new Intent();
			i.setClass(FuncActivity.this, RecvService.class);
			stopService(i);
			i = null;
			System.exit(0);
		}

		super.onDestroy();
	}

	/**
	 * Item 0 opens the camera and item 1 the gallery; either choice closes the chooser.
	 */
	private void showPicWindow() {
		final CharSequence[] items = { "拍照", "本地照片" };
		AlertDialog.Builder builder = new AlertDialog.Builder(FuncActivity.this);
		builder.setTitle("类型");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					camera();
				} else {
					picLib();
				}
				dialog.cancel();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * The gallery pick uses request code 20000, which onActivityResult resolves to a file path.
	 */
	private void picLib() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 20000);
	}

	/**
	 * Ensures a pgps folder exists under external storage and names the photo from the current
	 * time as yyyyMMddHHmmss plus .png. It keeps that name in empPhoto and asks the camera to
	 * write there with request code 100. mkdir creates only one level, so the storage root must
	 * already exist.
	 */
	private void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String temp_photo_path = Environment.getExternalStorageDirectory()
				+ "/pgps";

		File file = new File(temp_photo_path);
		if (!file.exists()) {
			file.mkdir();
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		empPhoto = sdf.format(new Date()) + ".png";
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(file, empPhoto)));
		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Queries the DATA column for the URI and returns its value from the first row; the activity
	 * manages the cursor's lifecycle.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	// 添加客户
	public void showCustomForm() {

		// Opens the new-customer form only when a user row exists and both coordinates are
		// non-empty. Provider and address are prefilled from the same read, and the address
		// field's text is what gets submitted.
		boolean boo = this.getLatLngAndAddrAndProvider();
		if (boo) {
			if (strlat != null && strlat != "" && strlng != null
					&& strlng != "") {

				View funclist_custom_form = LayoutInflater.from(
						FuncActivity.this).inflate(
						R.layout.funclist_custom_form, null);

				final EditText funcCusNameEditText = (EditText) funclist_custom_form
						.findViewById(R.id.funcCusNameEditText);
				final EditText funcCustcpyNameEditText = (EditText) funclist_custom_form
						.findViewById(R.id.funcCustcpyNameEditText);
				final EditText funcCustPhoneEditText = (EditText) funclist_custom_form
						.findViewById(R.id.funcCustPhoneEditText);
				final EditText funcCustProviderEditText = (EditText) funclist_custom_form
						.findViewById(R.id.funcCustProviderEditText);
				final EditText funcCustAddrEditText = (EditText) funclist_custom_form
						.findViewById(R.id.funcCustAddrEditText);

				if (funcCustProviderEditText != null) {
					if (provider != null && provider != "") {
						funcCustProviderEditText.setText(provider);
					} else {
						funcCustProviderEditText.setText("");
					}
				}

				if (funcCustAddrEditText != null) {
					if (posinfo != null && posinfo != "") {
						funcCustAddrEditText.setText(posinfo);
					} else {
						funcCustAddrEditText.setText("");
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						FuncActivity.this);
				builder.setTitle("增加新客户")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(funclist_custom_form).setNegativeButton("取消",
								null);
				builder.setPositiveButton("提交",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {

									String cusName = funcCusNameEditText
											.getText().toString();
									String cpyName = funcCustcpyNameEditText
											.getText().toString();
									String custPhone = funcCustPhoneEditText
											.getText().toString();
									String custAddr = funcCustAddrEditText
											.getText().toString();

									// A blank name (after trim) only shows a toast; the dialog
									// still closes and no request is made.
									if (cusName.trim().equals("")) {
										// 没有为客户命名时，不添加
										showMsg("提示:客户名称不能为空!");
									} else {
										// The key is the MD5 of the integer parts of longitude and
										// latitude joined, followed by a fixed suffix: lng 121.47
										// and lat 31.23 hash the text 12131 plus the suffix. The
										// coordinates themselves are sent as doubles.
										Float lngf = Float.parseFloat(strlng);
										Float latf = Float.parseFloat(strlat);
										Double lng = Double.parseDouble(strlng);
										Double lat = Double.parseDouble(strlat);
										Md5 md5 = new Md5();
										String key = md5.md5String(""
												+ lngf.intValue()
												+ latf.intValue() + "SIGN_SALT_PLACEHOLDER");

										// Each text field is Base64-encoded from UTF-8 and then
										// URL-encoded, so non-ASCII text and Base64's + / =
										// survive the query string. The request runs synchronously
										// inside the click handler.
										String result = HttpUtil
												.getHttpGet(
														"http://"
																+ PgpsUserData
																		.getInstance().userIP
																+ ":89/pgps/"
																+ "cust/custAction_saveCustInfo.action?"
																+ "creater="
																+ PgpsUserData
																		.getInstance().userId
																+ "&lng=" + lng
																+ "&lat=" + lat
																+ "&key=" + key
																+ "&name="
																+ URLEncoder.encode(Base64.encode(cusName
																		.getBytes("UTF-8")), "UTF-8")
																+ "&phone="
																+ URLEncoder.encode(Base64.encode(custPhone
																		.getBytes("UTF-8")), "UTF-8")
																+ "&addr="
																+ URLEncoder.encode(Base64.encode(custAddr
																		.getBytes("UTF-8")), "UTF-8")
																+ "&cpyName="
																+ URLEncoder.encode(Base64.encode(cpyName
																		.getBytes("UTF-8")), "UTF-8"),
														"UTF-8");

										JSONTokener jsonParser = new JSONTokener(
												result);
										JSONObject userJson = (JSONObject) jsonParser
												.nextValue();

										// A non-zero result is taken as the new customer's id; 0
										// means failure, with the reason in msg.
										int res = userJson.getInt("result");
										if (res != 0) {
											// The three global lists are parallel: one customer's
											// id, name and phone share an index. They are appended
											// together, and only when the id is not already
											// present.
											List<String> cNames = PgpsUserData
													.getInstance().custNames;// 本地客户名列表
											List<Integer> cIds = PgpsUserData
													.getInstance().custIds;// 本地客户ID列表
											List<String> cphones = PgpsUserData
													.getInstance().Phones;// 本地客户电话列表

											if (cIds != null && cIds.size() > 0) {
												boolean boo2 = cIds.contains(res);
												if (boo2) {

												} else {
													cIds.add(res);
													cNames.add(cusName);
													cphones.add(custPhone);
												}
											} else {
												cIds.add(res);
												cNames.add(cusName);
												cphones.add(custPhone);
											}
											showMsg("提示:添加客户成功!");
										} else {
											showMsg(userJson.getString("msg"));
										}
									}
								} catch (Exception e) {
									// Network, JSON and parse errors all end in the same toast.
									e.printStackTrace();
									showMsg("提示:添加客户失败,服务器可能未开启!");
								}
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				showMsg("提示:未获取到当前位置,不能添加客户.");
			}
		} else {
			showMsg("提示:未获取到当前位置,不能添加客户.");
		}
	}

	// 意见反馈
	public void addYijianForm() {
		// Feedback form: title and content must both be non-blank, and they are checked in that
		// order.
		View funclist_yijian_form = LayoutInflater.from(FuncActivity.this)
				.inflate(R.layout.funclist_yijian_form, null);

		final EditText funcyijiantitleEditText = (EditText) funclist_yijian_form
				.findViewById(R.id.funcyijiantitleEditText);
		final EditText funcyijianEditText = (EditText) funclist_yijian_form
				.findViewById(R.id.funcyijianEditText);

		AlertDialog.Builder builder = new AlertDialog.Builder(FuncActivity.this);
		builder.setTitle("增加用户意见")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(funclist_yijian_form).setNegativeButton("取消", null);
		builder.setPositiveButton("提交",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {

							String yijiantitle = funcyijiantitleEditText
									.getText().toString();
							String yijianConn = funcyijianEditText.getText()
									.toString();

							if (yijiantitle.trim().equals("")) {
								// 没有填写意见标题时，不添加
								showMsg("提示:意见名称不能为空!");
							} else if (yijianConn.trim().equals("")) {
								showMsg("提示:意见内容不能为空!");
							} else {

								// Unlike the other forms, this posts to the host stored under
								// lhost, with a default when unset. It URL-encodes the text
								// without Base64 and fixes question.type at 5. Success is the
								// boolean flag in the JSON reply.
								String result = HttpUtil
										.getHttpPost(
												"http://" + sharedPreferences.getString("lhost", "feedback.example") + "/synthReports/home/homeAction_questionAddi.action?"
														+ "question.title="
														+ URLEncoder.encode(yijiantitle, "UTF-8") //意见标题
														+ "&question.content="
														+ URLEncoder.encode(yijianConn, "UTF-8") //意见内容
														+ "&question.type="+5,
												"UTF-8");

								JSONTokener jsonParser = new JSONTokener(result);
								JSONObject userJson = (JSONObject) jsonParser
										.nextValue();

								boolean res = userJson.getBoolean("flag");//返回类型 true,false
								if (res ) {
									showMsg("提示:添加意见成功,谢谢您的宝贵意见,我们会尽快处理...");
								} else {
									showMsg("提示:添加意见失败");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							showMsg("提示:添加意见失败,服务器可能未开启!");
						}
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// 添加标注
	public void showMarkForm() {

		// Uses the same location gate, prefill and key scheme as showCustomForm, but posts to the
		// mark endpoint with empId, name, remark and address.
		boolean boo = this.getLatLngAndAddrAndProvider();
		if (boo) {
			if (strlat != null && strlat != "" && strlng != null
					&& strlng != "") {

				View funclist_mark_form = LayoutInflater.from(
						FuncActivity.this).inflate(R.layout.funclist_mark_form,
						null);

				final EditText funcMarkNameEditText = (EditText) funclist_mark_form
						.findViewById(R.id.funcMarkNameEditText);
				final EditText funcMarkRemarkEditText = (EditText) funclist_mark_form
						.findViewById(R.id.funcMarkRemarkEditText);
				final EditText funcMarkProviderEditText = (EditText) funclist_mark_form
						.findViewById(R.id.funcMarkProviderEditText);
				final EditText funcMarkAddressEditText = (EditText) funclist_mark_form
						.findViewById(R.id.funcMarkAddressEditText);

				if (funcMarkProviderEditText != null) {
					if (provider != null && provider != "") {
						funcMarkProviderEditText.setText(provider);
					} else {
						funcMarkProviderEditText.setText("");
					}
				}

				if (funcMarkAddressEditText != null) {
					if (posinfo != null && posinfo != "") {
						funcMarkAddressEditText.setText(posinfo);
					} else {
						funcMarkAddressEditText.setText("");
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						FuncActivity.this);
				builder.setTitle("增加新标注")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(funclist_mark_form).setNegativeButton("取消",
								null);
				builder.setPositiveButton("提交",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {

									String MarkName = funcMarkNameEditText
											.getText().toString();
									String MarkRemark = funcMarkRemarkEditText
											.getText().toString();
									String MarkAddr = funcMarkAddressEditText
											.getText().toString();

									if (MarkName.trim().equals("")) {
										// 没有为标注命名时，不添加
										showMsg("提示:标注名称不能为空!");
									} else {
										Float lngf = Float.parseFloat(strlng);
										Float latf = Float.parseFloat(strlat);
										Double lng = Double.parseDouble(strlng);
										Double lat = Double.parseDouble(strlat);
										Md5 md5 = new Md5();
										String key = md5.md5String(""
												+ lngf.intValue()
												+ latf.intValue() + "SIGN_SALT_PLACEHOLDER");

										String result = HttpUtil
												.getHttpGet(
														"http://"
																+ PgpsUserData
																		.getInstance().userIP
																+ ":89/pgps/mark/markAction_MobileAddMaker.action?empId="
																+ PgpsUserData
																		.getInstance().userId
																+ "&lng="
																+ lng
																+ "&lat="
																+ lat
																+ "&key="
																+ key
																+ "&name="
																+ URLEncoder.encode(Base64.encode(MarkName
																		.getBytes("UTF-8")), "UTF-8")
																+ "&remark="
																+ URLEncoder.encode(Base64.encode(MarkRemark
																		.getBytes("UTF-8")), "UTF-8")
																+ "&address="
																+ URLEncoder.encode(Base64.encode(MarkAddr
																		.getBytes("UTF-8")), "UTF-8"),

														"UTF-8");

										JSONTokener jsonParser = new JSONTokener(
												result);
										JSONObject userJson = (JSONObject) jsonParser
												.nextValue();

										// Here only a result of exactly 1 counts as success;
										// anything else shows the server's msg.
										int res = userJson.getInt("result");
										if (res == 1) {
											showMsg("提示:添加标注成功!");
										} else {
											showMsg(userJson.getString("msg"));
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									showMsg("提示:添加标注失败,服务器可能未开启!");
								}
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				showMsg("提示:未获取到当前位置,不能添加标注!");
			}
		} else {
			showMsg("提示:未获取到当前位置,不能添加标注!");
		}
	}

	/**
	 * Confirmation dialog: flag 0 confirms sign-in and any other value confirms sign-out. Cancel
	 * does nothing.
	 */
	public void isSign(String content, final int flag) {

		new AlertDialog.Builder(this).setTitle("提示").setMessage(content)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing will be done if user click Cancel.
					}
				})

				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (flag == 0) {
							userSignIn();
						} else {
							userSignOut();
						}

					}
				}).show();
	}

	/**
	 * Finishing the activity is the exit path; onDestroy then stops the services unless nohup is
	 * true.
	 */
	public void exitPgps() {

		new AlertDialog.Builder(this).setTitle("提示")
				.setMessage(R.string.loginout_title)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing will be done if user click Cancel.
					}
				})

				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Finish this Activity.
						FuncActivity.this.finish();

					}
				}).show();
	}

	// 开启定时器
	private void setAlarmTime(Context context, int interval) {
		// Schedules the android.alarm.pgps.action broadcast with server and phone extras. It
		// repeats every interval ms of elapsed time and wakes the device, and the first firing is
		// due immediately.
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent("android.alarm.pgps.action");
		intent.putExtra("ip", PgpsUserData.getInstance().userIP);
		intent.putExtra("port", PgpsUserData.getInstance().userPort);
		intent.putExtra("mobile", PgpsUserData.getInstance().userMobile);

		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier matching PendingIntent, so
		// the extras are always current. The result is also stored in PgpsUserData.pendingIntent.
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		PgpsUserData.getInstance().pendingIntent = pendingIntent;// 全局

		long firstTime = SystemClock.elapsedRealtime();
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				firstTime, interval, pendingIntent);
	}

	// 签到
	public void userSignIn() {
		// 首先判断是否获取到位置
		boolean boo = this.getLatLngAndAddrAndProvider();
		// Sends the sign-in command in a broadcast. The cancelable spinner stays up until
		// SignBroadcastReceiver handles the reply.
		if (boo) {
			if (strlat != null && strlat != "" && strlng != null
					&& strlng != "") {
				showProgressMsg("签到中...");

				Double lng = Double.parseDouble(strlng);
				Double lat = Double.parseDouble(strlat);

				// Decimal degrees become degrees followed by minutes. Lat 31.125 gives 31 and
				// 0.125 x 60 = 7.5, which substr pads to 07.5000, so latStr is 3107.5000.
				int az = lat.intValue();
				double ax = lat - az;
				// 纬度度分格式
				String latStr = az + substr(String.valueOf(ax * 60));

				// Lng 121.5 gives 121 and 0.5 x 60 = 30.0, which becomes 30.0000, so lngStr is
				// 12130.0000.
				int nz = lng.intValue();
				double nx = lng - nz;
				// 经度度分格式
				String lngStr = nz + substr(String.valueOf(nx * 60));
				// One Date feeds both the HHmmss time and the ddMMyy date, so they describe the
				// same instant. The hemisphere letters are fixed at N and E, and the space after
				// *EX, is part of the command text.
				Date sent = new Date();
				String cmd = "*EX, "
						+ PgpsUserData.getInstance().userMobile
						+ ",SIGNIN," + new SimpleDateFormat("HHmmss").format(sent) + ",A,"
						+ latStr
						+ ",N,"
						+ lngStr
						+ ",E,0.00,000," + new SimpleDateFormat("ddMMyy").format(sent) + ",FBFFFFFF#";
				// The command, ip and port go out as extras of a broadcast with the
				// SendCmdReceiver action; this method does not wait for any reply.
				Intent cmdIntent = new Intent();
				cmdIntent.putExtra("cmd", cmd);
				cmdIntent.putExtra("ip", PgpsUserData.getInstance().userIP);
				cmdIntent.putExtra("port", PgpsUserData.getInstance().userPort);
				cmdIntent.setAction("cn.rensaria.broadcast.SendCmdReceiver");
				sendBroadcast(cmdIntent);

			} else {
				showMsg("发送失败,原因:可能未获取到当前位置.");
			}
		} else {
			showMsg("发送失败,原因:可能未获取到当前位置.");
		}
	}

	// 签退
	public void userSignOut() {
		// 首先判断是否获取到位置
		boolean boo = this.getLatLngAndAddrAndProvider();
		// Identical to userSignIn except for the SIGNOUT keyword and the spinner text; the
		// receiver matches the reply on RECVED,SIGNOUT#.
		if (boo) {
			if (strlat != null && strlat != "" && strlng != null
					&& strlng != "") {
				showProgressMsg("签退中...");

				Double lng = Double.parseDouble(strlng);
				Double lat = Double.parseDouble(strlat);

				int az = lat.intValue();
				double ax = lat - az;
				// 纬度度分格式
				String latStr = az + substr(String.valueOf(ax * 60));

				int nz = lng.intValue();
				double nx = lng - nz;
				// 经度度分格式
				String lngStr = nz + substr(String.valueOf(nx * 60));
				Date sent = new Date();
				String cmd = "*EX, "
						+ PgpsUserData.getInstance().userMobile
						+ ",SIGNOUT," + new SimpleDateFormat("HHmmss").format(sent) + ",A,"
						+ latStr
						+ ",N,"
						+ lngStr
						+ ",E,0.00,000," + new SimpleDateFormat("ddMMyy").format(sent) + ",FBFFFFFF#";
				Intent cmdIntent = new Intent();
				cmdIntent.putExtra("cmd", cmd);
				cmdIntent.putExtra("ip", PgpsUserData.getInstance().userIP);
				cmdIntent.putExtra("port", PgpsUserData.getInstance().userPort);
				cmdIntent.setAction("cn.rensaria.broadcast.SendCmdReceiver");
				sendBroadcast(cmdIntent);

			} else {
				showMsg("发送失败,原因:可能未获取到当前位置.");
			}
		} else {
			showMsg("发送失败,原因:可能未获取到当前位置.");
		}
	}

	/**
	 * Creates a new cancelable spinner and stores it in proDialog, replacing the reference to any
	 * earlier one.
	 */
	public void showProgressMsg(String content) {

		proDialog = new ProgressDialog(this);
		proDialog.setMessage(content);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		proDialog.setCancelable(true);
		proDialog.show();
	}

	public void showMsg(String content) {
		// 消息Toast
		Toast t = Toast.makeText(this, content, Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * Formats a minutes value for the sign commands. The value is truncated (not rounded) to six
	 * decimals, then cut to a zero-padded two-digit integer part and four decimals: 15.0 becomes
	 * 15.000000 and then 15.0000, and 7.5 becomes 7.500000 and then 07.5000. BigDecimal with
	 * toPlainString keeps tiny values out of exponent form.
	 */
	private String substr(String str) {
		// 补足小数位,避免科学计数法
		str = new java.math.BigDecimal(str).setScale(6, java.math.RoundingMode.DOWN).toPlainString();

		if (str.length() > 7) {

			int dex = str.indexOf(".");
			String i = str.substring(0, dex);
			if (i.length() < 2) {
				i = "0" + i;
			}
			// Keeps the decimal point plus four digits, dropping the last two of the six.
			String j = str.substring(dex, dex + 5);

			str = "" + i + j;

		} else {
			return str;
		}
		return str;
	}

	// 更新考勤信息
	public Boolean updateSign(int flag, String staticDate, String signInTime,
			String signOutTime) {

		// Rewrites today's local sign row from server values and reports whether the requested
		// action is confirmed. Flag 0 returns true when signInTime is non-empty; flag 1 returns
		// true when signOutTime is also non-empty. An empty signInTime deletes the row and returns
		// false, and an empty signOutTime is stored as null, which onCreate reads as not yet
		// signed out.
		Boolean b = false;
		SignOpenHelper signOpenHelper=null;
		try {
			signOpenHelper = new SignOpenHelper(this, "sign.db", 1);
			if (!signInTime.equals("")) {
				if (flag == 0) {// 签到
					b = true;
				}
				if (signOutTime.equals("")) {
					signOutTime = null;
				} else {
					if (flag == 1) {// 签退
						b = true;
					}
				}
				signOpenHelper.delete(PgpsUserData.getInstance().userMobile,
						staticDate);
				signOpenHelper.insert(signInTime, signOutTime,
						PgpsUserData.getInstance().userMobile,
						staticDate);
			} else {
				signOpenHelper.delete(PgpsUserData.getInstance().userMobile,
						staticDate);
			}
			signOpenHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
			if(signOpenHelper!=null){
				signOpenHelper.close();
			}
		}
		return b;
	}

	// 获取经纬度和地址和供应商
	public boolean getLatLngAndAddrAndProvider() {

		// Reads the first row stored for the current phone in pgps_user.db and copies non-empty
		// lng, lat, provider and address into the fields. It returns true whenever a row exists,
		// even one without coordinates, which is why callers also test strlat and strlng. It also
		// refreshes ip and mobile from PgpsUserData.
		boolean boo = false;

		ip = PgpsUserData.getInstance().userIP;
		mobile = PgpsUserData.getInstance().userMobile;

		List<Map<String, Object>> list = null;

		UserOpenHelper userOpenHelper=null;
		try {
			userOpenHelper = new UserOpenHelper(this, "pgps_user.db",
					1);
			list = userOpenHelper.query(mobile);
			userOpenHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
			if(userOpenHelper!=null){
				userOpenHelper.close();
			}
		}

		try {
			if (list != null && list.size() > 0) {
				Map<String, Object> map = list.get(0);

				if (map.get("userLng") != null && map.get("userLng") != "") {
					strlng = map.get("userLng").toString();
				}
				if (map.get("userLat") != null && map.get("userLat") != "") {
					strlat = map.get("userLat").toString();
				}
				if (map.get("provider") != null && map.get("provider") != "") {
					provider = map.get("provider").toString();
				}
				if (map.get("posinfo") != null && map.get("posinfo") != "") {
					posinfo = map.get("posinfo").toString();
				}
				boo = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return boo;
	}

	// 接收签到广播
	public class SignBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Handles the server's reply to a sign command by fetching attendance data once and
		 * storing it through updateSign. Only when updateSign confirms the action does it fetch
		 * again to read the recorded time. It compares that time with the reference time (SITR for
		 * sign-in, SOTR for sign-out, both HH:mm), shows the difference and relabels the sign
		 * tile.
		 */
		public void onReceive(Context context, Intent intent) {
			// 获取action
			String action = intent.getAction();
			// 通过判断action属性来区分不同的广播
			if (action.equals("cn.rensaria.broadcast.SignReceiver")) {
				String content = intent.getStringExtra("content");
				// The Func_Sign index relies on onCreate's tile order. The map is changed in
				// place, so notifyDataSetChanged picks up the new label.
				Map<String, Object> mapObj = maplist.get(Func_Sign);

				try {
					// 获取考勤参数
					String url = "http://"
							+ PgpsUserData.getInstance().userIP
							+ ":89/pgps/empPr/empParamAction_sendEmpParam.action?phone="
							+ PgpsUserData.getInstance().userMobile;

					String result = HttpUtil.getHttpGet(url, "UTF-8");
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject userJson = (JSONObject) jsonParser.nextValue();
					String staticDate = userJson.getString("staticDate");
					String signInTime = userJson.getString("signInTime");
					String signOutTime = userJson.getString("signOutTime");

					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					SimpleDateFormat sdf2 = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

					// The reply only needs to contain RECVED,SIGNIN# somewhere. A reply containing
					// neither marker leaves the spinner showing.
					if (content.indexOf("RECVED,SIGNIN#") > -1) {

						boolean boo = updateSign(0, staticDate, signInTime,
								signOutTime);
						if (boo) {

							String result2 = HttpUtil.getHttpGet(url, "UTF-8");
							JSONObject userJson2 = (JSONObject) new JSONTokener(
									result2).nextValue();

							String signInTime2 = userJson2
									.getString("signInTime");

							// Server times arrive as yyyy-MM-dd HH:mm:ss and are cut to HH:mm,
							// then turned into minutes since midnight.
							Date signInDate2 = sdf2.parse(signInTime2);
							signInTime2 = sdf.format(signInDate2);

							String[] nArr = signInTime2.split(":");
							int nm = Integer.parseInt(nArr[0]) * 60
									+ Integer.parseInt(nArr[1]);

							String SITR = userJson.getString("SITR");

							String[] iArr = SITR.split(":");
							int im = Integer.parseInt(iArr[0]) * 60
									+ Integer.parseInt(iArr[1]);

							// A positive difference means late: signing in at 09:25 against 09:00
							// gives 565 - 540 = 25, shown as 25 minutes late, and 10:30 gives 90,
							// shown as 1 hour 30 minutes. Zero or less is reported as early, so an
							// exact match shows early 0 minutes.
							int dm = nm - im;
							if (dm > 0) {
								if (dm >= 60) {
									showMsg("迟到" + dm / 60 + "时" + dm % 60 + "分钟.");
								} else {
									showMsg("迟到" + dm + "分钟.");
								}
							} else if (dm <= 0) {
								if ((0 - dm) >= 60) {
									showMsg("早到" + (0 - dm) / 60 + "时"
											+ (0 - dm) % 60 + "分钟.");
								} else {
									showMsg("早到" + (0 - dm) + "分钟.");
								}
							}

							mapObj.put("funcName", "已签到/未签退");
							adapter.notifyDataSetChanged();

						}
						// Dismissed whether or not updateSign confirmed.
						proDialog.dismiss();

					} else if (content.indexOf("RECVED,SIGNOUT#") > -1) {

						boolean boo = updateSign(1, staticDate, signInTime,
								signOutTime);
						if (boo) {

							String result2 = HttpUtil.getHttpGet(url, "UTF-8");
							JSONObject userJson2 = (JSONObject) new JSONTokener(
									result2).nextValue();

							String signOutTime2 = userJson2
									.getString("signOutTime");

							Date signInDate2 = sdf2.parse(signOutTime2);
							signOutTime2 = sdf.format(signInDate2);

							String[] nArr = signOutTime2.split(":");
							int nm = Integer.parseInt(nArr[0]) * 60
									+ Integer.parseInt(nArr[1]);

							String SOTR = userJson.getString("SOTR");

							String[] oArr = SOTR.split(":");
							int om = Integer.parseInt(oArr[0]) * 60
									+ Integer.parseInt(oArr[1]);

							// Zero or more counts as overtime, so 18:45 against 18:00 shows 45
							// minutes of overtime. Signing out at 17:40 gives -20, shown as
							// leaving 20 minutes early, and -80 shows as 1 hour 20 minutes early.
							int dm = nm - om;
							if (dm >= 0) {
								if (dm >= 60) {
									showMsg("加班" + dm / 60 + "时" + dm % 60 + "分钟.");
								} else {
									showMsg("加班" + dm + "分钟.");
								}
							} else if (dm < 0) {
								if ((0 - dm) >= 60) {
									showMsg("早退" + (0 - dm) / 60 + "时"
											+ (0 - dm) % 60 + "分钟.");
								} else {
									showMsg("早退" + (0 - dm) + "分钟.");
								}
							}

							mapObj.put("funcName", "已签到/已签退");
							adapter.notifyDataSetChanged();

						}
						proDialog.dismiss();
					}

				} catch (Exception e) {
					// Network, JSON, date-parse and number errors all just close the spinner, with
					// no toast.
					e.printStackTrace();
					proDialog.dismiss();
				}

			}

		}
	}
	
	
	/**
	 * Posts the photo off the UI thread and returns the toast text for onPostExecute. params[0]
	 * holds the rescaled PNG bytes and params[1] the Base64 remark.
	 */
	class ImgAsyncTask extends AsyncTask<ByteArrayOutputStream, File, String>{

		@Override
		protected String doInBackground(ByteArrayOutputStream... params) {
			
			String info ="";
			// The position is read again on the worker thread, refreshing the shared strlng,
			// strlat, ip and mobile before the URL is built.
			boolean boo = getLatLngAndAddrAndProvider();
			if(boo){
				
				//坐标
				if (strlng != null
						&& strlng != "" && strlat != null
						&& strlat != "") {
					
					Double lng=Double.parseDouble(strlng);
					Double lat=Double.parseDouble(strlat);
					String result="";
					// A non-zero pic_type uploads photoFile as it is, and pic_type 0 uploads the
					// in-memory PNG. Both go to the same savePhoto URL with mobile, lat, lng and
					// the URL-encoded remark.
					if(pic_type != 0){
					result = PostFile
							.uploadImg(
									photoFile,
									"http://"
											+ ip
											+ ":89/pgps/empPt/empPhotoAction_savePhoto.action?mobile="
											+ mobile + "&lat=" + lat
											+ "&lng=" + lng + "&remark="
											+ URLEncoder.encode(params[1].toString())
											);
					}else{
						
						
						result = PostFile
								.uploadFile(
										params[0].toByteArray(),
										"http://"
												+ ip
												+ ":89/pgps/empPt/empPhotoAction_savePhoto.action?mobile="
												+ mobile + "&lat=" + lat
												+ "&lng=" + lng + "&remark="
												+ URLEncoder.encode(params[1].toString())
												);
						
					}
					
					// Only a reply that trims to exactly success counts; null or anything else is
					// reported as a server problem.
					if (result != null
							&& result.trim().equals(
									"success")) {
						info="上传照片成功.";
					} else {
						info="上传失败,原因:服务器可能未开启.";
					}
					
					
				}else{
					info="上传失败,原因:可能未获取到当前位置.";
				}
				
			}else{
				info="上传失败,原因:可能未获取到当前位置.";
			}
			
			
			return info;
		}

		
		/**
		 * Runs on the UI thread: clears the keep-screen-on flag set before execute, shows the
		 * message and dismisses the spinner from showProgressMsg.
		 */
		protected void onPostExecute(String result){

			super.onPostExecute(result);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			if(result!=null){

				showMsg(result);

			}
			proDialog.dismiss();

		}
		
		
		
	}

}
