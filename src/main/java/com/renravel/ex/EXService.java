/*
 * Runs the app's background network work as a bound service. On creation it sends a registration
 * request, and on demand it posts errors or runs one of several loader threads. Each getX method
 * cancels the previous loader of its kind and builds a new one, whose constructor starts the
 * thread at once. Cancelling only sets a stop flag: the thread finishes any call already in
 * progress but checks the flag before publishing, so only the newest loader writes its results
 * into fields of App.getInstance() and sends the matching MSG constant. Images go to a fixed temp
 * file per loader kind in the private thumbs directory, are decoded with BitmapFactory, and the
 * file is then deleted.
 */
package com.renravel.ex;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class EXService extends Service {

	EXParser exp = new EXParser();
	
	/**
	 * onBind hands this to every binding client, and its getService gives the running instance so
	 * clients can call its methods directly.
	 */
	private final IBinder binder = new ServiceBinder();	
	
	public class ServiceBinder extends Binder {
		public EXService getService() {
			return EXService.this;
		}
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		
		// уведомляем сервер о старте сервиса
		regme();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void exit(){
		stopSelf();
	}
	
	/**
	 * Posts the error text, the handled flag, the version name and the stored ERRORCOUNT as a form
	 * on a new thread. ERRORCOUNT is read with a default of 0 and not changed here. Any failure,
	 * including a failed package lookup, is swallowed, so the caller learns nothing.
	 */
	public void sendError(final String error, final String handled){
		final String name = App.getInstance().application_id;
		
		new Thread(){public void run() {try{
			HttpPost hp = new HttpPost("http://www.appserver.example/ex/err.php");
			
			List<NameValuePair> l = new ArrayList<NameValuePair>();
			l.add(new BasicNameValuePair("i", name));
			l.add(new BasicNameValuePair("te", error));
			String ver = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;			
			l.add(new BasicNameValuePair("ver", ver));
			l.add(new BasicNameValuePair("num",  String.valueOf(App.getInstance().sp.getInt("ERRORCOUNT", 0))));
			l.add(new BasicNameValuePair("handled", handled));
			hp.setEntity(new UrlEncodedFormEntity(l));
			App.getInstance().httpClient.execute(hp);
			// The reply is never read: aborting hands the connection back to the shared client.
			hp.abort();
		}catch(Exception e){}}}.start();
	}
	
	
	/**
	 * Raises COUNTSTARTS by one and commits it before either request, so the count sent includes
	 * this start: a stored 4 is saved and sent as 5. A registration GET follows, then a second GET
	 * with the same parameters that asks for messages.
	 */
	public void regme(){
		final String name = App.getInstance().application_id;

		new Thread(){public void run() {try{			
			int vcode = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionCode;
			String loc = App.getInstance().getResources().getConfiguration().locale.getLanguage();
			
			SharedPreferences.Editor e = App.getInstance().sp.edit();
			int num = App.getInstance().sp.getInt("COUNTSTARTS", 0);
			num++;
			e.putInt("COUNTSTARTS", num);
			e.commit();			
			
			HttpGet p = new HttpGet("http://www.appserver.example/ex/upd.php?den=reg&" +
					"i=" + name +
					"&p=exletal" +
					"&loc=" + loc +
					"&ver=" + String.valueOf(vcode) +
					"&num=" + String.valueOf(num));
			App.getInstance().httpClient.execute(p);
			p.abort();		
			
			// запрос сообщений
			p = new HttpGet("http://www.appserver.example/ex/upd.php?den=mes&" +
					"i=" + name +
					"&p=exletal" +
					"&loc=" + loc +
					"&ver=" + String.valueOf(vcode) +
					"&num=" + String.valueOf(num));
			HttpResponse r = App.getInstance().httpClient.execute(p);
			BufferedReader br = new BufferedReader(new InputStreamReader(r.getEntity().getContent()));
			Thread.sleep(6000);
			
			// Only a reply whose first line is exactly DENMES carries a message. Its remaining
			// lines are appended to message with no separators, since readLine drops the line
			// ends, and MSGMESSAGE is sent once after the whole body is read.
			if("DENMES".equals(br.readLine())){
				while(true){
					String line = br.readLine();
					if(line==null) break;
					App.getInstance().message += line;
				}				
				App.getInstance().h.sendEmptyMessage(App.MSGMESSAGE);
			}			
			br.close();
		}catch(Exception e){}}}.start();
	}		
	
	SearchGetter currentSG;
	public void getSearch(String search){		
		// Replaces any running search. The old thread keeps running until it reaches a stop check.
		if(currentSG!=null) currentSG.cancel();
		currentSG = new SearchGetter(search);
	}
	
	/**
	 * Runs the parser search, then loads missing thumbnails for searchelements. It passes itself
	 * to the parser, and isStop is the part of it that exposes the cancel state.
	 */
	class SearchGetter extends Thread{
		private String s;
		private boolean stop;
		private int mode;
		
		public boolean isStop() {return stop;}
		
		public SearchGetter(String search){
			s = search;
			// Starting inside the constructor means creating the object launches the thread, so
			// every field run needs must be assigned before this call, as s is.
			start();
		}
		
		public void cancel(){
			stop=true;
		}	
		
		public void run() {		
			exp.search(s, this);			
			try{getImages();}catch(Exception e){}			
		}
		
		public void getImages(){
			if(App.getInstance().searchelements==null) return;
			if(stop) return;
			
			// The list and its size are read from App on every pass. Index i goes out as arg1 so
			// the receiver can tell which item changed.
			for(int i=0;i<App.getInstance().searchelements.size();i++){
				EXItem ce = App.getInstance().searchelements.get(i);
				
				// Only items with an href and no bitmap yet are fetched. A rerun therefore skips
				// images already loaded and retries those whose decode gave null.
				if(ce.getImagehref()!=null&&ce.getImage()==null){
					
					try {
						if(stop) return;
						File f = new File(App.getInstance().getDir("thumbs", MODE_PRIVATE), "st.jpg");
						if(f.exists()) f.delete();
						
						String url = ce.getImagehref();
						if(url.startsWith("/")) url = App.EXHOST+url;
						
						// Requests the smaller variant when the href ends in 200: "/p/a200"
						// becomes "/p/a100".
						if(url.endsWith("200"))
							url = url.substring(0, url.length()-3)+"100";								
						
						HttpGet hg = new HttpGet(url);
						HttpResponse r = App.getInstance().httpClient.execute(hg);
						
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
						BufferedInputStream bis = new BufferedInputStream(r.getEntity().getContent());
						
						// Copies one byte at a time. The buffers on both streams keep this from
						// costing one system call per byte.
						while(true){
							int b = bis.read();
							if(b==-1)break;
							bos.write(b);
						}
						
						bos.flush();
						bos.close(); bis.close();	
						
						// A loader cancelled mid-download neither sets the image nor notifies, so
						// the item stays imageless for a later pass.
						if(stop) return;							
						
						ce.setImage(BitmapFactory.decodeFile(f.toString()));
						App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGUPDATESEARCHIMAGE, i, 0));
						f.delete();
					}catch (Exception e) {e.printStackTrace();}catch(OutOfMemoryError ofme){}
				}	
			}
		}				
	}
	

	ParitionGetter currentPG;	
	public void getParitions(int mode){
		if(currentPG!=null) currentPG.cancel();
		currentPG = new ParitionGetter(mode);
	}
	
	class ParitionGetter extends Thread{		
		private boolean stop;	
		private int mode;
		
		public ParitionGetter(int mode){
			this.mode = mode;
			start();
		}
		
		public void cancel(){
			stop=true;
		}	
		
		/**
		 * Any mode other than 1 leaves al null, which sets badparitions and still sends
		 * MSGGETVIDEOPARITIONSCOMPLETE.
		 */
		public void run() {
			// Cleared before loading so that readers during the load see neither the old list nor
			// a stale failure flag. A cancelled getter leaves them cleared.
			App.getInstance().paritions=null;		
			App.getInstance().badparitions=false;
			
			ArrayList<EXItem> al = null;
			
			switch(mode){
			case 1:
				al = exp.getVideoParitions();
				break;
			}			
			
			if(!stop){
				App.getInstance().paritions = al;
				if(al==null) App.getInstance().badparitions = true;
				
				App.getInstance().h.sendEmptyMessage(App.MSGGETVIDEOPARITIONSCOMPLETE);
			}
		}			
	}

	
	ElementsGetter currentEG;
	public void getElements(String url, boolean refresh, boolean clear){
		if(currentEG!=null) currentEG.cancel();
		currentEG = new ElementsGetter(url, refresh, clear);
	}
	
	class ElementsGetter extends Thread{
		private String url;
		private boolean stop;
		private boolean refresh;
		private boolean clear;
		
		public ElementsGetter(String url, boolean r, boolean c){
			refresh = r;
			clear = c;
			// Relative links get the host prepared in front: "/list" becomes App.EXHOST + "/list".
			// Absolute URLs are kept as given.
			if(url.startsWith("/"))this.url = App.EXHOST+url;
			else this.url=url;
			start();
		}
		
		public void cancel(){
			stop=true;
		}
		
		public void getImages(){
			if(stop) return;
			for(int i=0;i<App.getInstance().elements.size();i++){
				EXItem ce = App.getInstance().elements.get(i);
				if(ce.getImagehref()!=null&&ce.getImage()==null){					
					try {
						if(stop) return;
						
						// Uses its own temp name, so it does not share a file with the search,
						// view or target loaders.
						File f = new File(App.getInstance().getDir("thumbs", MODE_PRIVATE), "t.jpg");
						if(f.exists()) f.delete();
						
						String url = ce.getImagehref();
						if(url.startsWith("/")) url = App.EXHOST+url;
						
						HttpGet hg = new HttpGet(url);
						HttpResponse r = App.getInstance().httpClient.execute(hg);
						
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
						BufferedInputStream bis = new BufferedInputStream(r.getEntity().getContent());
						
						while(true){
							int b = bis.read();
							if(b==-1)break;
							bos.write(b);
						}
						
						bos.flush();
						bos.close(); bis.close();	
						
						if(stop) return;
						
						ce.setImage(BitmapFactory.decodeFile(f.toString()));
						App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGGETIMAGECOMPLETE, i, 0));
						f.delete();
					}catch (Exception e) {e.printStackTrace();}catch(OutOfMemoryError ofme){}
				}	
			}
		}

		public void run() {
			// With refresh set, the list is not fetched again. Only thumbnails still missing for
			// the current elements are loaded.
			if(!refresh){
				ArrayList<EXItem> al =  exp.getParitionItems(url, clear);
				if(stop) return;
				// badelements is only ever set to true here. The list itself, possibly null,
				// travels as the message object, not through a field.
				if(al==null) App.getInstance().badelements = true;
				App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGGETELEMENTSCOMPLETE,al));
				// Pauses one second between announcing the list and starting the thumbnail
				// downloads.
				try{sleep(1000);}catch(Exception e){}
			}
			// Guards the image pass, since elements can be null when no list has been published.
			if(App.getInstance().elements!=null)
				try{getImages();}catch(Exception e){}
		}			
	}


	ImageGetter currentIG;
	public void getImage(String url){
		if(currentIG!=null) currentIG.cancel();
		currentIG = new ImageGetter(url);
	}
	
	class ImageGetter extends Thread{
		private String url;
		private boolean stop;
		
		public ImageGetter(String url){
			if(url.startsWith("/"))this.url = App.EXHOST+url;
			else this.url=url;
			start();
		}
		
		/**
		 * Returns null on any download, I/O or out-of-memory failure. decodeFile also gives null
		 * for bytes that are not an image.
		 */
		private Bitmap getImage(){
			Bitmap res=null; 
			try {
				File f = new File(App.getInstance().getDir("thumbs", MODE_PRIVATE), "im.jpg");
				if(f.exists()) f.delete();
				HttpGet hg = new HttpGet(url);
				HttpResponse r = App.getInstance().httpClient.execute(hg);
				
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
				BufferedInputStream bis = new BufferedInputStream(r.getEntity().getContent());
				
				while(true){
					int b = bis.read();
					if(b==-1)break;
					bos.write(b);
				}
				
				bos.flush();
				bos.close(); bis.close();
				res = BitmapFactory.decodeFile(f.toString());
				f.delete();
				return res;						
			}catch (Exception e) {e.printStackTrace();}catch(OutOfMemoryError ofme){}	
			return res;
		}
		
		public void cancel(){
			stop=true;
		}
		
		/**
		 * On cancel the fetched image is discarded, imageForView is left to the newer getter and no
		 * message is sent. Otherwise a null result sets badGetImage before MSGGETIMAGEFORVIEWCOMPLETE.
		 */
		public void run() {
			App.getInstance().imageForView=null;		
			App.getInstance().badGetImage=false;
			Bitmap b=getImage();
			if(stop){
				return;
			}
			App.getInstance().imageForView=b;
			if(App.getInstance().imageForView==null) App.getInstance().badGetImage = true;			
			App.getInstance().h.sendEmptyMessage(App.MSGGETIMAGEFORVIEWCOMPLETE);
		}			
	}
	
	
	TargetGetter currentTG;
	public void getTarget(String url){		
		if(currentTG!=null) currentTG.cancel();
		currentTG = new TargetGetter(url);
	}	
	
	class TargetGetter extends Thread{
		private String url;
		private boolean stop;
		
		public TargetGetter(String url){
			if(url.startsWith("/"))this.url = App.EXHOST+url;
			else this.url=url;			
			start();
		}
		
		public void cancel(){
			stop=true;
		}		
		
		/**
		 * Same download as ImageGetter's, but it takes the URL as a parameter and uses its own
		 * temp file, imt.jpg.
		 */
		private Bitmap getImage(String url){
			Bitmap res=null; 
			try {
				File f = new File(App.getInstance().getDir("thumbs", MODE_PRIVATE), "imt.jpg");
				if(f.exists()) f.delete();
				HttpGet hg = new HttpGet(url);
				HttpResponse r = App.getInstance().httpClient.execute(hg);
				
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
				BufferedInputStream bis = new BufferedInputStream(r.getEntity().getContent());
				
				while(true){
					int b = bis.read();
					if(b==-1)break;
					bos.write(b);
				}
				
				bos.flush();
				bos.close(); bis.close();
				res = BitmapFactory.decodeFile(f.toString());
				f.delete();
				return res;						
			}catch (Exception e) {e.printStackTrace();}catch(OutOfMemoryError ofme){}	
			return res;
		}	
		
		private void getThumbs(){
			if(stop) return;
			// Starts a fresh list on every call, so thumbnails from an earlier target are dropped
			// rather than appended to.
			App.getInstance().targetthumbs = new ArrayList<HashMap<Integer,Bitmap>>();
			int ii=0;
			for(int i=0;i<App.getInstance().target.getFiles().size();i++){
				String url = App.getInstance().target.getFiles().get(i).get("image");
				// Files without an image entry are skipped and do not advance ii, so the thumbnail
				// keys stay consecutive.
				if(url==null) continue;
				Bitmap b=null; HashMap<Integer, Bitmap> hm = new HashMap<Integer, Bitmap>();
				try{
					if(stop) return;
					File f = new File(App.getInstance().getDir("thumbs", MODE_PRIVATE), "tt.jpg");
					if(f.exists()) f.delete();					
					if(url.startsWith("/")) url = App.EXHOST+url;					
					HttpGet hg = new HttpGet(url);
					HttpResponse r = App.getInstance().httpClient.execute(hg);					
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
					BufferedInputStream bis = new BufferedInputStream(r.getEntity().getContent());					
					while(true){
						int ib = bis.read();
						if(ib==-1)break;
						bos.write(ib);
					}					
					bos.flush();
					bos.close(); bis.close();
					if(stop) return;					
					b = BitmapFactory.decodeFile(f.toString());
					f.delete();
				}catch (Exception e) {e.printStackTrace();}catch(OutOfMemoryError ofme){}
				// Each map holds a single entry. For files [image, none, image] the list becomes
				// {0: first}, {1: third}. A failed download still adds its index with a null
				// bitmap, which keeps later keys aligned.
				hm.put(ii++, b);
				App.getInstance().targetthumbs.add(hm);
				// A cancel after the add leaves that entry in the list but sends no notification
				// for it.
				if(stop) return; 				
				App.getInstance().h.sendEmptyMessage(App.MSGGETTHUMBCOMPLETE);
			}
		}
		
		/**
		 * The order of notifications is MSGGETTARGETCOMPLETE for the item, then MSGGETTHUMBCOMPLETE
		 * for each thumbnail, then MSGGETIMAGEFORTARGETCOMPLETE for the main image.
		 */
		public void run() {
			App.getInstance().target = null;
			App.getInstance().badTarget = false;
			// The item is built before anything is published. target and badTarget stay cleared
			// while this runs.
			EXItem item = exp.generateItem(url);
			// A cancelled getter leaves target to the newer one.
			if(!stop){
				App.getInstance().target = item;
				if(App.getInstance().target==null) App.getInstance().badTarget = true;			
				App.getInstance().h.sendEmptyMessage(App.MSGGETTARGETCOMPLETE);				
				if(App.getInstance().target!=null){
					try{
						if(stop) return;
						getThumbs();
						if(stop) return;
						// The main image is fetched only after every thumbnail, so
						// MSGGETIMAGEFORTARGETCOMPLETE always comes last.
						Bitmap b = getImage(App.getInstance().target.getImagehref());
						if(stop) return;
						App.getInstance().imageForTarget = b;
						App.getInstance().h.sendEmptyMessage(App.MSGGETIMAGEFORTARGETCOMPLETE);	
					}catch(Exception e){}
				}
			}
		}			
	}	
	
	ResponsesGetter currentRG;
	public void getResponses(String url){		
		if(currentRG!=null) currentRG.cancel();
		currentRG = new ResponsesGetter(url);
	}	
	
	class ResponsesGetter extends Thread{
		private String url;
		private boolean stop;
		
		public ResponsesGetter(String url){		
			// Unlike the other loaders, the URL is used as given, without the host prefix.
			this.url = url;
			start();
		}
		
		public void cancel(){
			stop=true;
		}		
		
		public boolean isStop() {return stop;}
		
		/**
		 * A cancelled getter stops adding to responses after its current page and sends nothing,
		 * so the newer one fills the list alone.
		 */
		public void run() {
			App.getInstance().getrescomplete = false;
			// The shared list is emptied in place, so holders of the same list see it empty until
			// pages arrive. getrescomplete stays false unless parsing finishes uncancelled.
			App.getInstance().responses.clear();
			exp.makeResponses(url, this);
			if(stop) return;
			App.getInstance().getrescomplete = true;
			App.getInstance().h.sendEmptyMessage(App.MSGUPDATERESPONSES);
		}			
	}	
}
