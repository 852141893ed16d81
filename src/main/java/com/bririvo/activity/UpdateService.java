/*
 * Runs the app's self-update flow; the Service itself does nothing when bound, and the work lives
 * in the nested CheckVersionTask, which is an HTTP response callback. checkNow(context, flag)
 * creates a fresh task that posts client=droid to Apps.updateUrl() with itself as the callback.
 * success then compares the server's "lastest" version with the installed versionName. If the
 * server's version is newer it offers an update, and if not, it shows an up-to-date alert only
 * when the flag is set. Accepting the update opens a progress dialog and a background thread that
 * streams the APK to external storage. The dialog's button either stops the copy through the
 * shared static isDownloading flag or, once the file exists, installs it after a package-name and
 * signature check.
 */
package com.bririvo.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Button;

import com.bririvo.AppConfig;
import com.bririvo.kits.Apps;
import com.bririvo.kits.http.HttpError;
import com.bririvo.kits.http.HttpKit;
import com.bririvo.kits.http.HttpPathMapResp;
import com.bririvo.util.PathMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

public class UpdateService extends Service {

	/**
	 * Returning null means clients cannot bind to this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * context, shouldShowAlert and serverData are set by checkVersion and success, then read later
	 * by the dialogs and the download thread, so each check needs its own instance.
	 */
	public static class CheckVersionTask implements HttpPathMapResp {
		File fileDownloaded;
		ProgressDialog mpDialog;
		private Map<String, String> serverData;
		Handler handler;
		private Context context;

		private CheckVersionTask() {
		}

		public static CheckVersionTask instance() {
			return new CheckVersionTask();
		}

		/**
		 * Returns the installed versionName, or "" when it is null, empty or the lookup throws.
		 */
		public String getVersionName(Context context) throws Exception {
			String versionName = "";
			try {

				PackageManager packageManager = context.getPackageManager();
				// getPackageName()是你当前类的包名，0代表是获取版本信息

				PackageInfo packInfo = packageManager.getPackageInfo(
						context.getPackageName(), 0);

				versionName = packInfo.versionName;

				if (versionName != null && versionName.length() > 0) {

					return versionName;

				}
				return "";
			} catch (Exception e) {
				// 获取失败时返回已取得的值
			}

			return versionName;

		}

		/**
		 * Takes the latest version from the supplied map instead of the server, but still uses
		 * this instance's context and shouldShowAlert, which only checkVersion sets. Any parse
		 * failure ends silently.
		 */
		public void checkNow(Map<String, String> versions, String versionKey) {
			try {
				String lastestVersion = versions.get(versionKey);
				int latV = getVersionInt(lastestVersion);
				String currVS = getVersionName(AppConfig.getStaticContext());
				int currV = getVersionInt(currVS);
				if (currV < latV) {
					showUpdataDialog(lastestVersion, currVS);
				} else if (shouldShowAlert) {
					AlertDialog.Builder builder = new Builder(context);
					builder.setTitle("提示");
					builder.setMessage("您当前版本已是最新版本");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			} catch (Exception e) {
				// 版本信息无法解析时不做提示
			}

		}

		public void checkNow(Context context) {
			 // Silent check: shouldShowAlert is false, so a dialog appears only when a newer
			 // version exists.
			 instance().checkNow(context, false);
		}

		/**
		 * 检查新版本
		 */
		public void checkNow(Context context, boolean shouldShowAlert) {
			// A new task per check keeps one check's context and server data from being
			// overwritten by another's async callback.
			CheckVersionTask cv = new CheckVersionTask();
			cv.checkVersion(context, shouldShowAlert);
		}

		private boolean shouldShowAlert;

		private void checkVersion(Context context, boolean shouldShowAlert) {
			// Stored before the request is posted because success runs later and reads them.
			this.context = context;
			this.shouldShowAlert = shouldShowAlert;
			Map<String, Object> param = PathMap.one("client", "droid");
			HttpKit.create().post(Apps.updateUrl(), param, this);
			// Resets the shared flag so that a download stopped earlier, where the button cleared
			// it, does not end this download's copy loop.
			isDownloading = true;
		}

		@Override
		public void success(PathMap response) {
			try {
				serverData = (Map<String, String>) response.get("data");
				String lastestVersion = serverData.get("lastest");
				int latV = getVersionInt(lastestVersion);
				String currVS = getVersionName(context);
				int currV = getVersionInt(currVS);
				if (currV < latV) {
					showUpdataDialog(lastestVersion, currVS);
				} else if (shouldShowAlert) {
					AlertDialog.Builder builder = new Builder(context);
					builder.setTitle("提示");
					builder.setMessage("您当前版本已是最新版本");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			} catch (Exception e) {
				// 服务器数据无法解析时不做提示
			}
		}

		/**
		 * Not cancelable, so the user must choose; confirming starts the download and cancelling
		 * only closes the dialog.
		 */
		private void showUpdataDialog(String latest, String curr) {
			AlertDialog.Builder builer = new Builder(context);
			builer.setTitle("版本升级");
			builer.setCancelable(false);

			String str = "当前版本：" + curr;
			String sevName = "最新版本 " + latest;
			builer.setMessage(str + " " + sevName + "\n" + serverData.get("desc"));
			// 当点确定按钮时从服务器上下载新的apk
			builer.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 下载文件
					downLoadApk();
				}
			});
			builer.setNegativeButton("取消", new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builer.create().show();
		}

		/**
		 * Label for the progress dialog's button; it starts as the cancel text and is switched to
		 * the confirm text when the download completes.
		 */
		String name = "取消";

		Button btn;

		/**
		 * 下载文件的线程
		 */
		protected void downLoadApk() {
			// The single button has two roles: before fileDownloaded is set, pressing it clears
			// isDownloading, which ends the copy loop; after that, pressing it installs the file.
			mpDialog = new ProgressDialog(context);
			// 设置进度条风格，风格为长形
			mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// 设置ProgressDialog 标题
			mpDialog.setTitle("提示");
			// 设置ProgressDialog 提示信息
			mpDialog.setMessage("正在下载中，请稍后");
			// 设置ProgressDialog 的进度条是否不明确
			mpDialog.setIndeterminate(false);
			mpDialog.setCancelable(false);
			// 设置ProgressDialog 开始的值
			mpDialog.setProgress(0);
			// 设置ProgressDialog 每次增加的值
			mpDialog.incrementProgressBy(1);

			// 设置ProgressDialog 的最大值
			mpDialog.setMax(100);

			// name is read at this point, so the later change to name does not relabel the button;
			// the download thread sets the button text directly.
			mpDialog.setButton(DialogInterface.BUTTON_POSITIVE, name,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							if(fileDownloaded != null){
								installApk(fileDownloaded);
							}else{
								isDownloading = false;
							}
							dialog.cancel();

						}

					});

			// 显示ProgressDialog
			mpDialog.show();

			// The download runs off the main thread. Completion is detected by progress reaching
			// max, and the button is relabeled on the main looper because views must be changed on
			// the UI thread.
			new Thread() {
				@Override
				public void run() {
					try {
						fileDownloaded = getFileFromServer(
								serverData.get("updateurl"), mpDialog);
						// Progress below max means the loop ended early, for example because it
						// was stopped, so the button keeps its cancel label.
						if (mpDialog.getProgress() < mpDialog.getMax()) {
							System.out.println("nima");
						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									Button button = mpDialog.getButton(DialogInterface.BUTTON_POSITIVE);
									button.setText("确定");
									name = "确定";
									synchronized (button) {
										button.notifyAll();
									}
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

		}

		// 获取文件
		static volatile boolean isDownloading = true;
		/**
		 * Returns null without connecting when external storage is not mounted. Max and progress
		 * are both in KB: a 2,048,000-byte file gives max 2000, and reading every byte brings
		 * total/1024 to 2000. The loop checks the volatile isDownloading after each read, so
		 * clearing it from the UI thread stops the copy and returns a partial file. The finally
		 * block closes the streams even when an error occurs.
		 */
		public static File getFileFromServer(String path, ProgressDialog pd)
				throws Exception {
			// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5 * 1000);
				// 获取到文件的大小
				pd.setMax(conn.getContentLength() / 1024);
				InputStream is = conn.getInputStream();
				// Uses a fixed name, so each download overwrites the previous file.
				File file = new File(Environment.getExternalStorageDirectory(),
						"updata.apk");
				FileOutputStream fos = new FileOutputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int len;
				int total = 0;
				try {
					while ((len = bis.read(buffer)) != -1 && isDownloading) {
						fos.write(buffer, 0, len);
						total += len;
						// 获取当前下载量
						pd.setProgress(total / 1024);
					}
				} finally {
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

		// 安装apk
		protected static void installApk(File file) {
			// A file that fails the check is dropped silently, with no installer shown.
			if (!isSignedLikeThisApp(AppConfig.getStaticContext(), file)) {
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

		// 校验安装包与当前应用的包名和签名一致
		private static boolean isSignedLikeThisApp(Context context, File file) {
			try {
				PackageManager pm = context.getPackageManager();
				// Reads the archive's package info and signatures without installing it.
				PackageInfo archive = pm.getPackageArchiveInfo(
						file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
				if (archive == null || archive.signatures == null
						|| archive.signatures.length == 0) {
					return false;
				}
				PackageInfo installed = pm.getPackageInfo(
						context.getPackageName(), PackageManager.GET_SIGNATURES);
				// Both the package name and the whole signature array must match the installed
				// app; any exception counts as a mismatch.
				return context.getPackageName().equals(archive.packageName)
						&& Arrays.equals(archive.signatures, installed.signatures);
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * A failed request is ignored, so no dialog is shown even when an alert was requested.
		 */
		@Override
		public void fail(HttpError error) {
		}

		/**
		 * 将 x.y.z 形式的软件版本号转换为整数
		 */
		private static int getVersionInt(String serverVersion) {
			// "x.y.z" becomes x*1000000+y*1000+z, so "1.2.3" gives 1002003; "x.y" counts as "x.y.0".
			// Fewer than two parts throws. Each part up to 999 keeps its place.
			String[] version = serverVersion.split("\\.");
			int htInt = Integer.parseInt(version[0]) * 1000000;
			int dtInt = Integer.parseInt(version[1]) * 1000;
			int gnInt = version.length > 2 ? Integer.parseInt(version[2]) : 0;
			return htInt + dtInt + gnInt;
		}
	}

}
