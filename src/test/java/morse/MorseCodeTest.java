package morse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// starts MorseCode in MicroEmulator's windowless phone and works it as the user's keys do
public class MorseCodeTest {
	/**
	 * Time of a dot in ms, typed into the form; lengths are measured in these units.
	 */
	private static final int DOT = 50;	// ms

	private MorseCode midlet;
	private Display display;
	private Form form;

	@Before
	public void start() throws Exception {
		// Passes the system class loader, so the cast of the running midlet to MorseCode below
		// holds.
		Headless.main(new String[] {"--usesystemclassloader", "morse.MorseCode"});
		midlet = (MorseCode) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		// The form can appear after main returns, so this waits for it.
		form = shown(Form.class);
	}

	@Test
	public void startShowsTheForm() {
		assertEquals("Morse code", form.getTitle());
		assertEquals("SOS", ((TextField) form.get(0)).getString());
		assertEquals("200", ((TextField) form.get(1)).getString());
		assertEquals("Loop", ((ChoiceGroup) form.get(2)).getString(0));
		assertFalse(((ChoiceGroup) form.get(2)).isSelected(0));
	}

	@Test(timeout = 20000)
	public void okSendsTheMessageOnce() throws Exception {
		// a time of "dot" that is no number or below zero keeps the form, and sending still works
		for (String time : new String[] {"", "-200"}) {
			((TextField) form.get(1)).setString(time);
			midlet.commandAction(new Command("OK", Command.OK, 0), form);
			assertSame(form, display.getCurrent());
		}
		List<Double> lengths = send("a 1!", false, 0);

		// dark and light in turn: the first dark, then a, the space, 1; ! is not sent
		assertEquals(lengths.toString(), 15, lengths.size());
		StringBuilder code = new StringBuilder();
		for (int i = 1; i < lengths.size(); i += 2) {
			double light = lengths.get(i);
			// A dot is about 1 and a dash about 3 lengths, so 2 parts them.
			assertTrue(lengths.toString(), light > 0.5 && light < 6);
			code.append(light < 2 ? '.' : '-');
		}
		assertEquals(".-.----", code.toString());
		// The dark inside the a, between its dot and dash.
		assertTrue(lengths.toString(), lengths.get(2) < 2.5);
		// The dark from a to 1 spans the space, far past a letter gap.
		assertTrue(lengths.toString(), lengths.get(4) > 8);
		assertSame(form, display.getCurrent());
	}

	@Test(timeout = 20000)
	public void loopSendsAgainUntilAbort() throws Exception {
		// the tenth flash is the first S of the second round
		send("SOS", true, 10);
		MyCanvas canvas = (MyCanvas) display.getCurrent();
		long aborted = System.nanoTime();
		midlet.commandAction(new Command("Abort", Command.CANCEL, 0), canvas);
		while (display.getCurrent() == canvas) {
			Thread.sleep(2);
		}
		// a round of SOS takes 41 dots
		assertTrue((System.nanoTime() - aborted) / 1e6 / DOT < 20);
		assertSame(form, shown(Form.class));
	}

	@Test
	public void aboutShowsTheAuthorThenTheForm() throws Exception {
		midlet.commandAction(new Command("About", Command.HELP, 1), form);
		Alert alert = shown(Alert.class);
		assertEquals("About", alert.getTitle());
		assertEquals("Jane Example\nhttp://morse.example", alert.getString());
		// Dismissed through the emulator's display, as a key press would be.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
		assertSame(form, shown(Form.class));
	}

	@Test
	public void exitEndsTheMidlet() {
		midlet.commandAction(new Command("Exit", Command.EXIT, 2), form);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MorseCode);
	}

	// presses OK and watches the canvas until the form is back or the given flash begins:
	// the lengths of dark and light in turn, in dots
	private List<Double> send(String message, boolean loop, int flashes) throws Exception {
		((TextField) form.get(0)).setString(message);
		((TextField) form.get(1)).setString(Integer.toString(DOT));
		((ChoiceGroup) form.get(2)).setSelectedIndex(0, loop);
		midlet.commandAction(new Command("OK", Command.OK, 0), form);
		MyCanvas canvas = shown(MyCanvas.class);
		Image image = Image.createImage(1, 1);
		int[] pixel = new int[1];
		List<Double> lengths = new ArrayList<Double>();
		boolean white = false;
		long since = System.nanoTime();
		// With 2*flashes-1 lengths, the given flash has just turned on.
		while (display.getCurrent() == canvas && (flashes == 0 || lengths.size() < 2 * flashes - 1)) {
			// The canvas is one colour all over, so a 1×1 image is enough.
			canvas.paint(image.getGraphics());
			image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
			long now = System.nanoTime();
			// getRGB gives alpha in the top byte, so it is masked off.
			if (((pixel[0] & 0xFFFFFF) == 0xFFFFFF) != white) {
				white = !white;
				lengths.add((now - since) / 1e6 / DOT);
				since = now;
			}
			Thread.sleep(1);
		}
		// The stretch still running when the loop ends.
		lengths.add((System.nanoTime() - since) / 1e6 / DOT);
		return lengths;
	}

	// waits a while for the phone to show a screen of the given type
	private <T> T shown(Class<T> type) throws InterruptedException {
		// Waits at least about 5 s; if nothing shows, the cast throws or null comes back.
		for (int i = 0; i < 5000 && !type.isInstance(display.getCurrent()); i++) {
			Thread.sleep(1);
		}
		return type.cast(display.getCurrent());
	}
}
