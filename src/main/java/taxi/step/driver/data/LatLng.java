/*
 * Immutable latitude/longitude pair; the constructor stores both values as given, without range
 * checks.
 */
package taxi.step.driver.data;

/**
 * Координаты точки (широта, долгота)
 */
public class LatLng
{
    public final double latitude;
    public final double longitude;

    public LatLng(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
    }
}
