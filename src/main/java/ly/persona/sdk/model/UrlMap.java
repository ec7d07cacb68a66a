/*
 * Keeps an ordered list of key/value pairs, with duplicate keys allowed, and renders them as a URL
 * query string. put and putAll append to one shared list that getItems exposes directly, get scans
 * it for a key, and toQueryParams UTF-8-encodes each complete pair.
 */
package ly.persona.sdk.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.task.CollectionUtils;

/**
 * Represents a List of Query Params
 */

public final class UrlMap<K, V> {

    private final List<Item> mItems;

    public UrlMap() {
        mItems = new ArrayList<>();
    }

    public void put(K key, V object) {
        mItems.add(new Item(key, object));
    }

    /**
     * The other map's Item references are added as they are, so both maps then share those items;
     * null or empty input is ignored.
     */
    public void putAll(UrlMap<K, V> params) {
        if (params == null || CollectionUtils.isEmpty(params.getItems())) return;
        mItems.addAll(params.getItems());
    }


    /**
     * Returns the live backing list, so changes made through it change this map.
     */
    public List<Item> getItems() {
        return mItems;
    }

    public V get(K key) {
        for (Item item : mItems) {
            // Keys are compared case-insensitively by their string form, and the first match in
            // insertion order wins. Items with a null key are skipped; a null key argument throws.
            if (item.key != null && item.key.toString().equalsIgnoreCase(key.toString())) {
                return item.value;
            }
        }
        return null;
    }

    public final String toQueryParams() {
        final StringBuilder queryBuilder = new StringBuilder();
        // An empty map yields "" with no question mark.
        if (CollectionUtils.isNotEmpty(mItems)) {
            queryBuilder.append("?");
            for (final Item item : mItems) {
                // With pairs a=1 and b=null, only "?a=1&" is built, then trimmed to "?a=1"; if
                // every pair is skipped, "?" is trimmed to "".
                if (item == null || item.key == null || item.value == null) continue;
                try {
                    queryBuilder.append(URLEncoder.encode(String.valueOf(item.key), "UTF-8")).append("=")
                            .append(URLEncoder.encode(String.valueOf(item.value), "UTF-8")).append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // drop the trailing separator
            if (queryBuilder.length() != 0) {
                queryBuilder.deleteCharAt(queryBuilder.length() - 1);
            }
        }
        return queryBuilder.toString();
    }

    public int size() {
        return mItems.size();
    }


    /**
     * Non-static inner class, so each Item belongs to an enclosing UrlMap instance; its fields are
     * package-visible and mutable.
     */
    public final class Item {
        K key;
        V value;

        Item(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }
}
