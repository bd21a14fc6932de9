/*
 * Runs MainShell's real program and checks its window, page, tray and dialogs. Each test passes
 * play() an ordered list of steps. A 50 ms timer on the shared display runs the head step's action
 * once its condition holds and allows 30 seconds per step. After main returns, play reports the
 * first failure or any step still unrun. Helpers find the window, its drag handle, browser and
 * open dialog, and post key and mouse events to them.
 */
package com.zenremex.flashplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.gtk.GDK;
import org.eclipse.swt.internal.gtk.GdkRectangle;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.jupiter.api.Test;

/**
 * Each test starts the program as main() does. Its event loop runs inside MainShell's constructor,
 * so the test's steps run from a timer set before it starts, each once its condition holds.
 */
class MainShellTest {

	/**
	 * An empty argument list, so main gets no page name and shows the bare player page.
	 */
	private static final String[] NO_ARGS = {};
	/**
	 * Display.getDefault belongs to the test thread and is created on first use; the steps' timer
	 * is queued on it before main starts.
	 */
	private final Display display = Display.getDefault();

	/**
	 * A script entry: ready is polled on each tick, and act runs once, on the tick when ready
	 * first returns true.
	 */
	private record Step(String what, BooleanSupplier ready, Runnable act) {}

	private static Step when(String what, BooleanSupplier ready, Runnable act) {
		return new Step(what, ready, act);
	}

	/** Ends a script whose program closes itself: main must return while it waits. */
	private static final Step PROGRAM_ENDS = when("the program ends by itself", () -> false, () -> {});

	/** Runs main(args) with the steps in its event loop, then closes what is left. */
	private void play(String[] args, Step... steps) throws Throwable {
		// Always queued last, so once every step has run the remaining shells close and main's
		// loop can return; a failure also jumps straight to it.
		Step closeAll = when("the steps are done", () -> true, () -> {
			for (Shell s : display.getShells()) s.dispose();
		});
		Deque<Step> script = new ArrayDeque<>(Arrays.asList(steps));
		script.add(closeAll);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// A one-element array so the timer's inner class can move the deadline forward after each
		// step.
		long[] deadline = { System.currentTimeMillis() + 30000 };
		display.timerExec(50, new Runnable() {
			public void run() {
				if (script.isEmpty()) return;
				Step step = script.peek();
				try {
					// Only the head step is tested, so steps run strictly in order and a later
					// step never runs before an earlier one.
					if (step.ready.getAsBoolean()) {
						script.poll();
						deadline[0] = System.currentTimeMillis() + 30000;
						step.act.run();
					} else if (System.currentTimeMillis() > deadline[0]) {
						// fail throws an AssertionError, which the catch below records like any
						// error thrown by a step.
						fail("timed out waiting until " + step.what);
					}
				} catch (Throwable e) {
					failure.set(e);
					// Drops the remaining steps but keeps closeAll, so main still returns instead
					// of hanging.
					script.clear();
					script.add(closeAll);
					// A confirm box blocks its own loop, and closeAll cannot run until it closes,
					// so Escape dismisses it first.
					if (dialog() != null) key(SWT.ESC);
				}
				// Rescheduled after every tick; once the script is empty the check above returns
				// without rescheduling, which stops the timer.
				display.timerExec(50, this);
			}
		});
		MainShell.main(args);
		// Runs after main returns and disposes the tray that main left.
		display.getSystemTray().dispose();
		script.remove(closeAll);
		// PROGRAM_ENDS never becomes ready, so it is still queued whenever main returns by itself,
		// as expected; removing it keeps it from counting as unrun.
		script.remove(PROGRAM_ENDS);
		Step left = script.poll();
		script.clear();
		// A recorded failure takes precedence, because after one the remaining steps were cleared
		// anyway.
		if (failure.get() != null) throw failure.get();
		assertNull(left, () -> "main returned before " + left.what);
	}

	private Shell shell() {
		// Picks the first shell with NO_TRIM style, or null if none is open yet.
		for (Shell s : display.getShells()) if ((s.getStyle() & SWT.NO_TRIM) != 0) return s;
		return null;
	}

	private Label mover() {
		// Depends on child order: the drag handle is child 0 and the browser child 1.
		return (Label) shell().getChildren()[0];
	}

	private Browser browser() {
		return (Browser) shell().getChildren()[1];
	}

	private TrayItem trayItem() {
		return display.getSystemTray().getItem(0);
	}

	/** The page's first cmdResize shows the drag handle. */
	private boolean pageShown() {
		return shell() != null && mover().getVisible();
	}

	/** The page has the window's size, so GTK applied the last resize and drops no next one. */
	private boolean settled() {
		// The page reports its viewport size, and the window size must equal it.
		Object[] size = (Object[]) browser().evaluate("return [innerWidth,innerHeight];");
		return shell().getSize().equals(new Point(((Number) size[0]).intValue(), ((Number) size[1]).intValue()));
	}

	private void click(String control) {
		browser().execute("document.getElementById('" + control + "').click()");
	}

	private void title(String text) {
		browser().execute("document.title='" + text + "'");
	}

	/** The dialog MainShell has open (its field mb), or null. */
	private MessageBox dialog() {
		// The tray's first Selection listener is an inner class of MainShell; its synthetic this$0
		// field leads to the MainShell that holds mb.
		Listener listener = trayItem().getListeners(SWT.Selection)[0];
		return (MessageBox) field(field(listener, "this$0"), "mb");
	}

	private static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Where GTK shows the open dialog, a native window and no SWT shell, or null till it is mapped. */
	private Rectangle nativeDialog() {
		long handle = (long) field(dialog(), "handle");
		// The handle stays 0 until the dialog opens, and the window has no frame extents until GTK
		// maps it.
		if (handle == 0 || !GTK.gtk_widget_get_mapped(handle)) return null;
		GdkRectangle r = new GdkRectangle();
		GDK.gdk_window_get_frame_extents(GTK3.gtk_widget_get_window(handle), r);
		return new Rectangle(r.x, r.y, r.width, r.height);
	}

	private boolean dialogShown() {
		return dialog() != null && nativeDialog() != null;
	}

	private void key(int keyCode) {
		// Sends a full press and release, as a real key would.
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event e = new Event();
			e.type = type;
			e.keyCode = keyCode;
			display.post(e);
		}
	}

	/** Clicks OK in the confirm box: its buttons span its bottom edge, Cancel left and OK right. */
	private void clickOk() {
		Rectangle r = nativeDialog();
		for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
			Event e = new Event();
			e.type = type;
			// With the dialog at x 100 and width 400, this clicks x 400, inside the right-hand OK
			// button, 10 pixels above the bottom edge.
			e.x = r.x + r.width * 3 / 4;
			e.y = r.y + r.height - 10;
			e.button = 1;
			display.post(e);
		}
	}

	private boolean centred(Rectangle r) {
		Rectangle d = display.getBounds();
		// Integer division, as in centring code: on a 1920 wide display a 401 wide window must sit
		// at x 759.
		return r.x == (d.width - r.width) / 2 && r.y == (d.height - r.height) / 2;
	}

	@Test
	void startShowsThePageNamedByTheOneArgument() throws Throwable {
		String page = "file:///" + new File("").getAbsolutePath() + "/resource/files/player.htm";
		// Only exactly one argument becomes the page's fragment; no arguments and two arguments
		// both load the bare page.
		String[][] runs = { { "clock.swf" }, NO_ARGS, { "clock.swf", "extra" } };
		String[] urls = { page + "#clock.swf", page, page };
		for (int i = 0; i < runs.length; i++) {
			String url = urls[i];
			play(runs[i], when("the page loads", () -> shell() != null && url.equals(browser().getUrl()), () -> {
				// Once the page has loaded, only the main window is left, so the splash is closed
				// by then.
				assertEquals(1, display.getShells().length, "the splash is gone");
				assertTrue(shell().isVisible());
				assertTrue(centred(shell().getBounds()));
			}));
		}
	}

	@Test
	void pageResizesTheWindowToItsOwnSize() throws Throwable {
		play(NO_ARGS, when("the page resized the window", this::pageShown, () -> {
			Object[] size = (Object[]) browser().evaluate(
					"var p=document.getElementById('player');return [p.offsetWidth,p.offsetHeight];");
			Rectangle r = shell().getBounds();
			assertEquals(((Number) size[0]).intValue(), r.width);
			assertEquals(((Number) size[1]).intValue(), r.height);
			assertTrue(centred(r));
			assertEquals(new Point(r.width, r.height), browser().getSize());
			// The drag handle sits 195 pixels left of the window's right edge and 2 pixels below
			// its top.
			assertEquals(new Point(r.width - 195, 2), mover().getLocation());
		}));
	}

	@Test
	void minimiseHidesAndTheTrayShowsAgain() throws Throwable {
		play(NO_ARGS,
				when("the page is shown", this::pageShown, () -> click("min")),
				when("the window hides", () -> !shell().isVisible(),
						() -> trayItem().notifyListeners(SWT.Selection, new Event())),
				when("the window shows again", () -> shell().isVisible(), () -> {}));
	}

	@Test
	void aboutOpensTheAboutBox() throws Throwable {
		play(NO_ARGS,
				when("the page is shown", this::pageShown, () -> click("about")),
				when("the about box opens", this::dialogShown, () -> {
					assertEquals("动画播放器", dialog().getText());
					key(SWT.CR);
				}),
				when("the about box closes", () -> dialog() == null, () -> assertTrue(shell().isVisible())));
	}

	@Test
	void closeAsksAndOnlyOkEndsTheProgram() throws Throwable {
		play(NO_ARGS,
				when("the page is shown", this::pageShown, () -> click("close")),
				when("the confirm box opens", this::dialogShown, () -> {
					assertEquals("退出", dialog().getText());
					// Enter presses Cancel, GTK's default and first button, so OK must be clicked
					// with the mouse.
					key(SWT.CR); // presses Cancel, the first button and GTK's default
				}),
				when("it closes", () -> dialog() == null, () -> {
					assertTrue(shell().isVisible(), "Cancel keeps the window");
					click("close");
				}),
				when("it opens again", this::dialogShown, this::clickOk),
				PROGRAM_ENDS);
	}

	@Test
	void trayMenuExits() throws Throwable {
		AtomicReference<Menu> menu = new AtomicReference<>();
		AtomicReference<TrayItem> item = new AtomicReference<>();
		// Records the tray's popup menu as it shows, since the test has no other way to reach it.
		Listener shown = e -> {
			if (e.widget instanceof Menu) menu.set((Menu) e.widget);
		};
		display.addFilter(SWT.Show, shown);
		try {
			play(NO_ARGS,
					when("the page is shown", this::pageShown, () -> {
						item.set(trayItem());
						item.get().notifyListeners(SWT.MenuDetect, new Event());
					}),
					when("the menu shows", () -> menu.get() != null, () -> {
						assertEquals("退出", menu.get().getItem(0).getText());
						// Its confirm box blocks until closed, so it opens outside this step.
						display.asyncExec(() -> menu.get().getItem(0).notifyListeners(SWT.Selection, new Event()));
					}),
					when("the confirm box opens", this::dialogShown, this::clickOk),
					PROGRAM_ENDS);
		} finally {
			display.removeFilter(SWT.Show, shown);
		}
		assertTrue(item.get().isDisposed());
	}

	@Test
	void dragHandleMovesTheWindow() throws Throwable {
		play(NO_ARGS, when("the page is shown", this::pageShown, () -> {
			Point start = shell().getLocation();
			// Pressing at 10,10 and moving to 40,30 must move the window by 30,20; the move to
			// 90,90 comes after release and must be ignored.
			mouse(SWT.MouseDown, 10, 10);
			mouse(SWT.MouseMove, 40, 30);
			mouse(SWT.MouseUp, 40, 30);
			mouse(SWT.MouseMove, 90, 90);
			assertEquals(new Point(start.x + 30, start.y + 20), shell().getLocation(),
					"moved by the travel while pressed, and no further once released");
		}));
	}

	private void mouse(int type, int x, int y) {
		Event e = new Event();
		e.x = x;
		e.y = y;
		mover().notifyListeners(type, e);
	}

	@Test
	void repeatedOrMalformedCommandsChangeNothing() throws Throwable {
		// Waiting until the window has settled keeps GTK from dropping the resize that follows.
		play(NO_ARGS,
				when("the page is shown", () -> pageShown() && settled(), () -> {
					// The page's cmdResize had tick 1, so a cmdMin with that tick is dropped.
					title("cmdMin,1");
					// Title commands take the form name,tick,args; tick 2 is newer than 1, so this
					// resize to 300 by 200 applies.
					title("cmdResize,2,300,200");
				}),
				when("the next command arrives", () -> shell().getSize().equals(new Point(300, 200)) && settled(), () -> {
					assertTrue(shell().isVisible());
					title("cmd");
					// A bare cmd and a non-numeric width must both be ignored, while the next tick
					// still applies.
					title("cmdResize,3,wide,200");
					title("cmdResize,4,320,240");
				}),
				when("the program still obeys", () -> shell().getSize().equals(new Point(320, 240)), () -> {}));
	}
}
