package jalveNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CountdownExpenseMIDlet extends MIDlet implements CommandListener {
	
	private boolean midletPaused = false;

	// The Model
	private CountdownBudget budget = new CountdownBudget();

	// ********************************************************
	// Generic MIDlet methods

	/**
	 * Storage object for associations between displayables and their previous
	 * displayables. This is only used if switchDisplayable is called with the
	 * second argument (nextDisplayable) non-null.
	 */
	private Hashtable __previousDisplayables = new Hashtable();

	/**
	 * Switch to the previous displayable associated with the current
	 * displayable.
	 */
	private void switchToPreviousDisplayable() {
		Displayable __currentDisplayable = getDisplay().getCurrent();
		if (__currentDisplayable != null) {
			// Does nothing when no previous screen was recorded for the current one.
			Displayable __nextDisplayable = (Displayable) __previousDisplayables.get(__currentDisplayable);

			if (__nextDisplayable != null) {
				switchDisplayable(null, __nextDisplayable);
			}
		}
	}

	// ********************************************************

	/**
	 * Initialize the MIDlet
	 */
	private void initialize() {
	}

	/**
	 * Shows the main screen. Called from startApp on a fresh start, after
	 * initialize() and loadData(). When loadData could not read the stored
	 * data, an alert says so first.
	 */
	public void startMIDlet() {
		switchDisplayable(storedData == null ? new Alert("Budget not loaded",
				"The stored budget could not be read. Changes will not be saved.", null,
				AlertType.ERROR) : null, getMainScreen());
	}

	/**
	 * Called from startApp when the MIDlet is started again after being
	 * paused.
	 */
	public void resumeMIDlet() {
	}

	/**
	 * Switch the display from the current displayable to the nextDisplayable.
	 * If an alert is supplied, the alert is shown first and nextDisplayable
	 * is shown after it is dismissed.
	 *
	 * When both the current displayable and nextDisplayable are non-null, the
	 * current displayable is remembered as the previous displayable of
	 * nextDisplayable, so that switchToPreviousDisplayable can go back to it.
	 *
	 * @param alert
	 *            the alert to switch to before nextDisplayable is switched to,
	 *            or null
	 * @param nextDisplayable
	 *            the displayable to switch to
	 */
	public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
		Display display = getDisplay();

		Displayable __currentDisplayable = display.getCurrent();
		if (__currentDisplayable != null && nextDisplayable != null) {
			// The table is keyed by the screen being shown. Opening a form from the main screen
			// maps form to main screen, so Cancel on that form goes back there. Each new opening
			// overwrites the entry.
			__previousDisplayables.put(nextDisplayable, __currentDisplayable);
		}

		if (alert == null) {
			display.setCurrent(nextDisplayable);
		} else {
			display.setCurrent(alert, nextDisplayable);
		}
	}

	/**
	 * This method should return an instance of the display.
	 *
	 * @return the display instance associated with this MIDlet
	 */
	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	/**
	 * This method should exit the MIDlet.
	 */
	public void exitMIDlet() {
		// notifyDestroyed does not make the platform call destroyApp. destroyApp is therefore
		// called here so that the data is saved on Exit. When the save fails, the MIDlet stays
		// and says so.
		switchDisplayable(null, null);
		try {
			destroyApp(false);
			notifyDestroyed();
		} catch (MIDletStateChangeException e) {
			switchDisplayable(new Alert("Budget not saved", "The budget could not be saved.", null,
					AlertType.ERROR), getMainScreen());
		}
	}

	// ********************************************************

	private Command exitCommand; // The exit command

	private Command Settings;

	private Command okCommand;

	private Command itemCommand;

	private Command itemCommand1;

	private Command resetOkCommand;

	private Command okCommand2;

	private Command ResetBudget;

	private Command RecordExpenditure;

	private Command settingsOkCommand;

	private Command resetCancelCommand;

	private Command settingsCancelCommand;

	private Command expenditureOkCommand;

	private Command expenditureCancelCommand;

	private Form MainScreen;

	private TextField RemainingBalance;

	private Form SettingsForm;

	private TextField BudgetAmount;

	private TextField budgetRemainingBalance;

	private Form ResetBudgetForm;

	private TextField resetConfirmation;

	private Form RecordExpenditureForm;

	private TextField expenditure;

	// ********************************************************

	/**
	 * This method should act as a listener for all commands found on the
	 * Displayable objects of this MIDlet.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Several OK and Cancel commands share a label and type, and each form has its own
		// instance. Dispatch goes by screen first, then by command identity.
		if (displayable == MainScreen) {
			if (command == RecordExpenditure) {
				switchDisplayable(null, getRecordExpenditureForm());
			} else if (command == ResetBudget) {
				switchDisplayable(null, getResetBudgetForm());
			} else if (command == Settings) {
				setupBudgetSettings();
			} else if (command == exitCommand) {
				exitMIDlet();
			}
		} else if (displayable == RecordExpenditureForm) {
			if (command == expenditureCancelCommand) {
				switchToPreviousDisplayable();
			} else if (command == expenditureOkCommand) {
				recordExpenditure();
			}
		} else if (displayable == ResetBudgetForm) {
			if (command == resetCancelCommand) {
				switchToPreviousDisplayable();
			} else if (command == resetOkCommand) {
				recordBudgetReset();
			}
		} else if (displayable == SettingsForm) {
			if (command == settingsCancelCommand) {
				switchToPreviousDisplayable();
			} else if (command == settingsOkCommand) {
				recordBudgetSettings();
			}
		}
	}

	/**
	 * Returns an initiliazed instance of exitCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getExitCommand() {
		if (exitCommand == null) {
			exitCommand = new Command("Exit", Command.EXIT, 0);
		}
		return exitCommand;
	}

	/**
	 * Returns an initiliazed instance of MainScreen component.
	 *
	 * @return the initialized component instance
	 */
	public Form getMainScreen() {
		if (MainScreen == null) {
			MainScreen = new Form("Budget", new Item[] { getRemainingBalance() });
			MainScreen.addCommand(getExitCommand());
			MainScreen.addCommand(getResetBudget());
			MainScreen.addCommand(getSettings());
			MainScreen.addCommand(getRecordExpenditure());
			MainScreen.setCommandListener(this);
		}
		return MainScreen;
	}

	/**
	 * Returns an initiliazed instance of Settings component.
	 *
	 * @return the initialized component instance
	 */
	public Command getSettings() {
		if (Settings == null) {
			Settings = new Command("Settings", "Setup Budget", Command.SCREEN, 1);
		}
		return Settings;
	}

	/**
	 * Returns an initiliazed instance of okCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getOkCommand() {
		if (okCommand == null) {
			okCommand = new Command("Ok", Command.OK, 0);
		}
		return okCommand;
	}

	/**
	 * Returns an initiliazed instance of itemCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getItemCommand() {
		if (itemCommand == null) {
			itemCommand = new Command("Item 1", Command.ITEM, 0);
		}
		return itemCommand;
	}

	/**
	 * Returns an initiliazed instance of itemCommand1 component.
	 *
	 * @return the initialized component instance
	 */
	public Command getItemCommand1() {
		if (itemCommand1 == null) {
			itemCommand1 = new Command("Item 2", Command.ITEM, 0);
		}
		return itemCommand1;
	}

	/**
	 * Returns an initiliazed instance of resetOkCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getResetOkCommand() {
		if (resetOkCommand == null) {
			resetOkCommand = new Command("Ok", Command.OK, 0);
		}
		return resetOkCommand;
	}

	/**
	 * Returns an initiliazed instance of ResetBudget component.
	 *
	 * @return the initialized component instance
	 */
	public Command getResetBudget() {
		if (ResetBudget == null) {
			ResetBudget = new Command("Reset Balance", "Reset remaining balance to budget amount.", Command.SCREEN, 0);
		}
		return ResetBudget;
	}

	/**
	 * Returns an initiliazed instance of okCommand2 component.
	 *
	 * @return the initialized component instance
	 */
	public Command getOkCommand2() {
		if (okCommand2 == null) {
			okCommand2 = new Command("Ok", Command.OK, 0);
		}
		return okCommand2;
	}

	/**
	 * Returns an initiliazed instance of ResetBudgetForm component.
	 *
	 * @return the initialized component instance
	 */
	public Form getResetBudgetForm() {
		if (ResetBudgetForm == null) {
			ResetBudgetForm = new Form("Reset Budget", new Item[] { getResetConfirmation() });
			ResetBudgetForm.addCommand(getResetOkCommand());
			ResetBudgetForm.addCommand(getResetCancelCommand());
			ResetBudgetForm.setCommandListener(this);
		}
		return ResetBudgetForm;
	}

	/**
	 * Returns an initiliazed instance of SettingsForm component.
	 *
	 * @return the initialized component instance
	 */
	public Form getSettingsForm() {
		if (SettingsForm == null) {
			SettingsForm = new Form("Budget Settings", new Item[] { getBudgetRemainingBalance(), getBudgetAmount() });
			SettingsForm.addCommand(getSettingsOkCommand());
			SettingsForm.addCommand(getSettingsCancelCommand());
			SettingsForm.setCommandListener(this);
		}
		return SettingsForm;
	}

	/**
	 * Returns an initiliazed instance of RecordExpenditure component.
	 *
	 * @return the initialized component instance
	 */
	public Command getRecordExpenditure() {
		if (RecordExpenditure == null) {
			RecordExpenditure = new Command("Expenditure", Command.ITEM, 0);
		}
		return RecordExpenditure;
	}

	/**
	 * Returns an initiliazed instance of settingsOkCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getSettingsOkCommand() {
		if (settingsOkCommand == null) {
			settingsOkCommand = new Command("Ok", Command.OK, 0);
		}
		return settingsOkCommand;
	}

	/**
	 * Returns an initiliazed instance of settingsCancelCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getSettingsCancelCommand() {
		if (settingsCancelCommand == null) {
			settingsCancelCommand = new Command("Cancel", Command.CANCEL, 0);
		}
		return settingsCancelCommand;
	}

	/**
	 * Returns an initiliazed instance of resetCancelCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getResetCancelCommand() {
		if (resetCancelCommand == null) {
			resetCancelCommand = new Command("Cancel", Command.CANCEL, 0);
		}
		return resetCancelCommand;
	}

	/**
	 * Returns an initiliazed instance of expenditureOkCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getExpenditureOkCommand() {
		if (expenditureOkCommand == null) {
			expenditureOkCommand = new Command("Ok", Command.OK, 0);
		}
		return expenditureOkCommand;
	}

	/**
	 * Returns an initiliazed instance of expenditureCancelCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getExpenditureCancelCommand() {
		if (expenditureCancelCommand == null) {
			expenditureCancelCommand = new Command("Cancel", Command.CANCEL, 0);
		}
		return expenditureCancelCommand;
	}

	/**
	 * Returns an initiliazed instance of RecordExpenditureForm component.
	 *
	 * @return the initialized component instance
	 */
	public Form getRecordExpenditureForm() {
		if (RecordExpenditureForm == null) {
			RecordExpenditureForm = new Form("Track Expenditure", new Item[] { getExpenditure() });
			RecordExpenditureForm.addCommand(getExpenditureOkCommand());
			RecordExpenditureForm.addCommand(getExpenditureCancelCommand());
			RecordExpenditureForm.setCommandListener(this);
		}
		return RecordExpenditureForm;
	}

	/**
	 * Subtracts the entered expenditure from the balance and shows the main
	 * screen.
	 */
	public void recordExpenditure() {
		// A blank or unparsable entry parses to 0 and leaves the balance unchanged. The field is
		// not cleared, so its last text shows when the form reopens.
		budget.spendMoney(parseUserFieldForDouble(getExpenditure().getString()));
		returnToMainScreen();
	}

	public void returnToMainScreen() {
		// The balance field is created once and is not bound to the model. It must be refreshed
		// before the main screen is shown, or it keeps the old value.
		getRemainingBalance().setString(formatNumber(budget.getCurrentBalance()));
		switchDisplayable(null, getMainScreen());
	}

	/**
	 * Returns an initiliazed instance of RemainingBalance component.
	 *
	 * @return the initialized component instance
	 */
	public TextField getRemainingBalance() {
		if (RemainingBalance == null) {
			// The initial text comes from the model on first use. startApp calls loadData before
			// startMIDlet, so this shows the stored balance.
			RemainingBalance = new TextField("Remaining Balance",
					formatNumber(budget.getCurrentBalance()),
					32, TextField.DECIMAL | TextField.UNEDITABLE);
			// -1 for width and height leaves the preferred size unlocked.
			RemainingBalance.setInitialInputMode("UCB_BASIC_LATIN");
			RemainingBalance.setPreferredSize(-1, -1);
		}
		return RemainingBalance;
	}

	/**
	 * Returns an initiliazed instance of expenditure component.
	 *
	 * @return the initialized component instance
	 */
	public TextField getExpenditure() {
		if (expenditure == null) {
			expenditure = new TextField("Expenditure", "", 32, TextField.DECIMAL);
		}
		return expenditure;
	}

	/**
	 * Stores the values entered on the settings form and shows the main
	 * screen.
	 */
	public void recordBudgetSettings() {
		budget.setBudgetAmount(parseUserFieldForDouble(getBudgetAmount().getString()));
		// The two fields are stored independently. The balance is not derived from the budget
		// amount, and a blank field sets its value to 0.
		budget.setCurrentBalance(parseUserFieldForDouble(getBudgetRemainingBalance().getString()));
		returnToMainScreen();
	}

	/**
	 * Returns an initiliazed instance of BudgetAmount component.
	 *
	 * @return the initialized component instance
	 */
	public TextField getBudgetAmount() {
		if (BudgetAmount == null) {
			BudgetAmount = new TextField("Budget Amount", "", 32, TextField.DECIMAL);
		}
		return BudgetAmount;
	}

	/**
	 * Returns an initiliazed instance of budgetRemainingBalance component.
	 *
	 * @return the initialized component instance
	 */
	public TextField getBudgetRemainingBalance() {
		if (budgetRemainingBalance == null) {
			budgetRemainingBalance = new TextField("Remaining Balance", "", 32, TextField.DECIMAL);
		}
		return budgetRemainingBalance;
	}

	/**
	 * Fills the settings form with the current values and shows it.
	 */
	public void setupBudgetSettings() {
		getBudgetAmount().setString(formatNumber(budget.getBudgetAmount()));
		// The fields are refilled from the model on every opening. Edits dropped with Cancel are
		// therefore not seen next time.
		getBudgetRemainingBalance().setString(formatNumber(budget.getCurrentBalance()));
		switchDisplayable(null, getSettingsForm());
	}

	public void recordBudgetReset() {
		// Only the balance changes. The budget amount stays as set on the settings form.
		budget.resetCurrentBalanceToBudgetAmount();
		returnToMainScreen();
	}

	/**
	 * Returns an initiliazed instance of resetConfirmation component.
	 *
	 * @return the initialized component instance
	 */
	public TextField getResetConfirmation() {
		if (resetConfirmation == null) {
			// This text only serves as a confirmation message. recordBudgetReset never reads it.
			resetConfirmation = new TextField("Reset Budget Amount", "Are you sure?", 75, TextField.ANY);
		}
		return resetConfirmation;
	}

	/**
	 * Called when MIDlet is started. Checks whether the MIDlet have been
	 * already started and initialize/starts or resumes the MIDlet.
	 */
	public void startApp() {
		// Only a fresh start loads data and builds the main screen. A resume after pauseApp keeps
		// the in-memory state as it is.
		if (midletPaused) {
			resumeMIDlet();
		} else {
			initialize();
			loadData();
			startMIDlet();
		}
		// Cleared on both paths, so the next pause is detected again.
		midletPaused = false;
	}

	/**
	 * Called when MIDlet is paused.
	 */
	public void pauseApp() {
		midletPaused = true;
	}

	/**
	 * Called to signal the MIDlet to terminate. Saves the budget data.
	 *
	 * @param unconditional
	 *            if true, then the MIDlet has to be unconditionally. terminated
	 *            and all resources has to be released.
	 * @throws MIDletStateChangeException
	 *             if the save failed and the termination is not unconditional
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Saves whether or not the termination is unconditional.
		if (!saveData() && !unconditional) {
			throw new MIDletStateChangeException();
		}
	}

	/**
	 * Renaming this store makes previously saved data unreachable.
	 */
	private static String storedDataStr = "CountdownBudgetData";
	private RecordStore storedData;

	/**
	 * Save state of the MIDlet to a persitant storage.
	 *
	 * @return false if writing the record failed
	 */
	boolean saveData() {
		// storedData is only set by loadData, and is null when the stored data could not be read.
		// Then nothing is written, so that the unread data is not overwritten.
		if (storedData == null) {
			return true;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			budget.saveTo(bytes);

			// The store holds a single record. The first addRecord gets id 1, and later saves
			// overwrite that same record.
			if (storedData.getNumRecords() > 0) {
				storedData.setRecord(1, bytes.toByteArray(), 0, bytes.size());
			} else {
				storedData.addRecord(bytes.toByteArray(), 0, bytes.size());
			}
			return true;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Load state of the MIDlet from a persitant storage.
	 */
	void loadData() {
		// Opening with true creates the store when it is missing. On first run there are no
		// records, so the budget keeps its zero values. A store error also leaves the zero values,
		// and storedData null so that they are not saved over the stored data.
		try {
			storedData = RecordStore.openRecordStore(storedDataStr, true);

			if (storedData.getNumRecords() > 0) {
				budget.loadFrom(new ByteArrayInputStream(storedData.getRecord(1)));
			}
		} catch (RecordStoreException e) {
			storedData = null;
		}
	}

	String formatNumber(double number) {
		// Cents are truncated, not rounded, and use the absolute value. A double such as 19.99
		// lies just below its decimal value, so the cents are nudged up by a relative 1e-12 before
		// the truncation, and both parts come from them. For example, 12.345 gives 1234, so left
		// 12 and right 34, and -2.25 gives left -2 and right 25, so "-2.25".
		long cents = (long) (Math.abs(number) * 100 * (1 + 1e-12));
		long leftPart = number < 0 ? -(cents / 100) : cents / 100;
		long rightPart = cents % 100;
		StringBuffer returnValue = new StringBuffer();
		// values between -1 and 0 truncate to 0 and would lose their sign
		if (number < 0 && leftPart == 0) {
			returnValue.append("-");
		}
		returnValue.append(Long.toString(leftPart));
		returnValue.append(".");
		// Pads to two digits: 5 becomes "05". For 0, this and the next branch each append "0", so
		// 7.0 gives "7.00" and 7.5 gives "7.50".
		if (rightPart < 10) {
			returnValue.append("0");
		}
		if (rightPart == 0) {
			returnValue.append("0");
		} else {
			returnValue.append(Long.toString(rightPart));
		}
		return returnValue.toString();
	}

	/**
	 * Empty or non-numeric text yields 0 rather than an error. Callers store that 0 as is.
	 */
	double parseUserFieldForDouble(String userField) {
		try {
			return Double.parseDouble(userField);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
