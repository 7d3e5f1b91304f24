/*
 * Drives the equidyn1 program through its window and through the applet lifecycle, checking how
 * entries are read back, the four counts, the drawn curves and the reticle. Setup calls main,
 * keeps the displayable frame and its first component as the program, then waits until paint has
 * cleared the redraw flag. Button presses and mouse events are dispatched on the event thread, and
 * the tests then poll there, so assertions read state that paint has settled. The parametres test
 * instead feeds page parameters to init through a stub.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs under a display (xvfb-run): main opens the window and its first paint runs the draws.
public class equidyn1Test {

	Frame F;
	equidyn1 A;

	@Before
	public void ouvrir() throws Exception {
		equidyn1.main(new String[0]);
		// Frames from earlier tests were disposed and are no longer displayable, so only the one
		// main just opened is kept.
		for (Frame f : Frame.getFrames()) {
			if (f.isDisplayable()) {F = f; A = (equidyn1) f.getComponent(0);}
		}
		attendre();
	}

	@After
	public void finir() {
		F.dispose();
	}

	// waits until paint has run the draws asked for (retrace back to false)
	private void attendre() throws Exception {
		attendre(() -> !A.D.retrace);
	}

	// waits until paint, on the event thread, has brought about fait
	private void attendre(BooleanSupplier fait) throws Exception {
		// A one-slot array lets the lambda run on the event thread hand its result back.
		final boolean[] fini = new boolean[1];
		// At most 1000 polls of 10 ms each, about ten seconds, before the assertion fails.
		for (int i = 0; i < 1000 && !fini[0]; i++) {
			Thread.sleep(10);
			EventQueue.invokeAndWait(() -> fini[0] = fait.getAsBoolean());
		}
		assertTrue("pas de dessin", fini[0]);
	}

	private void appuyer(Button b) throws Exception {
		// The event carries the button label as its command, as a real click would.
		EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
		attendre();
	}

	private TextField[] champs() {
		// This order is the one saisir fills and textes prints.
		return new TextField[] {A.C.tb, A.C.tv, A.C.tj, A.C.tr, A.C.tn, A.C.tp1, A.C.tp2, A.C.tsimul};
	}

	private void saisir(String... s) {
		// Only the first s.length fields change, so five values leave p1, p2 and simul as they
		// were.
		for (int i = 0; i < s.length; i++) {champs()[i].setText(s[i]);}
	}

	private String textes() {
		return String.join(" ", Arrays.stream(champs()).map(TextField::getText).toArray(String[]::new));
	}

	private long[] comptes() {
		return new long[] {A.D.nB1, A.D.nV1, A.D.nJ1, A.D.nR1};
	}

	private int[] pixels(int y0, int y1) {
		// Rows y0 up to y1, exclusive, across the full width, with scanline stride w.
		return ((BufferedImage) A.D.img).getRGB(0, y0, A.D.w, y1 - y0, null, 0, A.D.w);
	}

	private void courbes() {
		// Rows below 25 skip the header, and each of the four colours must show in at least one
		// pixel.
		int[] p = pixels(25, A.D.h);
		for (Color c : new Color[] {Color.blue, Color.green, Color.yellow, Color.red}) {
			assertTrue(c.toString(), Arrays.stream(p).anyMatch(x -> x == c.getRGB()));
		}
	}

	@Test
	public void demarrage() throws Exception {
		assertEquals(500, A.D.totalsimul);
		assertEquals("1", A.C.lpas.getText());
		assertEquals(110, Arrays.stream(comptes()).sum());
		courbes();

		// a larger window keeps the curves
		EventQueue.invokeAndWait(() -> F.setSize(750, 500));
		attendre(() -> A.D.w == 750);
		courbes();
	}

	@Test
	public void ok() throws Exception {
		saisir("abc", "-5", "30", "5", "3", "1.5", "0.25", "1950");
		appuyer(A.C.ok);
		// "abc" and "-5" come back as 40 and 60, and 1.5 as 0.8, so the counts sum to
		// 40+60+30+5=135.
		assertEquals("40 60 30 5 3 0.8 0.25 1950", textes());
		assertEquals(0.25, A.D.p2, 0);
		assertEquals(1950, A.D.totalsimul);
		assertEquals("3", A.C.lpas.getText());
		assertEquals(135, Arrays.stream(comptes()).sum());

		// between one and two draws a column, the run still fits in the width
		A.C.tsimul.setText(Long.toString(A.D.w + 50));
		appuyer(A.C.ok);
		assertEquals("2", A.C.lpas.getText());
		assertTrue(A.D.iw <= A.D.w);

		saisir("0", "0", "0", "0", "0", "0.8", "0.25", "0");
		appuyer(A.C.ok);
		// With every entry at zero, the fifth field reads back as 2 while the totals and counts
		// drop to zero.
		assertEquals("0 0 0 0 2 0.8 0.25 0", textes());
		assertEquals(0, A.D.totalsimul);
		assertArrayEquals(new long[4], comptes());
	}

	@Test
	public void plus() throws Exception {
		long[] avant = comptes();
		A.C.tb.setText("1000");
		A.C.tp1.setText("0");
		A.C.tp2.setText("0");
		appuyer(A.C.plus);
		assertEquals(1000, A.D.totalsimul);
		// With p1 and p2 at zero, plus leaves the counts unchanged and sets the total to 1000.
		assertArrayEquals(avant, comptes());
		// an edited count leaves the running total, 110, to the heights
		assertEquals(Color.red.getRGB(), ((BufferedImage) A.D.img).getRGB(1, A.D.h - (int) (A.D.h * avant[3] / 110)));

		saisir("0", "0", "0", "0", "0");
		appuyer(A.C.ok);
		saisir("5", "0", "0", "0", "0");
		appuyer(A.C.plus);
		// After ok zeroes everything, plus with only the first field at 5 shows 2 in the fifth
		// field.
		assertEquals("2", A.C.tn.getText());
	}

	@Test
	public void reticule() throws Exception {
		// Snapshots of the curve area and header, taken before any mouse event.
		int[] courbes = pixels(25, A.D.h), entete = pixels(0, 25);
		EventQueue.invokeAndWait(() -> A.D.dispatchEvent(new MouseEvent(A.D, MouseEvent.MOUSE_MOVED, 0, 0, 99, 150, 0, false)));
		attendre(() -> !Arrays.equals(entete, pixels(0, 25)));
		// The move to x=99 gives xret 100, while y=150 is kept as is.
		assertEquals(100, A.D.xret);
		assertEquals(150, A.D.yret);
		EventQueue.invokeAndWait(() -> A.D.dispatchEvent(
			new MouseEvent(A.D, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 199, 60, 0, false)));
		assertEquals(200, A.D.xret);
		assertEquals(60, A.D.yret);
		assertEquals(500, A.D.totalsimul);
		// The drag is checked at once, and leaves the run total and every curve pixel untouched.
		assertArrayEquals(courbes, pixels(25, A.D.h));
	}

	@Test
	public void regles() throws Exception {
		saisir("3", "60", "0", "0", "5", "0.8", "0.8", "20000");
		appuyer(A.C.ok);
		// 3+60+0+0=63.
		assertEquals(63, Arrays.stream(comptes()).sum());
		assertEquals(5, A.D.nN);
		assertTrue(A.D.nB1 >= 0 && A.D.nJ1 > 0 && A.D.nJ1 == A.D.nR1);
	}

	// the host hands the page's parameters to init through the stub
	private equidyn1 applet(Map<String, String> page) {
		equidyn1 a = new equidyn1();
		a.setStub(new AppletStub() {
			public boolean isActive() {return true;}
			public URL getDocumentBase() {return null;}
			public URL getCodeBase() {return null;}
			public String getParameter(String name) {return page.get(name);}
			public AppletContext getAppletContext() {return null;}
			public void appletResize(int width, int height) {}
		});
		// init is called directly on the stub-backed applet, with no frame.
		a.init();
		return a;
	}

	@Test
	public void parametres() {
		equidyn1 a = applet(Map.of("bleu", "25", "jaune", "x", "rouge", "-3", "noir", "7",
			"p1", "1.5", "simul", "1300", "arrondi_reticule", "2"));
		// An unreadable "x" and a negative "-3" give 10 and 1, the absent vert gives 60, and noir
		// keeps 7.
		assertEquals("25 60 10 1 7", a.D.nB + " " + a.D.nV + " " + a.D.nJ + " " + a.D.nR + " " + a.D.nN);
		// p1 1.5 is read as 1.0 here, and arrondi_reticule 2 as ar 100.0.
		assertEquals("1.0 0.8 1300 100.0", a.D.p1 + " " + a.D.p2 + " " + a.D.simul + " " + a.D.ar);
		assertEquals("25", a.C.tb.getText());
		a.destroy();
		assertEquals(0, a.getComponentCount());

		a = applet(Map.of("bleu", "0", "vert", "0", "jaune", "0", "rouge", "0", "noir", "0", "p2", "x"));
		// All-zero counts bring nN to 2, and the unreadable p2 falls back to 0.8.
		assertEquals(2, a.D.nN);
		assertEquals(0.8, a.D.p2, 0);
	}
}
