package cn.quavilix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class MarketCatalogueTest extends WebappTestBase {

	/** Endpoint, its file in resourceapps for the PC, the market's URL it relays for the phone. */
	private static final String[][] CATALOGUES = {
			{ "appchinaapplist?cataid=7", "7.json", "api.appchina.com/co/quavilix/apps.json?categoryId=7&sort=rating&start=0&size=20" },
			{ "appchinaapplist?subjectid=8", "8.json", "api.appchina.com/co/quavilix/recommend.json?id=8" },
			{ "appchinagamedir", "nduo_game.json", "www.vendor-site.example/apps/appchinagamedir.txt" },
			{ "appchinasoftdir", "nduo_app.json", "www.vendor-site.example/apps/appchinasoftdir.txt" },
			{ "appchinasubject", "nduo_subject.json", "api.appchina.com/co/quavilix/category.json?type=recommend" },
			{ "eoeapplist?cataid=7", "eoe_app_7.json", "api.eoemarket.com/index.php?s=quavilix/categoryapps/cid/7" },
			{ "eoeapplist?subjectid=8", "eoe_subject_8.json", "api.eoemarket.com/index.php?s=quavilix/subjectsapps/pid/8" },
			{ "eoegamedir", "eoe_game.json", "api.eoemarket.com/index.php?s=quavilix/categories/cid/2" },
			{ "eoegamenewupdate", "eoe_game_newupdate.json", "api.eoemarket.com/index.php?s=quavilix/latest/cid/2/" },
			{ "eoegamerecommend", "eoe_game_recommend.json", "api.eoemarket.com/index.php?s=quavilix/recommend/cid/2/" },
			{ "eoegametop", "eoe_game_top.json", "api.eoemarket.com/index.php?s=quavilix/top/cid/2/" },
			{ "eoesoftdir", "eoe_app.json", "api.eoemarket.com/index.php?s=quavilix/categories/cid/1" },
			{ "eoesoftnewupdate", "eoe_app_newupdate.json", "api.eoemarket.com/index.php?s=quavilix/latest/cid/1/" },
			{ "eoesoftrecommend", "eoe_app_recommend.json", "api.eoemarket.com/index.php?s=quavilix/recommend/cid/1" },
			{ "eoesofttop", "eoe_app_top.json", "api.eoemarket.com/index.php?s=quavilix/top/cid/1" },
			{ "eoesubject", "eoe_subject.json", "api.eoemarket.com/index.php?s=quavilix/subjects/" },
			{ "nduoapplist?cataid=7", "nd_app_7.json", "nduoa.com/cooperate/apks/cid/7?start=1&size=30" },
			{ "nduoapplist?subjectid=8", "nd_subject_8.json", "nduoa.com/cooperate/specialApks/id/8/sort/1/star/1/size/30" },
			{ "nduogamedir", "nd_game.json", "nduoa.com/cooperate/category/game" },
			{ "nduogamenewupdate", "nd_game_newupdate.json", "nduoa.com/cooperate/apks/cid/82/sort/1/start/1/size/30" },
			{ "nduogamerecommend", "nd_game_recommend.json", "nduoa.com/cooperate/recommend/cid/82/start/1/size/30" },
			{ "nduogametop", "nd_game_top.json", "nduoa.com/cooperate/apks/cid/82/sort/2/start/1/size/30" },
			{ "nduosoftdir", "nd_app.json", "nduoa.com/cooperate/category/app" },
			{ "nduosoftnewupdate", "nd_app_newupdate.json", "nduoa.com/cooperate/apks/cid/83/sort/1/start/1/size/30" },
			{ "nduosoftrecommend", "nd_app_recommend.json", "nduoa.com/cooperate/recommend/cid/83/start/1/size/30" },
			{ "nduosofttop", "nd_app_top.json", "nduoa.com/cooperate/apks/cid/83/sort/2/start/1/size/30" },
			{ "nduosubjecthot", "nd_subject.json", "nduoa.com/cooperate/special" },
			{ "nduosubjectnew", "nd_subject.json", "nduoa.com/cooperate/special" } };

	/** The market stand-in's file for a URL (README). */
	private static File market(String url) {
		// Every character other than letters, digits, dot and hyphen becomes _, so
		// nduoa.com/cooperate/special maps to nduoa.com_cooperate_special.
		return new File(MARKET, url.replaceAll("[^A-Za-z0-9.-]", "_"));
	}

	/** The file in resourceapps that the webapp's background cache wrote with this text. */
	private static File cacheHolding(String text) throws Exception {
		// The cache is written in the background, so this polls up to 100 times, 50 ms apart.
		// listFiles gives null while the folder does not exist.
		for (int i = 0; i < 100; i++) {
			File[] files = RESOURCES.listFiles((dir, name) -> name.endsWith(".json"));
			for (File file : files == null ? new File[0] : files) {
				if (text.equals(FileUtils.readFileToString(file, "UTF-8"))) {
					return file;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not cached: " + text);
	}

	@Test
	public void cataloguesAnswerThePcFromFilesAndThePhoneFromCacheOrMarket() throws Exception {
		for (String[] row : CATALOGUES) {
			String path = row[0];
			// Both folders are cleared for every row, so a file left by an earlier row cannot
			// answer this one.
			FileUtils.deleteDirectory(RESOURCES);
			FileUtils.cleanDirectory(MARKET);
			String local = "{\"file\":\"" + row[1] + "\"}";
			write(new File(RESOURCES, row[1]), local);
			// The PC gets the file's text unchanged.
			assertEquals(path, local, pc(path));

			// With no market file and no cache, the phone gets some JSON object; it is kept to
			// compare against later.
			String fallback = phone(path);
			assertTrue(path + " " + fallback, fallback.startsWith("{\""));

			String answer = "{\"market\":\"" + row[2] + "\",\"text\":\"中文\"}";
			// The Chinese text checks that the relay and cache keep UTF-8 intact.
			write(market(row[2]), answer);
			assertEquals(path, answer, phone(path));
			File cache = cacheHolding(answer);
			// With the market file gone, the next phone answer can only come from the cache.
			market(row[2]).delete();
			assertEquals(path, answer, phone(path));

			// A cache holding just "{ }" is not used, and the phone falls back to the same answer
			// as before.
			write(cache, "{ }");
			assertEquals(path, fallback, phone(path));
		}
	}

	@Test
	public void searchesRelayTheKeywordAndCacheNothing() throws Exception {
		// With no keyword, both searches are expected at the same default-keyword URL.
		String[][] searches = {
				{ "nduoappsearch?keyword=abc&fw=1", "nduoa.com/cooperate/search?q=abc&page=1" },
				{ "eoeappsearch?keyword=abc&fw=1", "api.eoemarket.com/index.php?s=quavilix/search/page/1/maxsize/30/q/abc" },
				{ "nduoappsearch", "nduoa.com/cooperate/search?q=安豆苗&page=1" },
				{ "eoeappsearch", "nduoa.com/cooperate/search?q=安豆苗&page=1" } };
		for (String[] search : searches) {
			String answer = "{\"found\":\"" + search[1] + "\"}";
			write(market(search[1]), answer);
			assertEquals(search[0], answer, phone(search[0]));
			market(search[1]).delete();
			String fallback = phone(search[0]);
			// When the market has nothing, a search falls back to an object beginning with a mata
			// key.
			assertTrue(fallback, fallback.startsWith("{\"mata\""));
		}
		// No search has written anything into resourceapps.
		assertFalse(RESOURCES.exists());
	}

	@Test
	public void goTopListsComeFromTheJettyFolderOrTheVendor() throws Exception {
		for (String name : new String[] { "goapp", "gotheme", "gowallpaper" }) {
			// For example, "goapp".substring(2) is "app", giving gotopapplist.
			String path = "gotop" + name.substring(2) + "list";
			File local = new File(SDCARD, "jetty/webapps/apps/go/" + name + ".json");
			File vendor = market("www.vendor.example/apps/go/" + name + ".txt");
			write(vendor, "{\"vendor\":\"" + name + "\"}");
			// With no local file, the phone gets the vendor's text.
			assertEquals(path, "{\"vendor\":\"" + name + "\"}", phone(path));
			vendor.delete();
			// Once the vendor file is gone and no local file exists, the PC gets a
			// connection-error marker.
			assertEquals(path, "{\"cata\": [{\"conn_exception\": true}]}", pc(path));
			write(local, "{\"go\":\"" + name + "\"}");
			// After the file in the jetty folder exists, both PC and phone are answered from it.
			assertEquals(path, "{\"go\":\"" + name + "\"}", pc(path));
			assertEquals(path, "{\"go\":\"" + name + "\"}", phone(path));
		}
	}

	/** Answers the proxied request on this connection with this body. */
	private static void answer(Socket socket, String body) throws Exception {
		// Reads and discards the request head up to its blank line, answers with an HTTP/1.0 200
		// response sized by Content-Length, and closes the socket when done.
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			while (!in.readLine().isEmpty()) {
				// the request's head
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + bytes.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().write(bytes);
		}
	}

	@Test
	public void listsOfTwoIdsAskedAtOnceAreEachCachedUnderTheirOwnId() throws Exception {
		// A bare socket on a free port replaces MarketStandIn as the proxy, so the test decides
		// when each fetch is answered; @Before sets the port back for the next test.
		try (ServerSocket market = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + market.getLocalPort());
			for (String list : new String[] { "appchinaapplist", "eoeapplist", "nduoapplist" }) {
				FileUtils.deleteDirectory(RESOURCES);
				FutureTask<String> first = new FutureTask<String>(() -> phone(list + "?cataid=1"));
				new Thread(first).start();
				// The first list's fetch is accepted but left unanswered while the second request
				// runs.
				Socket firstFetch = market.accept();
				FutureTask<String> second = new FutureTask<String>(() -> phone(list + "?cataid=2"));
				new Thread(second).start();
				answer(market.accept(), "{\"second\":2}");
				assertEquals(list, "{\"second\":2}", second.get());
				// the first market answer comes only after the second list is sent
				answer(firstFetch, "{\"first\":1}");
				assertEquals(list, "{\"first\":1}", first.get());
				// Cache files end in -<cataid>.json: -1 for the first list, -2 for the second.
				assertTrue(list, cacheHolding("{\"first\":1}").getName().endsWith("-1.json"));
				assertTrue(list, cacheHolding("{\"second\":2}").getName().endsWith("-2.json"));
			}
		}
	}

	@Test
	public void appListsRefuseAnIdLeadingOutOfResourceapps() throws Exception {
		// A JSON file sits in quavilix, outside resourceapps, as the target of the traversal.
		write(new File(SDCARD, "quavilix/x.json"), "{\"outside\":1}");
		for (String path : new String[] { "nduoapplist?cataid=", "eoeapplist?cataid=", "eoeapplist?subjectid=" }) {
			for (String host : new String[] { "127.0.0.1", "localhost" }) {
				// For both PC and phone, an id of ../../../x must not give a 200 answer.
				assertNotEquals(host + path, 200, open(host, path + "../../../x").getResponseCode());
			}
		}
	}
}
