package com.htc.accessory.fetch.mock;

import com.htc.accessory.fetch.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for providing sample content for user interfaces.
 */
public class TestContent {

    /**
     * An array of sample Device items.
     */
    public static List<Device> ITEMS = new ArrayList<>();

    /**
     * A map of Device items, by address.
     */
    public static Map<String, Device> ITEM_MAP = new HashMap<>();

    static {
        // Add some sample items.
        addItem(new Device("11:22:33:44:55:66", "HTC Fetch 1"));
        addItem(new Device("22:33:44:55:66:77", "HTC Fetch 2"));
        addItem(new Device("33:44:55:66:77:88", "HTC Fetch 3"));
    }

    /**
     * Keeps ITEMS and ITEM_MAP in step. An item with a repeated address appears twice in ITEMS,
     * but the map keeps only the later one.
     */
    private static void addItem(Device item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.getAddress(), item);
    }
}
