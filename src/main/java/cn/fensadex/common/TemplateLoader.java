package cn.fensadex.common;

import java.io.IOException;

// Gives the source of the template named file.
public interface TemplateLoader {

	String load(String file) throws IOException;

}
