/*
 * Answers questions about sticker sets: which have a promotion link, whether a set may be used,
 * its localized name, and the user's stored list of sets. The free list and promotion links sit in
 * static fields filled by the private constructor, which runs once, through instance(), on the
 * first call that needs them. Purchased and owned sets are read from shared preferences as JSON
 * arrays on every call, so they reflect whatever was last stored.
 */
package com.ixberel.machi;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashMap;

public class StickerManager {
    private static HashMap<String, String> stickerSetPromotionUrlDict;
    private static ArrayList<String> freeStickerSets;
    private static StickerManager INSTANCE;

    private StickerManager() {
        freeStickerSets = new ArrayList<>();
        freeStickerSets.add("duwa");
        freeStickerSets.add("boson");

        stickerSetPromotionUrlDict = new HashMap<>();
        stickerSetPromotionUrlDict.put("duwa", "fb://profile/100000000000001");
        stickerSetPromotionUrlDict.put("boson", "fb://profile/100000000000002");
    }

    /**
     * Built lazily: only the first call creates the instance and fills the static tables, and
     * later calls reuse it.
     */
    private static StickerManager instance() {
        if (INSTANCE == null)
            INSTANCE = new StickerManager();
        return INSTANCE;
    }

    public static String getStickerPromotionUrl(String stickerSetID) {
        StickerManager manager = StickerManager.instance();

        String url = null;
        // Unknown IDs, including null, fail containsKey and yield null.
        if (manager.stickerSetPromotionUrlDict.containsKey(stickerSetID))
            url = manager.stickerSetPromotionUrlDict.get(stickerSetID);

        return url;
    }

    public static boolean isStickerSetAvailable(String stickerSetID) {
        StickerManager manager = StickerManager.instance();

        // The purchased list defaults to an empty JSON array, so with nothing stored only the free
        // sets count as available.
        ArrayList<String> purchasedStickerSets = Singleton.jsonToStringArrayList(Singleton.preferences.getString("PCDSKS", "[]"));

        return  manager.freeStickerSets.contains(stickerSetID) || purchasedStickerSets.contains(stickerSetID);
    }

    public static String getStickerSetLocalizedName(Resources resources, String stickerSetID) {
        return resources.getString(Singleton.getStringResourceID(stickerSetID));
    }

    public static ArrayList<String> getStickerSets() {
        // The default of an empty JSON array gives an empty list when the user has no stored sets.
        String myStickerSets = Singleton.preferences.getString("STICKER_SET", "[]");
        return Singleton.jsonToStringArrayList(myStickerSets);
    }
}
