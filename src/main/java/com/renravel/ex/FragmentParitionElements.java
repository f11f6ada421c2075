/*
 * Shows one page of a catalogue listing as a grid of cards, with a page picker, a next-page
 * button, a bookmark toggle and navigation icons. onActivityCreated takes its fields from the
 * constructor or the saved bundle, starts the element load through App's exservice, and fills the
 * page spinner. The list arrives in the shared App.elements and App.badelements fields. The grid
 * is built by makeTable, reached through check() on width changes or through getComplete(), and it
 * records each card's image view so refreshImages and updateImage can place bitmaps by image href.
 * onStart registers the screen as App.frparel; onStop clears that, saves the scroll position and
 * empties the grid so the next layout pass rebuilds it.
 */
package com.renravel.ex;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentParitionElements extends BaseFragment{
	/**
	 * Image views of the built cards in grid order; each tag holds its element's image href so
	 * bitmaps can be matched to views, and the list is cleared whenever the grid is emptied.
	 */
	ArrayList<ImageView> imageViews=new ArrayList<ImageView>();
	EXItem currentElement;
	ArrayList<EXItem> currentElements;
	/**
	 * Total page count given when this screen was opened; it bounds the spinner entries and
	 * decides whether the next-page button shows.
	 */
	long pages;
	long currentPage;
	/**
	 * Href of the current page, possibly ending in "&p=N"; listeners strip that suffix before
	 * appending another page number.
	 */
	String url;
	/**
	 * Last nonzero view width the grid was laid out for; 0 means the next layout pass must
	 * rebuild.
	 */
	int tableWidth;

	String nameforbokm;
	/**
	 * Set only when a bookmark name reached the constructor; controls whether the bookmark icon
	 * shows at all.
	 */
	boolean bookmarkable;
	
	
	
	public FragmentParitionElements(){
		
		
	}

/**
 * The loaded list is not put in the bundle but parked in App.tempelement, which onActivityCreated
 * takes back and sets to null.
 */
@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putLong("pages", pages);
	outState.putLong("cp", currentPage);
	outState.putString("url", url);
	outState.putBoolean("b", bookmarkable);
	// A screen kept only on the back stack has not read its state back yet.
	if(currentElement!=null) outState.putString("n", currentElement.getName());
	outState.putString("nb", nameforbokm);
	App.getInstance().tempelement=currentElements;
	
	
	
}

	/**
	 * The page number is everything after "&p=" in the href: "...&p=7" gives 7, and without the
	 * marker the page is 1. A non-null s makes the screen bookmarkable under that name.
	 */
	public FragmentParitionElements(EXItem el,long pc,Object s) {
		super();
		if(s!=null){ bookmarkable=true; nameforbokm=(String)s;}
		currentElement=el;
		url=currentElement.getHref();
		this.pages=pc;
		if(url.contains("&p=")) {
			String s1=url.substring(url.indexOf("&p=")+3);
			currentPage=Long.parseLong(s1);
		}else {currentPage=1;}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any exception during setup, for example a missing element name, sends the screen back
		// instead.
		try{
			spinner=(Spinner)getView().findViewById(R.id.spinnerelements);
			spinner.setEnabled(false);
			searchImageView=(ImageView)getView().findViewById(R.id.imsearch);
			searchImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MA)getActivity()).next(MA.FSEARCH, null, null);
				}
			});
			searchImageView.setVisibility(View.GONE);
			getView().findViewById(R.id.imback).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MA)getActivity()).back();
				}
			});
			getView().findViewById(R.id.imdownload).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MA)getActivity()).next(MA.FDOWNLOAD, null, null);
				}
			});
			getView().findViewById(R.id.imhome).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MA)getActivity()).home();
				}
			});
			getView().findViewById(R.id.imbokm).setOnClickListener(bokmListener);
			// A re-created screen rebuilds currentElement from its name alone, because url is
			// restored on its own.
			if(savedInstanceState!=null){
				pages=savedInstanceState.getLong("pages");
				currentPage=savedInstanceState.getLong("cp");
				url=savedInstanceState.getString("url");
				bookmarkable=savedInstanceState.getBoolean("b");
				currentElement=new EXItem();
				currentElement.setName(savedInstanceState.getString("n"));
				nameforbokm=savedInstanceState.getString("nb");
				currentElements=App.getInstance().tempelement;
				App.getInstance().tempelement=null;
			}
			// With no list held, the shared result fields are reset so check() shows the progress
			// bar until the load reports; with a list it is republished in App.elements and true
			// is passed. The third argument is true when the element name contains either literal
			// marker.
			if(currentElements==null){
				App.getInstance().elements=null;
				App.getInstance().badelements=false;
				App.getInstance().exservice.getElements(url, false,
						(currentElement.getName().contains("Зарубежное") ||
								currentElement.getName().contains("Наше")));
			}else{
				App.getInstance().elements=currentElements;
				App.getInstance().exservice.getElements(url, true,
						(currentElement.getName().contains("Зарубежное") ||
								currentElement.getName().contains("Наше")));
			}
			// Example: currentPage 3 and pages 5 keep offsets -2 to 2, giving entries "1" to "5"
			// and spinnerSelection 2, where offset 0 landed; offsets -3 and 3 give 0 and 6 and are
			// dropped.
			ArrayList<String>spstarr=new ArrayList<String>();
			spinnerSelection=0;
			int index=0;
			for(int i=0;i<pageOffsets.length;i++){
				long page=currentPage+pageOffsets[i];
				if(page>0&&page<pages+1){ 
					spstarr.add(String.valueOf(page));
					if(pageOffsets[i]==0)spinnerSelection=index;
					index++;
				}
			}
			ArrayAdapter<String>adapter=new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,spstarr);
			spinner.setAdapter(adapter);
			spinner.setSelection(spinnerSelection);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Selected text colour follows the THEME preference, 0 or 1; failures such as
					// a missing child view are ignored.
					try{switch (App.getInstance().sp.getInt("THEME", 0)) {
					case 0:
						((TextView) arg0.getChildAt(0)).setTextColor(Color.rgb(0, 0, 0));
						break;
					case 1:
						((TextView) arg0.getChildAt(0)).setTextColor(Color.rgb(249, 249, 249));
						break;
					default:
						break;
				}}catch(Exception e){}
					// The initial selection reaches this callback with the current page, so the
					// m!=currentPage test skips it.
					int m=Integer.parseInt(spstarr.get(arg2))	;
					if(m!=currentPage){
						if(url.contains("&p=")) {
						url=url.substring(0, url.indexOf("&p="));}
						// The spinner is put back on this page before the chosen page opens as a
						// new elements screen, so this screen still shows its own page on return.
						spinner.setSelection(spinnerSelection);
						EXItem el = new EXItem();
						el.setName(currentElement.getName());
						el.setHref(url + "&p="+ String.valueOf(m));
					((MA) getActivity()).next(MA.FELEMENTS, el, pages,nameforbokm);}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});
			getView().findViewById(R.id.tverrorvidel).setVisibility(View.GONE);
			getView().findViewById(R.id.nextpageputton).setOnClickListener(nextListener);
			// The grid is rebuilt only when the width is nonzero and differs from the last one, so
			// ordinary layout passes do nothing.
			getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if(getView()!=null){ int w=getView().getWidth();
					if (w!=0){
						if(w!=tableWidth){
							tableWidth=w;
							check();
						}
					}}
					
				}
			});
		}catch(Exception e){((MA)getActivity()).back();}
	}
	
	@Override
	public void onDestroy() {
		// Cancels a still-running element load when the screen is destroyed.
		if(App.getInstance().exservice.currentEG!=null) App.getInstance().exservice.currentEG.cancel();
		super.onDestroy();
	}
	
	/**
	 * Drops "&p=" and everything after it: "/c?x=1&p=4" gives "/c?x=1", and a string without the
	 * marker comes back unchanged. Bookmarks are looked up with this page-less form.
	 */
	public String withoutPage(String s) {
		String m;
		if (s.contains("&p=")) {
			m = s.substring(0, s.indexOf("&p="));
		} else {
			m = s;
		}
		return m;
	}
	
	
	Spinner spinner;
	/**
	 * Toggles the bookmark for the page-less url. A new one gets App.EXHOST in front of a relative
	 * href plus name, catalogue type, element name and page count, and is stored in App.bookmarks
	 * and through downloadSaver; the icon is refreshed either way.
	 */
	View.OnClickListener bokmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(App.getInstance().containsSoBookmark(withoutPage(url))){
				try{App.getInstance().deleteBookmark(withoutPage(url));	
				App.getInstance().showToast("Закладка удалена");}
				catch (Exception e){}
				}else{
				HashMap<String, String> bm=new HashMap<String, String>();
				String hf=withoutPage(url);
				if(hf.startsWith("/")) hf=App.EXHOST+hf;
				bm.put("href", hf);
				bm.put("name", nameforbokm);
				bm.put("type", FragmentBookmarks.CATALOGTYPE);
				bm.put("cexname", currentElement.getName());
				bm.put("pages", String.valueOf(pages));
				App.getInstance().bookmarks.add(bm);
				App.getInstance().DS.downloadSaver.addBookmark(bm);
				App.getInstance().showToast("Закладка добавлена");
				
			}
			checkBookm();
		}
	};
	
	
	int tempscrollY;
	/**
	 * Picks one of four states: a held list is drawn, a finished load in App.elements is adopted
	 * and drawn, App.badelements shows the error text, otherwise the progress bar shows.
	 * Exceptions, such as a missing view, are swallowed.
	 */
	public void check(){
		try {
			if(currentElements!=null){
				getView().findViewById(R.id.pbvidelements).setVisibility(View.GONE);
				getView().findViewById(R.id.tverrorvidel).setVisibility(View.GONE);
				makeTable();
			}else{
			if(App.getInstance().elements!=null){
				getView().findViewById(R.id.pbvidelements).setVisibility(View.GONE);
				getView().findViewById(R.id.tverrorvidel).setVisibility(View.GONE);
				currentElements=App.getInstance().elements;
				makeTable();
				
			}else{
				if(App.getInstance().badelements  ){
					getView().findViewById(R.id.pbvidelements).setVisibility(View.GONE);
					getView().findViewById(R.id.tverrorvidel).setVisibility(View.VISIBLE);
					
				}else{
					getView().findViewById(R.id.pbvidelements).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.tverrorvidel).setVisibility(View.GONE);
				}
			}}
		} catch (Exception e) {}
	}
	
	/**
	 * Picks the added or not-added drawable for theme 0 or 1; any other theme value leaves the
	 * current drawable.
	 */
	public void checkBookm(){
		if(bookmarkable){
			getView().findViewById(R.id.imbokm).setVisibility(View.VISIBLE);
			switch (App.getInstance().sp.getInt("THEME", 0)) {
			case 0:
				if(App.getInstance().containsSoBookmark(withoutPage(url))){
					((ImageView)getView().findViewById(R.id.imbokm)).setImageDrawable(
							App.getInstance().getResources().getDrawable(R.drawable.bokmadded));
				}else{
					((ImageView)getView().findViewById(R.id.imbokm)).setImageDrawable(
							App.getInstance().getResources().getDrawable(R.drawable.bokmnotadded));
				}
				break;
			case 1:
				if(App.getInstance().containsSoBookmark(withoutPage(url))){
					((ImageView)getView().findViewById(R.id.imbokm)).setImageDrawable(
							App.getInstance().getResources().getDrawable(R.drawable.bokmaddeddark));
				}else{
					((ImageView)getView().findViewById(R.id.imbokm)).setImageDrawable(
							App.getInstance().getResources().getDrawable(R.drawable.bokmnotaddeddark));
				}
				
				break;
			default:
				break;
			}
		}else{
			getView().findViewById(R.id.imbokm).setVisibility(View.GONE);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// The next-page button stays hidden until makeTable finds a later page.
		App.getInstance().frparel=this;
		getView().findViewById(R.id.nextpageputton).setVisibility(View.GONE);
		checkBookm();
		updateSearch();
		
	}
	
	/**
	 * Puts each loaded bitmap into every card image whose tag equals that element's image href;
	 * elements without an image are skipped.
	 */
	public void refreshImages(){
		for(EXItem el: currentElements){
			if (el.getImage()!=null){
				String tag=el.getImagehref();
				for(int i=0;i<imageViews.size();i++){
					ImageView iv=imageViews.get(i);
					if(iv.getTag().equals(tag)){
						iv.setImageBitmap(el.getImage()); 
						iv.setVisibility(View.VISIBLE);
						
					}
				}
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		App.getInstance().frparel=null;
		// The scroll position is kept for makeTable to restore, and tableWidth is reset so the
		// first layout pass after onStart rebuilds the grid.
		tempscrollY=((ScrollView)getView().findViewById(R.id.scrollViewparel)).getScrollY();
       	((TableLayout)getView().findViewById(R.id.tablevidelements)).removeAllViews();
       	imageViews.clear();
		tableWidth=0;
		
	}
ImageView searchImageView;
/**
 * If the responses label contains the literal marker, the number after ": " becomes a page count
 * at 20 per page, e.g. 45 gives 45/20+1 = 3, and the item opens as a new elements screen under its
 * own name; otherwise its href opens as an FTARGET screen.
 */
View.OnClickListener clickListener=new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		
	EXItem el=(EXItem)v.getTag();
	
	if(el.getResponsesCount()!=null){
	if(el.getResponsesCount().contains("Статей")){
		long  page=Long.parseLong(el.getResponsesCount().substring(el.getResponsesCount().indexOf(":")+2))/20+1;
		EXItem el2=new EXItem();
		el2.setName(currentElement.getName());
		el2.setHref(el.getHref());
		((MA)getActivity()).next(MA.FELEMENTS, el2, page,el.getName());
	}else{
	((MA)getActivity()).next(MA.FTARGET, el.getHref(), null);
	}}else{
		((MA)getActivity()).next(MA.FTARGET, el.getHref(), null);
	}}
};
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	return inflater.inflate(R.layout.fragmentparitionelements, null);
}
	public void makeTable() {
		// Cards are App.ITEMWIDTH (280) wide with 40 spacing. At width 1000 that gives 280 and
		// 1000/320 = 3 per row; at width 200 it gives 160 and one per row. The result is then
		// clamped to 1..5.
		int width = tableWidth < App.ITEMWIDTH ? tableWidth - 40 : App.ITEMWIDTH;
		int countinrow = tableWidth / (width + 40);
		if (countinrow == 0)
			countinrow = 1;
		if (countinrow > 5)
			countinrow = 5;
		TableLayout tablelayout = (TableLayout) getView().findViewById(R.id.tablevidelements);
		// Both a change of width and the load's completion message build the table: start empty.
		tablelayout.removeAllViews();
		imageViews.clear();
		TableRow tablerow = null;
		TableRow.LayoutParams tparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		int maxheight=0;
		Animation animation=AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain);
		ArrayList<View>prev=new ArrayList<View>();
		for (int i = 0; i < currentElements.size(); i++) {
			// Before a new row starts, the previous row's cards get that row's tallest measured
			// height as their minimum so they line up.
			if (i % countinrow == 0) {
				for(View v:prev){
					v.setMinimumHeight(maxheight);
				}
				prev.clear();
				maxheight=0;
				tablerow = new TableRow(App.getInstance());
				tablerow.setLayoutParams(tparams);
				tablerow.setGravity(Gravity.CENTER_HORIZONTAL);
				tablelayout.addView(tablerow);
			}
			View view = App.getInstance().lInflater.inflate(R.layout.elementitem, tablerow, false);
			view.setTag(currentElements.get(i));
			view.setOnClickListener(clickListener);
			TextView tv = (TextView) view.findViewById(R.id.elementitemtvname);
			tv.setText(currentElements.get(i).getName());
			tv.setMaxWidth(App.ITEMWIDTH);
			tv = (TextView) view.findViewById(R.id.elementitemtvdate);
			tv.setText(currentElements.get(i).getDate());
			tv.setMaxWidth(App.ITEMWIDTH);
			
			Button responses=(Button) view.findViewById(R.id.elementsitemresponsesbutton);
			// Without a label the button is hidden; a label with the marker makes it act like a
			// card click on the element, otherwise its tag is the responses href for
			// buttonResClickListener.
			if(currentElements.get(i).getResponsesCount()==null){
				responses.setEnabled(false);
				responses.setVisibility(View.GONE);
			}else{
				responses.setText(currentElements.get(i).getResponsesCount());
				if(currentElements.get(i).getResponsesCount().contains("Статей")){
					responses.setTag(currentElements.get(i));
					responses.setText(currentElements.get(i).getResponsesCount());
					responses.setOnClickListener(clickListener);
				}else{
					responses.setTag(currentElements.get(i).getHrefresponses());
					responses.setOnClickListener(buttonResClickListener);
				}
			}
			
			ImageView iv = (ImageView) view.findViewById(R.id.elementitemimage);
			// The image stays invisible while keeping its size until refreshImages or updateImage
			// supplies a bitmap matched by this tag.
			iv.setVisibility(View.INVISIBLE);
			iv.setMinimumWidth(App.ITEMWIDTH);
			iv.setMinimumHeight(280);
			iv.setMaxWidth(App.ITEMWIDTH);
			iv.setMaxHeight(280);
			iv.setTag(currentElements.get(i).getImagehref());
			imageViews.add(iv);
			tablerow.addView(view);
			view.startAnimation(animation);
			prev.add(view);
			view.measure(App.ITEMWIDTH, 1000);
			if (view.getMeasuredHeight()>maxheight) maxheight=view.getMeasuredHeight();
			// The next-page button shows only while a later page exists.
			if(currentPage<pages){
				getView().findViewById(R.id.nextpageputton).setVisibility(View.VISIBLE);
			}else{
				getView().findViewById(R.id.nextpageputton).setVisibility(View.GONE);
			}
			}
		((ScrollView)getView().findViewById(R.id.scrollViewparel)).post(new Runnable() {
			@Override
			public void run() {
				try{
				((ScrollView)getView().findViewById(R.id.scrollViewparel)).scrollTo(0, tempscrollY);
				}catch(Exception e){}
				
			}
		});
		// The page picker becomes usable only once a list has been drawn.
		spinner.setEnabled(true);
		refreshImages();
		
	}
	/**
	 * Offsets around the current page offered by the page picker; offset 0 is the current page.
	 */
	static final int[] pageOffsets={-500,-250,-100,-50,-25,-10,-4,-3,-2,-1,0,1,2,3,4,10,25,50,100,250,500};
	int spinnerSelection;
	public void updateSearch(){
		// The search icon is only ever shown here, never hidden.
		if(App.getInstance().searchparams!=null){
			searchImageView.setVisibility(View.VISIBLE);
			searchImageView.startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
		}
	}
	
	/**
	 * i indexes currentElements; the element's bitmap is shown with a fade in every card image
	 * tagged with its image href, and nothing happens before a list is held.
	 */
	public void updateImage(int i){
		if(currentElements!=null){
		String tag=currentElements.get(i).getImagehref();
		for(int i2=0;i2<imageViews.size();i2++){
			ImageView iv=imageViews.get(i2);
			if(iv.getTag().equals(tag)){
				iv.setImageBitmap(currentElements.get(i).getImage());
				iv.setVisibility(View.VISIBLE);
				iv.startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
			}
		}}
		
	}
/**
 * Opens the responses screen for the href stored as the button's tag.
 */
View.OnClickListener buttonResClickListener=new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		((MA)getActivity()).next(MA.FRES, (String)v.getTag(), null);
	}
};
/**
 * Once the load finishes the progress bar goes, and either the error text shows or App.elements
 * becomes the held list and is drawn.
 */
public void getComplete(){
	getView().findViewById(R.id.pbvidelements).setVisibility(View.GONE);
		if(App.getInstance().badelements){
		getView().findViewById(R.id.tverrorvidel).setVisibility(View.VISIBLE);
		}else{
		currentElements=App.getInstance().elements;
		makeTable();
		}
	}
/**
 * Strips any page suffix from url and opens currentPage+1 as a new elements screen with the same
 * page count and bookmark name; page 3 leads to "&p=4".
 */
View.OnClickListener nextListener=new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		if(url.contains("&p=")) url=url.substring(0,url.indexOf("&p="));
		EXItem el2=new EXItem();
		el2.setName(currentElement.getName());
		el2.setHref(url+"&p="+String.valueOf(currentPage+1));
		((MA)getActivity()).next(MA.FELEMENTS, el2, pages,nameforbokm);
	}
};
}
