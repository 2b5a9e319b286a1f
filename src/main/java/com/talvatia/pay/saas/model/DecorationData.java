/*
 * Turns a decoration template's JSON into Component objects sorted by drawing order, and collects
 * the goods ids the template needs. parse reads the components, drops those without a type, sorts
 * them and takes the canvas colour from the first canvas component. goodsIds and
 * goodsIdsWithDiscoveredSpecs then build the id list for the goods endpoint, the second once an
 * EmenuGoodsData has loaded. The static readers are lenient: a missing or mistyped value gives an
 * empty result or the fallback instead of an exception, and EmenuGoodsData reads its fields
 * through them too.
 */
package com.talvatia.pay.saas.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A decoration template as the server sends it for DECORATION_INFO_BY_TEMP_ID:
 * <pre>
 * { "templateId": "...", "components": [ {
 *     "id": "...", "componentType": "043", "sort": 3,
 *     "rect": { "x": 0, "y": 0, "width": 960, "height": 540, "scale": 1 },
 *     "style": { CSS-like keys, optionally grouped under "whole", "goods", "price", ... },
 *     "content": { component keys, plus the lists "picList", "recommendGoods",
 *                  "salesTags" and "iconList" } } ] }
 * </pre>
 * style and content may also come as strings holding a JSON object. Components are kept in
 * ascending "sort" order (drawing order, stable for equal values); entries without a
 * componentType are dropped. The canvas colour is the one of the first "000" (canvas)
 * component's content.canvasSize.backgroundColor.
 */
public final class DecorationData {
    /**
     * Compared with componentType to find the canvas component.
     */
    private static final String TYPE_CANVAS = "000";

    /**
     * Empty when the template has no canvas component or the canvas sets no colour.
     */
    public String canvasBackgroundColor = "";
    /**
     * Never null; empty for a template with nothing to show.
     */
    public final List<Component> components = new ArrayList<>();

    /**
     * Parses the data element of the reply. A root that is not an object (or a string holding
     * one) throws JsonParseException; a "components" that is not an array gives no components.
     */
    public static DecorationData parse(JsonElement root) {
        // asObject also accepts a string holding a JSON object, so a root sent as text parses the
        // same way.
        JsonObject object = asObject(root);
        if (object == null) {
            throw new JsonParseException("装修模板不是JSON对象");
        }
        DecorationData data = new DecorationData();
        for (JsonObject item : objects(object, "components")) {
            // string returns "" for a missing, null or non-primitive componentType, so such
            // entries are dropped here.
            if (!string(item, "componentType").isEmpty()) {
                data.components.add(new Component(item));
            }
        }
        // List.sort is stable, so components with equal sort keep the server's order.
        data.components.sort((a, b) -> Integer.compare(a.sort, b.sort));
        for (Component component : data.components) {
            // The loop runs after sorting, so with canvases at sort 0 and 5 the colour of the one
            // at sort 0 is used.
            if (TYPE_CANVAS.equals(component.componentType)) {
                // object never returns null, so a canvas without canvasSize leaves the colour as
                // "".
                data.canvasBackgroundColor = string(object(component.content, "canvasSize"),
                        "backgroundColor");
                break;
            }
        }
        return data;
    }

    /**
     * The ids of every recommended goods and of the spec goods bound to its prices, in template
     * order, without blanks or repeats. These are the ids the goods endpoint is asked for.
     */
    public List<String> goodsIds() {
        // A LinkedHashSet keeps the first occurrence in place and drops repeats: goods A bound to
        // B, then goods B, gives [A, B].
        Set<String> ids = new LinkedHashSet<>();
        for (Component component : components) {
            for (RecommendGoods item : component.goods) {
                addId(ids, item.goodsId);
                for (String id : item.priceBindGoodsIds) {
                    addId(ids, id);
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * goodsIds() followed by the spec goods that the loaded goods list for a template goods
     * (found as {@link EmenuGoodsData#findGoods} finds it) but the template did not bind. The
     * result is longer than goodsIds() exactly when such spec goods were discovered.
     */
    public List<String> goodsIdsWithDiscoveredSpecs(EmenuGoodsData goods) {
        // Starting from goodsIds keeps the template ids first, so discovered ids are only ever
        // appended.
        Set<String> ids = new LinkedHashSet<>(goodsIds());
        if (goods == null) {
            return new ArrayList<>(ids);
        }
        for (Component component : components) {
            for (RecommendGoods item : component.goods) {
                // findGoods falls back to the name, so a goods found only by its name still adds
                // its specGoodsIds.
                EmenuGoodsData.Goods product = goods.findGoods(item.goodsId, item.goodsName);
                if (product == null) {
                    continue;
                }
                for (String id : product.specGoodsIds) {
                    addId(ids, id);
                }
            }
        }
        return new ArrayList<>(ids);
    }

    private static void addId(Set<String> ids, String id) {
        // Ids are trimmed before they are added, so " 12" and "12" count as one id, and blank ids
        // are never sent.
        if (id != null && !id.trim().isEmpty()) {
            ids.add(id.trim());
        }
    }

    /**
     * The first of the keys whose value is a non-empty primitive, as text (numbers and booleans
     * included). Missing keys, JSON null, objects, arrays and a null object give "".
     */
    public static String string(JsonObject object, String... keys) {
        if (object == null) {
            return "";
        }
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value != null && value.isJsonPrimitive()) {
                String text = value.getAsString();
                // An empty text moves on to the next key: for keys "a", "b" with a set to "" and b
                // set to "x", the result is "x".
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * A JSON number, or a string holding one, optionally ending in "px" ("26", " 26.5px ").
     * Anything else, including NaN and infinities, gives the fallback.
     */
    public static float number(JsonObject object, String key, float fallback) {
        JsonPrimitive value = primitive(object, key);
        // A boolean gives the fallback directly rather than being read as text.
        if (value == null || value.isBoolean()) {
            return fallback;
        }
        try {
            float result;
            if (value.isNumber()) {
                result = value.getAsFloat();
            } else {
                // Lower-casing lets "26PX" through as well; Locale.US keeps the result independent
                // of the device language.
                String text = value.getAsString().trim().toLowerCase(Locale.US);
                if (text.endsWith("px")) {
                    // For example " 26.5px " trims to "26.5px", loses the suffix and parses to
                    // 26.5.
                    text = text.substring(0, text.length() - 2).trim();
                }
                // parseFloat also accepts the words NaN and Infinity, which is why the next line
                // checks the result.
                result = Float.parseFloat(text);
            }
            return Float.isNaN(result) || Float.isInfinite(result) ? fallback : result;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * A JSON boolean; a number (non-zero is true); the strings "true"/"false" in any case or a
     * numeric string ("1", "0", "01"). Anything else gives the fallback.
     */
    public static boolean bool(JsonObject object, String key, boolean fallback) {
        JsonPrimitive value = primitive(object, key);
        if (value == null) {
            return fallback;
        }
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        // For a number or a string: "TRUE" gives true, "0.0" gives false, and "yes" gives the
        // fallback after parseDouble fails.
        String text = value.getAsString().trim();
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text)) {
            return false;
        }
        try {
            // "01" parses to 1.0, which is not zero, so it gives true.
            return Double.parseDouble(text) != 0d;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The object under the key, or the object held in a string value. Never null: anything else
     * gives a new empty object, so callers may test size() and read from it freely.
     */
    public static JsonObject object(JsonObject object, String key) {
        JsonObject result = object == null ? null : asObject(object.get(key));
        // The empty object is new on each call and attached to nothing, so writing to it never
        // changes the parsed JSON.
        return result != null ? result : new JsonObject();
    }

    private static JsonPrimitive primitive(JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        JsonElement value = object.get(key);
        // JSON null is not a primitive, so it gives null like a missing key.
        return value != null && value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
    }

    /**
     * An object as is, a string parsed as JSON when it holds an object; otherwise null.
     */
    static JsonObject asObject(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        // Only string primitives are parsed; numbers and booleans give null.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            try {
                // A string holding an object such as {"x":1} gives that object; a string holding
                // an array gives null.
                JsonElement parsed = JsonParser.parseString(element.getAsString());
                return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (JsonParseException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A money amount in hundredths: a whole JSON number or numeric string; anything else is 0.
     */
    static long amount(JsonObject object, String key) {
        JsonPrimitive value = primitive(object, key);
        if (value == null || value.isBoolean()) {
            return 0L;
        }
        try {
            // The value is parsed as a double and rounded: "1200" gives 1200, 12.5 gives 13, and
            // non-numeric text falls to the catch and gives 0.
            return Math.round(Double.parseDouble(value.getAsString().trim()));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    static List<JsonObject> objects(JsonObject object, String key) {
        // Unlike the other readers, this one needs a non-null object; its callers pass the parse
        // root, values from object(), or entries already checked by asObject.
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonArray()) {
            return Collections.emptyList();
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : value.getAsJsonArray()) {
            // Entries that are strings holding objects are accepted too; any other entry is
            // skipped.
            JsonObject item = asObject(element);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Array entries that are numbers or numeric strings, in order; others are skipped.
     */
    private static List<Long> longs(JsonObject object, String key) {
        List<Long> result = new ArrayList<>();
        for (String text : strings(object, key)) {
            try {
                // Long.parseLong accepts only whole numbers in text form, so "1.0" or "1e3" are
                // skipped as well.
                result.add(Long.parseLong(text));
            } catch (NumberFormatException ignored) {
                // not an id
            }
        }
        return result;
    }

    private static List<Integer> ints(JsonObject object, String key) {
        List<Integer> result = new ArrayList<>();
        for (Long value : longs(object, key)) {
            // intValue keeps the low 32 bits, so a value outside the int range does not keep its
            // number.
            result.add(value.intValue());
        }
        return result;
    }

    /**
     * Non-empty primitive array entries as text, in order.
     */
    static List<String> strings(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonArray()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (JsonElement element : value.getAsJsonArray()) {
            // Numbers become their text, and blank strings are dropped after trimming.
            if (element.isJsonPrimitive() && !element.getAsString().trim().isEmpty()) {
                result.add(element.getAsString().trim());
            }
        }
        return result;
    }

    /**
     * One placed component. Bounds are in the template's design units (1920x1080 unless a canvas
     * component says otherwise).
     */
    public static final class Component {
        public final String id;
        public final String componentType;
        public final int sort;
        /** Never null. */
        public final JsonObject style;
        /** Never null. */
        public final JsonObject content;
        /** content.picList: the images of an image, carousel or video component. */
        public final List<PicData> pictures = new ArrayList<>();
        /** content.recommendGoods: the goods of a goods-list component. */
        public final List<RecommendGoods> goods = new ArrayList<>();
        /** content.salesTags: the tags that RecommendGoods name by index. */
        public final List<SalesTag> salesTags = new ArrayList<>();
        /** content.iconList: the order-type icons of an order component. */
        public final List<IconData> icons = new ArrayList<>();
        private final JsonObject rect;
        /** The bounds and style.whole, read once: the boards draw them every frame. */
        private final float x;
        private final float y;
        private final float width;
        private final float height;
        private final JsonObject wholeStyle;

        /**
         * The order of the steps matters: rect, style and content are read first because the
         * bounds, wholeStyle and the lists below are read from them.
         */
        Component(JsonObject json) {
            id = string(json, "id");
            componentType = string(json, "componentType");
            // sort may be a number or a numeric string and is rounded, so 3.6 sorts as 4.
            sort = Math.round(number(json, "sort", 0f));
            rect = object(json, "rect");
            style = object(json, "style");
            content = object(json, "content");
            x = number(rect, "x", 0f);
            y = number(rect, "y", 0f);
            float scale = number(rect, "scale", 1f);
            // A zero or negative scale counts as 1: width 960 with scale 0.5 gives 480, while with
            // scale -2 it stays 960.
            if (scale <= 0f) {
                scale = 1f;
            }
            // Only width and height are scaled; x and y stay as sent.
            width = number(rect, "width", 0f) * scale;
            height = number(rect, "height", 0f) * scale;
            wholeStyle = object(style, "whole");
            for (JsonObject item : objects(content, "picList")) {
                pictures.add(new PicData(item));
            }
            for (JsonObject item : objects(content, "recommendGoods")) {
                goods.add(new RecommendGoods(item));
            }
            for (JsonObject item : objects(content, "salesTags")) {
                salesTags.add(new SalesTag(item));
            }
            for (JsonObject item : objects(content, "iconList")) {
                icons.add(new IconData(item));
            }
        }

        /**
         * The raw bounds: x, y, width, height and scale. Never null.
         */
        public JsonObject rect() {
            return rect;
        }

        public float x() {
            return x;
        }

        public float y() {
            return y;
        }

        /**
         * The raw width times the rect's scale (1 when absent); the box grows from its top-left.
         */
        public float width() {
            return width;
        }

        public float height() {
            return height;
        }

        /**
         * style.whole, or an empty object.
         */
        public JsonObject wholeStyle() {
            return wholeStyle;
        }
    }

    public static final class PicData {
        public final String picUrl;

        PicData(JsonObject json) {
            picUrl = string(json, "picUrl");
        }
    }

    /**
     * A goods placed in a goods-list component, with what the editor knew of it.
     */
    public static final class RecommendGoods {
        public final String goodsId;
        public final String goodsName;
        public final String logoUrl;
        /** In hundredths; shown until live prices load. */
        public final long discountPrice;
        /** The goods' attribute (practice) ids to list under its name. */
        public final List<Long> attributeIds;
        /** The spec goods whose prices are shown beside this goods. */
        public final List<String> priceBindGoodsIds;
        /** Indexes into the component's salesTags, drawn before and after the name. */
        public final List<Integer> frontSalesTags;
        public final List<Integer> backSalesTags;

        RecommendGoods(JsonObject json) {
            goodsId = string(json, "goodsId");
            goodsName = string(json, "goodsName");
            logoUrl = string(json, "logoUrl");
            // Read with amount, so text and fractional values are rounded to whole hundredths.
            discountPrice = amount(json, "discountPrice");
            attributeIds = longs(json, "attributeIds");
            priceBindGoodsIds = strings(json, "priceBindGoodsIds");
            frontSalesTags = ints(json, "frontSalesTags");
            backSalesTags = ints(json, "backSalesTags");
        }
    }

    public static final class SalesTag {
        public final String name;
        public final String picUrl;

        SalesTag(JsonObject json) {
            name = string(json, "name");
            picUrl = string(json, "picUrl");
        }
    }

    /**
     * An order-type icon: iconType 11..17 stands for channel "01".."07"; iconOpenFlag "01" shows
     * it, "00" hides it, empty leaves it unconfigured.
     */
    public static final class IconData {
        public final String iconType;
        public final String iconOpenFlag;
        public final String iconPic;
        public final String unSelectedPic;

        IconData(JsonObject json) {
            iconType = string(json, "iconType");
            iconOpenFlag = string(json, "iconOpenFlag");
            iconPic = string(json, "iconPic");
            unSelectedPic = string(json, "unSelectedPic");
        }
    }
}
