/*
 * Scrapes HTML pages from App.EXHOST into EXItem objects by plain string searching, with no HTML
 * parser: it looks for literal markers, cuts substrings between them, and strips tags and entities
 * with regexes. readFromServer does every fetch, and the other methods slice its output. The
 * methods share state through the App singleton: getParitionItems fills searchparams once from the
 * first page's search form, and search later reads it. Results from search and makeResponses go
 * into App lists, and App's handler h gets an empty message after each page.
 */
package com.renravel.ex;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

class EXParser {
	/**
	 * Joins the body lines with no separator, so the result has no line breaks and a marker split
	 * across two lines still matches. The reader decodes with the platform default charset.
	 */
	public String readFromServer(String url) throws Exception{
		StringBuilder sb = new StringBuilder();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Connection", "close");
		HttpResponse httpResponse;
		String line = "";
		httpResponse = App.getInstance().httpClient.execute(httpGet);
		BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
		while ((line = reader.readLine()) != null)
		{	
			sb.append(line);
		}
		return sb.toString();
	}
	/**
	 * Walks paged search results, appending every usable cell of every page to one shared list. It
	 * returns without reporting completion whenever sg asks to stop.
	 */
	public void search(String search,EXService.SearchGetter sg){
			// With no search form captured yet, nothing is fetched and searchcomplete is never
			// set.
			if(App.getInstance().searchparams != null){
				ArrayList<EXItem> res = new ArrayList<EXItem>();
				String url = App.getInstance().searchparams.get("action") + "?" + "original_id=" + App.getInstance().searchparams.get("id") + "&s=" + Uri.encode(search);
				if(url.startsWith("/")){
					url = App.EXHOST + url;
				}
				// cp is the number of the page about to be fetched; page 0 uses a URL with no p
				// parameter.
				int cp = 0;
				boolean more = true;
				boolean clear= App.getInstance().searchparams.get("clear").equals("1");
				while(more){
					try{
					// Stop is checked both before and after the blocking fetch, so a stop request
					// during a download discards that page.
					if(sg.isStop()){
						return;
					}
					String response = readFromServer(url);
					if(sg.isStop()){
						return;
					}
					// Paging follows only links that appear in the page. With id 42 and cp 0 it
					// looks for "original_id=42&p=1"; if found, the next URL carries p=1.
					if(response.contains("original_id=" + App.getInstance().searchparams.get("id") + "&p=" + String.valueOf(cp+1))){
						cp++;
						url = App.getInstance().searchparams.get("action") + "?" + "original_id=" + App.getInstance().searchparams.get("id") + "&p=" + String.valueOf(cp) + "&s=" + Uri.encode(search);
						if(url.startsWith("/")){
							url = App.EXHOST + url;
						}
					}else{
						more = false;
					}
					// Caps the walk at 11 fetches: the first page and p=1 through p=10. Once cp
					// reaches 11 the loop ends, but the page just fetched is still parsed.
					if(cp > 10){
						more = false;
					}
					// The last chunk containing class=panel wins; if none does, the whole page is
					// parsed.
					String[] tbs = response.split("table");
					for(int i=0;i<tbs.length;i++){
						if(tbs[i].contains("class=panel")){
							response = tbs[i];
						}else{
							
							App.getInstance().searchelements = res;
						}
					}
					tbs = response.split("/td");
					for(int i=0;i<tbs.length;i++){
						try{
						EXItem ex = new EXItem();
						String t;
						// Skips the five characters of alt=' so the name starts at its first
						// character and ends at the next quote.
						if(tbs[i].contains("alt")){
						t = tbs[i].substring(tbs[i].indexOf("alt")+4+1);
						t = t.substring(0, t.indexOf("'"));
						// Tags become line breaks first, then numeric and named entities are
						// dropped, leaving plain text.
						t = t.replaceAll("</*[a-z]+>", "\n");
						t = t.replaceAll("<.+?>", "\n");
						t = t.replaceAll("&#[a-z]*[0-9]*;", "");
						t = t.replaceAll("&[a-z]*[0-9]*;", "");
						// With the clear flag set, names containing 2013 are skipped entirely.
						if(clear && t.contains("2013")){
							
						}else{
						ex.setName(t);
						
						// A cell becomes an item only if it also has a link; a name alone is not
						// enough.
						if(tbs[i].contains("<a href=")  ){
							// The offset 9 skips <a href=' so the stored value starts at the path.
							t = tbs[i].substring(tbs[i].indexOf("<a href=")+9);
							t = t.substring(0,t.indexOf("'") );
							ex.setHref(t);
							if(tbs[i].contains("<a href='/view_comments/") ){
								t = tbs[i].substring(tbs[i].indexOf("<a href='/view_comments/")+9);
								t = t.substring(0,t.indexOf("'") );
								ex.setHrefresponses(t);
							}
							
							if( tbs[i].contains("class=info>") ){
								t = tbs[i].substring(tbs[i].indexOf("class=info>")+11);
								t = t.substring(0,t.indexOf("<"));
								
								ex.setResponsesCount(t);
							}
							if(tbs[i].contains("<img src=") ){
								t = tbs[i].substring(tbs[i].indexOf("<img src=")+10);
								t = t.substring(0,t.indexOf("'") );
								ex.setImagehref(t);
								// Width and height are read only from the part of the image tag
								// before border. The offsets 7 and 8 skip width=' and height='.
								t = tbs[i].substring(tbs[i].indexOf("<img src=")+10);
								t = t.substring(0,t.indexOf("border") );
								if(t.contains("width")){
									t = t.substring(t.indexOf("width")+7);
									ex.setW(Integer.parseInt(t.substring(0,t.indexOf("'") )));
									t = tbs[i].substring(tbs[i].indexOf("<img src=")+10);
									t = t.substring(0,t.indexOf("border") );
									t = t.substring(t.indexOf("height")+8);
									ex.setH(Integer.parseInt(t.substring(0,t.indexOf("'") )));
									// Oversized thumbnails are halved in both dimensions, so
									// 200x150 becomes 100x75, but 110x110 is kept.
									if(ex.getH() > 110 || ex.getW() > 110){
										ex.setH(ex.getH()/2);
										ex.setW(ex.getW()/2);
									}
								}
							}
							// The description is the text up to the first "...", so it is only set
							// when the listing shows a truncated excerpt.
							if( tbs[i].contains("</small><p>") && tbs[i].contains("...") ){
								t = tbs[i].substring(tbs[i].indexOf("</small><p>")+8);
								t = t.substring(0,t.indexOf("...") );
								t = t.replaceAll("</*[a-z]+>", "\n");
								t = t.replaceAll("<.+?>", "\n");
								t = t.replaceAll("&#[a-z]*[0-9]*;", "");
								t = t.replaceAll("&[a-z]*[0-9]*;", "");
								t = t.replaceAll("\n+", "\n");
								ex.setDescription(t);
							}
							res.add(ex);
						}
						}
						}
						}catch(Exception e){}
					}
				    // res grows across pages, and the handler gets MSGUPDATESEARCHRESULTS after every page,
				    // not only at the end.
				    App.getInstance().searchelements = res;
				    App.getInstance().h.sendEmptyMessage(App.MSGUPDATESEARCHRESULTS);
					}catch(Exception e){
						e.printStackTrace();
						break;
					}
				}
				if(sg.isStop()){
					return;
				}
				App.getInstance().searchcomplete = true;
				App.getInstance().h.sendEmptyMessage(App.MSGUPDATESEARCHRESULTS);
		}
	}
	/**
	 * Appends every comment on every page of url to App.responses. It returns true when the last
	 * page is read, and false on a stop request or any error.
	 */
	public boolean makeResponses(String url,EXService.ResponsesGetter rg){
		// baseurl keeps the URL exactly as passed, because the next-page link is searched for in
		// that form.
		String baseurl = url;
		int cp = 0;
		boolean more = true;
		while(more){
			try{
			if(url.startsWith("/")){
				url = App.EXHOST + url;
			}
			String res = this.readFromServer(url);
			if(rg.isStop()){
				return false;
			}
			// Parsing starts 11 characters past the start of the Отзывы: marker. If the marker is
			// missing, indexOf gives -1 and parsing starts at offset 10.
			res = res.substring(res.indexOf("Отзывы:")+11);
			String[] tbs = res.split("<p>");
			for(int i=0;i<tbs.length;i++){
				// Pieces that begin with a tag are markup between comments, not comment text.
				if(!tbs[i].startsWith("<")){
					tbs[i] = tbs[i].replaceAll("&[a-z]*[0-9]*;", "");
					
					if(!tbs[i].equals("")){
						tbs[i] = tbs[i].replaceAll("</*[a-z]+>", "\n");
						tbs[i] = tbs[i].replaceAll("<.+?>", "\n");
						tbs[i] = tbs[i].replaceAll("&#[a-z]*[0-9]*;", "");
						tbs[i] = tbs[i].replaceAll("&[a-z]*[0-9]*;", "");
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("res",tbs[i]);
						App.getInstance().responses.add(hm);
					}
				}
			}
			// Each further page found sends MSGUPDATERESPONSES, so listeners see partial results;
			// no message is sent after the last page.
			if(res.contains(baseurl+"?p="+String.valueOf(cp+1))){
				cp++;
				url = baseurl + "?p="+String.valueOf(cp);
				App.getInstance().h.sendEmptyMessage(App.MSGUPDATERESPONSES);
			}else{
				more = false;
			}
			}catch(Exception e){
				return false;
			}
		}
		return true;
}
	
	/**
	 * Builds a full item from a detail page. It returns null if the page has no alt= name, no
	 * description block or no file table, or if any step throws.
	 */
	public EXItem generateItem(String url){
		EXItem ex = new EXItem();
		String result = null;
		try{
		result = readFromServer(url);
		if(result.contains("отзывов:")){
			String current = result.substring(result.indexOf("отзывов:")+8 );
			current = current.substring(0,current.indexOf("<") );
			ex.setResponsesCount(current);
			
			// The offset 9 skips <a href=' so the stored value begins with /view_comments/.
			current = result.substring(result.indexOf("<a href='/view_comments/")+9 );
			current = current.substring(0,current.indexOf("'") );
			ex.setHrefresponses(current);
		}
		
		
		if(result.contains("var player_list")){
			String current = result.substring(result.indexOf("var player_list")+19);
			// Cuts off the character just before the first semicolon as well as the semicolon.
			current = current.substring(0,current.indexOf(";")-1);
			
			ArrayList<String> tb = new ArrayList<String>();
			String t = "";
			// Splits the player list into one string per object. The { characters are dropped.
			// Each } closes the current string and then starts the next one, which is why later
			// strings begin with "},". For {"a":"b","c":"d"},{"a":"e"... the second string becomes
			// a":"e"... after its first three characters are removed.
			for(int i=0;i<current.length();i++){
				char c = current.charAt(i);
				if(c == '{'){
					
				}
				else{
					if(c == '}'){
						if(t.startsWith("},")){
							t = t.substring(3);
						}
						tb.add(t);
						t = "";
					}
					t += c;
				}
			}
			ArrayList<HashMap<String,String>> pll = new ArrayList<HashMap<String,String>>();
			for(int i=0;i<tb.size();i++){
				String type = tb.get(i).split(",")[0].split(":")[1];
				type = type.substring(type.indexOf("\"")+1);
				type = type.substring(0, type.indexOf("\""));
				
				
				String playUrl = tb.get(i).split(",")[1].split("\":")[1];
				playUrl = playUrl.substring(playUrl.indexOf("\"")+1);
				playUrl = playUrl.substring(0, playUrl.indexOf("\""));
				HashMap<String,String> hm = new HashMap<String,String>();
				hm.put("type", type);
				hm.put("url", playUrl);
				pll.add(hm);
			}
			ex.setPlaylist(pll);
		}
		
		// tbs still holds the whole page, split on table; the file table is found in it later. If
		// no chunk contains h1><br, the whole page is used.
		String[] tbs = result.split("table");
		for(int i=0;i<tbs.length;i++){
			if(tbs[i].contains("h1><br")){
				result = tbs[i];
			}
		}
		
		if(result.contains("alt=")){
			String current = result.substring(result.indexOf("alt=")+4+1);
			current = current.substring(0,current.indexOf("'") );
			current = current.replaceAll("&#[a-z]*[0-9]*;", "");
			current = current.replaceAll("&[a-z]*[0-9]*;", "");
			ex.setName(current);
			
			if(result.contains("img src=")){
				current = result.substring(result.indexOf("img src=")+9);
				current = current.substring(0,current.indexOf("'"));
				ex.setImagehref(current);
				
				current = result.substring(result.indexOf("<img src=")+10);
				current = current.substring(0,current.indexOf("border"));
				// Unlike the search list, detail-page sizes are stored without halving.
				if(current.contains("width")  ){
					current = current.substring(current.indexOf("width")+7);
					ex.setW(Integer.parseInt(current.substring(0,current.indexOf("'"))));
					
					current = result.substring(result.indexOf("<img src=")+10);
					current = current.substring(0,current.indexOf("border"));
					current = current.substring(current.indexOf("height")+8);
					ex.setH(Integer.parseInt(current.substring(0,current.indexOf("'"))));
				}
			}
			if(result.contains("<small>")){
				current = result.substring(result.indexOf("<small>")+7);
				current = current.substring(0,current.indexOf("<"));
				ex.setDate(current);
			}
			
			// If no <span follows, the fixed fallback text replaces the description instead of
			// failing the item.
			if(result.contains("</small><p>")  ){
				try{
				current = result.substring(result.indexOf("</small><p>")+11);
				current = current.substring(0,current.indexOf("<span"));
				}catch(Exception e){
					current = "Не удаеться получить описание";
				}
				current = current.replaceAll("</*[a-z]+>", "\n");
				current = current.replaceAll("<.+?>", "\n");
				current = current.replaceAll("&#[a-z]*[0-9]*;", "");
				current = current.replaceAll("&[a-z]*[0-9]*;", "");
				current = current.replaceAll("\n+", "\n");
				ex.setDescription(current);
				
				// The list is attached before it is filled, so the rows added below end up on the
				// item.
				ArrayList<HashMap<String,String>> files = new ArrayList<HashMap<String,String>>();
				
				ex.setFiles(files);
				
				result = null;
				
				for(int i=0;i<tbs.length;i++){
					if(tbs[i].contains("<b>Файлы:</b>")){
						result = tbs[i];
					}
				}
				
				// An item with no file table is discarded as a whole, even though its name and
				// description were parsed.
				if(result == null){
					return null;
				}
				
				// Only rows containing загрузить become file entries. Each entry is a map whose
				// keys exist only when their marker is in that row.
				tbs = result.split("tr>");
				
				for(int i=0;i<tbs.length;i++){
					if(tbs[i].contains("загрузить")){
						HashMap<String,String> hm = new HashMap<String,String>();
						if(tbs[i].contains("=small><b>")){
							current = tbs[i].substring(tbs[i].indexOf("=small><b>")+10);
							current = current.substring(0, current.indexOf("<"));
							hm.put("length", current);
						}
						
						if(tbs[i].contains("<img src='ht")){
							// lastIndexOf takes the row's last absolute image. The offset 10 skips
							// <img src=' so the value starts at ht.
							current = tbs[i].substring(tbs[i].lastIndexOf("<img src='ht")+10);
							current = current.substring(0,current.indexOf("'"));
							hm.put("image", current);
							current = tbs[i].substring(tbs[i].lastIndexOf("<img src='ht")+10);
							current = current.substring(0,current.indexOf("border"));
							if(current.contains("width")  ){
								current = current.substring(current.indexOf("width")+7);
								current = current.substring(0,current.indexOf("'"));
								hm.put("width",current);
								
								current = tbs[i].substring(tbs[i].lastIndexOf("<img src='ht")+10);
								current = current.substring(0,current.indexOf("border"));
								current = current.substring(current.indexOf("height")+8);
								current = current.substring(0,current.indexOf("'"));
								hm.put("height",current);
							}
						}
						if(tbs[i].contains("</a><br>")){
							current = tbs[i].substring(tbs[i].lastIndexOf("</a><br>")+8);
							current = current.substring(0,current.indexOf("<")).toLowerCase();
							hm.put("type", current);
						}
						if(tbs[i].contains("a href='/load")){
							// The offset 8 skips a href=' so hrefload begins with /load.
							current = tbs[i].substring(tbs[i].indexOf("a href='/load")+8);
							current = current.substring(0,current.indexOf("'"));
							hm.put("hrefload",current);
						}
						if(tbs[i].contains("title='")){
							current = tbs[i].substring(tbs[i].indexOf("title='")+7);
							current = current.substring(0,current.indexOf("'"));
							hm.put("title",current);
						}
						// play keeps the raw argument text between play_index( and ).
						if(tbs[i].contains("play_index(")){
							current = tbs[i].substring(tbs[i].indexOf("play_index(")+11);
							current = current.substring(0,current.indexOf(")"));
							hm.put("play",current);
						}
						if(tbs[i].contains("<a href='/torrent")){
							current = tbs[i].substring(tbs[i].indexOf("<a href='/torrent")+9);
							current = current.substring(0,current.indexOf("'"));
							hm.put("torrent",current);
						}
						files.add(hm);
					}
				}
			}else{
				return null;
			}
		}else{
			return null;
		}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return ex;
	}
	
	/**
	 * Lists the items in one section page. It returns null on any error, and an empty list when no
	 * cellspacing=8 table exists, because splitting "" yields one empty cell.
	 */
	public ArrayList<EXItem> getParitionItems(String url,boolean clear){
		ArrayList<EXItem> res = new ArrayList<EXItem>();
		
		try{
		String result = readFromServer(url);
		
		String temp;
		
		
		
		// Search parameters are captured only once, from the first page that has a search form, so
		// the clear flag stored here is the one from that call.
		if(App.getInstance().searchparams == null && result.contains("<form name=search")){
			String search = result.substring(result.indexOf("<form name=search"));
			search = search.substring(0,search.indexOf("</form>"));
			
			App.getInstance().searchparams = new HashMap<String,String>();
			
			
			// The offset 8 skips action=' to reach the form's target path.
			temp = search.substring(search.indexOf("action=")+8);
			temp = temp.substring(0, temp.indexOf("'"));
			App.getInstance().searchparams.put("action", temp);
			
			if(clear){
				App.getInstance().searchparams.put("clear", "1");
			}else{
				App.getInstance().searchparams.put("clear", "0");
			}
			
			// The id value starts 19 characters after the start of original_id.
			temp = search.substring(search.indexOf("original_id")+19);
			temp = temp.substring(0, temp.indexOf("'"));
			App.getInstance().searchparams.put("id", temp);
			
			
			// Sent only when the search form has just been captured.
			App.getInstance().h.sendEmptyMessage(App.MSGUPDATESEARCHBUTTON);
		}
		
		
		
		String[] tbs = result.split("table");
		
		
		result = "";
		
		
		
		for(int i=0;i<tbs.length;i++){
			if(tbs[i].contains("cellspacing=8")){
				result = tbs[i];
			}
		}
		
		
		// Each cell is handled independently. A cell becomes an item only if it has a link and an
		// alt=' name, and survives the 2013 filter when clear is set.
		tbs = result.split("</td>");
		
		for(int i=0;i<tbs.length;i++){
			EXItem ex = new EXItem();
			
			String current;
			
			if(tbs[i].contains("<img src=")){
				current = tbs[i].substring(tbs[i].indexOf("<img src=")+10);
				current = current.substring(0,current.indexOf("'"));
				ex.setImagehref(current);
				
				
			}
			if(tbs[i].contains("<a href=") ){
				current = tbs[i].substring(tbs[i].indexOf("<a href=")+9);
				current = current.substring(0,current.indexOf("'"));
				ex.setHref(current);
				if(tbs[i].contains("alt='")){
					current = tbs[i].substring(tbs[i].indexOf("alt='")+5);
					current = current.substring(0,current.indexOf("'"));
					current = current.replaceAll("&#[a-z]*[0-9]*;", "");
					// Only named entities are stripped here, so an entity with digits after the
					// letters stays in the name.
					current = current.replaceAll("&[a-z]*;", "");
					if(clear && current.contains("2013")){
					}else{
					ex.setName(current);
					if(tbs[i].contains("<a href='/view_comments/") ){
						current = tbs[i].substring(tbs[i].indexOf("<a href='/view_comments/")+9);
						current = current.substring(0,current.indexOf("'") );
						ex.setHrefresponses(current);
					}
					
					if( tbs[i].contains("class=info>") ){
						current = tbs[i].substring(tbs[i].indexOf("class=info>")+11);
						current = current.substring(0,current.indexOf("<"));
						ex.setResponsesCount(current);
					}
					
					if( tbs[i].contains("<small>") ){
						current = tbs[i].substring(tbs[i].indexOf("<small>")+7);
						// The date ends at the next closing tag rather than at any tag.
						current = current.substring(0,current.indexOf("</"));
						ex.setDate(current);
					}
					
					
					
					
					
					res.add(ex);
					}
				}
				
			}
		}
		return res;
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null; 
	}
	
	/**
	 * Reads the section index from /ru/video. It returns null on any error.
	 */
	public ArrayList<EXItem> getVideoParitions(){
		ArrayList<EXItem> res = new ArrayList<EXItem>();
		try{
		String result = readFromServer(App.EXHOST + "/ru/video");
		
		
		
		
		
		// The last chunk containing that heading is used; if none does, the whole page is split
		// into cells.
		String[] tbs = result.split("</table");
		
		
		
		for(int i=0;i<tbs.length;i++){
			if(tbs[i].contains("Зарубежные сериалы")){
				result = tbs[i];
			}
		}
		
		tbs = result.split("</td>");
		
		for(int i=0;i<tbs.length;i++){
			EXItem ex = new EXItem();
			
			String current;
			
			// A cell is kept only if it has a link, a Статей: count and a bold name. The offset 8
			// skips the opening quote after a href=, and skips Статей: plus the character after
			// it.
			if(tbs[i].contains("a href=")){
				current = tbs[i].substring(tbs[i].indexOf("a href=")+8);
				current = current.substring(0,current.indexOf("'"));
				ex.setHref(current);
				
			if(tbs[i].contains("Статей:") ){
				current = tbs[i].substring(tbs[i].indexOf("Статей:")+8);
				current = current.substring(0,current.indexOf("<"));
				ex.setCount(current);
				if(tbs[i].contains("<b>")){
					current = tbs[i].substring(tbs[i].indexOf("<b>")+3);
					current = current.substring(0, current.indexOf("<"));
					// Cells whose bold name contains either of two fixed strings are left out of
					// the list.
					if(!current.contains("MEGOGO") && !current.contains("Артисты")){
					ex.setName(current);
					
					
					res.add(ex);
					}
				}
			}
			}
		}
		
		return res;
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null; 
	}
}
