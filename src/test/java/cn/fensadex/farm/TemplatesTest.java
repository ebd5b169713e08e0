/*
 * Renders farm templates through the app's render call: one template uses a filter, a loop, an
 * if/else and an include together with JSON data, while bad JSON or a loop closed by the wrong tag
 * answers null.
 */
package cn.fensadex.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.fensadex.common.AppConfig;

import java.io.File;

import org.junit.Test;

public class TemplatesTest extends AppTestBase {

	@Test
	public void pageRendersAFarmTemplateWithItsData() throws Exception {
		write(new File(AppConfig.farmDir, "tpl/list.tpl"), "<h1>{title|uppercase}</h1>"
				+ "<tpl:loop name=\"items\"><li>{name|left,3}</li></tpl:loop>"
				+ "<tpl:if name=\"more\">more<tpl:else>done</tpl:if>"
				+ "<tpl:include name=\"tpl/foot.tpl\"/></p>");
		write(new File(AppConfig.farmDir, "tpl/foot.tpl"), "<i>{title}</i>");
		String json = "{\"title\":\"crops\",\"more\":0,\"items\":[{\"name\":\"wheat\"},{\"name\":\"rice\"}]}";
		// left,3 keeps three characters (wheat → whe); more is 0, so the else branch prints
		// "done"; the included footer sees the same data, giving <i>crops</i>.
		assertEquals("<h1>CROPS</h1><li>whe</li><li>ric</li>done<i>crops</i></p>", bridge("app", "render", "tpl/list.tpl", json));
		assertNull(bridge("app", "render", "tpl/list.tpl", "not json"));
		write(new File(AppConfig.farmDir, "tpl/bad.tpl"), "<tpl:loop name=\"items\">x</tpl:if>");
		assertNull(bridge("app", "render", "tpl/bad.tpl", json));
	}
}
