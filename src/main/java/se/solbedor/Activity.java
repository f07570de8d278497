/*
 * Makes sure the app's main expansion (obb) data file is present and checksum-verified on external
 * storage, then launches NativeActivity with engine arguments. All the work starts in CustomView's
 * constructor. It reads resource strings, derives paths and flags, calls checkDisk, and starts a
 * thread that polls the volatile downloadStatus every 500 ms. Other threads move that status along
 * a fixed route: checkDisk, then checkLicense, then downloadFile, which runs a download thread,
 * then verifyData, which runs a checksum thread, and finally START_GAME, NEED_BASE_APP or ERROR.
 * The polling thread turns each status into dialog updates or the engine launch, and stops once it
 * has handled one of those three final states.
 */
package se.solbedor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;

import se.telrovex.hamiltonthdexp.R;

/**
 * Only shows a CustomView, so constructing that view in onCreate starts every check, download and
 * launch.
 */
public class Activity extends android.app.Activity {

	/**
	 * States of the launch state machine. The polling thread only sleeps on CHECK_DISK.
	 * START_GAME, NEED_BASE_APP and ERROR each end that thread.
	 */
	public enum StatusEnum {
		CHECK_DISK,
		CHECK_LICENSE,
		START_DOWNLOAD,
		DOWNLOADING,
		VERIFYING,
		START_GAME,
		NEED_BASE_APP,
		ERROR
	}

	/**
	 * Draws nothing of its own; it holds the dialogs, the flags and the state machine that drive
	 * the launch.
	 */
	private class CustomView extends View {

		/**
		 * Turns dots per inch into pixels per cm, e.g. an xdpi of 254 gives 254 / 2.54 = 100.
		 */
		public static final float INCH = 2.54f; // cm
		/**
		 * Size of the read buffers, and the unit the progress bar counts in.
		 */
		public static final int MEGABYTE = 1024 * 1024;


		private ProgressDialog progressBar,verifyBar;
		private AlertDialog alertDialog;
		private AlertDialog baseAppDialog;
		private Handler progressHandler;
		private Handler alertDialogHandler;

		/**
		 * Bytes written so far, counting any prefix kept from a resumed download.
		 */
		private int byteCount = 0;
		/**
		 * -1 means the total size is unknown, so the progress dialog shows a megabyte counter
		 * instead of a bar.
		 */
		private int fileSize = -1;
		private Boolean connection_ok = false;
		/**
		 * Volatile because the download and verify threads write it while the polling thread reads
		 * it.
		 */
		private volatile StatusEnum downloadStatus = StatusEnum.CHECK_DISK;
		private Boolean skipOBB = false;
		private Boolean skipLicense = false;
		private Boolean gameExpansion = false;
		/**
		 * Text shown by alertDialog once the status becomes ERROR.
		 */
		private String downloadError = "";


		public CustomView(Context context)
		{
			super(context);

			Resources resources = getResources();
			STR_DOWNLOADING_ASSETS = resources.getString(R.string.downloading_assets);
			STR_VERIFYING_ASSETS = resources.getString(R.string.verifying_assets);
			STR_DEV_VERSION = resources.getString(R.string.dev_version);
			STR_OBB_SOURCE = resources.getString(R.string.obb_source);
			STR_CONNECT_TO_WIFI = resources.getString(R.string.connect_to_wifi);
			STR_COULD_NOT_DOWNLOAD = resources.getString(R.string.could_not_download);
			STR_COULD_NOT_VERIFY = resources.getString(R.string.could_not_verify);
			STR_DATA_CORRUPT = resources.getString(R.string.data_corrupt);
			STR_MEDIA_MOUNT_ERROR = resources.getString(R.string.mount_error);
			STR_LICENCE_ERROR = resources.getString(R.string.licence_error);
			STR_NEED_BASE_APP = resources.getString(R.string.need_base_app);
			STR_BASE_APP = resources.getString(R.string.base_app);
			STR_BASE_OBB = resources.getString(R.string.base_obb);
			BASE64_PUBLIC_KEY = resources.getString(R.string.base64_public_key);
	
			// read arguments from command line
			Bundle extras = getIntent().getExtras();
	
			// engine arguments given, start the game directly
			if (extras != null && (
				extras.getString("bundle-dir") != null ||
				extras.getString("data-dir")  != null ||
				extras.getString("host")      != null ) )
			{
				// With engine arguments the polling thread launches at once and checkDisk is never
				// called, though an unmounted storage check below can still overwrite this with
				// ERROR.
				downloadStatus = StatusEnum.START_GAME;
				skipOBB = true;
				skipLicense = true;
			}
	
			// if we use a custom obb source, we skip licensing
			if (STR_OBB_SOURCE.length() > 0)
			{
				// A non-empty source prefix lets downloadFile use src_path without a cached .url
				// file.
				skipLicense = true;
			}
	
			// if we are using downloadable base obb
			if (STR_BASE_APP.length() > 0)
			{
				// In expansion mode a missing file leads to NEED_BASE_APP instead of a download.
				gameExpansion = true;
			}

			// Created on the constructing UI thread, so runnables posted from the polling thread
			// run there.
			progressHandler = new Handler();

			// download progress bar
			progressBar = new ProgressDialog(context);
			progressBar.setCancelable(false);
			progressBar.setMessage(STR_DOWNLOADING_ASSETS);
			progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBar.setProgress(0);
			// Placeholder maximum until the polling thread learns fileSize.
			progressBar.setMax(1);

			// verification progress bar
			verifyBar = new ProgressDialog(context);
			verifyBar.setCancelable(false);
			verifyBar.setMessage(STR_VERIFYING_ASSETS);
			verifyBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			// dialog asking for base apk
			baseAppDialog = (new AlertDialog.Builder(context)).create();
			baseAppDialog.setCancelable(false);
			baseAppDialog.setMessage(STR_NEED_BASE_APP);
			baseAppDialog.setButton(
				resources.getString(android.R.string.ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						// open market app page
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Opens the base app's store page; if that fails, the error is ignored
							// and the activity still finishes.
							intent.setData(Uri.parse("market://details?id=" + STR_BASE_APP));
							startActivity(intent);
						}
						catch (Exception e) {}
						finish();
					}
				});

			// general dialog
			alertDialog = (new AlertDialog.Builder(context)).create();
			alertDialog.setCancelable(false);
			alertDialog.setButton(
				resources.getString(android.R.string.ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						// Any general error ends the activity once it has been acknowledged.
						finish();
					}
				});

			// are we connected to WiFi?
			ConnectivityManager conman = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = conman.getActiveNetworkInfo();

			// Only a connected WiFi network counts. The check runs once here, and downloadFile
			// refuses to download without it.
			if(netinfo!=null && netinfo.isAvailable() && netinfo.isConnected() && (netinfo.getType() == ConnectivityManager.TYPE_WIFI) )
			{
				connection_ok = true;
			}

			// package name used in the expansion file name and paths
			String name = context.getPackageName();
			if (gameExpansion)
			{
				// Expansion mode keeps its files under the base app's package name.
				name = STR_BASE_APP;
			}

			// version number in the expansion file name
			String version = "0";

			// check if external storage is accessible
			String extStorageState = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(extStorageState))
			{
				downloadError = STR_MEDIA_MOUNT_ERROR;
				downloadStatus = StatusEnum.ERROR;
			}
			else
			{
				// For example, with an empty dev-version string and package a.b, this gives
				// "main.0.a.b.obb".
				obb_name = String.format("main%s.%s.%s.obb", STR_DEV_VERSION, version, name);
				if (gameExpansion)
				{
					// use the base obb name
					obb_name = STR_BASE_OBB;
				}

				// path to obb file
				obb_path = String.format("%s/%s/", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), name);
				data_path = String.format("%s/Android/data/%s/files/", Environment.getExternalStorageDirectory().getAbsolutePath(), name);
				cache_path = obb_path + "cache/";

				// location of obb file
				src_path = STR_OBB_SOURCE + obb_name;

				// delete temp file(s)
				File cacheDir = new File(cache_path);
				if(cacheDir.exists())
				{
					// Leftovers from an earlier run are removed before the directory is recreated
					// empty.
					deleteDir(cacheDir);
				}
				cacheDir.mkdirs();

				// create data directory
				File dataDir = new File(data_path);
				dataDir.mkdirs();
				// After the Android/data directory is created, data_path is pointed at obb_path,
				// so the .md5, .url and .resume files sit next to the obb file.
				data_path = obb_path;

				// only check disk if needed
				if (!skipOBB)
				{
					// Runs on the UI thread; it may already start the download thread before the
					// polling thread exists.
					checkDisk();
				}
			}

			// progress bar handler
			new Thread(new Runnable() {
				public void run()
				{
					while (true)
					{
						// The spinner replaces the progress bar while the checksum runs.
						if (downloadStatus == StatusEnum.VERIFYING || downloadStatus == StatusEnum.CHECK_LICENSE)
						{
							progressHandler.post(new Runnable()
									{
										public void run()
										{
											progressBar.dismiss();
											verifyBar.show();
										}
									});
						}
						else if (downloadStatus == StatusEnum.START_DOWNLOAD)
						{
							// downloadFile sets DOWNLOADING straight away, so the next pass does
							// not call it again.
							downloadFile();
						}
						else if (downloadStatus == StatusEnum.DOWNLOADING)
						{
							progressHandler.post(new Runnable()
									{
										public void run()
										{
											progressBar.show();
											verifyBar.dismiss();
											if (fileSize >= 0)
											{
												// Whole megabytes, e.g. 5,500,000 of 20,000,000
												// bytes shows as 5 of 19.
												progressBar.setProgress(byteCount / MEGABYTE);
												progressBar.setMax(fileSize / MEGABYTE);
												progressBar.setMessage(STR_DOWNLOADING_ASSETS);
											}
											else
											{
												// Unknown size: the message carries the count so
												// far, e.g. "... 12Mb".
												progressBar.setMessage(STR_DOWNLOADING_ASSETS+" "+(byteCount / MEGABYTE) + "Mb");
											}
										}
									});
						}
						else if (downloadStatus == StatusEnum.START_GAME)
						{
							progressBar.dismiss();
							verifyBar.dismiss();

							Bundle extras = getIntent().getExtras();

							// fill arguments to engine
							Intent in = new Intent(getBaseContext(), NativeActivity.class);
							in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

							if (extras != null)
							{
								String obb = extras.getString("obb-dir");

								in.putExtras(extras);
								// Caller extras are passed on as they are. The obb location is
								// added only when the obb was not skipped, and an obb-dir given by
								// the caller wins.
								if (!skipOBB)
								{
									in.putExtra("apk-ext-assets", "true");
									if (obb==null)
									{
										in.putExtra("obb-dir", obb_path + obb_name);
									}
								}
							}
							else
							{
								in.putExtra("apk-ext-assets", "true");
								// Without extras the engine always gets the local obb file.
								in.putExtra("obb-dir", obb_path + obb_name);
							}

							if (gameExpansion)
							{
								in.putExtra("expansion", "true");
							}

							in.putExtra("cache-dir", cache_path);

							// calculate DPI
							DisplayMetrics metrics = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(metrics);
							// Only the horizontal density is used for the pixels-per-cm value.
							float dpi = metrics.xdpi;

							in.putExtra("pixels-per-cm", String.valueOf(dpi / INCH) );

							Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
							// Any rotation value other than the three listed is sent as "0".
							switch (display.getRotation())
							{
							case Surface.ROTATION_90:
								in.putExtra("device-orientation", "90");
								break;
							case Surface.ROTATION_180:
								in.putExtra("device-orientation", "180");
								break;
							case Surface.ROTATION_270:
								in.putExtra("device-orientation", "270");
								break;
							case Surface.ROTATION_0:
							default:
								in.putExtra("device-orientation", "0");
								break;
							}

							// Starting from the base context needs FLAG_ACTIVITY_NEW_TASK. finish
							// removes this launcher, and return ends the polling thread.
							getBaseContext().startActivity(in);
							finish();
							return;
						}
						else if (downloadStatus == StatusEnum.NEED_BASE_APP)
						{
							Log.w("downloadLocal", "Need base app!");

							progressHandler.post(new Runnable()
									{
										public void run()
										{
											progressBar.dismiss();
											verifyBar.dismiss();
											baseAppDialog.show();
										}
									});
							// Ends polling; the dialog's button opens the store and finishes.
							return;
						}
						else if (downloadStatus == StatusEnum.ERROR)
						{
							Log.w("downloadLocal", "Error: " + downloadError);

							progressHandler.post(new Runnable()
									{
										public void run()
										{
											progressBar.dismiss();
											verifyBar.dismiss();
											alertDialog.setMessage(downloadError);
											alertDialog.show();
										}
									});
							return;
						}

						// check after 500ms
						try
						{
							Thread.sleep(500);
						}
						catch(Exception e)
						{
							// An interrupted sleep turns into ERROR, which is reported on the next
							// pass.
							downloadStatus = StatusEnum.ERROR;
						}
					}
				}
			}).start();
		}

		// check if we have the obb data and MD5 on disk
		public void checkDisk()
		{
			// Needs both the obb file and its .md5 marker. Only verifyData writes the marker,
			// after a checksum match, so both present means the file was verified earlier.
			downloadStatus = StatusEnum.CHECK_DISK;
			Log.w("checkDisk", "Path: "+obb_path+obb_name);

			try
			{
				File fobb = new File(obb_path + obb_name);
				File fmd5 = new File(data_path + obb_name + ".md5");

				if (fmd5.exists() && fobb.exists())
				{
					// start the game
					downloadStatus = StatusEnum.START_GAME;
				}
				else if (gameExpansion)
				{
					// ask for base app
					downloadError = STR_NEED_BASE_APP;
					downloadStatus = StatusEnum.NEED_BASE_APP;
				}
				else
				{
					// proceed with licensing
					checkLicense();
				}
			}
			catch (Exception e)
			{
				downloadError = e.toString();
				downloadStatus = StatusEnum.ERROR;
			}
		}

		// recursively delete a directory
		public boolean deleteDir(File dir)
		{
			// Children are deleted first because File.delete fails on a non-empty directory. The
			// first failure stops the walk and returns false, leaving the remaining entries in
			// place.
			if (dir.isDirectory())
			{
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++)
				{
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success)
					{
						return false;
					}
				}
			}
			return dir.delete();
		}

		// check if we have a license to download the obb
		public void checkLicense()
		{
			downloadStatus = StatusEnum.CHECK_LICENSE;
			Log.w("checkLicense", "Checking...");

			try
			{
				// When licensing is skipped, the polling thread starts the download. Otherwise
				// downloadFile is called here, and it then needs a cached .url file or fails with
				// the licence error.
				if (skipLicense)
				{
					// let the status thread start the download
					downloadStatus = StatusEnum.START_DOWNLOAD;
				}
				else
				{
					// download directly
					downloadFile();
				}
			}
			catch (Exception e)
			{
				downloadError = e.toString();
				downloadStatus = StatusEnum.ERROR;
			}
		}

		// check MD5 sum
		public void verifyData()
		{
			// Set before the thread starts so the polling thread switches to the spinner.
			downloadStatus = StatusEnum.VERIFYING;

			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Log.w("verifyData", "Path: "+obb_path+obb_name);
						File f = new File(obb_path + obb_name);
						// A missing file falls through to the delete and the data-corrupt error.
						if (!f.exists())
						{
							Log.w("verifyData", "File did not exists: "+obb_path+obb_name);
						}
						else
						{
							MessageDigest digest = MessageDigest.getInstance("MD5");
							FileInputStream fin = new FileInputStream(f);

							Log.w("verifyData", "File size: " + f.length());

							// read obb signature
							byte[] sign = new byte[4];
							// Expected layout: a 4-byte signature, then a 16-byte MD5 of
							// everything after the first 20 bytes, then the payload.
							fin.read(sign, 0, 4);

							if (Arrays.equals(sign, new byte[] { 0x6f, 0x62, 0x62, 0x00 }))
							{
								// read md5 signature
								byte[] md5sum = new byte[16];
								fin.read(md5sum, 0, 16);

								// check file
								byte[] buffer = new byte[MEGABYTE];
								while (true)
								{
									int n = fin.read(buffer);
									if (n<=0) break;
									// The digest covers only the payload, never the 20-byte
									// header.
									digest.update(buffer, 0, n);
								}
								fin.close();

								// compare md5 signature
								byte[] sum = digest.digest();
								if (Arrays.equals(md5sum, sum))
								{
									// This marker is what checkDisk looks for on later launches.
									FileOutputStream fout = new FileOutputStream(data_path + obb_name + ".md5");
									fout.write(md5sum, 0, 16);
									fout.close();

									downloadStatus = StatusEnum.START_GAME;
									return;
								}
								else
								{
									// Each 16-byte sum is printed as 32 zero-padded uppercase hex
									// digits.
									Log.w("verifyData", String.format("File is corrupt: %s != %s",
											String.format("%0" + (md5sum.length << 1) + "X", new BigInteger(1, md5sum)),
											String.format("%0" + (sum.length << 1) + "X", new BigInteger(1, sum)) ));
								}
							}
							else
							{
								Log.w("verifyData", "Bad signature!");
								fin.close();
							}
						}

						// fail!
						f.delete();
						downloadError = STR_DATA_CORRUPT;
						downloadStatus = StatusEnum.ERROR;
					}
					catch (Exception e)
					{
						downloadError = STR_COULD_NOT_VERIFY;
						downloadStatus = StatusEnum.ERROR;
					}
				}
			}).start();
		}

		// download obb file
		public void downloadFile()
		{
			// Set first so the polling thread does not call this again; it is overwritten with
			// ERROR when there is no connection.
			downloadStatus = StatusEnum.DOWNLOADING;

			// do we have a connection?
			if (!connection_ok)
			{
				downloadError = STR_CONNECT_TO_WIFI;
				downloadStatus = StatusEnum.ERROR;

			}
			else
			{
				new Thread(new Runnable()
					{
						public void run()
						{
							try
							{
								// A cached .url file replaces src_path with its full UTF-8
								// contents.
								File f = new File(data_path + obb_name+".url");

								// is there a cache a url?
								if (f.exists())
								{
									try
									{
										Log.w("downloadFile", "Found URL cache!");
										FileInputStream fin = new FileInputStream(data_path + obb_name+".url");
										byte[] buffer = new byte[fin.available()];
										fin.read(buffer);
										fin.close();
										src_path = new String(buffer, "UTF-8");
									}
									catch (Exception e)
									{
										Log.w("downloadFile", "Could not open URL file!");
									}
								}
								else if (!skipLicense)
								{
									// error - no cached url and licensing not skipped
									downloadError = STR_LICENCE_ERROR;
									downloadStatus = StatusEnum.ERROR;
									return;
								}

								// log the url we are trying to download
								Log.w("downloadFile", "URL: " + src_path);

								// setup connection
								URL url = new URL(src_path);
								URLConnection con = url.openConnection();
								// Connecting gives up after 5 seconds, and a stalled read after 10
								// seconds.
								con.setConnectTimeout(5000);
								con.setReadTimeout(10000);
								byteCount = 0;
								fileSize = -1;

								boolean resume = false;
								File fobb = new File(obb_path + obb_name);

								// do we have a file to resume?
								try
								{
									if (fobb.exists())
									{
										// read download progress
										int len = (int)(fobb.length());
										Log.w("downloadFile", "Resuming download: "+len);

										FileInputStream fin = new FileInputStream(data_path + obb_name + ".resume");
										byte[] buffer = new byte[fin.available()];
										fin.read(buffer);
										fin.close();

										// setup http resume headers
										String lastModified = new String(buffer, "UTF-8");
										Log.w("downloadFile", "If-Range: "+lastModified);
										con.setRequestProperty("If-Range", lastModified);
										con.setRequestProperty("Range", "bytes=" + len + "-");

										byteCount = len;
										resume = true;
									}
								}
								catch (Exception e)
								{
									Log.w("downloadFile", "Could not resume download!");
								}

								// append only when the server sends the rest of the file
								if (resume && !(con instanceof HttpURLConnection && ((HttpURLConnection)con).getResponseCode() == HttpURLConnection.HTTP_PARTIAL))
								{
									resume = false;
									byteCount = 0;
								}

								// read size and resume headers for HTTP only
								if (url.getProtocol().equals("http"))
								{
									// get length of data we will download
									String rawData = con.getHeaderField("Content-Length");
									boolean noLength = rawData == null || rawData.contains("null");
									// When resuming, Content-Length covers only the remainder, so
									// the existing length is added, e.g. 30 MB on disk plus 70 MB
									// sent gives 100 MB.
									fileSize = noLength ? -1 : (int)Long.parseLong(rawData);

									// A zero length is treated as unknown.
									if (fileSize == 0)
									{
										fileSize = -1;
									}
									else if (resume && !noLength)
									{
										fileSize += (int)fobb.length();
									}

									String lastModified = con.getHeaderField("Last-Modified");
									// Last-Modified is saved as the If-Range value for a later
									// resume, but only when the length is known.
									if (!noLength && lastModified != null)
									{ // write string signature to file
										FileOutputStream fout = new FileOutputStream(data_path + obb_name + ".resume");
										fout.write(lastModified.getBytes());
										fout.close();
									}
								}

								BufferedInputStream fin = new BufferedInputStream(con.getInputStream());
								// Opened in append mode only when resuming.
								FileOutputStream fout = new FileOutputStream(obb_path + obb_name, resume);

								// allocate on a per megabyte basis
								byte[] buffer = new byte[MEGABYTE];
								while(true)
								{
									int count = fin.read(buffer);
									if (count<=0) break;
									fout.write(buffer, 0, count);
									byteCount += count;
								}
								fin.close();
								fout.close();

								Log.w("downloadFile", "Download is done! Count: "+byteCount+" Size: "+fileSize);

								// Hands the file to verifyData, which checks it on another thread.
								verifyData();
							}
							catch (Exception e)
							{
								// The partial obb file stays on disk, so a later attempt can
								// resume from it.
								downloadError = STR_COULD_NOT_DOWNLOAD;
								downloadStatus = StatusEnum.ERROR;
							}
						}
					}).start();
			}
		}
	}

	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	// localized strings
	private String STR_DEV_VERSION = "";
	private String STR_DOWNLOADING_ASSETS = "";
	private String STR_VERIFYING_ASSETS = "";
	/**
	 * Prefix joined with obb_name to form the download URL.
	 */
	private String STR_OBB_SOURCE = "";
	private String STR_CONNECT_TO_WIFI = "";
	private String STR_COULD_NOT_DOWNLOAD = "";
	private String STR_COULD_NOT_VERIFY = "";
	private String STR_DATA_CORRUPT = "";
	private String STR_MEDIA_MOUNT_ERROR = "";
	private String STR_LICENCE_ERROR = "";
	private String STR_NEED_BASE_APP = "";
	/**
	 * A non-empty value switches on expansion mode.
	 */
	private String STR_BASE_APP = "";
	private String STR_BASE_OBB = "";
	private String BASE64_PUBLIC_KEY = "";

	// paths to main expansion file
	private String obb_name = "";
	/**
	 * Directory under public Downloads; data_path ends up equal to it.
	 */
	private String obb_path = "";
	private String data_path = "";
	private String cache_path = "";
	/**
	 * Starts as STR_OBB_SOURCE + obb_name and can be replaced by a cached .url file.
	 */
	private String src_path = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The view below is built after super.onCreate, and its constructor starts the disk check
		// and the polling thread.
		super.onCreate(savedInstanceState);

		// create main view
		this.setContentView(new CustomView(this));
	}
}
