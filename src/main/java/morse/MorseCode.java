/*
 * Turns the message typed on a form into Morse code, shown as timed flashes on a canvas. The OK
 * command parses the dot time and loop option into shared fields, sets the run flag and schedules
 * one task on the timer thread. That task shows the canvas, walks the message through sendMessage,
 * sendCode and draw, then returns to the form. Each draw sets the canvas colour and sleeps. Any
 * canvas command clears run, which every sending loop checks so it can stop early.
 */
package morse;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MorseCode extends MIDlet implements CommandListener {
	// true = dash, false = dot
	private boolean chars[][] =
		{	{false, true},				//	a
			{true, false, false, false},		// b
			{true, false, true, false},		// c
			{true, false, false},			// d
			{false},				// e
			{false, false, true, false},		// f
			{true, true, false},			// g
			{false, false, false, false},		// h
			{false, false},				// i
			{false, true, true, true},		// j
			{true, false, true},			// k
			{false, true, false, false},		// l
			{true, true},				// m
			{true, false},				// n
			{true, true, true},			// o
			{false, true, true, false},		// p
			{true, true, false, true},		// q
			{false, true, false},			// r
			{false, false, false},			// s
			{true},					// t
			{false, false, true},			// u
			{false, false, false, true},		// v
			{false, true, true},			// w
			{true, false, false, true},		// x
			{true, false, true, true},		// y
			{true, true, false, false},		// z
			{true, true, true, true, true},		// 0
			{false, true, true, true, true},	// 1
			{false, false, true, true, true},	// 2
			{false, false, false, true, true},	// 3
			{false, false, false, false, true},	// 4
			{false, false, false, false, false},	// 5
			{true, false, false, false, false},	// 6
			{true, true, false, false, false},	// 7
			{true, true, true, false, false},	// 8
			{true, true, true, true, false}		// 9
		};

	private Form form;
	private TextField textField;
	private TextField delay;
	private ChoiceGroup choiceGroup;
	private MyCanvas myCanvas;
	private Timer timer;
	/**
	 * Set by OK and cleared by any canvas command on the UI thread, and read by the sending loops
	 * on the timer thread.
	 */
	private boolean run;
	private boolean loop;
	/**
	 * One dot lasts one unit, a dash three units, and the gaps last one, three or seven units.
	 */
	private int timeUnit;	// ms

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
		timer = new Timer();

		form = new Form("Morse code");
		textField = new TextField("Message", "SOS", 400, TextField.ANY);
		form.append(textField);

		delay = new TextField("Time of \"dot\" (ms)", "200", 10, TextField.NUMERIC);
		form.append(delay);

		choiceGroup = new ChoiceGroup("", Choice.MULTIPLE);
		choiceGroup.append("Loop", null);
		form.append(choiceGroup);

		form.addCommand(new Command("OK", Command.OK, 0));
		form.addCommand(new Command("About", Command.HELP, 1));
		form.addCommand(new Command("Exit", Command.EXIT, 2));
		form.setCommandListener(this);

		Display display = Display.getDisplay(this);
		display.setCurrent(form);

		myCanvas = new MyCanvas();
		myCanvas.addCommand(new Command("Abort", Command.CANCEL, 0));
		myCanvas.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		// any command on the canvas aborts sending
		if (!d.equals(form)) {
			run = false;
			return;
		}

		if (c.getCommandType() == Command.EXIT) {
			notifyDestroyed();
		} else if (c.getCommandType() != Command.OK) {
			Alert alert = new Alert("About", "Jane Example\nhttp://morse.example", null, AlertType.INFO);
			Display display = Display.getDisplay(this);
			display.setCurrent(alert, form);
		} else {
			run = true;

			// a time that is empty, "-" or below zero keeps the form
			try {
				timeUnit = Integer.parseInt(delay.getString());
			} catch (NumberFormatException e) {
				return;
			}
			// Zero is accepted, so every draw sleeps zero milliseconds.
			if (timeUnit < 0) return;
			loop = choiceGroup.isSelected(0);

			// A delay of 0 starts the send at once on the timer thread, so this method returns and
			// the UI can still deliver Abort.
			timer.schedule(
				new TimerTask() {
					public void run() {
						sendOnCanvas();
					}
				},
				0
			);
		}
	}

	final void sendOnCanvas() {
		Display display = Display.getDisplay(this);

		display.setCurrent(myCanvas);

		if (!loop) {
			sendMessage();
		} else {
			// After each pass, 4 dark units plus the 7 leading units of the next pass give an
			// 11-unit pause between repeats.
			while (run) {
				sendMessage();
				draw(false, timeUnit * 4);
			}
		}

		// Reached after a send that finished or was aborted.
		display.setCurrent(form);
	}

	private void sendMessage() {
		String message = textField.getString();
		// Lowercase letters map to the same table rows as capitals.
		message = message.toUpperCase();

		// Seven dark units come before the first character, which is 1400 ms at the default of
		// 200.
		draw(false, timeUnit * 7);

		for (int i = 0; i < message.length() && run; i++) {
			boolean[] code = null;
			char c = message.charAt(i);

			if (message.charAt(i) == ' ') {
				// A space adds 7 dark units on top of the 3 that followed the previous letter.
				draw(false, timeUnit * 7);
			} else {
				if (c > 0x40 && c < 0x5B) {	// capital letter
					// 'A' is 65, so 'C' (67) gives row 2.
					code = chars[c - 65];
				} else if (c > 0x2F && c < 0x3A) {	// digit
					// '0' is 48 and 48 - 22 = 26, the first digit row; '7' (55) gives row 33.
					code = chars[c - 22];
				}

				// Other characters give null and are skipped with no added gap.
				if (code != null) {
					sendCode(code);
					draw(false, timeUnit * 3);
				}

				if (!run) return;
			}
		}
	}

	private void sendCode(boolean[] code) {
		for (int i = 0; i < code.length && run; i++) {
			if (code[i]) {
				dash();
			} else {
				dot();
			}

			// One dark unit goes between elements but not after the last, because sendMessage adds
			// the 3-unit letter gap.
			if (i < code.length - 1) draw(false, timeUnit);

			if (!run) break;
		}
	}

	private void dash() {
		draw(true, timeUnit * 3);
	}

	private void dot() {
		draw(true, timeUnit);
	}

	/**
	 * A white value of true shows a mark and false shows a dark gap; the sleep holds that state
	 * for the given milliseconds, and an interrupt only cuts it short.
	 */
	private void draw(boolean white, int time) {
		myCanvas.setWhite(white);
		myCanvas.repaint();

		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
