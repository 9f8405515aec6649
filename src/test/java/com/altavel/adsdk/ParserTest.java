/*
 * Feeds fixed response strings to AdParser, HQParser and GdtParser through parseInBackground and
 * checks the fields of the returned entities. The AD fixture is written with single quotes, and
 * the assertions show AdParser reads it. No broken input throws in these tests. AdParser gives res
 * -1 for null or non-JSON text and keeps the fields it read before a type error. The other two
 * parsers leave their fields empty or null.
 */
package com.altavel.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.entity.GdtEntity;
import com.altavel.adsdk.entity.HQEntity;
import com.altavel.adsdk.parser.AdParser;
import com.altavel.adsdk.parser.GdtParser;
import com.altavel.adsdk.parser.HQParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** AdParser, HQParser and GdtParser on good and broken responses. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * The nested ctrl, adext and videoext objects land on flat AdEntity fields; words holds JSON
     * texts as strings, and the second lacks w and c.
     */
    private static final String AD = "{'res':0,'msg':'','ad':{'adt':3,'adw':1280,'adh':720,'act':2,'clktype':1,"
            + "'title':'T','txt':'X','img':'i','lpg':'http://l/a.apk','dplink':'','html':'<b>h</b>',"
            + "'click':['c1','c2'],'imp':['i1'],"
            + "'ctrl':{'noadnum':7,'noadwait':3,'isdrop':1,'noplay':0,'isv2lpg':1,'denypkg':'d.p','dtimes':2},"
            + "'adext':{'st':1,'pkg':'com.p','downsucc':['ds'],'installsucc':['is'],'appactive':['aa'],'appname':'N'},"
            + "'videoext':{'vurl':'http://v/1.mp4','vmd5':'m','pt':{'5':['p5'],'9':'x'},"
            + "'vt':{'vs':['vs'],'vc':['vc'],'vi':['vi'],'vt':['vt'],'lpgclick':['lc'],'lpgclose':['lx']},"
            + "'words':['{\"s\":3,\"w\":\"Go\",\"c\":\"#FFF\"}','{\"s\":4}']}}}";

    @Test
    public void adParserReadsEveryPartOfAGoodResponse() {
        AdEntity ad = (AdEntity) new AdParser().parseInBackground(AD);
        assertEquals(0, ad.res);
        assertEquals(3, ad.adt);
        assertEquals(2, ad.act);
        assertEquals(1, ad.clktype);
        assertEquals("http://l/a.apk", ad.lpg);
        assertEquals(Arrays.asList("c1", "c2"), ad.click);
        assertEquals(Arrays.asList("i1"), ad.imp);
        assertEquals(7, ad.noadnum);
        assertEquals(3, ad.noadwait);
        // isdrop 1 sets isdrop, noplay 0 makes isaotuplay true, and isv2lpg 1 leaves isjump false.
        assertTrue(ad.isdrop && ad.isaotuplay && !ad.isjump);
        assertEquals("d.p", ad.denypkg);
        assertEquals(2, ad.dtimes);
        assertEquals("com.p", ad.pkg);
        assertEquals(Arrays.asList("ds"), ad.downsucc);
        assertEquals(Arrays.asList("is"), ad.installsucc);
        assertEquals(Arrays.asList("aa"), ad.appactive);
        assertEquals("N", ad.appname);
        assertEquals("http://v/1.mp4", ad.vurl);
        // pt keys become integers; a value that is no list, as in '9':'x', gives an empty list.
        assertEquals(Arrays.asList("p5"), ad.pt.get(5));
        assertEquals(Collections.emptyList(), ad.pt.get(9));
        assertEquals(Arrays.asList("vs"), ad.vs);
        // fvt is filled from the vt list inside vt.
        assertEquals(Arrays.asList("vt"), ad.fvt);
        assertEquals(Arrays.asList("lx"), ad.lpgclose);
        // Only the word with w and c is kept; the {"s":4} entry is dropped.
        assertEquals(1, ad.words.size());
    }

    @Test
    public void adParserOnBrokenResponses() {
        assertEquals(-1, ((AdEntity) new AdParser().parseInBackground(null)).res);
        assertEquals(-1, ((AdEntity) new AdParser().parseInBackground("<html>502</html>")).res);
        AdEntity nofill = (AdEntity) new AdParser().parseInBackground("{\"res\":1,\"msg\":\"no fill\"}");
        assertEquals(1, nofill.res);
        assertEquals("no fill", nofill.msg);
        // click is no list: parsing stops there, the failure cap read beforehand survives
        AdEntity cut = (AdEntity) new AdParser().parseInBackground(
                "{'res':0,'ad':{'title':'T','click':'c','lpg':'l','ctrl':{'noadnum':9,'noadwait':4}}}");
        assertEquals(0, cut.res);
        assertEquals("T", cut.title);
        // lpg is read after click, so it stays empty although the input gives 'l'.
        assertEquals("", cut.lpg);
        assertEquals(9, cut.noadnum);
        assertEquals(4, cut.noadwait);
    }

    @Test
    public void hqParserReadsHostsAndSurvivesBrokenText() {
        // Leading and trailing spaces around the JSON are accepted.
        HQEntity hq = (HQEntity) new HQParser().parseInBackground(" {\"ret\":0,\"hvapi\":\"http://v\",\"hxapi\":\"http://x\"} ");
        assertEquals("http://v", hq.getHvapi());
        assertEquals("http://x", hq.getHxapi());
        HQEntity broken = (HQEntity) new HQParser().parseInBackground("");
        // A failed parse may leave either null or an empty string.
        assertTrue(broken.getHvapi() == null || broken.getHvapi().isEmpty());
        assertTrue(broken.getHxapi() == null || broken.getHxapi().isEmpty());
    }

    @Test
    public void gdtParserReadsClickIdAndLinkAndSurvivesBrokenText() {
        GdtEntity gdt = (GdtEntity) new GdtParser().parseInBackground(
                "{\"ret\":0,\"data\":{\"dstlink\":\"http://d/a.apk?x=IT_CLK_PNT_DOWN_X\",\"clickid\":\"c-1\"}}");
        assertEquals("0", gdt.getRet());
        assertEquals("c-1", gdt.getClickid());
        assertEquals("http://d/a.apk?x=IT_CLK_PNT_DOWN_X", gdt.getDstlink(0));
        // getDstlink(1) puts -999 in place of the IT_CLK_PNT_DOWN_X token, while getDstlink(0)
        // leaves it as is.
        assertEquals("http://d/a.apk?x=-999", gdt.getDstlink(1));
        // A ret that is no number reads as "-1", while text that is not JSON leaves ret and
        // clickid as "".
        assertEquals("-1", ((GdtEntity) new GdtParser().parseInBackground("{\"ret\":\"no\"}")).getRet());
        GdtEntity broken = (GdtEntity) new GdtParser().parseInBackground("oops");
        assertEquals("", broken.getRet());
        assertEquals("", broken.getClickid());
    }
}
