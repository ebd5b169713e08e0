/*
 * Checks TemplateEngine by rendering templates served from an in-memory map and comparing the
 * output with expected strings. Each render stores the template under "t" and renders that name,
 * so included templates are other keys of the same map. The default time zone is set to UTC once
 * so that date filters give fixed text.
 */
package cn.fensadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class TemplateEngineTest {

	private final HashMap<String, String> files = new HashMap<>();
	private final TemplateEngine engine = new TemplateEngine();

	/**
	 * Runs once before the tests. 90061 seconds is one day, one hour, one minute and one second
	 * after the epoch, hence the 01:01:01 time in the expected text.
	 */
	@BeforeClass
	public static void utc() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	private String render(String template, String json) {
		// The loader reads the map live, so files put before or after this call are all visible.
		engine.setLoader(files::get);
		files.put("t", template);
		return engine.render("t", json);
	}

	// pairs: template, expected, template, expected...
	private void check(String json, String... pairs) {
		for ( int i = 0; i < pairs.length; i += 2 ) {
			// The template itself is the assertion message, so a failure names its case.
			assertEquals(pairs[i], pairs[i + 1], render(pairs[i], json));
		}
	}

	/**
	 * A missing path renders empty, and braces holding a space or nothing stay literal. Quoted and
	 * numeric literals print themselves, and an unknown filter name prints as its own text.
	 */
	@Test
	public void placeholders() {
		check("{name:'Ann',user:{city:'Oslo'},n:3,f:2.5,v:1}",
			"Hi {name} of {user.city}{missing}{user.none.x}!", "Hi Ann of Oslo!",
			"a { color: red } {} {'x y'}{3}/{2.5}/{n}/{f}", "a { color: red } {} x y3/2.5/3/2.5",
			"{v|equalif,1,'one','other'}", "one",
			"{name|uppercase|equalif,'ANN','y','n'}", "y",
			"{name|nosuch}", "nosuch");
	}

	/**
	 * Object items hide the outer name, while the non-object item 5 leaves the outer model in
	 * scope, giving (top). An include of a failing template, or one without a name, adds nothing.
	 */
	@Test
	public void blocks() {
		files.put("inc", "[{name}]");
		files.put("bad", "</tpl:if>");
		check("{name:'top',items:[{t:'a'},{t:'b'},5],user:{name:'u'}}",
			"<tpl:loop name=\"items\">({t}{name})</tpl:loop>", "(a)(b)(top)",
			"<tpl:navigate name=\"user\">{name}</tpl:navigate>{name}", "utop",
			"<tpl:include name=\"inc\"/><tpl:include name=\"bad\"/>!", "[top]!",
			"<tpl:var name=\"x\">a{name}</tpl:var>({x})", "(atop)",
			"<tpl:loop name=\"items\" >{t}</tpl:loop><tpl:include name=\"inc\" />!", "ab[top]!",
			"<tpl:loop name=items>{t}</tpl:loop><tpl:navigate name=user>{name}</tpl:navigate>", "abu",
			"<tpl:include name=\"inc\"/><tpl:include>!", "[top]!");
		String branches = "<tpl:if name=\"a\">A<tpl:elseif name=\"b\">B<tpl:else>C</tpl:if>.";
		assertEquals("A.", render(branches, "{a:1,b:1}"));
		assertEquals("B.", render(branches, "{a:0,b:true}"));
		// The string 'false' counts as not truthy, as does ''.
		assertEquals("C.", render(branches, "{a:'',b:'false'}"));
		assertEquals("U", render("<tpl:unless name=\"a\">U<tpl:else>E</tpl:unless>", "{a:0}"));
	}

	/**
	 * Mismatched closing tags, a second else, a self-closed if and a model that is not JSON all
	 * make render answer null.
	 */
	@Test
	public void failures() {
		assertNull(render("<tpl:loop name=\"a\">x</tpl:if>", "{}"));
		assertNull(render("<tpl:if name=\"a\">1<tpl:else>2<tpl:else>3</tpl:if>", "{}"));
		assertNull(render("<tpl:if name=\"a\"/>", "{}"));
		assertNull(render("{a}", "not json"));
	}

	@Test
	public void filters() {
		check("{s:'Hello',e:'',n:3,f:2.5,t:90061,d:'1970-01-02 01:01',x:'a\\nb',"
				+ "h:'<a href=\"x\">&\\'</a>',u:'a b&c'}",
			"{s|uppercase}{s|lowercase}", "HELLOhello",
			"{t|longdate}/{t|shortdate}/{t|dateof}/{t|timeof}", "1970-01-02 01:01:01/1970-01-02 01:01/1970-01-02/01:01",
			"{t|int2date}/{t|int2date,'yyyy/MM'}/{d|date2int}", "1970-01-02/1970/01/90060",
			"{1023|bytesize}/{1536|bytesize}/{3145728|bytesize}", "1023B/1.50K/3.00M",
			"{2.7|intval}{'abc'|intval}{'2.50'|valueof}", "202.5",
			"{5|laterof,9,7}", "9",
			"{x|nl2br}", "a<br/>b",
			"{e|emptyif,'-'}{s|emptyif,'-'}", "-Hello",
			"{n|moreif,2,'big'}{n|lessif,2,'small','ok'}", "bigok",
			"{s|numberif,'num','text'}{n|oddif,'odd','even'}{n|evenif,'even','odd'}", "textoddodd",
			"{t|later,'future','past'}{e|unless,'none'}{e|iif,'yes','no'}", "pastnoneno",
			"{f|format,'%.2f'}{n|format,'%03d'}{s|format,'[%s]'}", "2.50003[Hello]",
			"{e|firstof,s}{s|lastof,e,'z',e}", "Helloz",
			"{n|incof}{n|valueinc,10}{n|valueinc}", "4134",
			"{s|substr,1,3}{s|left,2}{s|right,3}{s|first}", "ellHelloH",
			"{s|trimwidth,4}{s|trimwidth,5}", "H...Hello",
			"{t|smartdate}", "1970-01-02",
			"{255|hexof}{2.1|ceil}{2.5|round}", "ff33",
			"{h|htmlencode}", "&lt;a href=&quot;x&quot;&gt;&amp;&#39;&lt;/a&gt;",
			"{u|urlencode}", "a+b%26c");
	}

	/**
	 * a&b gives true only when both sides are truthy; z=0 makes it false.
	 */
	@Test
	public void operatorsTakeBothOperands() {
		check("{a:7,b:3,c:2,z:0}",
			"{a+b}/{a*b}/{a%b}/{a-b}/{a&b}/{a&z}", "10/21/1/4/true/false",
			"{a+b|format,\"%05d\"}/{a+b+c}", "00010/12");
	}
}
