/*
 * Gson model of the plan list.
 */
package com.raltavio.callrecord.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The plan list the server sends as {"result":[...]}, cached as JSON by AppPreferences.
 */
public class PlanResponse {

    @SerializedName("result")
    public ArrayList<PlanItem> items;

    public static class PlanItem {
        // "PlanName,ButtonText"
        public String label;
        public String price;
        // "1" uses the price above instead of the store's.
        public String localPrice;
        public String productId;
        // "#rrggbb"
        public String color;
    }
}
