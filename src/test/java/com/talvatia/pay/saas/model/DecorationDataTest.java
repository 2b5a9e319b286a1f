/*
 * Checks the lenient JSON readers of DecorationData first, then template parsing into sorted
 * components with scaled rects, string-held styles and goods content, and last the goods-id
 * collection that is matched against EmenuGoodsData. Every fixture is built by json(), so each
 * test stands alone and no state is shared between them.
 */
package com.talvatia.pay.saas.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The template and goods parsing rules that both boards and the goods requests rest on.
 */
public class DecorationDataTest {

    /**
     * Turns every single quote into a double quote, so fixtures read cleanly inside Java strings;
     * a source \\' becomes \", giving a string that holds JSON, as in 'objText':'{\\'k\\':2}'
     * turning into "objText":"{\"k\":2}". Fixture text therefore can't hold a literal apostrophe.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    @Test
    public void valueHelpersReadLenientlyAndFallBack() {
        // Each key covers one case: 'px' has spaces and a unit, 'f' is upper-case text, 'one' is
        // zero-padded numeric text, 'objText' is an object inside a string.
        JsonObject o = json("{'a':'','b':'x','n':26,'px':' 30.5px ','bad':'wide','t':true,"
                + "'f':'FALSE','one':'01','zero':0,'arr':[1],'obj':{'k':1},'objText':'{\\'k\\':2}'}");
        // string: first non-empty primitive among the keys, numbers as text, "" otherwise
        assertEquals("x", DecorationData.string(o, "a", "missing", "b"));
        // The number 26 comes back as its text.
        assertEquals("26", DecorationData.string(o, "n"));
        // Arrays and objects aren't primitives, so every key fails and the result is "".
        assertEquals("", DecorationData.string(o, "arr", "obj", "missing"));
        assertEquals("", DecorationData.string(null, "a"));
        // number: numbers and numeric strings with an optional px unit
        assertEquals(26f, DecorationData.number(o, "n", 1f), 0f);
        assertEquals(30.5f, DecorationData.number(o, "px", 1f), 0f);
        // "wide" doesn't parse, so the fallback 7 is returned.
        assertEquals(7f, DecorationData.number(o, "bad", 7f), 0f);
        // A JSON boolean isn't read as a number, so the fallback wins.
        assertEquals(7f, DecorationData.number(o, "t", 7f), 0f);
        assertEquals(7f, DecorationData.number(null, "n", 7f), 0f);
        // bool: booleans, true/false text, numeric text and numbers
        assertTrue(DecorationData.bool(o, "t", false));
        // "FALSE" matches whatever its case.
        assertFalse(DecorationData.bool(o, "f", true));
        // "01" parses as the number 1, which is non-zero and so true.
        assertTrue(DecorationData.bool(o, "one", false));
        assertFalse(DecorationData.bool(o, "zero", true));
        // "wide" is neither true/false text nor a number, so the fallback true is returned.
        assertTrue(DecorationData.bool(o, "bad", true));
        assertFalse(DecorationData.bool(o, "missing", false));
        // object: an object or a string holding one; otherwise a fresh empty object
        assertEquals(1f, DecorationData.number(DecorationData.object(o, "obj"), "k", 0f), 0f);
        // The string value is parsed into an object, so k reads 2.
        assertEquals(2f, DecorationData.number(DecorationData.object(o, "objText"), "k", 0f), 0f);
        // "x" holds no object, so a fresh empty object comes back.
        assertEquals(0, DecorationData.object(o, "b").size());
        assertEquals(0, DecorationData.object(null, "obj").size());
    }

    @Test
    public void templateParsesComponentsInDrawingOrder() {
        // Besides the three typed components, the list holds one without componentType and a bare
        // string; both are dropped, which leaves three.
        DecorationData data = DecorationData.parse(json("{'templateId':'T1','components':["
                + "{'id':'g','componentType':'043','sort':3,'rect':{'x':10,'y':20,'width':100,'height':50,'scale':2},"
                + "'style':'{\\'whole\\':{\\'opacity\\':0.5}}','content':{'recommendGoods':[{'goodsId':'G1',"
                + "'goodsName':'Tea','discountPrice':'1250','attributeIds':[5,'6','x'],'priceBindGoodsIds':['G1-L'],"
                + "'frontSalesTags':[0],'backSalesTags':[1,'2']}],'salesTags':[{'name':'New','picUrl':''}]}},"
                + "{'id':'skip','sort':0},'not an object',"
                + "{'id':'c','componentType':'000','sort':0,'content':{'canvasSize':{'backgroundColor':'#112233'}}},"
                + "{'id':'p','componentType':'002','sort':3,'content':{'picList':[{'picUrl':'u1'},{'picUrl':'u2'}],"
                + "'iconList':[{'iconType':'11','iconOpenFlag':'01','iconPic':'i'}]}}]}"));
        assertEquals("#112233", data.canvasBackgroundColor);
        assertEquals(3, data.components.size());
        // ascending sort, equal sorts keep the server's order; no type means no component
        assertEquals("c", data.components.get(0).id);
        assertEquals("g", data.components.get(1).id);
        assertEquals("p", data.components.get(2).id);

        DecorationData.Component goods = data.components.get(1);
        // x is not scaled, while width 100 and height 50 are multiplied by scale 2, giving 200 and
        // 100.
        assertEquals(10f, goods.x(), 0f);
        assertEquals(200f, goods.width(), 0f);
        assertEquals(100f, goods.height(), 0f);
        // The style arrives as a string holding JSON, and wholeStyle reads its 'whole' object.
        assertEquals(0.5f, DecorationData.number(goods.wholeStyle(), "opacity", 1f), 0f);
        DecorationData.RecommendGoods item = goods.goods.get(0);
        // The price text '1250' is read as a long.
        assertEquals(1250L, item.discountPrice);
        // 'x' is dropped and '6' becomes 6L, so only numeric entries survive.
        assertEquals(Arrays.asList(5L, 6L), item.attributeIds);
        assertEquals(Arrays.asList(1, 2), item.backSalesTags);
        assertEquals("New", goods.salesTags.get(0).name);
        DecorationData.Component carousel = data.components.get(2);
        assertEquals("u2", carousel.pictures.get(1).picUrl);
        assertEquals("11", carousel.icons.get(0).iconType);
        // a component without rect or style still answers with empty values
        assertEquals(0f, data.components.get(0).width(), 0f);
        assertEquals(0, data.components.get(0).style.size());

        // A components value that isn't an array yields no components and throws nothing.
        assertTrue(DecorationData.parse(json("{'components':'oops'}")).components.isEmpty());
        try {
            // A root that isn't an object is the one input that throws.
            DecorationData.parse(new JsonPrimitive(3));
            fail("a number is no template");
        } catch (JsonParseException expected) {
            // reported by DecorationManager as a parse failure
        }
    }

    @Test
    public void goodsIdsAddBoundAndDiscoveredSpecs() {
        // Ids come in component order, each followed by its priceBindGoodsIds; the empty id is
        // skipped and the second G2 is not repeated.
        DecorationData data = DecorationData.parse(json("{'components':["
                + "{'componentType':'043','content':{'recommendGoods':["
                + "{'goodsId':'G1','goodsName':'Tea','priceBindGoodsIds':['G1-M']},{'goodsId':'G2'},{'goodsId':''}]}},"
                + "{'componentType':'043','content':{'recommendGoods':[{'goodsId':'G2'},{'goodsId':'G9','goodsName':'Pie'}]}}]}"));
        assertEquals(Arrays.asList("G1", "G1-M", "G2", "G9"), data.goodsIds());

        // G1 lists G1-M, already present, and G1-L, which is new; G9 isn't loaded but its name
        // 'Pie' matches G7, so G7's spec G7-S is added too; the entry without a goodsId is
        // dropped.
        EmenuGoodsData goods = EmenuGoodsData.parse(json("{'goodsList':["
                + "{'goodsId':'G1','goodsName':'Tea','specGoodsIds':['G1-M','G1-L'],'prices':[{'price':900}]},"
                + "{'goodsId':'G1-M','goodsName':'Tea(M)'},{'goodsId':'G1-L','goodsName':'Tea【L】'},"
                + "{'goodsId':'X','goodsName':'Tea leaves'},{'goodsId':'G7','goodsName':'Pie','specGoodsIds':['G7-S']},"
                + "{'goodsName':'no id'}]}"));
        // spec goods that only the loaded goods name are appended once
        assertEquals(Arrays.asList("G1", "G1-M", "G2", "G9", "G1-L", "G7-S"),
                data.goodsIdsWithDiscoveredSpecs(goods));
        // With no loaded goods there is nothing to discover, so the list equals goodsIds().
        assertEquals(data.goodsIds(), data.goodsIdsWithDiscoveredSpecs(new EmenuGoodsData()));

        // by id first, then by exact name; variants are name plus one bracketed spec
        assertSame(goods.goods.get(4), goods.findGoods("G9", "Pie"));
        // An unknown id with an empty name finds nothing, not a goods entry with an empty name.
        assertNull(goods.findGoods("G8", ""));
        // Six entries were given and the one without an id is left out.
        assertEquals(5, goods.goods.size());
        // 'Tea(M)' and 'Tea【L】' match; 'Tea' itself and 'Tea leaves' don't, since neither is the
        // name plus one bracketed spec.
        assertEquals(Arrays.asList(goods.goods.get(1), goods.goods.get(2)), goods.findVariantGoods("Tea"));
        assertEquals(Collections.emptyList(), goods.findVariantGoods(""));
        // The price field 'price' is stored as amount.
        assertEquals(900L, goods.goods.get(0).prices.get(0).amount);
    }
}
