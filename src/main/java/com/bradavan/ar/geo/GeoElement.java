/*
 * Holds a point of interest: a location, an id, a name and a visibility setting that decides where
 * the point is shown. Identity rests on the id alone, so the views' set differences and id-keyed
 * maps treat two instances with the same id as one element.
 */
package com.bradavan.ar.geo;

import android.location.Location;

public class GeoElement{
	private Location geoLocation;
	private String id;
	private GeoElementVisibility visibilityParam;
	private String name;

    /**
     * Visibility defaults to ON_ALL.
     */
    public GeoElement(Location geoLocation, String id, String name){
        this.geoLocation = geoLocation;
        this.id = id;
        this.name = name;
        visibilityParam = GeoElementVisibility.ON_ALL;
    }

    public GeoElement(Location geoLocation, String id, String name, GeoElementVisibility visibilityParam){
        this.geoLocation = geoLocation;
        this.id = id;
        this.name = name;
        this.visibilityParam = visibilityParam;
    }

    /**
     * Accepts subclasses and compares only ids; a null id makes equals and hashCode throw
     * NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        return object != null && (GeoElement.class.isAssignableFrom(object.getClass())) && id.equals(((GeoElement) object).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public Location getGeoLocation() {
		return geoLocation;
	}
	
	public void setGeoLocation(Location geoLocation) {
		this.geoLocation = geoLocation;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Changing the id changes the hash code, so the id should not change while the element sits in
	 * a HashSet or serves as a map key.
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

    public GeoElementVisibility getVisibilityParam(){
        return visibilityParam;
    }

    public void setVisibilityParam(GeoElementVisibility visibilityParam){
        this.visibilityParam = visibilityParam;
    }
}
