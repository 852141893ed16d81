/*
 * Compares the server's latest version with the installed versionName, offers an update, downloads
 * the APK to external storage with a progress bar and opens the installer. checkNow(context[,
 * flag]) makes a new instance whose checkVersion sends an asynchronous GET to Apps.updateUrl()
 * with itself as callback. success then reads data.lastest and may call showUpdataDialog, which
 * leads to downLoadApk, a download thread running getFileFromServer, and installApk. The instance
 * fields context, shouldShowAlert and serverData must be set by checkVersion and success before
 * the dialogs use them. The static fileDownloaded and isDownloading are shared by all instances,
 * and the cancel button clears isDownloading to stop the download loop.
 */
package com.bririvo.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Button;

import com.bririvo.AppConfig;
import com.bririvo.kits.Apps;
import com.bririvo.kits.http.HttpError;
import com.bririvo.kits.http.HttpKit;
import com.bririvo.kits.http.HttpPathMapResp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CheckVersionTask implements HttpPathMapResp {

	/**
	 * 获取当前版本号
	 */

	public String getVersionName(Context context) throws Exception {
		String version = "";
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = context.getPackageManager();
			// getPackageName()是当前应用的包名，0代表不附加额外标志

			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			version = packInfo.versionName;
			// A null or empty versionName gives "", and any lookup exception is swallowed so the
			// method also returns "".
			if (null != version && version.length() > 0) {
				return version;
			} else {
				return "";
			}
		} catch (Exception e) {
		}
		return version;
	}

	/*
	 * 根据传入数据中的版本号与当前版本进行比对
	 */

	public void checkNow(Map<String, String> data, String nodeName) {
		try {
			// 服务器上的版本号

			String lastestVersion = data.get(nodeName);
			// getVersionInt throws on a null version or one without a dot, and the empty catch
			// then ends the check silently.
			int sreverVersion = getVersionInt(lastestVersion);
			// 客户端版本号
			String clentVersion = getVersionName(AppConfig.getStaticContext());

			int clentVersioni = getVersionInt(clentVersion);
			// 如果服务器版本号大于客户端版本号
			if (clentVersioni < sreverVersion) {
				showUpdataDialog(lastestVersion, clentVersion);
			} 
			else {
				if (shouldShowAlert) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle("提示");
					builder.setMessage("您当前版本已是最新版本");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							});
					builder.create().show();

				}
			}

		} catch (Exception e) {

		}

	}

	private Context context;

	/**
	 * instance() and checkNow(context, false) each create a fresh object, so the state of one
	 * check never mixes with another.
	 */
	public void checkNow(Context context) {
		 instance().checkNow(context, false);
	}

	public void checkNow(Context context, boolean shouldShowAlert) {

		new CheckVersionTask().checkVersion(context, shouldShowAlert);

	}

	private boolean shouldShowAlert;

	/**
	 * Private constructor: instance() is the only factory, and it returns a new object on every
	 * call, not a shared one.
	 */
	private CheckVersionTask() {

	}

	public static CheckVersionTask instance() {

		return new CheckVersionTask();
	}

	private void checkVersion(Context context, boolean shouldShowAlert) {

		this.context = context;

		this.shouldShowAlert = shouldShowAlert;
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("client", "droid");

		HttpKit.create().setPlatForm(HttpKit.PLATFORM.OTHER).setExtraValue(params)
				.get(Apps.updateUrl(), null, this);

		// isDownloading is reset before each check, so a download cancelled earlier does not stop
		// the next download loop.
		isDownloading = true;

	}

	private PathMap serverData;// 服务器里面的数据

	@Override
	public void success(PathMap data) {

		try {
			// Expects a response shaped like {"data":{"lastest":...,"desc":...,"updateurl":...}}.
			// A missing lastest defaults to "0.0.0", which is 0, so no update is offered.
			serverData = data.getPathMap("data");
			String lastestVersion = serverData.getString("lastest", "0.0.0");

			int sreverVersion = getVersionInt(lastestVersion);
			// 客户端版本号
			String clentVersion = getVersionName(context);

			int clentVersioni = getVersionInt(clentVersion);
			// 如果服务器版本号大于客户端版本号
			if (clentVersioni < sreverVersion) {

				showUpdataDialog(lastestVersion, clentVersion);

			} else {
				if (shouldShowAlert) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle("提示");
					builder.setMessage("您当前版本已是最新版本");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							});
					builder.create().show();

				}

			}

		} catch (Exception e) {

		}

	}

	@Override
	public void fail(HttpError error) {

	}

	/**
	 * 跳出对话框告诉用户执行更新操作
	 * 
	 * @param lastesVersion
	 * @param clentVersion
	 */
	private void showUpdataDialog(String lastesVersion, String clentVersion) {
		AlertDialog.Builder builer = new AlertDialog.Builder(context);

		builer.setTitle("版本升级");
		// The dialog cannot be dismissed by back or an outside tap, so the user must choose a
		// button.
		builer.setCancelable(false);
		String current = "当前版本：" + clentVersion + " 最新版本 " + lastesVersion;
		builer.setMessage(current + "\n" + serverData.get("desc"));
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				downLoadApk();
			}
		});
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}

	Handler handler;
	ProgressDialog mpDialog;

	/**
	 * 下载新版本
	 */
	protected void downLoadApk() {
		mpDialog = new ProgressDialog(context);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mpDialog.setTitle("提示");
		mpDialog.setMessage("正在下载中，请稍后");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);
		mpDialog.setProgress(0);
		mpDialog.incrementProgressBy(1);
		mpDialog.setMax(100);
		// The button uses the label in name. If a file is already downloaded it installs that
		// file; otherwise it clears isDownloading, which the download loop checks after each
		// buffer read.
		mpDialog.setButton(DialogInterface.BUTTON_POSITIVE, name,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {

						if (fileDownloaded != null) {
							installApk(fileDownloaded);
						} else {
							isDownloading = false;
						}
						dialog.cancel();

					}
				});

		mpDialog.show();

		// The download runs off the UI thread, and the dialog's button and the loop coordinate
		// through the static fields.
		new Thread() {
			public void run() {
				try {
					fileDownloaded = CheckVersionTask.getFileFromServer(
							serverData.getString("updateurl", ""), mpDialog);

					// The installer opens automatically only when progress reached the size in KB.
					// For example, 2,560,000 bytes gives a max of 2500, and the final total/1024
					// is 2500. A cancelled download stops short and is not installed here.
					if (mpDialog.getProgress() >= mpDialog.getMax()) {
						installApk(fileDownloaded);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	static File fileDownloaded;
	static volatile boolean isDownloading = true;

	/**
	 * Returns null without any network call when external storage is not mounted. Each download
	 * overwrites the same updata.apk in the storage root.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {

		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);

			// 获取文件大小

			pd.setMax(conn.getContentLength() / 1024);
			// 把数据存入路径+文件名

			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(),
					"updata.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			try {
				// The read happens before isDownloading is checked, so the chunk read after a
				// cancel is dropped. The partial file is still returned.
				while ((len = bis.read(buffer)) != -1 && isDownloading) {
					fos.write(buffer, 0, len);
					total += len;
					pd.setProgress(total / 1024);
				}
			} finally {
				// The streams close and the connection drops even when a write fails, and the
				// exception then reaches the download thread.
				fos.close();
				bis.close();
				is.close();
				conn.disconnect();
			}
			return file;
		} else {
			return null;
		}

	}

	/**
	 * 安装新版本
	 * 
	 * @param file
	 */
	protected static void installApk(File file) {
		// A null file, or an archive that fails the signature check, is skipped without any
		// message.
		if (file == null || !isSignedAsInstalledApp(file)) {
			return;
		}
		Intent intent = new Intent();
		// 执行动作
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		AppConfig.getStaticContext().startActivity(intent);
	}

	private static boolean isSignedAsInstalledApp(File file) {
		try {
			Context ctx = AppConfig.getStaticContext();
			PackageManager pm = ctx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// Rejects archives that cannot be parsed, carry no signatures or declare a different
			// package name.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !ctx.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares signatures element by element, in order, so both the count
			// and the order must match.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	// 版本号格式如 1.0.1
	private static int getVersionInt(String version) {
		// "1.2.3" gives 1*1000000 + 2*1000 + 3 = 1002003, and "1.2" gives 1002000. Parts of 1000
		// or more spill into the next field.
		String[] temp = version.split("\\.");
		return Integer.parseInt(temp[0]) * 1000000 + Integer.parseInt(temp[1])
				* 1000 + (temp.length > 2 ? Integer.parseInt(temp[2]) : 0);
	}

	Button btn;
	/**
	 * Label for the download dialog's only button, which cancels or installs.
	 */
	String name = "取消";
}
