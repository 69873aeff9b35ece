/*
 * Runs the update flow: checkUpdate reads the newest saved account, asks that account's server for
 * version JSON, and compares its versionCode with the installed one. When the server's is higher,
 * a notice dialog offers the download. Accepting starts a worker thread that streams the file to
 * external storage and reports through mHandler, which moves the progress bar and finally opens
 * the package installer. Declining or cancelling sends a broadcast instead.
 */
package cn.rensaria.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import cn.rensaria.main.R;
import cn.rensaria.sql.UserOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 软件更新: asks the saved account's server for the newest version and offers to download it.
 */
public class UpdateManager {

	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;

	private Context mContext;
	private String downloadUrl;
	private File apkFile;
	private int progress;
	/**
	 * Set by the cancel button on the UI thread and read by the download loop on the worker
	 * thread, which stops before its next read and skips the install.
	 */
	private boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	/**
	 * Created without a looper argument, so it runs on the thread that built this object. DOWNLOAD
	 * redraws the bar from the shared progress field; DOWNLOAD_FINISH closes the dialog and
	 * installs.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/* 检测软件更新: true when a newer version is offered */
	public boolean checkUpdate() {
		UserOpenHelper userOpenHelper = new UserOpenHelper(mContext, "pgps_user.db", 1);
		List<Map<String, Object>> users = userOpenHelper.query();
		userOpenHelper.close();
		if (users.size() == 0) {
			return false;
		}
		try {
			// The version service is on port 89 of the account's saved userIP, and it must answer
			// with JSON holding an int versionCode and a string url.
			String result = HttpUtil.getHttpGet("http://" + users.get(0).get("userIP") + ":89/pgps/update/updateAction_mobileVersion.action", "UTF-8");
			if (result == "") {
				return false;
			}
			JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
			int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			// Example: a server versionCode of 12 against an installed 11 offers the update; an
			// equal or lower code returns false and shows no dialog.
			if (json.getInt("versionCode") > versionCode) {
				downloadUrl = json.getString("url");
				showNoticeDialog();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void cancelLoadLogin() {
		mContext.sendBroadcast(new Intent("cn.rensaria.broadcast.cancelupdateLoadLogin"));
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title).setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}).setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelLoadLogin();
					}
				}).show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(v)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
						cancelLoadLogin();
					}
				}).create();
		mDownloadDialog.show();
		new Thread(new Runnable() {
			public void run() {
				downloadApk();
			}
		}).start();
	}

	private void downloadApk() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			File dir = new File(Environment.getExternalStorageDirectory(), "download");
			dir.mkdirs();
			// The file name is the text after the last slash of downloadUrl, so a url ending in
			// /app.apk is saved as download/app.apk.
			apkFile = new File(dir, downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
			FileOutputStream fos = new FileOutputStream(apkFile);
			int count = 0;
			byte[] buf = new byte[1024];
			int n;
			while (!cancelUpdate && (n = is.read(buf)) != -1) {
				fos.write(buf, 0, n);
				count += n;
				// Percent done from the bytes so far: 512000 of 1024000 gives 50. When the server
				// sends no length, getContentLength is -1 and the bar shows 100.
				progress = length > 0 ? count * 100 / length : 100;
				mHandler.sendEmptyMessage(DOWNLOAD);
			}
			fos.close();
			is.close();
			if (!cancelUpdate) {
				mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
