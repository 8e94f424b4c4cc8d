package jalveNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet as MicroEmulator runs it: started by the headless device, commands sent
 * through its own commandAction, and what the user sees read from the current screen.
 */
public class CountdownExpenseMIDletTest {

	private CountdownExpenseMIDlet midlet;

	/**
	 * Starts the MIDlet in MicroEmulator's headless device with the given record store kind
	 * and waits for its "Budget" screen.
	 */
	private void start(String rms) throws Exception {
		start(rms, "Budget");
	}

	/**
	 * Starts the MIDlet as start(rms) does and waits for the screen with this title.
	 */
	private void start(String rms, String title) throws Exception {
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system",
				CountdownExpenseMIDlet.class.getName() });
		midlet = (CountdownExpenseMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor(title);
	}

	/**
	 * Display.setCurrent is asynchronous: waits until the screen with this title is shown.
	 */
	private Displayable waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			Displayable current = midlet.getDisplay().getCurrent();
			if (current != null && title.equals(current.getTitle())) {
				return current;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("screen not shown: " + title + ", showing "
				+ midlet.getDisplay().getCurrent());
	}

	/**
	 * Sends a command of the "Budget" screen and waits for the screen with this title.
	 */
	private Displayable open(Command command, String title) throws InterruptedException {
		midlet.commandAction(command, midlet.getMainScreen());
		return waitFor(title);
	}

	private String balance() throws InterruptedException {
		waitFor("Budget");
		return midlet.getRemainingBalance().getString();
	}

	private void settings(String amount, String balance) throws InterruptedException {
		open(midlet.getSettings(), "Budget Settings");
		midlet.getBudgetAmount().setString(amount);
		midlet.getBudgetRemainingBalance().setString(balance);
		midlet.commandAction(midlet.getSettingsOkCommand(), midlet.getSettingsForm());
		waitFor("Budget");
	}

	private void expenditure(String entry, Command command) throws InterruptedException {
		open(midlet.getRecordExpenditure(), "Track Expenditure");
		midlet.getExpenditure().setString(entry);
		midlet.commandAction(command, midlet.getRecordExpenditureForm());
	}

	@Test
	public void startShowsBudgetScreenWithStoredBalance() throws Exception {
		start("memory");
		assertEquals("0.00", balance());
	}

	@Test
	public void settingsIsFilledFromTheModelAndOkStoresBothValues() throws Exception {
		start("memory");
		settings("80", "50");
		assertEquals("50.00", balance());

		open(midlet.getSettings(), "Budget Settings");
		assertEquals("80.00", midlet.getBudgetAmount().getString());
		assertEquals("50.00", midlet.getBudgetRemainingBalance().getString());
		midlet.getBudgetRemainingBalance().setString("10");
		midlet.commandAction(midlet.getSettingsCancelCommand(), midlet.getSettingsForm());
		assertEquals("50.00", balance());
	}

	@Test
	public void expenditureOkSubtractsAndCancelGoesBack() throws Exception {
		start("memory");
		settings("80", "50");
		expenditure("12.34", midlet.getExpenditureOkCommand());
		assertEquals("37.66", balance());

		expenditure("", midlet.getExpenditureOkCommand());
		assertEquals("37.66", balance());

		expenditure("5", midlet.getExpenditureCancelCommand());
		assertEquals("37.66", balance());
	}

	@Test
	public void formatNumberTruncatesPastTheCentWithoutLosingOneToBinaryError() throws Exception {
		start("memory");
		assertEquals("37.66", midlet.formatNumber(37.66));
		assertEquals("19.99", midlet.formatNumber(19.99));
		assertEquals("0.57", midlet.formatNumber(0.57));
		assertEquals("12.34", midlet.formatNumber(12.345));
		assertEquals("-2.25", midlet.formatNumber(-2.25));
		assertEquals("-0.50", midlet.formatNumber(-0.5));
		assertEquals("7.00", midlet.formatNumber(7));
		assertEquals("7.50", midlet.formatNumber(7.5));
	}

	@Test
	public void resetBalanceOkSetsBalanceToBudgetAmountAndCancelGoesBack() throws Exception {
		start("memory");
		settings("80", "50");
		open(midlet.getResetBudget(), "Reset Budget");
		midlet.commandAction(midlet.getResetCancelCommand(), midlet.getResetBudgetForm());
		assertEquals("50.00", balance());

		open(midlet.getResetBudget(), "Reset Budget");
		midlet.commandAction(midlet.getResetOkCommand(), midlet.getResetBudgetForm());
		assertEquals("80.00", balance());
	}

	@Test
	public void exitSavesAndTheNextStartShowsIt() throws Exception {
		String home = System.getProperty("user.home");
		File folder = Files.createTempDirectory("countdown").toFile();
		System.setProperty("user.home", folder.getPath());
		try {
			start("file");
			settings("80", "50");
			assertEquals("50.00", balance());
			midlet.commandAction(midlet.getExitCommand(), midlet.getMainScreen());

			start("file");
			assertEquals("50.00", balance());
			open(midlet.getSettings(), "Budget Settings");
			assertEquals("80.00", midlet.getBudgetAmount().getString());

			// The headless device keeps the store in suite-null. A file in that folder's place
			// keeps the store from opening: the start says so, and Exit still ends the MIDlet.
			File suite = new File(folder, ".microemulator/suite-null");
			new File(suite, "CountdownBudgetData.rs").delete();
			suite.delete();
			suite.createNewFile();
			start("file", "Budget not loaded");
			midlet.commandAction(midlet.getExitCommand(), midlet.getMainScreen());
			assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CountdownExpenseMIDlet);
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void pauseAndStartAgainKeepTheState() throws Exception {
		start("memory");
		settings("80", "50");
		Displayable form = open(midlet.getRecordExpenditure(), "Track Expenditure");

		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		Thread.sleep(100);
		assertSame(form, midlet.getDisplay().getCurrent());
		midlet.commandAction(midlet.getExpenditureCancelCommand(), form);
		assertEquals("50.00", balance());
	}
}
