/*
 * Drives the launcher Activity under Robolectric against a local HTTP server, checking which
 * activity it starts or which alert it shows for each state of storage, network, build settings
 * and files beside the obb. Each test seeds files in obbDir, the served map and the static
 * settings map, then calls launch(), which idles the main looper until an activity starts or an
 * alert appears, and asserts on the started intent or the alert. The server records the Range and
 * If-Range headers of the latest request and honours an open-ended byte range.
 */
package se.solbedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.telrovex.hamiltonthdexp.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
	/**
	 * The obb file name the launcher is expected to look for, download and pass on inside obbDir.
	 */
	static final String OBB = "main.0.se.telrovex.hamiltonthdexp.obb";
	/**
	 * Sent as the Last-Modified header, accepted as a matching If-Range value, and written as the
	 * resume record in the resume test.
	 */
	static final String LAST_MODIFIED = "Tue, 01 Dec 2026 10:00:00 GMT";
	/**
	 * Payload placed after the 20-byte header built by obb(); it is 24 bytes, so obb(DATA, DATA)
	 * is 44 bytes long.
	 */
	static final byte[] DATA = "game data for the engine".getBytes(StandardCharsets.UTF_8);

	// build settings answered instead of the shipped, empty ones
	static final Map<Integer, String> settings = new HashMap<>();

	/**
	 * Launches the real Activity with string lookups overlaid by the settings map, so tests can
	 * supply build settings such as obb_source.
	 */
	public static class ConfiguredActivity extends Activity
	{
		private Resources resources;

		@Override
		public Resources getResources()
		{
			// Built once per activity and cached, so every call returns the same overlaid object.
			if (resources == null)
			{
				Resources base = super.getResources();
				resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
				{
					@Override
					public String getString(int id)
					{
						// Only getString(int) is overlaid; ids present in settings win, and all
						// others fall through to the real resources.
						return settings.containsKey(id) ? settings.get(id) : super.getString(id);
					}
				};
			}
			return resources;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Maps a request path to the bytes served for it; paths with no entry get a 404.
	 */
	private final Map<String, byte[]> served = new HashMap<>();
	/**
	 * Written on the server thread and read by the test thread, hence the synchronized block
	 * around writes; each request overwrites the previous values.
	 */
	private final Map<String, String> requestHeaders = new HashMap<>();
	private HttpServer server;
	private String serverUrl;
	private File obbDir;
	/**
	 * The most recently launched activity, checked for isFinishing by the assert helpers.
	 */
	private android.app.Activity activity;

	@Before
	public void setUp() throws Exception
	{
		// settings is static so that ConfiguredActivity, created by Robolectric, can reach it, and
		// it must be emptied so one test's overlay does not leak into the next.
		settings.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setWifi(true);
		// The launcher's folder under public Downloads, named after the package; tests create and
		// inspect files here.
		obbDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), app.getPackageName());

		// Port 0 asks the system for any free port; the real port is read back into serverUrl
		// below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			synchronized (requestHeaders)
			{
				// Recorded before the 404 check, so requests for missing paths also overwrite the
				// saved headers.
				requestHeaders.put("Range", exchange.getRequestHeaders().getFirst("Range"));
				requestHeaders.put("If-Range", exchange.getRequestHeaders().getFirst("If-Range"));
			}
			if (body == null)
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			int status = 200;
			String range = exchange.getRequestHeaders().getFirst("Range");
			String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
			// Only a "bytes=N-" range is honoured, and only when If-Range is absent or equals
			// LAST_MODIFIED; for "bytes=30-" the substring yields 30, the body is cut to start at
			// offset 30 and the status becomes 206, while any other range or a stale If-Range gets
			// the full body with 200.
			if (range != null && range.startsWith("bytes=") && range.endsWith("-") && (ifRange == null || ifRange.equals(LAST_MODIFIED)))
			{
				body = Arrays.copyOfRange(body, Integer.parseInt(range.substring(6, range.length() - 1)), body.length);
				status = 206;
			}
			exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
			// The HttpServer API treats a length of 0 as chunked, so an empty body would be sent
			// chunked rather than with a fixed length.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// Ends with a slash so tests can append path segments directly.
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	// "obb", a zero byte, the MD5 of the data, then the data
	static byte[] obb(byte[] data, byte[] md5Of) throws Exception
	{
		// The digest is taken over md5Of rather than data, so passing different bytes yields a
		// header that does not match the payload; the layout is 4 magic bytes, 16 digest bytes at
		// offset 4, then the data at offset 20.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(md5Of);
		byte[] file = new byte[20 + data.length];
		System.arraycopy(new byte[] { 'o', 'b', 'b', 0 }, 0, file, 0, 4);
		System.arraycopy(md5, 0, file, 4, 16);
		System.arraycopy(data, 0, file, 20, data.length);
		return file;
	}

	private void setWifi(boolean on)
	{
		ConnectivityManager conman = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection; otherwise a connected Wi-Fi network is
		// reported.
		shadowOf(conman).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private Intent launch(Class<? extends Activity> type, Intent intent) throws Exception
	{
		// setup() runs the activity through create, start and resume before the looper is idled.
		activity = Robolectric.buildActivity(type, intent).setup().get();
		return awaitStart();
	}

	// idle the main looper until the launcher starts an activity or shows an alert; null for an alert
	private Intent awaitStart() throws Exception
	{
		// Polls at most 200 times with 50 ms sleeps, about ten seconds, giving background work
		// time to post results back to the main thread.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity consumes the intent, so each started activity is seen only
			// once.
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null)
			{
				return started;
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so it is excluded; otherwise a progress dialog
			// would be taken for the expected alert.
			if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing())
			{
				return null;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the launcher neither started an activity nor showed an alert");
	}

	private void assertAlertAndOk(int message)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected text comes from the application's resources, not the overlaid ones.
		assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
		// Idling after the click lets the button's handler run before isFinishing is checked.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	private void assertGameStarted(Intent started, File obbFile)
	{
		assertNotNull(started);
		assertEquals(NativeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("true", started.getStringExtra("apk-ext-assets"));
		assertEquals(obbFile.getAbsolutePath(), started.getStringExtra("obb-dir"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void engineArgumentsStartTheEngineAtOnce() throws Exception
	{
		// With bundle-dir and data-dir extras supplied, the launcher is expected to forward them
		// and skip all obb handling.
		Intent intent = new Intent(app, Activity.class).putExtra("bundle-dir", "/bundle").putExtra("data-dir", "/data");
		Intent started = launch(Activity.class, intent);

		assertEquals(NativeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("/bundle", started.getStringExtra("bundle-dir"));
		assertEquals("/data", started.getStringExtra("data-dir"));
		// The cache dir lies under obbDir and must end with a slash.
		assertEquals(new File(obbDir, "cache").getAbsolutePath() + "/", started.getStringExtra("cache-dir"));
		assertNotNull(started.getStringExtra("pixels-per-cm"));
		assertEquals("0", started.getStringExtra("device-orientation"));
		assertNull(started.getStringExtra("obb-dir"));
		assertNull(started.getStringExtra("apk-ext-assets"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void verifiedObbOnDiskStartsTheGame() throws Exception
	{
		// A leftover file in the cache folder must be gone once the game starts from a verified
		// obb.
		File stale = new File(obbDir, "cache/stale.tmp");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), DATA);
		Files.write(new File(obbDir, OBB).toPath(), obb(DATA, DATA));
		// With the obb and its .md5 record present and no obb_source set, the game must start
		// without any download.
		Files.write(new File(obbDir, OBB + ".md5").toPath(), new byte[16]);

		assertGameStarted(launch(Activity.class, null), new File(obbDir, OBB));
		assertFalse(stale.exists());
	}

	@Test
	public void downloadsTheObbFromTheGamesServer() throws Exception
	{
		byte[] file = obb(DATA, DATA);
		served.put("/obb/" + OBB, file);
		// The launcher requests obb_source followed by the obb name, which matches the served
		// path.
		settings.put(R.string.obb_source, serverUrl + "obb/");

		assertGameStarted(launch(ConfiguredActivity.class, null), new File(obbDir, OBB));
		assertArrayEquals(file, Files.readAllBytes(new File(obbDir, OBB).toPath()));
		// After a download the .md5 record must hold bytes 4 to 19 of the file, the digest from
		// its header.
		assertArrayEquals(Arrays.copyOfRange(file, 4, 20), Files.readAllBytes(new File(obbDir, OBB + ".md5").toPath()));
	}

	@Test
	public void resumesAPartialDownload() throws Exception
	{
		byte[] file = obb(DATA, DATA);
		served.put("/obb/" + OBB, file);
		settings.put(R.string.obb_source, serverUrl + "obb/");
		obbDir.mkdirs();
		// The first 30 of 44 bytes, so the resumed request should ask for "bytes=30-" and receive
		// the last 14 bytes.
		Files.write(new File(obbDir, OBB).toPath(), Arrays.copyOf(file, 30));
		Files.write(new File(obbDir, OBB + ".resume").toPath(), LAST_MODIFIED.getBytes(StandardCharsets.UTF_8));

		assertGameStarted(launch(ConfiguredActivity.class, null), new File(obbDir, OBB));
		assertEquals("bytes=30-", requestHeaders.get("Range"));
		assertEquals(LAST_MODIFIED, requestHeaders.get("If-Range"));
		assertArrayEquals(file, Files.readAllBytes(new File(obbDir, OBB).toPath()));

		// with no resume record, or one the server's file no longer matches, the partial file is replaced
		for (String record : new String[] { null, "Mon, 01 Jun 2026 10:00:00 GMT" })
		{
			Files.write(new File(obbDir, OBB).toPath(), Arrays.copyOf(file, 30));
			new File(obbDir, OBB + ".md5").delete();
			File resume = new File(obbDir, OBB + ".resume");
			resume.delete();
			if (record != null)
			{
				Files.write(resume.toPath(), record.getBytes(StandardCharsets.UTF_8));
			}
			// Without a matching record the server answers 200 with the whole file; the result
			// must equal file exactly, so the old 30 bytes must not be kept in front of it.
			assertGameStarted(launch(ConfiguredActivity.class, null), new File(obbDir, OBB));
			assertArrayEquals(file, Files.readAllBytes(new File(obbDir, OBB).toPath()));
		}
	}

	@Test
	public void licenceCheckNeedsACachedUrl() throws Exception
	{
		// Plain Activity has no obb_source and there is no .url file, so the licence error alert
		// is expected.
		assertNull(launch(Activity.class, null));
		assertAlertAndOk(R.string.licence_error);

		served.put("/licensed/" + OBB, obb(DATA, DATA));
		// A .url file holding the full address lets plain Activity download the obb from it.
		Files.write(new File(obbDir, OBB + ".url").toPath(), (serverUrl + "licensed/" + OBB).getBytes(StandardCharsets.UTF_8));
		assertGameStarted(launch(Activity.class, null), new File(obbDir, OBB));
	}

	@Test
	public void errorsShowADialogWhoseOkFinishes() throws Exception
	{
		// The missing path gets a 404 from the server, which must surface as could_not_download.
		settings.put(R.string.obb_source, serverUrl + "missing/");
		assertNull(launch(ConfiguredActivity.class, null));
		assertAlertAndOk(R.string.could_not_download);

		// The header digest is taken over other bytes, so verification must fail, and the
		// downloaded file must be deleted.
		served.put("/bad/" + OBB, obb(DATA, "other data".getBytes(StandardCharsets.UTF_8)));
		settings.put(R.string.obb_source, serverUrl + "bad/");
		assertNull(launch(ConfiguredActivity.class, null));
		assertAlertAndOk(R.string.data_corrupt);
		assertFalse(new File(obbDir, OBB).exists());

		// obb_source still points at bad/ and no obb is on disk, so without Wi-Fi the launcher
		// must ask for a connection.
		setWifi(false);
		assertNull(launch(ConfiguredActivity.class, null));
		assertAlertAndOk(R.string.connect_to_wifi);

		// An unmounted storage state must give mount_error even for plain Activity with no
		// settings.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(launch(Activity.class, null));
		assertAlertAndOk(R.string.mount_error);
	}

	@Test
	public void expansionUsesTheBaseGamesObb() throws Exception
	{
		String baseApp = "se.telrovex.basegame";
		String baseObb = "main.3." + baseApp + ".obb";
		// With base_app and base_obb set, the obb is read from the base app's folder instead of
		// this package's.
		settings.put(R.string.base_app, baseApp);
		settings.put(R.string.base_obb, baseObb);

		assertNull(launch(ConfiguredActivity.class, null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.need_base_app), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The OK button of need_base_app must open the store page of the base app.
		assertEquals("market://details?id=" + baseApp, shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());

		// The base app's folder is a sibling of obbDir under Downloads.
		File baseDir = new File(obbDir.getParentFile(), baseApp);
		Files.write(new File(baseDir, baseObb).toPath(), obb(DATA, DATA));
		Files.write(new File(baseDir, baseObb + ".md5").toPath(), new byte[16]);
		Intent started = launch(ConfiguredActivity.class, null);
		assertGameStarted(started, new File(baseDir, baseObb));
		// An obb taken from the base app must also set the expansion extra.
		assertEquals("true", started.getStringExtra("expansion"));
	}
}
