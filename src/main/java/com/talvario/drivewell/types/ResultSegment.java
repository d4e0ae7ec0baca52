/*
 * Generic page of results that Gson maps from count, next, previous, results and _links; toString
 * prints every field.
 */
package com.talvario.drivewell.types;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of results.
 *
 * @param <T> arbitrary type of result
 */
public class ResultSegment<T> {
    /**
     * Wraps the _links object, of which only the self string is mapped.
     */
    public static class Link {
        @SerializedName("self")
        public String self;

        @Override
        public String toString() {
            return String.format("{ self = '%s'}", self);
        }
    }

    @SerializedName("count")
    public int count;

    @SerializedName("next")
    public String next;

    @SerializedName("previous")
    public String previous;

    /**
     * Deserializing into the right T needs the full generic type given to Gson; with the raw
     * class, the elements come back as generic maps.
     */
    @SerializedName("results")
    public List<T> results;

    @SerializedName("_links")
    public Link links;

    @Override
    public String toString() {
        return String.format(
                "{count = %d, next = '%s', previous = '%s', results = %s, _links = %s}",
                count, next, previous, results, links
        );
    }
}
