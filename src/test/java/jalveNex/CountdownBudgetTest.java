/*
 * Checks that CountdownBudget.loadFrom, given a short record of one int and one double, leaves
 * both budget amount and current balance at zero.
 */
package jalveNex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class CountdownBudgetTest {

	@Test
	public void loadFromShortRecordZeroesBothFields() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeDouble(80);
		out.close();

		CountdownBudget budget = new CountdownBudget();
		// A nonzero balance before the load shows that loadFrom clears it rather than leaving it
		// as it was.
		budget.setCurrentBalance(50);
		budget.loadFrom(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(0.0, budget.getBudgetAmount(), 0.0);
		assertEquals(0.0, budget.getCurrentBalance(), 0.0);
	}
}
