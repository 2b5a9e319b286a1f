/*
 * Holds the goods endpoint's reply as Goods objects, each with its Price list and attribute maps,
 * and offers lookups that match template entries against these live goods. parse keeps the entries
 * that have a goodsId, in the server's order. findGoods matches by id and then by exact name, and
 * findVariantGoods finds spec goods by the bracketed-name rule. Every field is read through
 * DecorationData's lenient readers, so a missing or mistyped field becomes "", 0 or false instead
 * of an error.
 */
package com.talvatia.pay.saas.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The live goods of the menu board, as the goods endpoint sends them:
 * <pre>
 * { "goodsList": [ {
 *     "goodsId": "...", "goodsName": "...", "logoUrl": "...", "soldOut": false,
 *     "prices": [ { "specName": "", "price": 1200, "soldOut": false } ],
 *     "attributes": [ { "attributeId": 1, "attributeName": "...", "soldOut": false } ],
 *     "specGoodsIds": [ "..." ] } ] }
 * </pre>
 * Amounts are in hundredths. A spec goods is a goods of its own, named after its parent with the
 * spec in brackets ("Tea(Large)"), and listed in the parent's specGoodsIds.
 */
public final class EmenuGoodsData {
    /** Never null. */
    public final List<Goods> goods = new ArrayList<>();

    /**
     * Parses the data element of the reply. A root that is not an object throws
     * JsonParseException; entries without a goodsId are dropped.
     */
    public static EmenuGoodsData parse(JsonElement root) {
        // A root sent as a string holding an object is accepted as well.
        JsonObject object = DecorationData.asObject(root);
        if (object == null) {
            throw new JsonParseException("商品数据不是JSON对象");
        }
        EmenuGoodsData data = new EmenuGoodsData();
        for (JsonObject item : DecorationData.objects(object, "goodsList")) {
            Goods goods = new Goods(item);
            // Only a missing or empty goodsId drops an entry; a goods with an empty name is kept.
            if (!goods.id.isEmpty()) {
                data.goods.add(goods);
            }
        }
        return data;
    }

    /**
     * The goods with this id; when none has it, the first goods with this exact (non-empty) name,
     * so a template entry whose goods was re-created under a new id still finds it. Else null.
     */
    public Goods findGoods(String goodsId, String goodsName) {
        // A null or empty id skips straight to the name search.
        if (goodsId != null && !goodsId.isEmpty()) {
            for (Goods item : goods) {
                // The search is linear, so when two goods share an id the first in list order
                // wins.
                if (goodsId.equals(item.id)) {
                    return item;
                }
            }
        }
        if (goodsName != null && !goodsName.isEmpty()) {
            for (Goods item : goods) {
                // The name must match exactly, with case and spaces as sent; nothing is trimmed.
                if (goodsName.equals(item.name)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * The spec goods of the goods with this name: every other goods whose name is this name
     * followed by one bracketed spec, "(..)", "（..）", "[..]" or "【..】", in list order. Empty when
     * the name is empty or nothing matches.
     */
    public List<Goods> findVariantGoods(String goodsName) {
        List<Goods> result = new ArrayList<>();
        if (goodsName == null || goodsName.isEmpty()) {
            return result;
        }
        for (Goods item : goods) {
            // A match needs at least two characters past the name, room for a bracket pair: for
            // "Tea", "Tea(L)" passes this check and "Tea" itself does not, which keeps the goods
            // itself out of the result.
            if (item.name.length() < goodsName.length() + 2 || !item.name.startsWith(goodsName)) {
                continue;
            }
            // For example "Tea(L)" leaves the spec "(L)".
            String spec = item.name.substring(goodsName.length());
            char first = spec.charAt(0);
            char last = spec.charAt(spec.length() - 1);
            // Only the first and last characters are checked, and they must be of the same bracket
            // kind: "Tea(L]" fails, while "Tea()" and "Tea(L)(M)" both match.
            if ((first == '(' && last == ')') || (first == '（' && last == '）')
                    || (first == '[' && last == ']') || (first == '【' && last == '】')) {
                result.add(item);
            }
        }
        return result;
    }

    public static final class Goods {
        public final String id;
        public final String name;
        public final String logoUrl;
        public final boolean soldOut;
        /** Never null; a goods without specs has one price with an empty spec name. */
        public final List<Price> prices = new ArrayList<>();
        /** Attribute (practice) names and sold-out flags by attribute id. */
        public final Map<Long, String> attributeNames = new HashMap<>();
        public final Map<Long, Boolean> attributeSoldOut = new HashMap<>();
        /** The ids of this goods' spec goods. */
        public final List<String> specGoodsIds;

        Goods(JsonObject json) {
            id = DecorationData.string(json, "goodsId");
            name = DecorationData.string(json, "goodsName");
            logoUrl = DecorationData.string(json, "logoUrl");
            soldOut = DecorationData.bool(json, "soldOut", false);
            for (JsonObject item : DecorationData.objects(json, "prices")) {
                prices.add(new Price(item));
            }
            for (JsonObject item : DecorationData.objects(json, "attributes")) {
                // The id is read as text, so a JSON number 1 and the string "1" both give key 1.
                String attributeId = DecorationData.string(item, "attributeId");
                try {
                    // An id that is not numeric skips the entry in both maps, so the two maps
                    // always hold the same keys.
                    long key = Long.parseLong(attributeId);
                    // When an attribute id repeats, the later entry replaces the earlier one in
                    // both maps.
                    attributeNames.put(key, DecorationData.string(item, "attributeName"));
                    attributeSoldOut.put(key, DecorationData.bool(item, "soldOut", false));
                } catch (NumberFormatException ignored) {
                    // an attribute without a numeric id cannot be named by a template
                }
            }
            specGoodsIds = DecorationData.strings(json, "specGoodsIds");
        }
    }

    public static final class Price {
        public final String specName;
        /** In hundredths. */
        public final long amount;
        public final boolean soldOut;

        Price(JsonObject json) {
            specName = DecorationData.string(json, "specName");
            // Read with amount, so a price such as "12.5" rounds to 13 hundredths, and a missing
            // price is 0.
            amount = DecorationData.amount(json, "price");
            soldOut = DecorationData.bool(json, "soldOut", false);
        }
    }
}
