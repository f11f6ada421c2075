/*
 * Shows the results of a search held on App (searchelements, searchcomplete) as rows in a
 * scrolling list, with a progress bar while the search runs and a message when it fails or finds
 * nothing. Rows are built incrementally: refreshSearch appends only rows not yet shown, and
 * refreshImages and updateImage put loaded bitmaps into the image views, matched by image href. A
 * layout listener rebuilds everything whenever the view gets a new nonzero width, and onStop tears
 * the rows down, saving the scroll position so it can be restored after the next rebuild.
 */
package com.renravel.ex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentSearchResults extends BaseFragment {
 /**
  * Counters below: showed is how many result rows are already in resultsLayout; lastWidth is the
  * width of the last rebuild, reset to 0 in onStop so the next layout pass rebuilds.
  */
 LinearLayout resultsLayout;
 ProgressBar progressBar;
 ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
 int scrolly;
 int showed;
 int lastWidth;
 // opens the responses list
 View.OnClickListener buttonResClickListener = new View.OnClickListener() {
  public void onClick(View v) {
   ((MA) getActivity()).next(MA.FRES, (String) v.getTag(), null);
  }
 };
 // opens the item, or its list of articles
 View.OnClickListener clickListener = new View.OnClickListener() {
  // Each row and each article-count button carries its EXItem as the tag.
  public void onClick(View v) {
   EXItem ex = (EXItem) v.getTag();
   if (ex.getResponsesCount() != null) {
    if (ex.getResponsesCount().contains("Статей")) {
     // Takes the text two characters past the first colon, so "X: 45" yields "45"; that remainder
     // must be a plain integer for parseLong.
     String s = ex.getResponsesCount().substring(ex.getResponsesCount().indexOf(":") + 2);
     // Integer division gives a page number with 20 entries per page: 45 gives 45/20+1 = 3, and 40
     // gives 3 as well.
     long pg = Long.parseLong(s) / 20 + 1;
     EXItem exx = new EXItem();
     exx.setName("");
     // The name stays empty unless the search parameter "clear" equals "1".
     if (App.getInstance().searchparams.get("clear").equals("1")) {
      exx.setName("Наше");
     }
     exx.setHref(ex.getHref());
     ((MA) getActivity()).next(MA.FELEMENTS, exx, pg, ex.getName());
    } else
     ((MA) getActivity()).next(MA.FTARGET, ex.getHref(), null);
   } else
    ((MA) getActivity()).next(MA.FTARGET, ex.getHref(), null);
  }
 };
 /*
 * Creates the Fragment's view.
 */
 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  return inflater.inflate(R.layout.fragmentresponses, null);
 }
 /*
 * Called when the Activity's onCreate is finished and before it's onStart.
 */
 @Override
 public void onActivityCreated(Bundle savedInstanceState) {
  super.onActivityCreated(savedInstanceState);
  // get back view from fragment layout
  View btback = getView().findViewById(R.id.imback);
  // set OnClickListener
  btback.setOnClickListener(new View.OnClickListener() {
   // Called when the view is clicked
   public void onClick(View v) {
    ((MA) getActivity()).back();
   }
  });
  // get download view from fragment layout
  View btdownload = getView().findViewById(R.id.imdownload);
  // set OnClickListener
  btdownload.setOnClickListener(new View.OnClickListener() {
   // Called when the view is clicked
   public void onClick(View v) {
    ((MA) getActivity()).next(MA.FDOWNLOAD, null, null);
   }
  });
  // get home view from fragment layout
  View imhome = getView().findViewById(R.id.imhome);
  // set OnClickListener
  imhome.setOnClickListener(new View.OnClickListener() {
   // Called when the view is clicked
   public void onClick(View v) {
    ((MA) getActivity()).home();
   }
  });
  // find main Progress Bar
  progressBar = (ProgressBar) getView().findViewById(R.id.progressBarres);
  // find results layout
  resultsLayout = (LinearLayout) getView().findViewById(R.id.reslinlay);
  // hide error message
  getView().findViewById(R.id.tverrorres).setVisibility(View.GONE);
  // Observe view tree changes
  getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
   @Override
   public void onGlobalLayout() {
    if (getView() != null) {
     final int tw = getView().getWidth();
     // Width 0 means the view is not laid out yet; an unchanged width means the rows already
     // match, so both skip the rebuild.
     if (tw == 0 || tw == lastWidth)
      return;
     lastWidth = tw;
     refreshSearch();
     refreshImages();
     ((ScrollView) getView().findViewById(R.id.scrollViewresponses)).post(new Runnable() {
      public void run() {
       try {
        ((ScrollView) getView().findViewById(R.id.scrollViewresponses)).scrollTo(0, scrolly);
       } catch (Exception e) {
       }
      }
     });
    }
   }
  });
 }
 /*
 * Called when the Fragment is destroyed.
 */
 @Override
 public void onDestroy() {
  // cancel running search
  if (App.getInstance().exservice.currentSG != null)
   App.getInstance().exservice.currentSG.cancel();
  // remove elements
  App.getInstance().searchelements = null;
  // Resetting the flag lets a later screen start in the in-progress state.
  App.getInstance().searchcomplete = false;
  super.onDestroy();
 }
 /*
 * Called when the Activity is already running and the Fragment's UI has been
 * created, but is about to be shown to the user.
 */
 @Override
 public void onStart() {
  super.onStart();
  // Publishes this instance on App only while started; onStop clears it again.
  App.getInstance().frsearhres = this;
 }
 /*
 * Called when the Fragment is no longer started.
 */
 @Override
 public void onStop() {
  super.onStop();
  App.getInstance().frsearhres = null;
  // The scroll offset is saved before removing rows, and showed and lastWidth go back to 0 so the
  // next layout pass rebuilds every row and then restores this offset.
  scrolly = ((ScrollView) getView().findViewById(R.id.scrollViewresponses)).getScrollY();
  resultsLayout.removeAllViews();
  imageViews.clear();
  showed = 0;
  lastWidth = 0;
 }
 /*
 * Refresh search results.
 */
 public void refreshSearch() {
  try {
   // When complete, a null list shows the error text and an empty list shows the no-result text;
   // otherwise the progress bar stays up.
   if (App.getInstance().searchcomplete) {
    progressBar.setVisibility(View.GONE);
    if (App.getInstance().searchelements == null) {
     getView().findViewById(R.id.tverrorres).setVisibility(View.VISIBLE);
     ((TextView) getView().findViewById(R.id.tverrorres)).setText(R.string.errorgetvideoelem);
    } else if (App.getInstance().searchelements.isEmpty()) {
     getView().findViewById(R.id.tverrorres).setVisibility(View.VISIBLE);
     ((TextView) getView().findViewById(R.id.tverrorres)).setText(R.string.noresult);
    }
   } else {
    progressBar.setVisibility(View.VISIBLE);
    getView().findViewById(R.id.tverrorres).setVisibility(View.GONE);
   }
   if (App.getInstance().searchelements != null) {
    for (int i = 0; i < App.getInstance().searchelements.size(); i++) {
     // Only new rows are built: with showed at 10 and 25 elements, rows 10 to 24 are appended and
     // showed ends at 25.
     if (i >= showed) {
      // build result row
      View view = App.getInstance().lInflater.inflate(R.layout.searchitem, resultsLayout, false);
      EXItem ex = App.getInstance().searchelements.get(i);
      // name
      ((TextView) view.findViewById(R.id.searchtvname)).setText(ex.getName());
      // description
      ((TextView) view.findViewById(R.id.searchdesctv)).setText(ex.getDescription());
      // image
      view.findViewById(R.id.searchim).setVisibility(View.INVISIBLE);
      ImageView iv = (ImageView) view.findViewById(R.id.searchim);
      iv.setTag(ex.getImagehref());
      // A fixed image size is applied only when both dimensions are positive.
      if (ex.getH() > 0 && ex.getW() > 0) {
       iv.setMaxHeight(ex.getH());
       iv.setMaxWidth(ex.getW());
       iv.setMinimumHeight(ex.getH());
       iv.setMinimumWidth(ex.getW());
      }
      imageViews.add(iv);
      // responses button
      Button bt = (Button) view.findViewById(R.id.searchresbtn);
      if (ex.getResponsesCount() == null) {
       bt.setEnabled(false);
       bt.setVisibility(View.GONE);
      } else {
       bt.setText(ex.getResponsesCount());
       // Article-count buttons reuse clickListener with the EXItem tag; other counts carry the
       // responses href for buttonResClickListener.
       if (ex.getResponsesCount().contains("Статей")) {
        bt.setTag(ex);
        bt.setText(ex.getResponsesCount());
        bt.setOnClickListener(clickListener);
       } else {
        bt.setTag(ex.getHrefresponses());
        bt.setOnClickListener(buttonResClickListener);
       }
      }
      // add result view
      view.setTag(ex);
      view.setOnClickListener(clickListener);
      resultsLayout.addView(view);
      showed++;
     }
    }
   }
  } catch (Exception e) {
  }
 }
 /*
 * Refresh loaded images.
 */
 public void refreshImages() {
  if (App.getInstance().searchelements != null) {
   // Every image view whose tag equals the element's href gets the bitmap, so rows sharing one
   // href all show it.
   for (EXItem ex : App.getInstance().searchelements) {
    if (ex.getImage() != null) {
     String tag = ex.getImagehref();
     for (int i = 0; i < imageViews.size(); i++) {
      ImageView iv = imageViews.get(i);
      if (iv.getTag().equals(tag)) {
       iv.setImageBitmap(ex.getImage());
       iv.setVisibility(View.VISIBLE);
      }
     }
    }
   }
  }
 }
 /*
 * Update image.
 */
 public void updateImage(int index) {
  // index must be a valid position in searchelements; matching works as in refreshImages, with a
  // fade-in added.
  if (App.getInstance().searchelements != null) {
   String tag = App.getInstance().searchelements.get(index).getImagehref();
   for (int i = 0; i < imageViews.size(); i++) {
    ImageView iv = imageViews.get(i);
    if (iv.getTag().equals(tag)) {
     iv.setImageBitmap(App.getInstance().searchelements.get(index).getImage());
     iv.setVisibility(View.VISIBLE);
     iv.startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
    }
   }
  }
 }
}
