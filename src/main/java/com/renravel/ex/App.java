/*
 * Application singleton that holds state shared across the app's screens and services:
 * preferences, one HTTP client, the bookmark and history lists, the latest fetched items, and
 * references to whichever fragments are showing. onCreate sets up notifications, preferences and
 * the HTTP client, publishes the instance, then binds EXService and DownloadService, whose binders
 * fill exservice and DS once connected. Background work reports back by posting the MSG codes to
 * handler h, which calls the matching fragment when it is set. Bookmark and history edits change
 * the in-memory lists and persist through DS.downloadSaver, so DS has to be connected.
 */
package com.renravel.ex;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class App extends Application {
	/**
	 * Prefixed to hrefs that start with "/", so lookups compare against absolute URLs.
	 */
	public static final String EXHOST = "http://www.ex.ua";
	public static final String MYHOST = "http://www.devsite.example/ex/";

	/**
	 * Pairs an ImageView with a visibility flag. newIVC appends these to ivs.
	 */
	class IVC {
		boolean visible;
		ImageView iv;

		public IVC(ImageView i) {
			iv = i;
		}
	}

	/**
	 * Assigned in onCreate, so getInstance returns null before that point.
	 */
	private static App app;
	ArrayList<IVC> ivs = new ArrayList<IVC>();
	public static final int ITEMWIDTH = 280;
	public String application_id;
	/**
	 * Message codes for h. Each value must stay distinct, because handleMessage switches on
	 * msg.what.
	 */
	public static final int MSGGETELEMENTSCOMPLETE = 12;
	public static final int MSGGETIMAGECOMPLETE = 14;
	public static final int MSGGETIMAGEFORVIEWCOMPLETE = 16;
	public static final int MSGGETTARGETCOMPLETE = 18;
	public static final int MSGGETIMAGEFORTARGETCOMPLETE = 20;
	public static final int MSGGETTHUMBCOMPLETE = 22;
	public static final int MSGGETVIDEOPARITIONSCOMPLETE = 10;
	public static final int MSGUPDATERESPONSES = 26;
	public static final int MSGUPDATESEARCHBUTTON = 28;
	public static final int MSGUPDATESEARCHRESULTS = 30;
	public static final int MSGUPDATESEARCHIMAGE = 32;
	public static final int MSGTOMARKET = 34;
	public static final int MSGUPDATESTATUS = 36;
	public static final int MSGDOWNLOADDONE = 38;
	public static final int MSGMESSAGE = 41;
	public String message = "";
	MA ma = null;
	MA prevma = null;
	boolean searchcomplete;
	boolean badelements;
	boolean badTarget;
	boolean badGetImage;
	ArrayList<EXItem> paritions;
	boolean badparitions;
	FragmentParitionElements frparel;
	ArrayList<EXItem> elements;
	HashMap<String, String> searchparams;
	boolean getrescomplete;
	ArrayList<EXItem> searchelements;
	FragmentVideoParitions frvidpar;
	SharedPreferences sp;
	DownloadService DS;
	boolean tomarket = false;
	boolean todonat = false;
	FragmentTarget frtarget;
	FragmentSearchResults frsearhres;
	ArrayList<HashMap<String, String>> responses;
	LayoutInflater lInflater;
	FragmentDownload frdown;
	FragmentViewImage frimage;
	EXService exservice;
	FragmentResponses frres;
	ConnectivityManager conm;
	String[] ss;
	String[] sss;
	EXItem target;
	Bitmap imageForTarget;
	Bitmap imageForView;
	ArrayList<HashMap<Integer, Bitmap>> targetthumbs;
	String myID;
	ArrayList<EXItem> tempelement;
	ArrayList<HashMap<String, String>> bookmarks;
	ArrayList<HashMap<String, String>> history;

	/**
	 * Turns a relative href absolute, then searches the list linearly. bookmarks must be non-null
	 * and every entry must hold an "href" key.
	 */
	public boolean containsSoBookmark(String href) {
		if (href.startsWith("/"))
			href = EXHOST + href;
		for (HashMap<String, String> m : bookmarks)
			if (m.get("href").equals(href)) 
				return true;
		return false;
	}
	/**
	 * Uses the same normalisation but checks the download service's list, so DS must be bound.
	 */
	public boolean containsSoDownload(String href) {
		if (href.startsWith("/"))
			href = EXHOST + href;
		for (DownloadItem m : DS.downloads)
			if (m.getHref().equals(href)) 
				return true;
		return false;
	}

	// удаляет на корню
	public void deleteBookmark(String href) {
		if (href.startsWith("/"))
			href = EXHOST + href;
		HashMap<String, String> h = null;
		for (HashMap<String, String> m : bookmarks)
			if (m.get("href").equals(href)) {
				h = m;
				break;
			}
		if (h != null) {
			bookmarks.remove(h);
			DS.downloadSaver.deleteBookmark(href);
			deleteBookmark(href);
		}
	}

	/**
	 * Works like deleteBookmark on the history list and its stored copy, repeating until no entry
	 * with the href is left.
	 */
	public void clearofthishistory(String href) {
		if (href.startsWith("/"))
			href = EXHOST + href;
		HashMap<String, String> h = null;
		for (HashMap<String, String> m : history)
			if (m.get("href").equals(href)) {
				h = m;
				break;
			}
		if (h != null) {
			history.remove(h);
			DS.downloadSaver.deleteHistory(href);
			clearofthishistory(href);
		}
	}

	/**
	 * Clearing first keeps each href at most once and moves a revisited page to the end. For
	 * example, history [A, B] with A added becomes [B, A].
	 */
	public void addHistory(HashMap<String, String> hm) {
		clearofthishistory(hm.get("href"));
		history.add(hm);
		DS.downloadSaver.addHistory(hm);
	}

	/**
	 * Stops the services' work, closes the main activity, unbinds both services and closes HTTP
	 * connections before the process kill, since nothing after the kill runs.
	 */
	public void exit() {
		getInstance().exservice.exit();
		if(ma!=null)
		ma.finish();
		DS.exit();
		unbindService(conn);
		unbindService(dsconn);
		shutdownHttpClient();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	public void initPrefs() {
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		application_id = sp.getString("NAME", "---");
		SharedPreferences.Editor e = sp.edit();
		if (application_id.equals("---")) {
			// Concatenates four random numbers in 0..999999 without padding, giving 4 to 24
			// digits. For example, 12, 345678, 9 and 100000 give "123456789100000". The id is
			// stored under NAME so later starts reuse it.
			application_id = String.valueOf((int) (Math.random() * 1000000))
					+ String.valueOf((int) (Math.random() * 1000000))
					+ String.valueOf((int) (Math.random() * 1000000))
					+ String.valueOf((int) (Math.random() * 1000000));
			e.putString("NAME", application_id);
		}
		// On first run the download folder defaults to ExVideo on external storage, created here.
		// If the folder already exists, mkdir simply returns false.
		if (!sp.contains("NEWFOLDER")) {
			String nf = Environment.getExternalStorageDirectory().toString();
			File f = new File(nf + "/ExVideo");
			f.mkdir();
			e.putString("NEWFOLDER", nf + "/ExVideo");
		}
		// One commit saves both the id and the folder written above.
		e.commit();
		tomarket = sp.getBoolean("TOMARKET", false);
		todonat = sp.getBoolean("TODONAT", false);
	}

	public static App getInstance() {
		return app;
	}

	public PendingIntent pi;
	public Notification notdownloading;
	public Notification notdownloaded;
	public static final int NOTIFICATION_ID = 1;
	public NotificationManager nm;

	/**
	 * The pending intent reopens MA with the extra "not" set to true.
	 */
	private void initNot() {
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, MA.class);
		intent.putExtra("not", true);
		pi = PendingIntent.getActivity(this, 1, intent, 0);
		notdownloading = new Notification(R.drawable.ic_stat_example,
				"Идет загрузка", System.currentTimeMillis());
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Installed before the rest of startup so that crashes during it also reach this handler.
		Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler
				.inContext(this));
		conm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		lInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		responses = new ArrayList<HashMap<String, String>>();
		initNot();
		initPrefs();
		initClient();
		// Must come before the bindService calls, which use getInstance() as their context.
		app = this;
		bindService(new Intent(getInstance(), EXService.class), conn,
				BIND_AUTO_CREATE);
		bindService(new Intent(getInstance(), DownloadService.class), dsconn,
				BIND_AUTO_CREATE);
	}

	/**
	 * Can be called again to rebuild the client, because the old client's connections are shut
	 * down before it is replaced. The read timeout is 12500 ms, that is 12.5 s.
	 */
	public void initClient() {
		shutdownHttpClient();
		httpClient = createHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 12500);
	}

	HttpClient httpClient;

	/**
	 * The null checks allow the first initClient call, when no client exists yet.
	 */
	private void shutdownHttpClient() {
		if (httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	private HttpClient createHttpClient() {
		// Create and initialize HTTP parameters
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(params, "UTF8");
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, true);

		// Create and initialize scheme registry
		SchemeRegistry sh = new SchemeRegistry();
		// Plain sockets on port 80 serve http, and the platform SSL factory on 443 serves https.
		sh.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
				80));
		sh.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),
				443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager ccc = new ThreadSafeClientConnManager(params,
				sh);
		DefaultHttpClient client = new DefaultHttpClient(ccc, params);
		// Routes through the JVM's proxy setting (http.proxyHost, http.proxyPort) when one is set.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(sh, ProxySelector.getDefault()));
		return client;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Exceptions are swallowed so that a service that is already unbound does not abort the
		// rest of the teardown.
		try {
			shutdownHttpClient();
			unbindService(conn);
			unbindService(dsconn);
		} catch (Exception e) {
		}
	}

	/**
	 * Fills exservice when EXService connects. Before that, and after a disconnect, it is null.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			exservice = ((EXService.ServiceBinder) binder).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			exservice = null;
		}
	};

	/**
	 * Fills DS when DownloadService connects. Before that, and after a disconnect, it is null.
	 */
	private ServiceConnection dsconn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			DS = ((DownloadService.ServiceBinder) binder).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			DS = null;
		}
	};
	/**
	 * Created along with the application on the main thread, so handleMessage runs there. Most
	 * cases null-check their fragment, because no fragment of that kind may be showing when a
	 * background result arrives.
	 */
	public Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSGGETVIDEOPARITIONSCOMPLETE:
				if (frvidpar != null)
					frvidpar.getComplete();
				break;
			case MSGGETIMAGECOMPLETE:
				if (frparel != null)
					frparel.updateImage(msg.arg1);
				break;
			case MSGGETIMAGEFORVIEWCOMPLETE:
				break;
			case MSGGETELEMENTSCOMPLETE:
				// The list arrives as msg.obj and is stored before the fragment is notified.
				elements = (ArrayList<EXItem>) msg.obj;
				if (frparel != null)
					frparel.getComplete();
				break;
			case MSGGETIMAGEFORTARGETCOMPLETE:
				if (frtarget != null)
					frtarget.updateImage();
				break;
			case MSGGETTARGETCOMPLETE:
				if (frtarget != null)
					frtarget.updateTarget();
				break;
			case MSGGETTHUMBCOMPLETE:
				if (frtarget != null)
					frtarget.updateThumbs();
				break;
			case MSGUPDATERESPONSES:
				if (frres != null)
					frres.refreshRes();
				break;
			case MSGUPDATESEARCHBUTTON:
				if (frparel != null)
					frparel.updateSearch();
				break;
			case MSGUPDATESEARCHRESULTS:
				if (frsearhres != null)
					frsearhres.refreshSearch();
				break;
			case MSGUPDATESEARCHIMAGE:
				if (frsearhres != null)
					frsearhres.updateImage(msg.arg1);
				break;
			case MSGTOMARKET:
				// Dialog ids 111 and 333 have to match the ones MA builds.
				if (ma != null)
					ma.showDialog(111);
				break;
			case MSGUPDATESTATUS:
				// DownloadItem.update sends the bound view as the object, so the redraw happens on
				// the handler's thread.
				DownloadItemView div = (DownloadItemView) msg.obj;
				div.updateStatus();
				break;
			case MSGDOWNLOADDONE:
				// Hands the finished item to the download service on the handler's thread.
				DS.done((DownloadItem) msg.obj);

				break;
			case MSGMESSAGE:
				if (ma != null) {
					// Removing dialog 333 first makes showDialog build it again instead of reusing
					// the cached dialog.
					ma.removeDialog(333);
					ma.showDialog(333);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The wrapper starts with visible false and is kept in ivs.
	 */
	public void newIVC(ImageView iv) {
		ivs.add(new IVC(iv));
	}

}
