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
		assertTrue(evalExpr("10>9"));
		assertTrue(evalExpr("'10' >= 9"));
		assertFalse(evalExpr("10<9"));
		assertTrue(evalExpr("abc<abd"));
		assertFalse(evalExpr("007==7"));
		assertTrue(evalExpr("北京 == 北京"));
		assertTrue(evalExpr("a=a"));
		// Empty operands, as a placeholder with no value leaves them.
		assertFalse(evalExpr("!="));
		assertTrue(evalExpr("=="));
		assertTrue(evalExpr("x!="));
		// trimExprVal leaves the '[' of "$[[...]]".
		assertTrue(evalExpr("[1==1"));
		assertEquals("1", calExpr("[2>1"));
	}

	@Test
	public void logicArithmeticAndText() {
		assertTrue(evalExpr("!(1==2) && (a!=b || 0)"));
		assertFalse(evalExpr("1&&0"));
		assertTrue(evalExpr("1 || 0"));
		assertEquals("1", calExpr("!0"));
		assertEquals("7", calExpr("1+2*3"));
		assertEquals("9", calExpr("(1+2)*3"));
		assertEquals("2.5", calExpr("10/4"));
		assertEquals("0.3", calExpr("0.1+0.2"));
		assertEquals("5", calExpr("2*2.5"));
		assertEquals("-3", calExpr("-5+2"));
		// Text is kept as written: no arithmetic unless both sides are numbers.
		assertEquals("2024-01-05", calExpr("2024-01-05"));
		assertEquals("AB-12", calExpr("AB-12"));
		assertEquals("hello world", calExpr("hello world"));
		assertEquals("a&&b", calExpr("'a&&b'"));
		assertEquals("#44#40#41#13", calExpr("#44#40#41#13"));
		assertTrue(evalExpr("O'Brien==\"O'Brien\""));
		assertTrue(evalExpr("true") && evalExpr("TRUE") && evalExpr("2"));
		assertFalse(evalExpr("false") || evalExpr("0") || evalExpr("") || evalExpr("abc"));
	}

	@Test
	public void unreadableInputNeverThrows() {
		assertFalse(evalExpr(null));
		assertEquals("", calExpr(null));
		assertFalse(evalExpr("(1==1"));
		assertFalse(evalExpr("1==1)"));
		assertEquals("(1", calExpr("(1"));
		assertEquals("5/0", calExpr("5/0"));
		// The caller rescans for "$[[" until none is left.
		assertEquals("a [[x", calExpr("a $[[x"));
		StringBuilder deep = new StringBuilder();
		for (int i = 0; i < 100000; i++) deep.append('(');
		assertFalse(evalExpr(deep.toString()));
	}

	@Test
	public void calExprKeepsTheTruthOfItsExpression() {
		String[] exprs = {"1.0==1", "10>9", "abc<abd", "==", "!=", "x!=", "[1==1", "1+2*3", "3-3.0",
			"!(1==2)&&(a!=b)", "-5+2", "'1'", "' 1 '", "a b==a b", "(1", "5/0", "true", "", "  ", "0.5*2"};
		for (String e : exprs)
			assertEquals(e, evalExpr(e), evalExpr(calExpr(e)));
	}
}
