/*
 * Describes a rewards catalog as a name plus a list of brands, where each Brand holds metadata,
 * image URLs and a list of BrandItem entries. All fields are final and set through constructors.
 * toString on the response walks the whole tree: it prints the brands list, each Brand prints its
 * items, and then the inherited response fields follow. Brand and BrandItem are non-static inner
 * classes, so Java code that builds one needs an enclosing instance, as in response.new
 * Brand(...).
 */
package com.talvario.drivewell.types.v2;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class GetRewardsSpecV2Response extends AppServerResponseV2 {
    @SerializedName("catalogName")
    public final String catalogName;
    /**
     * Unannotated fields take their JSON key from whatever field naming policy the Gson instance
     * uses.
     */
    public final List<Brand> brands;

    public GetRewardsSpecV2Response(String catalogName, List<Brand> brands) {
        this.catalogName = catalogName;
        this.brands = brands;
    }

    @Override
    public String toString() {
        return "GetRewardsSpecV2Response{" +
                "catalogName='" + catalogName + '\'' +
                ", brands=" + brands +
                "} " + super.toString();
    }


    /**
     * One brand in the catalog. Because it is an inner class, each instance keeps a reference to
     * the enclosing GetRewardsSpecV2Response.
     */
    public class Brand {
        @SerializedName("brandKey")
        public final String brandKey;
        @SerializedName("brandName")
        public final String brandName;
        @SerializedName("createdDate")
        public final Date createdDate;
        /**
         * The description, disclaimer, status and terms fields have no annotation, so their keys
         * follow the active Gson naming policy.
         */
        public final String description;
        public final String disclaimer;
        /**
         * Maps an image key to a URL string. toString prints the whole map wrapped in single
         * quotes.
         */
        @SerializedName("imageUrls")
        public final Map<String, String> imageUrls;
        @SerializedName("lastUpdateDate")
        public final Date lastUpdateDate;
        @SerializedName("shortDescription")
        public final String shortDescription;
        public final String status;
        public final String terms;
        public final List<BrandItem> items;

        /**
         * The constructor stores each reference as passed, so the Date objects and collections are
         * shared with the caller and not copied here.
         */
        public Brand(String brandKey, String brandName, Date createdDate, String description,
                     String disclaimer, Map<String, String> imageUrls, Date lastUpdateDate,
                     String shortDescription, String status, String terms, List<BrandItem> items) {
            this.brandKey = brandKey;
            this.brandName = brandName;
            this.createdDate = createdDate;
            this.description = description;
            this.disclaimer = disclaimer;
            this.imageUrls = imageUrls;
            this.lastUpdateDate = lastUpdateDate;
            this.shortDescription = shortDescription;
            this.status = status;
            this.terms = terms;
            this.items = items;
        }

        /**
         * Prints every field. The items list prints each BrandItem through its own toString, so
         * the output grows with the item count.
         */
        @Override
        public String toString() {
            return "Brand{" +
                    "brandKey='" + brandKey + '\'' +
                    ", brandName='" + brandName + '\'' +
                    ", createdDate=" + createdDate +
                    ", description='" + description + '\'' +
                    ", disclaimer='" + disclaimer + '\'' +
                    ", imageUrls='" + imageUrls + '\'' +
                    ", lastUpdateDate=" + lastUpdateDate +
                    ", shortDescription='" + shortDescription + '\'' +
                    ", status='" + status + '\'' +
                    ", terms='" + terms + '\'' +
                    ", items=" + items +
                    '}';
        }
    }

    /**
     * A single redeemable item of a brand, with its currency, value limits, status and utid.
     */
    public class BrandItem {
        public final List<String> countries;
        @SerializedName("createdDate")
        public final Date createdDate;
        @SerializedName("currencyCode")
        public final String currencyCode;
        @SerializedName("exchangeRateRule")
        public final String exchangeRateRule;
        /**
         * faceValue, maxValue and minValue are primitive floats, so they cannot be null; an absent
         * amount can only show up as a number such as 0.
         */
        @SerializedName("faceValue")
        public final float faceValue;
        @SerializedName("lastUpdateDate")
        public final Date lastUpdateDate;
        @SerializedName("maxValue")
        public final float maxValue;
        @SerializedName("minValue")
        public final float minValue;
        @SerializedName("rewardName")
        public final String rewardName;
        @SerializedName("rewardType")
        public final String rewardType;
        public final String status;
        /**
         * countries, status and utid have no annotation and use the active naming policy.
         */
        public final String utid;
        @SerializedName("valueType")
        public final String valueType;

        /**
         * Arguments are positional: three floats and several Strings sit side by side, so a
         * swapped order still compiles.
         */
        public BrandItem(List<String> countries, Date createdDate, String currencyCode,
                         String exchangeRateRule, float faceValue, Date lastUpdateDate,
                         float maxValue, float minValue, String rewardName, String rewardType,
                         String status, String utid, String valueType) {
            this.countries = countries;
            this.createdDate = createdDate;
            this.currencyCode = currencyCode;
            this.exchangeRateRule = exchangeRateRule;
            this.faceValue = faceValue;
            this.lastUpdateDate = lastUpdateDate;
            this.maxValue = maxValue;
            this.minValue = minValue;
            this.rewardName = rewardName;
            this.rewardType = rewardType;
            this.status = status;
            this.utid = utid;
            this.valueType = valueType;
        }

        /**
         * Quoted fields show null as 'null' inside quotes, for example currencyCode='null'.
         */
        @Override
        public String toString() {
            return "BrandItem{" +
                    "countries=" + countries +
                    ", createdDate=" + createdDate +
                    ", currencyCode='" + currencyCode + '\'' +
                    ", exchangeRateRule='" + exchangeRateRule + '\'' +
                    ", faceValue=" + faceValue +
                    ", lastUpdateDate=" + lastUpdateDate +
                    ", maxValue=" + maxValue +
                    ", minValue=" + minValue +
                    ", rewardName='" + rewardName + '\'' +
                    ", rewardType='" + rewardType + '\'' +
                    ", status='" + status + '\'' +
                    ", utid='" + utid + '\'' +
                    ", valueType='" + valueType + '\'' +
                    '}';
        }
    }
}
