/*
 * Loads trip map data for display from app-private storage. A scored trip comes from a
 * GZIP-compressed JSON file in the "results" directory and is parsed into waypoints, events and a
 * bounding box. A pending trip comes from a file in the "pending" directory, gzipped or plain,
 * that holds one JSON location per line. Both paths share one Gson configured with custom type
 * adapters, and both build the bounding box from a running min/max of latitude and longitude
 * seeded by the first counted point. Failures are logged and returned as null instead of being
 * thrown.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.BoundingBox;
import com.talvario.sdk.types.CompressionType;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.MapEvent;
import com.talvario.sdk.types.MapEventDeserializer;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.MapUnscoredTrip;
import com.talvario.sdk.types.MapWaypoint;
import com.talvario.sdk.types.SimpleLocation;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.talvario.sdk.types.TripResultsJson;
import com.talvario.sdk.util.FileUtils;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class MapDataReader {
    private static final String TAG = "MapDataReader";

    public final Gson gson;
    public final Context context;

    /**
     * Gson uses LOWER_CASE_WITH_UNDERSCORES naming, so a camelCase field such as maxSpeed reads
     * the JSON key max_speed, while fields already written in snake_case keep their names. Date
     * and TimeZone get both a deserializer and a serializer, and MapEvent gets only a
     * deserializer.
     */
    public MapDataReader(Context context) {
        final GsonBuilder gb = new GsonBuilder();
        gb.registerTypeAdapter(Date.class, new DateDeserializer());
        gb.registerTypeAdapter(Date.class, new DateSerializer());

        gb.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        gb.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());

        gb.registerTypeAdapter(MapEvent.class, new MapEventDeserializer());

        gb.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        this.gson = gb.create();
        this.context = context;
    }

    /**
     * Any exception becomes a null return after logging. This includes JSON that parses to null or
     * has no waypoints or events array, since each of these raises a NullPointerException inside
     * the try block.
     */
    public MapScoredTrip parseScoredTrip(String driveID, String json)  {
        List<MapWaypoint> mapWaypoints = null;
        List<LatLng> latLngs = null;
        int numPoints = 0;
        float minLat = 0, minLon = 0, maxLat = 0, maxLon = 0;
        TripResultsJson.JsonMapData pd = null;

        try {
            mapWaypoints = new ArrayList<>();
            latLngs = new ArrayList<>();
            pd = gson.fromJson(json, TripResultsJson.JsonMapData.class);

            // construct List<MapWaypoint>
            for (TripResultsJson.JsonWaypoint wp : pd.waypoints) {
                // A waypoint without a timestamp is dropped completely, so it is left out of both
                // lists and the bounding box. Because of this, ddWpCount in the log below can be
                // larger than wpCount.
                if (wp.ts == null) {
                    continue;
                }

                MapWaypoint mwp = new MapWaypoint(wp.lat, wp.lon, wp.ts, wp.avg_moving_speed_kmh, wp.max_speed_kmh,
                        wp.speed_limit_kmh, wp.phone_motion, wp.display_code, wp.prepended);
                mapWaypoints.add(mwp);
                LatLng ll = new LatLng(wp.lat, wp.lon);
                latLngs.add(ll);
                // Seeding min and max from the first kept point stops 0 from leaking into the box.
                // For example, points (10,20) then (12,18) give a box with minLat 10, minLon 18,
                // maxLat 12 and maxLon 20. If no waypoint is kept, the box stays all zeros.
                if (numPoints == 0) {
                    maxLat = minLat = wp.lat;
                    maxLon = minLon = wp.lon;
                }
                if (wp.lat > maxLat) maxLat = wp.lat;
                if (wp.lat < minLat) minLat = wp.lat;
                if (wp.lon < minLon) minLon = wp.lon;
                if (wp.lon > maxLon) maxLon = wp.lon;
                numPoints++;
            }

            // log all events
            for (MapEvent mde : pd.events) {
                CLog.v(TAG, "event " + mde);
            }

            String dateStr = "driveID=" + driveID +" wpCount=" + mapWaypoints.size()+ " ddWpCount=" +
                    (pd.waypoints != null ? pd.waypoints.length : -1);
            CLog.v(TAG, dateStr);
            BoundingBox boundingBox = new BoundingBox(minLat, minLon, maxLat, maxLon);
            MapScoredTrip results = new MapScoredTrip(boundingBox, pd.events, mapWaypoints, latLngs);

            return results;
        } catch (Exception e) {
            CLog.e(TAG, "cannot parse drive " + driveID + " results", e);
            return null;
        }
    }


    /**
     * Returns null if neither file exists or on any I/O or decompression failure. Otherwise it
     * returns every parsed point for drawing, plus up to MAX_LOCATION_COUNT of the newest
     * locations that pass the integrity check.
     */
    public MapUnscoredTrip getPendingDrive(String driveID)  {
        List<LatLng> latLngs = null;
        ArrayDeque<SimpleLocation> lastLocations = new ArrayDeque<SimpleLocation>();

        boolean gzipped;
        int numPoints = 0;
        float minLat = 0, minLon = 0, maxLat = 0, maxLon = 0;

        final File dir = context.getDir("pending", Context.MODE_PRIVATE);
        FileInputStream fin = null;

        try {
            // prefer the gzipped visuals file, fall back to the plain one
            final String gzFilename = driveID + ".gz";
            File readFile = new File(dir, gzFilename);
            // The ".gz" file is checked first, so it wins when both files exist.
            if (readFile.exists()) {
                gzipped = true;
            } else {
                String filename = driveID;
                readFile = new File(dir, filename);
                gzipped = false;
                if (!readFile.exists()) {
                    CLog.w(TAG, "Could not find visuals file for drive " + driveID);
                    return null;
                }
            }

            fin = new FileInputStream(readFile);
            // GZIPInputStream reads the gzip header as it is constructed. A corrupt header
            // therefore throws here, and the outer catch returns null.
            final InputStream in = gzipped ? new GZIPInputStream(fin) : fin;

            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            SimpleLocation location;
            latLngs = new ArrayList<>();
            String line = reader.readLine();
            for (; line != null; line = reader.readLine()) {
                // A line that is not valid JSON is skipped by this inner catch, and reading
                // continues with the next line.
                try {
                    location = gson.fromJson(line, SimpleLocation.class);
                    // Only locations that pass checkIntegrity go into the deque. Every parsed
                    // location, valid or not, still goes into latLngs and the bounding box.
                    if (location.checkIntegrity()) {
                        lastLocations.addLast(location);
                        if (lastLocations.size() > MAX_LOCATION_COUNT) {
                            lastLocations.removeFirst();
                        }
                    }
                    LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                    latLngs.add(ll);
                    if (numPoints == 0) {
                        maxLat = minLat = (float) location.getLatitude();
                        maxLon = minLon = (float) location.getLongitude();
                    }
                    if (location.getLatitude() > maxLat) maxLat = (float) location.getLatitude();
                    if (location.getLatitude() < minLat) minLat = (float) location.getLatitude();
                    if (location.getLongitude() < minLon) minLon = (float) location.getLongitude();
                    if (location.getLongitude() > maxLon) maxLon = (float) location.getLongitude();
                    numPoints++;
                } catch (JsonSyntaxException jse) {
                    CLog.d(TAG, "Failed to parse line from visualization file");
                }
            }
            reader.close();
            final String logMsg = "read pending drive " + driveID + " locationCount=" + numPoints;
            CLog.d(TAG, logMsg);
        } catch (Exception e) {
            CLog.e(TAG, e.toString(), e);
            return null;
        } finally {
            // This close also runs when an exception is thrown. On success, reader.close() has
            // already closed the whole stream chain, so this second close is redundant there.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {
                }
            }
        }

        BoundingBox boundingBox = new BoundingBox(minLat, minLon, maxLat, maxLon);
        // The copy keeps the deque's oldest-first order.
        ArrayList<SimpleLocation> copyOfLocations = new ArrayList<>(lastLocations);

        return new MapUnscoredTrip(boundingBox, copyOfLocations, latLngs);
    }


    /**
     * Reads the GZIP file named driveID from the "results" directory and delegates to
     * parseScoredTrip. An IOException returns null, and the warning is skipped for IDs that
     * contain ':'.
     */
    public MapScoredTrip getScoredDrive(String driveID) {
        // load file then parse
        String json = null;
        File directory = null;

        directory = context.getDir("results", Context.MODE_PRIVATE);

        try {
            json = FileUtils.readFileToString(TAG, directory, driveID, CompressionType.GZIP);
            int length = json != null ? json.length() : -1;
            CLog.i(TAG, "readFile " + driveID + " size=" + length);
        } catch (IOException e) {
            if (!driveID.contains(":")) {
                CLog.w(TAG, "cannot read scored drive " + driveID + " file");
            }
            return null;
        }

        if (json == null) {
            return null;
        }

        return parseScoredTrip(driveID, json);
    }

    /**
     * Maximum number of recent valid locations kept by getPendingDrive.
     */
    private static final int MAX_LOCATION_COUNT = 250;
}
