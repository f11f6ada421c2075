/*
 * Runs downloads in a bound service. The service keeps every known DownloadItem in downloads and
 * the ones holding a transfer slot in current, with the slot count taken from the NUMDOWNS
 * preference. setCurrentDowns is the scheduler: UI calls and the Observator thread both end by
 * calling it to top current up to numdowns. Observator wakes every 6 seconds to rotate the
 * notification and, on every tenth wake, evicts stalled transfers. The lists and userstop are
 * guarded by the service's monitor, and DownloadListSaver mirrors additions and removals in the
 * database.
 */
package com.renravel.ex;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public class DownloadService extends Service {
	ArrayList<DownloadItem> current;
	ArrayList<DownloadItem> downloads;
	Observator observator;
	DownloadListSaver downloadSaver;
	PowerManager.WakeLock wlock;
	private final IBinder binder = new ServiceBinder();
	/**
	 * Replaced from preferences by fillNumDownloads; only startForThis raises a value below 1 to
	 * 1.
	 */
	int numdowns = 2;
	boolean isForeground;
	/**
	 * While set, items still join current, but setCurrentDowns does not start them until
	 * resumeDownload or startForThis clears the flag.
	 */
	boolean userstop;

	public class ServiceBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
									
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager) App.getInstance().getSystemService(Context.POWER_SERVICE);
		wlock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "exdownloads");
		downloadSaver = new DownloadListSaver();
		// The lists must exist before Observator is built, because its constructor starts the
		// thread and the loop iterates downloads.
		initDownloads();
		observator = new Observator();
		

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	public synchronized void exit()
	{
		// Active transfers are cancelled but stay in current; the Observator loop ends at its next
		// check of the flag.
		observator.pleaseStop();
		for(DownloadItem di:current)
			di.cancelDownload();
		stopForeground();
		stopSelf();
	}

	class Observator extends Thread {

		private boolean stop;

		public Observator() {
			start();
		}
		
		public void pleaseStop()
		{
			stop = true;
		}

		@Override
		public void run() {
			int i = 0;
			int cnot=0;
			while (!stop) {
				try {
					sleep(6000);
					i++;

					// The lists are shared with the UI thread, which changes them through this service's
					// synchronized methods.
					synchronized (DownloadService.this) {
						// i counts 6-second wakes, so this runs every 60 seconds. A CURRENT item
						// whose last-activity time is over 30 seconds old is cancelled, moved one
						// priority level later and freed from its slot, which setCurrentDowns
						// below can refill.
						if (i % 10 == 0) {
							for (DownloadItem di : downloads) {

								if (System.currentTimeMillis() - di.getLasttime() > 30000 && di.getStatus() == DownloadItem.Status.CURRENT) {

									di.cancelDownload();
									di.setPriority(di.getPriority() + 1);
									current.remove(di);

								}

							}

							i = 0;
						}
						if(isForeground)
						{
							try{
								// cnot moves through current one item per wake and wraps to 0 at
								// the list size; an empty current throws on get, and the catch
								// swallows it. With three items and cnot 1, the title reads (2/3)
								// plus up to 40 characters.
								if(current.size() <= cnot)
									cnot=0;
							
							
								String nt = current.get(cnot).getTextstatus();
								String ti = current.get(cnot).getTitle();
								if(ti.length()>40)
									ti=ti.substring(0, 40);
							
								ti="("+String.valueOf(cnot+1)+"/"+String.valueOf(current.size())+") "+ti;

								App.getInstance().notdownloading.setLatestEventInfo(App.getInstance(), ti, nt, App.getInstance().pi);

								App.getInstance().nm.notify(App.NOTIFICATION_ID, App.getInstance().notdownloading);

								cnot++;
							}catch(Exception e){}
						
						
						}
					

						setCurrentDowns();
					}

				} catch (Exception e) {
				}
			}
		}
		
	}
	
	public void initDownloads() {

		downloads = new ArrayList<DownloadItem>();
		current = new ArrayList<DownloadItem>();

		downloadSaver.initDownloads(downloads);

		fillNumDownloads();

	}
	
	
	

	/**
	 * Shrinking cancels and drops slots from the front of current, the earliest added, until the
	 * size matches; three active with NUMDOWNS 1 cancels two. Growing defers to setCurrentDowns,
	 * and an equal count does nothing.
	 */
	public synchronized void fillNumDownloads() {
		
	numdowns = App.getInstance().sp.getInt("NUMDOWNS", 2);
		
		

		if (current.size() != numdowns) {
			if (numdowns <= current.size()) {
				int s = current.size() - numdowns;

				for (int i = 0; i < s; i++) {
					current.get(0).cancelDownload();
					
					current.remove(0);
				}
				if(current.isEmpty())
					stopForeground();
				return;
			}
			

			setCurrentDowns();
		}

	}

	public synchronized void setCurrentDowns() {

		int size = current.size();
		int numdowns = this.numdowns;
		try {

			if (size < numdowns) {

				int m = -1;
				int ms = -1;
				
				// lowest and highest priority among all downloads
				for (DownloadItem d : downloads) {

					if (m == -1)
						m = d.getPriority();
					if (ms == -1)
						ms = d.getPriority();

					if (d.getPriority() < m) 
						m = d.getPriority();

					if (d.getPriority() > ms) 
						ms = d.getPriority();
				}

				// Lower priority numbers start sooner. Within one value the list is scanned from
				// its end, so the most recently added READY item is taken first, and every add
				// first checks the slot limit.
				for (int i = m; i <= ms; i++) {
					for (int j = downloads.size()-1; j >=0 ; j--) {

						if (current.size() >= this.numdowns)
							return;
						DownloadItem di = downloads.get(j);
						if (di.getPriority() == i){

							if (di.getStatus() == DownloadItem.Status.READY) {
								current.add(di);
								if(!userstop)
								{
									 startForeground();
									di.beginDownload();
								}
							}
						}
					}

				}
				
				// PAUSED items fill whatever slots remain after the READY ones, regardless of
				// priority.
				for (int j = downloads.size()-1; j >=0 ; j--) {

					
					if (current.size() >= this.numdowns)
						return;
					DownloadItem di = downloads.get(j);
					if(di.getStatus()==DownloadItem.Status.PAUSED)
						{
						
						current.add(di);
						if(!userstop)
						{
							 startForeground();
							di.beginDownload();
						}
						}
					
				}
				
				// Also reached when downloads is empty: the bounds stay -1, nothing is added and
				// foreground ends.
				if(current.isEmpty())
					this.stopForeground();
				return;
			}

		} catch (Exception e) {
		}

	}
	
	public synchronized void stopDownload()
	{
		userstop = true;
		// Items stay in current so that resumeDownload restarts the same set.
		for(DownloadItem di:current)
			di.cancelDownload();
		stopForeground();
	}
	
	public synchronized void resumeDownload()
	{
		userstop = false;
		for(DownloadItem di:current)
		{
			// Only the first call enters foreground, and an empty current never does.
			startForeground();
			di.beginDownload();
		}
		
	}
	
	public void stopForeground()
	{
		if(isForeground){
		
		stopForeground(true);
		isForeground = false;
		}
		
	}
	
	/**
	 * isForeground makes repeat calls no-ops. NOTIFICATION_ID is shared with the Observator's
	 * updates.
	 */
	public void startForeground()
	{
		if(!isForeground)
		{
			try{
			App.getInstance().notdownloading.setLatestEventInfo(App.getInstance(), "Идет загрузка", "Идет загрузка", App.getInstance().pi);
			App.getInstance().notdownloading.icon =R.drawable.ic_stat_example;
			App.getInstance().notdownloading.flags = Notification.FLAG_ONGOING_EVENT;
			App.getInstance().notdownloading.when = System.currentTimeMillis();
			startForeground(App.NOTIFICATION_ID, App.getInstance().notdownloading);
			// Set only after the platform call succeeds, so an exception leaves it false and the
			// next call tries again.
			isForeground = true;
			}catch(Exception e){}
		}
		
	}
	
	public synchronized void clearAll()
	{
		// Each item is detached from its view and cancelled before its row is deleted; the final
		// setCurrentDowns then finds nothing to start.
		for(DownloadItem di:downloads)
			{
				di.setBindview(null);
				di.cancelDownload();
				downloadSaver.delete(di.getHref());
				
				
				
			}
		downloads.clear();
		
		current.clear();
		
		setCurrentDowns();
		
	}
	
	public synchronized DownloadItem getDownloadByHref(String href)
	{
		for(DownloadItem d: downloads)
			if(d.getHref().equals(href))
				return d;
		return null;
	}
	
	public synchronized void removeThis(DownloadItem di)
	{
		di.setBindview(null);
		di.cancelDownload();
		downloads.remove(di);
		downloadSaver.delete(di.getHref());
		// Slots are refilled only when the item was holding one.
		if(current.remove(di))
		
		setCurrentDowns();
		
	}
	
	public synchronized void addToDownloads(DownloadItem di)
	{
		
		downloads.add(di);
		final String href = di.getHref();
		
		// The probe runs on its own thread but calls the synchronized getDownloadByHref, so it
		// waits until this method returns and the row exists for updateLength. An item removed in
		// the meantime gives null, and nothing happens.
		Runnable r= new Runnable(){
			@Override
			public void run() {
				
				//фикс длины файла
				DownloadItem item = getDownloadByHref(href);
				if(item!=null)
					
				if(item.getLength()==-1)
				{
					String url = href;
					if(url.startsWith("/"))
						url = App.EXHOST+url;
					HttpGet hg = new HttpGet(url);
					hg.addHeader(new BasicHeader("Connection", "close"));
					try {
						HttpResponse res = App.getInstance().httpClient.execute(hg);
						// Only the headers are read: aborting hands the connection back to the
						// shared client, whose pool holds two for the site.
						hg.abort();
						// A response with no Content-Length header gives an empty array, so the
						// index throws and the length stays -1.
						long length = Long.parseLong(res.getHeaders("Content-Length")[0].getValue());
						
						downloadSaver.updateLength(href, length);
						
						item.setLength(length);
						
						// An item that has started, failed or finished keeps its own text.
						if (item.getStatus() == DownloadItem.Status.READY)
							item.setTextstatus("В ожидании " + DownloadThread.makeMB(item.getLength()));
						
						item.update();
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					
					
				}
				
			}
			
		};
		
		(new Thread(r)).start();
		
		di.setTextstatus("В ожидании");
		
		di.update();
		
		downloadSaver.add(di);
		
		setCurrentDowns();
		
		
	}
	
	public synchronized void startForThis(DownloadItem di)
	{
		
		// An explicit start lifts a global stop and restarts every item already in current.
		if(userstop)
		{
			userstop=false;
			for(DownloadItem d:current)
			{
				startForeground();
				d.beginDownload();
			}
				
		}
		
		
		if(App.getInstance().frdown!=null)
			App.getInstance().frdown.checkResStopButtons();
		
		// A limit of 0 is raised to 1 and saved, and the settings spinner is moved to position 1
		// to match.
		if(numdowns<1)
		{
			numdowns =1;
			SharedPreferences.Editor e = App.getInstance().sp.edit();
			e.putInt("NUMDOWNS", 1);
			e.commit();
			if(App.getInstance().frdown!=null)
				App.getInstance().frdown.spinner.setSelection(1);
		}
		
		
		if(!current.contains(di))
			{current.add(di);
			 startForeground();
			di.beginDownload();
			}
		
		// Over the limit, the earliest slot is cancelled to make room: limit 2 with [a, b] and a
		// new c gives [b, c]. An item already in current adds nothing, so nothing is evicted.
		if(current.size() > numdowns)
		{
			current.get(0).cancelDownload();
			current.remove(0);
		}
		
		
	}
	
	/**
	 * Frees the finished item's slot and refills; any exception is swallowed.
	 */
	public synchronized void done(DownloadItem di)
	{
		try{
		current.remove(di);
		setCurrentDowns();}catch(Exception e){}
	}

}
