package com.elrovan.weatherwhiskers;

public class PurchaseItems {
    /*
     * These are the SKU to be use to find the correct item from the store servers
     */
    
    // NO SKU
    public static final String NO_SKU = "N/A";
    
    // Masterpieces SkU
    public static final String SKU_PACK_MASTERPIECES = "com.elrovan.weatherwhiskers.packs.masterpiecs";
    
    // Movies SKU
    public static final String SKU_PACK_MOVIES = "com.elrovan.weatherwhiskers.packs.movies";
    
    // Ads Free SKU
    public static final String SKU_ADSFREE = "com.elrovan.weatherwhiskers.adfree";

    // Pack 3 SKU (same as the ads free SKU)
    public static final String SKU_PACK_3 = SKU_ADSFREE;

}
