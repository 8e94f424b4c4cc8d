/*
 * Keeps a budget amount and a running balance that expenditures count down from, and that a reset
 * sets back to the amount. Both values are written to a byte stream and read back from one, in the
 * same fixed order.
 */
package jalveNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CountdownBudget {
	
	private double budgetAmount;
	private double currentBalance;
	
	public CountdownBudget() {
		initialize();
	}

	protected void initialize() {
		budgetAmount = 0.0;
		currentBalance = 0.0;
	}
	
	public double getBudgetAmount() {
		return budgetAmount;
	}
	
	public void setBudgetAmount(double budgetAmount) {
		this.budgetAmount = budgetAmount;
	}

	public void spendMoney(double amount) {
		// No bound is checked, so the balance can go below zero.
		currentBalance -= amount;
	}

	public double getCurrentBalance() {
		return currentBalance;
	}

	public void setCurrentBalance(double currentBalance) {
		this.currentBalance = currentBalance;
	}

	public void resetCurrentBalanceToBudgetAmount() {
		setCurrentBalance(getBudgetAmount());
	}

	public void saveTo(ByteArrayOutputStream stream) {
		DataOutputStream out = new DataOutputStream(stream);
		
		try {
			// Layout is an int marker, then the amount, then the balance; loadFrom reads them back
			// in this order.
			out.writeInt(1);
			out.writeDouble(budgetAmount);
			out.writeDouble(currentBalance);
			out.close();
		} catch (IOException ioe) {
                ioe.printStackTrace();
		}		
	}

	public void loadFrom(ByteArrayInputStream stream) {
		DataInputStream in = new DataInputStream(stream);
		
		try {
			// schema version, read and ignored
			in.readInt();
			budgetAmount = in.readDouble();
			currentBalance = in.readDouble();
			in.close();
		} catch (IOException ioe) {
            // A short or failed read sets both values back to zero, even one already read.
            initialize();
		}
	}

}
