/*
 * Mutable record for one map place: its identity, zone, coordinates and availability, plus its
 * marker icon and the large and small markers kept for it.
 */
package ee.zalrorex.app;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

public class Place {
    public int id;
    public String name;
    public String zone;
    public boolean availableNow;
    public double lat;
    public double lng;
    public String type;
    public String markerUrl;
    public String markerType;
    public BitmapDescriptor markerBitmapDescriptor;
    public Marker largeMarker;
    public Marker smallMarker;
}
