/*
 * Checks the httpRequest bridge command, whose answer reaches the page as app.onresult(code,
 * value). It covers GETs and the response cache, form and multipart POSTs, base64 answers and
 * failures. recorder() starts a JDK HttpServer on a free local port that copies each request into
 * got, and stopRecorder shuts it down after each test.
 */
package cn.fensadex.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.fensadex.common.AppConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class HttpRequestTest extends AppTestBase {

	/** A one-off server on 127.0.0.1 that keeps what it received (method, content type, body, address) and answers "got". */
	private HttpServer recorder;
	/**
	 * got[0] holds the method, [1] the Content-Type, [2] the body as UTF-8 and [3] the path with
	 * its query; they are written on the server's thread and read after awaitResult returns.
	 */
	private final String[] got = new String[4];

	private String recorder() throws Exception {
		recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", x -> {
			got[0] = x.getRequestMethod();
			got[1] = x.getRequestHeaders().getFirst("Content-Type");
			got[2] = new String(x.getRequestBody().readAllBytes(), "utf-8");
			got[3] = x.getRequestURI().toString();
			x.sendResponseHeaders(200, 3);
			x.getResponseBody().write("got".getBytes());
			x.close();
		});
		recorder.start();
		return "http://127.0.0.1:" + recorder.getAddress().getPort() + "/";
	}

	@After
	public void stopRecorder() {
		if (recorder != null) recorder.stop(0);
	}

	@Test
	public void getAnswersAServerFileAndASecondGetComesFromTheCache() throws Exception {
		File file = write(new File(WWW, "http/get.txt"), "first");
		// httpRequest answers "void" at once and the body comes later. After the file changes, an
		// empty third argument or "true" still reads the cached "first", while "false" and
		// {"cache_time": 0} fetch the file fresh.
		assertEquals("void", bridge("app", "httpRequest", "1", SERVER + "http/get.txt", ""));
		assertEquals("first", awaitResult(1));
		write(file, "changed");
		bridge("app", "httpRequest", "2", SERVER + "http/get.txt", "");
		assertEquals("first", awaitResult(2));
		bridge("app", "httpRequest", "8", SERVER + "http/get.txt", "false");
		assertEquals("changed", awaitResult(8));
		bridge("app", "httpRequest", "9", SERVER + "http/get.txt", "true");
		assertEquals("first", awaitResult(9));
		bridge("app", "httpRequest", "3", SERVER + "http/get.txt", "{\"cache_time\": 0}");
		assertEquals("changed", awaitResult(3));
	}

	@Test
	public void aPostSendsItsParameters() throws Exception {
		// A key=value string makes a form POST, and the space in a value reaches the server as
		// '+'.
		bridge("app", "httpRequest", "5", recorder() + "post", "name=Ann Lee&age=7");
		assertEquals("got", awaitResult(5));
		assertEquals("POST", got[0]);
		assertEquals("application/x-www-form-urlencoded", got[1]);
		assertEquals("name=Ann+Lee&age=7", got[2]);
	}

	@Test
	public void aMultipartPostUploadsAFarmFile() throws Exception {
		write(new File(AppConfig.farmDir, "up/note.txt"), "note body");
		String url = recorder() + "upload";
		// A fourth argument of field=path, with the path relative to AppConfig.farmDir, makes the
		// request multipart; the part takes its name from the field and its filename from the last
		// path segment.
		bridge("app", "httpRequest", "6", url, "{\"kind\": \"note\"}", "file=up/note.txt");
		assertEquals("got", awaitResult(6));
		assertTrue(got[1].startsWith("multipart/form-data; boundary="));
		assertTrue(got[2].contains("name=\"kind\"\r\n\r\nnote\r\n"));
		assertTrue(got[2].contains("name=\"file\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nnote body\r\n"));
		write(new File(AppConfig.farmDir, "up/other.txt"), "other body");
		// got[2] is cleared so that the check below reads only the second upload, which proves the
		// new file is sent.
		got[2] = null;
		bridge("app", "httpRequest", "16", url, "{\"kind\": \"note\"}", "file=up/other.txt");
		assertEquals("got", awaitResult(16));
		assertTrue(got[2].contains("filename=\"other.txt\""));
	}

	@Test
	public void aBase64AnswerStillSendsItsParametersAndQuery() throws Exception {
		bridge("app", "httpRequest", "10", recorder() + "post?farm=north", "{\"charset\": \"base64\", \"name\": \"Ann\"}");
		// The answer comes back base64-encoded, with its trailing newline written in the script as
		// backslash-n. charset is not posted as a field, and the query stays on the path.
		assertEquals("Z290\\n", awaitResult(10));
		assertEquals("name=Ann", got[2]);
		assertEquals("/post?farm=north", got[3]);
	}

	@Test
	public void aBrokenAnswerIsNotKeptInTheCache() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/broken";
			new Thread(() -> {
				// The first connection gets a 5-byte chunk with no final zero chunk, so its body
				// is cut short; the second gets a whole 11-byte chunk and the end marker.
				for (String body : new String[] {"5\r\nhello\r\n", "b\r\nhello world\r\n0\r\n\r\n"}) {
					try (Socket s = server.accept()) {
						s.getInputStream().read(new byte[4096]);
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + body).getBytes());
					} catch (Exception e) { /* the test fails on the answers */ }
				}
			}).start();
			// The cut-short answer gives false and must not be cached, or the second request would
			// not reach the server.
			bridge("app", "httpRequest", "11", url, "");
			assertEquals("false", awaitResult(11));
			bridge("app", "httpRequest", "12", url, "");
			assertEquals("hello world", awaitResult(12));
		}
	}

	@Test
	public void aMultipartPostSendsKeyValueParamsAsItsFields() throws Exception {
		write(new File(AppConfig.farmDir, "Pictures/field.jpg"), "jpeg");
		bridge("app", "httpRequest", "4", recorder() + "upload", "note=north field&rows=12", "photo=Pictures/field.jpg");
		assertEquals("got", awaitResult(4));
		assertTrue(got[2].contains("name=\"note\"\r\n\r\nnorth field\r\n") && got[2].contains("name=\"rows\"\r\n\r\n12\r\n"));
		// The photo part carries a filename and is not also sent as a plain field.
		assertTrue(got[2].contains("name=\"photo\"; filename=\"field.jpg\"") && !got[2].contains("name=\"photo\"\r\n"));
	}

	@Test
	public void aMissingAddressAnswersFalse() throws Exception {
		bridge("app", "httpRequest", "7", SERVER + "http/none.txt", "");
		assertEquals("false", awaitResult(7));
	}
}
