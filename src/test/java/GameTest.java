/*
 * Drives the game end to end in a headless MicroEmulator against a local BillingServer on port
 * 8085. The tests share the game and static state, so they run in name order. The first expects
 * the unpaid refusal, and the second marks the server paid and reruns the check. The third cancels
 * that unlock, and the fourth drives a fresh LicenseChecker through timeout and malformed-reply
 * paths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Starts the stand-in and the game as the phone does, then follows the licence check.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * The text BillingServer builds for an unpaid unlock, filled in with the subscriber and
	 * product it receives.
	 */
	static final String REFUSAL = "Subscriber 447700900123 has not paid for V1_0_0.";
	static Game game;

	@BeforeClass
	public static void start() throws Exception {
		BillingServer.start(8085);
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GloftBBD2", "--propertiesjad", "game.jad" });
		// The canvas appears on the display before its thread finishes, so later tests still wait
		// on the checker.
		await(() -> GloftBBD2.midlet != null && Display.getDisplay(GloftBBD2.midlet).getCurrent() != null);
		game = (Game) Display.getDisplay(GloftBBD2.midlet).getCurrent();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms and fails after 200 tries, roughly ten seconds.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 200);
			Thread.sleep(50);
		}
	}

	@Test
	public void test1StartIsRefused() throws Exception {
		await(() -> game.checker != null && REFUSAL.equals(game.checker.getErrorMessage()));
		assertFalse(Game.licensed);
	}

	@Test
	public void test2Unlock() {
		BillingServer.paid = true;
		// run is called on the test thread, so it returns only after the whole check has finished.
		game.run();
		assertTrue(Game.licensed);
		assertEquals("SUCCESS", game.checker.responseFields[0]);
		assertEquals("V1_0_0", game.checker.responseFields[2]);
		assertEquals("subscriber", LicenseChecker.responseKeys.elementAt(0));
		assertEquals("447700900123", LicenseChecker.responseValues.elementAt(0));
		assertEquals("V1_0_0", LicenseChecker.responseValues.elementAt(1));
	}

	@Test
	public void test3Cancel() throws Exception {
		// Null and the game stand in for the command and the screen, which commandAction ignores.
		game.commandAction(null, game);
		await(() -> "447700900123".equals(BillingServer.cancelledBy));
		assertEquals("Unlock cancelled.", game.checker.getErrorMessage());
	}

	@Test
	public void test4ErrorPaths() throws Exception {
		LicenseChecker checker = new LicenseChecker(game);
		// A backlog-one loopback socket that is never accepted from, so the request stays in
		// flight without a reply.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			LicenseChecker.con.send("http://localhost:" + silent.getLocalPort() + "/", "");
			assertEquals(-1, checker.getStatus());
			// With the limit negative, the pending request is expected to count as timed out at
			// once.
			LicenseChecker.timeoutMillis = -1;
			assertTrue(checker.handleResponse());
			LicenseChecker.timeoutMillis = 180000;
			assertEquals(-2, checker.getStatus());
			assertEquals("Connection timed out.", checker.getErrorMessage());
		}
		// A hand-placed reply whose first field the server never sends.
		LicenseChecker.con.response = "HELLO|there";
		assertTrue(checker.handleResponse());
		assertEquals(40, checker.getStatus());
		assertEquals("Bad reply from the billing server.", checker.getErrorMessage());
	}
}
