package cn.fensadex.farm;

import cn.fensadex.common.TemplateEngine;
import cn.fensadex.common.TemplateLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The template engine of the pages: it reads each template as AndroidApp.resolveFile finds it.
 */
class FileTemplateEngine extends TemplateEngine implements TemplateLoader {

	FileTemplateEngine() {
		setLoader(this);
	}

	@Override
	public String load(String file) throws IOException {
		InputStream input = new FileInputStream(AndroidApp.resolveFile(file, true));
		try {
			return AndroidApp.readStream(input, "utf-8");
		} finally {
			input.close();
		}
	}

}
