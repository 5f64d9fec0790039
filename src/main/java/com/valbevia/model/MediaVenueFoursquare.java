/*
 * Holds one venue's coordinates, title, address, identifier and provider as public fields.
 */
package com.valbevia.model;

public class MediaVenueFoursquare {
    public double lng;
    public double lat;
    public String title;
    public String address;
    public String venue_id;
    public String provider;
}
