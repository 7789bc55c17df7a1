/*
 * Draws geolocated markers over the screen, tracks which one is selected and blinks a left or
 * right arrow toward the selected marker when it is off screen. updateUI compares incoming
 * GeoElement sets with the current ones to create or remove AugmentedMarker objects, which are
 * keyed in _markersHashMap by element id. onLocationChanged recalculates each marker's relative
 * position, and onDraw sorts the markers by distance, updates them and paints them. A touch,
 * selectMarker or deselectMarker swaps a marker's icon between the adapter's selected and normal
 * views. onDestroy releases bitmaps and sets a flag that makes later draws do nothing.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.bradavan.ar.geo.ui.PaintableIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AugmentedView extends View implements View.OnTouchListener{
	/**
	 * Shared by every instance because it is static. compareAndSet in onDraw lets only one pass
	 * run the update-and-paint loop at a time; a pass that finds the flag taken skips painting but
	 * still updates the arrows.
	 */
	private static final AtomicBoolean _drawing = new AtomicBoolean(false);
	/**
	 * Static, so all views share these collections and onDestroy of any instance clears them.
	 * _cache holds the markers in ascending distance order for the back-to-front paint loop, and
	 * _updated is the visited set used by adjustForCollisions.
	 */
	private static final List<AugmentedMarker> _cache = new ArrayList<AugmentedMarker>();
	private static final Set<AugmentedMarker> _updated = new HashSet<AugmentedMarker>();
	private List<AugmentedMarker> _augmentedMarkers;
	private AugmentedMarker _augmentedMarker;
	private Context _context; 
	private AugmentedMarker _markerBehind;
	private boolean destroyed;
	/**
	 * Screen size in pixels taken from the display metrics, not the view's own size; onDraw uses
	 * _width to decide which screen edge the selected marker is nearer.
	 */
	private int _width;
	private int _height;
	private DisplayMetrics _metrics;
	private Location _location;
	private Set<GeoElement> _geoElements;
	private Comparator<AugmentedMarker> _distanceSorter;
	private PaintableIcon _testPaintableIcon;	
	/**
	 * The selected marker and its element; both are null when nothing is selected, and they are
	 * set and cleared together.
	 */
	private AugmentedMarker _markerClicked;
	private boolean _thereIsAMarkerClicked = false;
	private GeoElement _geoElementClicked;
	private ArrowView _arrowView;
	private MarkerViewAdapter _markerViewAdapter;
	/**
	 * Maps a GeoElement id to its marker; createGeoRecords fills it and
	 * modifyAugmentedMarkerVisibility reads it.
	 */
	private HashMap<String, AugmentedMarker> _markersHashMap;
	private IMarkerClickListener _markerClickListener;
	
	public AugmentedView(Context context, MarkerViewAdapter markerViewAdapter, ArrowView arrowView, IMarkerClickListener markerClickListener) {

		super(context);
		_context = context;
		_markerClickListener = markerClickListener;
		_markerViewAdapter = markerViewAdapter;
		_arrowView = arrowView;
		_augmentedMarkers = new ArrayList<AugmentedMarker>();
		_markersHashMap = new HashMap<String, AugmentedMarker>();
		_testPaintableIcon = new PaintableIcon(null, 0, 0);
		destroyed = false;
		_metrics = _context.getResources().getDisplayMetrics();
		_width = _metrics.widthPixels;
		_height = _metrics.heightPixels;
		// One alpha animation runs from transparent to opaque over 500 ms and reverses forever,
		// which makes the arrows blink. Both arrows run the same Animation object so they stay in
		// phase, and setAlpha elsewhere decides which arrow shows.
		Animation fadeOutAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeOutAnimation.setDuration(500);
		fadeOutAnimation.setInterpolator(new LinearInterpolator());
		fadeOutAnimation.setRepeatCount(Animation.INFINITE);
		fadeOutAnimation.setRepeatMode(Animation.REVERSE);
		_arrowView._arrowLeft.startAnimation(fadeOutAnimation);
		_arrowView._arrowRight.startAnimation(fadeOutAnimation);
		// Sorts in ascending distance, so after sorting the nearest marker comes first.
		_distanceSorter = new Comparator<AugmentedMarker>() {
			@Override
			public int compare(AugmentedMarker am1, AugmentedMarker am2) {
				return Double.compare(am1.distance, am2.distance);
			}
		};
		this.setOnTouchListener(this);
	}



	
	/**
	 * Renders the adapter's normal or selected view for the element into a bitmap; b starts as
	 * null, so a new bitmap is built on every call.
	 */
	public  Bitmap getBitmapFromCache(GeoElement geoElement, boolean selected) 
	{
	    Bitmap b = null;
	    if (b == null) 
	    {
	        View view;
	        if(selected)
	        	view = _markerViewAdapter.getSelectedView(geoElement);
	        else
	        	view = _markerViewAdapter.getView(geoElement);
	        b = createBitmapFromView(_context, view);
	    }
	    return b;
	}


	/**
	 * Returns false so the touch is not consumed, and does nothing when there are no markers. The
	 * first marker in list order whose handleClick accepts the point wins. onDraw keeps the list
	 * sorted nearest first, so a nearer marker takes the touch over one it overlaps.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(!_augmentedMarkers.isEmpty()){
			_thereIsAMarkerClicked = false;
			for(AugmentedMarker marker : _augmentedMarkers){
				if(marker.handleClick(event.getX(), event.getY()))
				{
					// Icons are swapped only when the selection changes; touching the already
					// selected marker still notifies the listener below. The swap applies only to
					// elements visible in augmented reality, because the others carry a 1x1
					// transparent icon.
					if(_markerClicked != marker){
						//setta l'altro su deselezionato
						if(_markerClicked != null && (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY))
							_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
						_markerClicked = marker;
						//setta il _markerclicked su selezionato
						if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)
							_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), true));
						_geoElementClicked = _markerClicked.getGeoElement();
					}
					_markerClickListener.onAugmentedOrMapClickListener(_geoElementClicked, this.getClass());
					_thereIsAMarkerClicked = true;
					break;
				}
			}
			// A touch that hits no marker clears any selection, hides both arrows and reports a
			// deselection to the listener, even when nothing was selected.
			if(!_thereIsAMarkerClicked){
				//nessun marker cliccato: quello selezionato va deselezionato
				if(_markerClicked != null){
					if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)
						_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
					_markerClicked = null;
					_geoElementClicked = null;
					_arrowView._arrowRight.setAlpha(0f);
					_arrowView._arrowLeft.setAlpha(0f);
				}
				_markerClickListener.onAugmentedOrMapMarkerDeselected(this.getClass());
			}
		}
		return false;
	
	}
	
	/**
	 * Selects the marker whose element equals the given one by id. It swaps icons as a touch does,
	 * but it neither calls the listener nor touches the arrows; an unknown element is ignored.
	 */
	public void selectMarker(GeoElement geoElement){
		for(AugmentedMarker marker : _augmentedMarkers){
			if(marker.getGeoElement().equals(geoElement))
			{
				if(_markerClicked != marker){
					//setta l'altro su deselezionato
					if(_markerClicked != null && (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY))
						_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
					_markerClicked = marker;
					//setta il _markerclicked su selezionato
					if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)
						_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), true));
					_geoElementClicked = _markerClicked.getGeoElement();
				}
				_thereIsAMarkerClicked = true;
				break;
			}
		}
	}
	
	
	/**
	 * Works like a touch that misses every marker: it restores the normal icon and hides both
	 * arrows even when nothing was selected, but it does not notify the listener.
	 */
	public void deselectMarker(){
		if(_markerClicked != null){
			if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)
				_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
			_markerClicked = null;
			_geoElementClicked = null;
		}
		_thereIsAMarkerClicked = false;
		_arrowView._arrowRight.setAlpha(0f);
		_arrowView._arrowLeft.setAlpha(0f);
		
	}
	
	/**
	 * Sorting runs on every frame before the guard, so _augmentedMarkers stays ordered nearest
	 * first for onTouch as well.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(destroyed)
			return;
		Collections.sort(_augmentedMarkers, _distanceSorter);
			if (GeoLocationManager._GeoLocAugmentationActive) {
				if (_drawing.compareAndSet(false, true)) {
					final List<AugmentedMarker> collection = _augmentedMarkers;
					_cache.clear();
		
					for (AugmentedMarker marker : collection) {
						// shiftY is reset before update so each frame starts from the marker's
						// unshifted position.
						marker.shiftY = 0;
						marker.update(canvas, 0, 0);
						_cache.add(marker);
					}
					// Paints from the end of the list backwards, so the farthest marker is drawn
					// first and the nearest ends up on top.
					final ListIterator<AugmentedMarker> iter = _cache.listIterator(_cache.size());
					while (iter.hasPrevious()) {
						final AugmentedMarker marker = iter.previous();
						marker.draw(canvas, this);
					}
					_drawing.set(false);
				}
				// Chooses an arrow by which screen edge the selected marker's X is closer to. With
				// _width 1080 and X 200, |200| is 200 and |200 - 1080| is 880. When Z is below 0
				// and the marker is not in view, that shows the left arrow; when Z is 0 or more
				// the comparison is flipped and the right arrow shows.
				if((_markerClicked != null))
				{
					if(_markerClicked.getScreenPosition().Z < 0){
		            	if(_markerClicked.isInView){
		            		_arrowView._arrowLeft.setAlpha(0f);
							_arrowView._arrowRight.setAlpha(0f);
		            	}
		            	else if(Math.abs(_markerClicked.getScreenPosition().X) < Math.abs((_markerClicked.getScreenPosition().X - _width))){
		                	//mostra la freccia sinistra
		            		if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)
		            			_arrowView._arrowLeft.setAlpha(1f);
		            		// The opposite arrow is hidden whatever the visibility, so at most one
		            		// arrow is opaque; the shown arrow appears only for elements visible
		            		// in augmented reality.
		            		_arrowView._arrowRight.setAlpha(0f);
		                }
		                else{
		                	//mostra la freccia destra
		                	_arrowView._arrowLeft.setAlpha(0f);
		                	if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)
		                		_arrowView._arrowRight.setAlpha(1f);
		                }
		            }
		            else{
		                if(Math.abs(_markerClicked.getScreenPosition().X) > Math.abs((_markerClicked.getScreenPosition().X - _width))){
		                	//mostra la freccia sinistra
		                	if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)
		                		_arrowView._arrowLeft.setAlpha(1f);
		                	_arrowView._arrowRight.setAlpha(0f);
		                }
		                else{
		                	//mostra la freccia destra
		                	_arrowView._arrowLeft.setAlpha(0f);
		                	if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)
		                		_arrowView._arrowRight.setAlpha(1f);
		                }
		            }
				}
			}
	}

	

	private void adjustForCollisions(Canvas canvas, List<AugmentedMarker> collection) {
		_updated.clear();
		for (int i = 0; i < collection.size(); i++) {
			final AugmentedMarker marker1 = collection.get(i);
			if (_updated.contains(marker1)) continue;
			if (marker1.isInView == false) {
				_updated.add(marker1);
				continue;
			}
			for (int j = i+1; j < collection.size(); j++) {
				final AugmentedMarker marker2 = collection.get(j);
				if (_updated.contains(marker2)) continue;
				if (marker2.isInView == false) {
					_updated.add(marker2);
					continue;
				}
				if (marker1.equals(marker2)) {
					_updated.add(marker2);
					continue;
				}
				if (marker1.isGpsOnGps(marker2)) {
					_markerBehind = marker2;
				}
			}
			_updated.add(marker1);
		}
	}

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Null input is ignored. Sets are compared with GeoElement equality, which uses only the id:
	 * going from {A, B} to {B, C} removes A's marker, creates C's and leaves B's marker untouched.
	 * New markers get the last location from onLocationChanged, which is null before the first
	 * fix.
	 */
	public void updateUI(Set<GeoElement> geoElements){
		if(geoElements != null)
		{
			if(_geoElements != null)
			{
				Set<GeoElement> markerToDelete = new HashSet<GeoElement>(_geoElements);
				markerToDelete.removeAll(geoElements);
				removeGeoRecords(markerToDelete);
				Set<GeoElement> markerToCreate = new HashSet<GeoElement>(geoElements);
				markerToCreate.removeAll(_geoElements);
				createGeoRecords(markerToCreate, _location);
			}
			else{
				createGeoRecords(geoElements, _location);
			}
			// Keeps the caller's set by reference for the next comparison. Every element's icon is
			// then rebuilt, so visibility changes on existing elements take effect.
			_geoElements = geoElements;
			modifyAugmentedMarkerVisibility(_geoElements);
		}
	}
	
	/**
	 * Each marker gets base orientation 90/0/0, base scale 50 on every axis and noAltitude set.
	 * Only elements visible in augmented reality get an icon here; the others get their 1x1 icon
	 * from modifyAugmentedMarkerVisibility, which updateUI calls right after. A repeated id
	 * replaces the earlier map entry.
	 */
	private void createGeoRecords(Set<GeoElement> geoElements, Location location) {
		if(geoElements != null)
		{
			for (GeoElement geoElement : geoElements) {
				_augmentedMarker = new AugmentedMarker(getContext(), geoElement, _markerViewAdapter, location);
				_augmentedMarker.base_orientation_x = 90;
				_augmentedMarker.base_orientation_y = 0;
				_augmentedMarker.base_orientation_z = 0;
				_augmentedMarker.base_scale_x = 50;
				_augmentedMarker.base_scale_y = 50;
				_augmentedMarker.base_scale_z = 50;
				_augmentedMarker.noAltitude = true;
				if(geoElement.getVisibilityParam() == GeoElementVisibility.ON_ALL || geoElement.getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)
					_augmentedMarker.gpsSymbol = new PaintableIcon(getBitmapFromCache(geoElement, false), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());
				_augmentedMarkers.add(_augmentedMarker);
				_markersHashMap.put(geoElement.getId(), _augmentedMarker);
			}
		}
	}
	
	/**
	 * Expects every element to have an entry in _markersHashMap, which createGeoRecords adds.
	 * Elements not shown in augmented reality get a blank 1x1 ARGB_8888 bitmap, so the marker
	 * stays in the list but paints nothing visible.
	 */
	private void modifyAugmentedMarkerVisibility(Set<GeoElement> geoElements) {
		if(geoElements != null)
		{
			for (GeoElement geoElement : geoElements) {
				AugmentedMarker marker = _markersHashMap.get(geoElement.getId());
				if(geoElement.getVisibilityParam() == GeoElementVisibility.ON_ALL || geoElement.getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)
					marker.gpsSymbol = new PaintableIcon(getBitmapFromCache(geoElement, false), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());
				else{
					// icona trasparente di 1x1 pixel per i marker non visibili in realtà aumentata
					Bitmap.Config conf = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = Bitmap.createBitmap(1, 1, conf);
					marker.gpsSymbol = new PaintableIcon(bitmap, 1, 1);
				}
			}
		}
		
	}


	/**
	 * A selected marker is deselected before removal so that neither the arrows nor the selected
	 * icon refer to it. GeoNativeWrapper is asked to delete the marker by id for each element,
	 * whether or not a match was found here.
	 */
	private void removeGeoRecords(Set<GeoElement> geoElements) {
		for (GeoElement geoElement : geoElements){
			for(int i=0; i<_augmentedMarkers.size(); i++)
			{
				if(geoElement.equals(_augmentedMarkers.get(i).getGeoElement())) {
					if(_augmentedMarkers.get(i) == _markerClicked) deselectMarker();
					_augmentedMarkers.remove(_augmentedMarkers.get(i));
				}
			}
			GeoNativeWrapper.DeleteAugmentedMarker(geoElement.getId());
		}
		
	}
	
	/**
	 * Needs an Activity context because of the cast. If the view measures larger than zero, its
	 * R.id.image ImageView must hold a BitmapDrawable, which is scaled to the adapter's width and
	 * height without filtering; otherwise the view's drawing cache is returned.
	 */
	private Bitmap createBitmapFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		view.measure(view.getWidth(), view.getHeight());
		view.layout(0, 0, view.getWidth(), view.getHeight());
		Bitmap b;
		if(view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0)
		{
			BitmapDrawable bitmapdraw = (BitmapDrawable)((ImageView)view.findViewById(R.id.image)).getDrawable();
			Bitmap bitmap = bitmapdraw.getBitmap();
			b = Bitmap.createScaledBitmap(bitmap, _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight(), false);
		}
		else
		{
			view.setDrawingCacheEnabled(true);
			b = view.getDrawingCache();
		}
		return b;
	}



	public void onLocationChanged(final Location trueLocation) {
		// The location is stored for markers created later, and existing markers recompute their
		// position relative to the new fix.
		_location = trueLocation;
		for (AugmentedMarker am : _augmentedMarkers) {
			am.calcRelativePosition(trueLocation);
		}
	}

	   
    /**
     * Each location pointer is shrunk to 2 px on its longer side before the symbol bitmaps are
     * released and the markers hidden. Because _cache and _updated are static, this also empties
     * them for other instances. Setting destroyed last makes onDraw return at once, and
     * _augmentedMarkers is null afterwards.
     */
    public void onDestroy() {
    	if(_geoElements != null){
    		_geoElements.clear();
			_geoElements = null;
    	}
    	
    	if(_augmentedMarkers != null)
    	{
    		for(AugmentedMarker am : _augmentedMarkers){
    			am.setLocPointer(getResizedBitmap(am.getLocPointer(), 2));
    			am.gpsSymbol.deallocateBitmap();
    			am.hide();
    		}

	    	_augmentedMarkers.clear();
	    	_augmentedMarkers = null;
    	}
    	
    	if(_cache != null)
       	{
    		for(AugmentedMarker am : _cache){
    			if(am.gpsSymbol != null)
    				am.gpsSymbol.deallocateBitmap();
    			am.hide();
    		}    		
	    	_cache.clear();
       	}
    	
    	if(_updated != null)
       	{  
    		for(AugmentedMarker am : _updated){
    			if(am.gpsSymbol != null)
    				am.gpsSymbol.deallocateBitmap();
    			am.hide();
    		}
	    	_updated.clear();
       	}

    	if(_markerViewAdapter != null)
    		_markerViewAdapter.destroy();
    	
    	_markerViewAdapter = null;
    	
		destroyed = true;
	}
	
    
    /**
     * Fits the bitmap inside the target box and keeps its aspect ratio. For 400x200 into 100x100
     * the ratios are 0.25 and 0.5; the method takes 0.25 and returns a filtered 100x50 bitmap,
     * with each side at least 1 px.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) { 

        int trueWidth = bitmap.getWidth(); 
        int trueHeight = bitmap.getHeight(); 
        float ratioWidth = ((float)targetWidth) / ((float)trueWidth); 
        float ratioHeight = ((float)targetHeight) / ((float)trueHeight);

        float scale = Math.min(ratioWidth, ratioHeight); 

        int newWidth = (int)(scale * trueWidth); 
        int newHeight = (int)(scale * trueHeight); 

        // safeguard from newWidth or newHeight to be zero
        if (newWidth <= 0) newWidth = 1;
        if (newHeight <= 0) newHeight = 1;

        Bitmap b = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight,
                true); 

        new Canvas(b); 

        return b; 
    } 

    /**
     * Scales so the longer side equals maxSize and keeps the aspect ratio. For example, 300x150
     * with maxSize 2 gives ratio 2, so the result is 2x1; the shorter side is never below 1 px.
     * Square images take the else branch.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = Math.max(1, (int) (width / bitmapRatio));
        } else {
            height = maxSize;
            width = Math.max(1, (int) (height * bitmapRatio));
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
