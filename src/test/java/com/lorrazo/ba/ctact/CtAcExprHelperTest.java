package com.lorrazo.ba.ctact;

import static com.lorrazo.ba.ctact.CtAcExprHelper.calExpr;
import static com.lorrazo.ba.ctact.CtAcExprHelper.evalExpr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The expression rules of CtAcExprHelper; it uses no Android class, so plain JUnit. */
public class CtAcExprHelperTest {
	@Test
	public void comparesNumbersNumericallyAndTextAsStrings() {
		assertTrue(evalExpr("1.0==1"));
		assertTrue(evalExpr("'10' >= 9"));
		assertFalse(evalExpr("007==7"));
		assertTrue(evalExpr("abc<abd"));
		assertTrue(evalExpr("a=a"));
		// Empty operands, as a placeholder with no value leaves them.
		assertFalse(evalExpr("!="));
		// trimExprVal leaves the '[' of "$[[...]]".
		assertTrue(evalExpr("[1==1"));
	}

	@Test
	public void logicArithmeticAndText() {
		assertTrue(evalExpr("!(1==2) && (a!=b || 0)"));
		assertFalse(evalExpr("1&&0"));
		assertEquals("7", calExpr("1+2*3"));
		assertEquals("9", calExpr("(1+2)*3"));
		assertEquals("2.5", calExpr("10/4"));
		assertEquals("0.3", calExpr("0.1+0.2"));
		assertEquals("-3", calExpr("-5+2"));
		// Text is kept as written: no arithmetic unless both sides are numbers.
		assertEquals("2024-01-05", calExpr("2024-01-05"));
		assertEquals("a&&b", calExpr("'a&&b'"));
		assertTrue(evalExpr("true") && evalExpr("2"));
		assertFalse(evalExpr("false") || evalExpr("0") || evalExpr("abc"));
	}

	@Test
	public void unreadableInputNeverThrows() {
		assertFalse(evalExpr(null));
		assertFalse(evalExpr("(1==1"));
		assertEquals("5/0", calExpr("5/0"));
		// The caller rescans for "$[[" until none is left.
		assertEquals("a [[x", calExpr("a $[[x"));
		StringBuilder deep = new StringBuilder();
		for (int i = 0; i < 100000; i++) deep.append('(');
		assertFalse(evalExpr(deep.toString()));
	}

	@Test
	public void calExprKeepsTheTruthOfItsExpression() {
		for (String e : new String[] {"10>9", "!=", "[1==1", "3-3.0", "' 1 '", "(1", "5/0", ""})
			assertEquals(e, evalExpr(e), evalExpr(calExpr(e)));
	}
}
