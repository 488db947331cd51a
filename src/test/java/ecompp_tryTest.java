/*
 * Tests the ecompp_try applet by hosting it outside a browser: a host object supplies its
 * parameters and document base and records status text and document requests. Helpers build,
 * initialise, show and paint the applet, then feed it mouse, key and action events directly.
 * Assertions check its fields (the row list, the selected index, the scroll offset) and probe
 * pixels of an off-screen painting for known colours. The row helper derives each row's y from
 * basey and itemheight, so clicks and probes follow scrolling.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives ecompp_try as its host does (run under Xvfb). The host class hands the applet its PARAMs,
 * the shipped site/ folder as document base, and records showStatus and showDocument.
 */
public class ecompp_tryTest {
	/**
	 * RGB values without alpha, compared with pixels masked to 24 bits in ink; SYM and HIGH are
	 * the same value, so tests tell them apart only by where they probe.
	 */
	static final int SYM=0x000088, TXT=0xaa6666, HIGH=0x000088, GREY=0xdddddd;

	/**
	 * One object serves as both stub and context, so getAppletContext returns itself; showDocument
	 * and showStatus keep only the last call, for tests to assert on.
	 */
	static class host implements AppletStub, AppletContext {
		HashMap<String,String> params=new HashMap<String,String>();
		URL base, doc;
		String status, frame;
		public boolean isActive() { return true; }
		public URL getDocumentBase() { return base; }
		public URL getCodeBase() { return base; }
		public String getParameter(String name) { return params.get(name); }
		public AppletContext getAppletContext() { return this; }
		public void appletResize(int w, int h) {}
		public AudioClip getAudioClip(URL url) { return null; }
		public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
		public Applet getApplet(String name) { return null; }
		public Enumeration<Applet> getApplets() { return new Vector<Applet>().elements(); }
		/**
		 * Routes to the two-argument form with "_self", so frame is set on every request.
		 */
		public void showDocument(URL url) { showDocument(url, "_self"); }
		public void showDocument(URL url, String target) { doc=url; frame=target; }
		public void showStatus(String s) { status=s; }
		public void setStream(String key, InputStream s) {}
		public InputStream getStream(String key) { return null; }
		public Iterator<String> getStreamKeys() { return null; }
	}

	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	Frame frame;
	host h;

	/**
	 * Only shown() creates a frame; tests built with applet() or loaded() leave it null.
	 */
	@After public void close() {
		if (frame!=null) frame.dispose();
	}

	/** An applet on the shipped page, with the author's credit and the PARAMs kv. */
	ecompp_try applet(String... kv) throws Exception {
		ecompp_try a=new ecompp_try();
		h=new host();
		// Relative to the working directory, so tests must run where site/ exists; document base
		// and code base are both this folder.
		h.base=new File("site/").toURI().toURL();
		h.params.put("COPYRIGHT", "(c) Jane Example");
		for (int i=0;i<kv.length;i+=2) h.params.put(kv[i], kv[i+1]);
		a.setStub(h);
		a.setSize(400, 300);
		return a;
	}

	/** The same, initialised with its images loaded. */
	ecompp_try loaded(String... kv) throws Exception {
		ecompp_try a=applet(kv);
		a.init();
		// Waits on the tracker that init created, so later paints show images rather than the
		// loading state.
		a.mt.waitForAll();
		return a;
	}

	/** Shows the applet in a Frame and runs init on the event thread, as IcedTea-Web does. */
	ecompp_try shown(ecompp_try a) throws Exception {
		frame=new Frame();
		frame.setLayout(null);
		frame.add(a);
		frame.setSize(400, 300);
		frame.setVisible(true);
		// invokeAndWait blocks until init has finished on the event thread, so the test sees its
		// state afterwards.
		EventQueue.invokeAndWait(() -> a.init());
		return a;
	}

	static BufferedImage draw(ecompp_try a) {
		// Same size as the applet, and white-filled so unpainted pixels never match a probed
		// colour.
		BufferedImage img=new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g=img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 400, 300);
		a.paint(g);
		return img;
	}

	/** Whether any pixel in the rectangle from x0,y0 to x1,y1 has the colour rgb. */
	static boolean ink(Image img, int x0, int y0, int x1, int y1, int rgb) {
		BufferedImage b=(BufferedImage) img;
		// Both corners are inclusive; a rectangle outside 400x300 makes getRGB throw.
		for (int x=x0;x<=x1;x++) for (int y=y0;y<=y1;y++) if ((b.getRGB(x, y)&0xffffff)==rgb) return true;
		return false;
	}

	/** Whether row 0's title, right of the vertical line, has the colour rgb. */
	static boolean title(Image img, ecompp_try a, int rgb) {
		return ink(img, 40, row(a, 0)-10, 120, row(a, 0)+5, rgb);
	}

	/** The y of row n, inside the band that mouseDown counts for it. */
	static int row(ecompp_try a, int n) {
		// With basey 50 and itemheight 24, row 0 probes y 69 and row 1 y 93.
		return a.basey+a.itemheight*(n+1)-5;
	}

	static void click(ecompp_try a, int x, int y) {
		// The constructor leaves clickCount 0; mouseDown is called on the test thread, bypassing
		// the event queue.
		Event e=new Event(a, 0, Event.MOUSE_DOWN, x, y, 0, 0);
		e.clickCount=1;
		a.mouseDown(e, x, y);
	}

	static void key(ecompp_try a, int key, int mods) {
		a.keyDown(new Event(a, 0, Event.KEY_ACTION, 0, 0, key, mods), key);
	}

	static void press(ecompp_try a, Object target) {
		// The target tells action which control fired, the search button or the text box.
		a.action(new Event(target, Event.ACTION_EVENT, null), null);
	}

	static Object[] rows(ecompp_try a) {
		// foundidxv lists the element indexes of the visible rows, top first.
		return a.foundidxv.toArray();
	}

	@Test public void loadandshow() throws Exception {
		ecompp_try a=shown(applet("WELCOMEIMG", "blank.gif"));
		assertEquals(11, a.elemcount);
		// Eleven elements, with top-level rows 0, 1, 7 and 10; element 3 has tails 4 and 5.
		assertArrayEquals(new Object[]{0, 1, 7, 10}, rows(a));
		assertEquals(4, a.elem[3].tailidx[0]);
		assertEquals(5, a.elem[3].tailidx[1]);
		assertEquals(2, a.elem[3].tailcount);
		BufferedImage img=draw(a);
		// Painted before the images finish: loading text shows and no symbols yet.
		assertTrue("loading text", ink(img, 100, 130, 200, 150, TXT));
		assertFalse(ink(img, 15, 60, 25, 75, SYM));
		a.mt.waitForAll();
		// A separate tracker makes sure welcomeimg is loaded before the second paint.
		MediaTracker mt=new MediaTracker(a);
		mt.addImage(a.welcomeimg, 0);
		mt.waitForAll();
		img=draw(a);
		assertFalse("loading text gone", ink(img, 100, 130, 200, 150, TXT));
		assertTrue("welcome image", ink(img, 37, 52, 40, 55, GREY));
		// row 0 is a leaf: a box at x 15..21; row 1 a closed composite: a triangle at x 15..21
		assertTrue(ink(img, 15, row(a, 0)-5, 15, row(a, 0), SYM));
		assertFalse(ink(img, 16, row(a, 0)-5, 20, row(a, 0), SYM));
		assertTrue(ink(img, 16, row(a, 1)-10, 20, row(a, 1)-4, SYM));
		assertTrue("root title", title(img, a, TXT));
		File dir=tmp.getRoot();
		// Forty two-line entries, of which the applet keeps 39.
		Files.writeString(new File(dir, "stocgen.txt").toPath(), "1 \"e\" \"x.gif\"\nurl \"e.html\"\n".repeat(40));
		a=applet();
		// Set after applet() but before init, so init reads stocgen.txt from the temporary folder.
		h.base=dir.toURI().toURL();
		a.init();
		assertEquals("the first 39 entries", 39, a.foundidxv.size());
	}

	@Test public void notoc() throws Exception {
		ecompp_try a=applet();
		h.params.remove("COPYRIGHT");
		a.init();
		assertEquals(0, a.elemcount);
		a=applet("TXTFILE", "missing.txt");
		a.init();
		// A missing TXTFILE is reported through showStatus and leaves an empty list.
		assertEquals("no txt", h.status);
		assertEquals(0, a.elemcount);
		assertEquals(0, a.foundidxv.size());
	}

	@Test public void expand() throws Exception {
		ecompp_try a=loaded();
		// x 20 hits the symbol column (15 to 21), toggling element 1 rather than selecting it.
		click(a, 20, row(a, 1));
		assertTrue(a.elem[1].tailopen);
		// Opening element 1 leaves only it and its children 2, 3 and 6, so row 0 now shows element
		// 1 with an open triangle.
		assertArrayEquals(new Object[]{1, 2, 3, 6}, rows(a));
		assertTrue("open triangle", ink(draw(a), 12, row(a, 0)-3, 14, row(a, 0)-3, SYM));
	}

	@Test public void collapse() throws Exception {
		ecompp_try a=loaded();
		click(a, 20, row(a, 1));
		click(a, 20, row(a, 2));
		// Row 2 is element 3, which opens onto its tails 4 and 5.
		assertArrayEquals(new Object[]{1, 3, 4, 5}, rows(a));
		click(a, 20, row(a, 0));
		assertArrayEquals(new Object[]{0, 1, 7, 10}, rows(a));
		// Closing the parent also closes element 3 and hides its tails.
		assertFalse(a.elem[3].tailopen);
		assertFalse(a.elem[4].visible);
	}

	@Test public void select() throws Exception {
		ecompp_try a=loaded();
		click(a, 20, row(a, 0));
		assertEquals(0, a.clickidx);
		BufferedImage img=draw(a);
		assertTrue("highlighted title", title(img, a, HIGH));
		assertFalse(title(img, a, TXT));
		assertTrue("its image", ink(img, 37, 52, 40, 55, GREY));
	}

	@Test public void open() throws Exception {
		// The row-less point 200,200 opens the selected element's URL, sent to the TARGETFRAME
		// frame.
		ecompp_try a=loaded("TARGETFRAME", "main");
		click(a, 200, 200);
		assertNull("nothing selected", h.doc);
		// Row 3 of the top level is element 10.
		click(a, 20, row(a, 3));
		click(a, 200, 200);
		assertEquals(new URL(h.base, "doc.html#about"), h.doc);
		assertEquals("main", h.frame);
	}

	@Test public void malformedurl() throws Exception {
		File dir=tmp.getRoot();
		Files.writeString(new File(dir, "stocgen.txt").toPath(),
			"1 \"a\" \"x.gif\"\nurl \"a.html\"\n1 \"b\" \"x.gif\"\nurl \"xyz:bad\"\n1 \"c\" \"x.gif\"\nurl \"c.html\"\n");
		ecompp_try a=applet();
		h.base=dir.toURI().toURL();
		a.init();
		// The "xyz:bad" entry keeps its place but gets no URL; the next entry is unaffected.
		assertNull(a.elem[1].url);
		click(a, 20, row(a, 2));
		click(a, 200, 200);
		assertEquals(new URL(h.base, "c.html"), h.doc);
	}

	@Test public void find() throws Exception {
		ecompp_try a=loaded();
		a.textbox.setText("FIND");
		press(a, a.searchbutton);
		assertTrue(a.foundstrindex>0);
		// The match leaves elements 1, 3 and 5, so row 2 is element 5.
		assertArrayEquals(new Object[]{1, 3, 5}, rows(a));
		click(a, 20, row(a, 2));
		assertEquals(5, a.clickidx);
		click(a, 200, 200);
		assertEquals(new URL(h.base, "doc.html#finding"), h.doc);
		a.textbox.setText("");
		// Enter in the text box searches too; empty text lists all eleven.
		press(a, a.textbox);
		assertEquals(11, a.foundidxv.size());
		a.textbox.setText("zzz");
		press(a, a.textbox);
		assertEquals("no match, no rows", 0, a.foundidxv.size());
	}

	@Test public void reset() throws Exception {
		ecompp_try a=loaded("BASEY", "60");
		a.textbox.setText("keys");
		press(a, a.searchbutton);
		click(a, 20, row(a, 1));
		key(a, Event.DOWN, 0);
		press(a, a.resetbutton);
		assertArrayEquals(new Object[]{0, 1, 7, 10}, rows(a));
		assertEquals(-1, a.clickidx);
		assertEquals(0, a.foundstrindex);
		assertEquals("", a.textbox.getText());
		// Reset restores basey to the BASEY parameter, not to the scrolled value.
		assertEquals(60, a.basey);
	}

	@Test public void keys() throws Exception {
		ecompp_try a=loaded();
		key(a, Event.END, 0);
		assertEquals(11, a.foundidxv.size());
		key(a, Event.PGDN, 0);
		// From basey 50, Page Down gives -50; Page Up and then Up reach 100.
		assertEquals(-50, a.basey);
		key(a, Event.PGUP, 0);
		key(a, Event.UP, 0);
		assertEquals(100, a.basey);
		key(a, Event.DOWN, 0);
		key(a, Event.PGDN, Event.CTRL_MASK);
		// the last of 11 rows, at basey+24*11, ends above the bottom (300)
		assertEquals(300-24*12, a.basey);
		key(a, Event.PGUP, Event.CTRL_MASK);
		assertEquals(50, a.basey);
		click(a, 20, row(a, 4));
		key(a, Event.RIGHT, 0);
		key(a, Event.RIGHT, 0);
		key(a, Event.RIGHT, 0);
		// Starting at element 4, three Right presses end at 6.
		assertEquals("stops before a composite", 6, a.clickidx);
		key(a, Event.LEFT, 0);
		assertEquals(5, a.clickidx);
		a.textbox.setText("keys");
		press(a, a.searchbutton);
		key(a, Event.DOWN, 0);
		key(a, Event.HOME, 0);
		// Home clears the search, selection and scroll as the reset button does.
		assertArrayEquals(new Object[]{0, 1, 7, 10}, rows(a));
		assertEquals(0, a.foundstrindex);
		assertEquals(-1, a.clickidx);
		assertEquals(50, a.basey);
	}

	@Test public void hover() throws Exception {
		ecompp_try a=shown(applet());
		a.mt.waitForAll();
		// start launches the thread that repaints offscreen; the sleep gives it time to draw the
		// hover highlight.
		a.start();
		a.mouseMove(new Event(a, 0, Event.MOUSE_MOVE, 20, row(a, 0), 0, 0), 20, row(a, 0));
		Thread.sleep(500);
		boolean[] lit=new boolean[1];
		// Read on the event thread so the probe does not race painting.
		EventQueue.invokeAndWait(() -> lit[0]=title(a.offscreen, a, HIGH));
		assertTrue(lit[0]);
		// without its peer the applet posts no more repaints, so Thread.stop can't cut into the event queue
		frame.dispose();
		Thread.sleep(200);
		Thread t=a.thread;
		a.stop();
		t.join(1000);
		// join with a timeout, then isAlive, shows stop ended the thread.
		assertFalse(t.isAlive());
	}

	@Test public void nobuttons() throws Exception {
		ecompp_try a=loaded("KEEPBUTTONS", "no");
		// KEEPBUTTONS "no" adds no controls, so no text box exists.
		assertEquals(0, a.getComponentCount());
		assertNull(a.textbox);
		BufferedImage img=draw(a);
		assertTrue("vertical line from the top", ink(img, 35, 5, 35, 5, SYM));
		// Without buttons the vertical line starts at y 5 and no horizontal line is drawn at y 50.
		assertFalse("no top line", ink(img, 100, 50, 100, 50, SYM));
	}

	@Test public void rowsalignafterscroll() throws Exception {
		// ITEMHEIGHT 20: after End and Down (basey 0) row 2 lies exactly at the top line
		ecompp_try a=loaded("ITEMHEIGHT", "20");
		key(a, Event.END, 0);
		key(a, Event.DOWN, 0);
		// Symbols for row 3 must lie in the band row(a, 3) gives, the same one that clicks use.
		assertTrue("row 3 drawn where clicks find it", ink(draw(a), 15, row(a, 3)-9, 33, row(a, 3)+5, SYM));
	}
}
