package com.lorrazo.ba.ctact;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Evaluates the text of "$[[...]]" (calExpr) and of visible_when, enable_when, selected_when,
 * cv_execwhen and abort_if (evalExpr) once their placeholders are filled.
 * <p>
 * Precedence, lowest first: {@code ||}, {@code &&}, comparisons ({@code == = != > < >= <=}),
 * {@code + -}, {@code * /}, prefix {@code ! - +}, then operands: {@code (...)}, text quoted with
 * ' or ", or raw text. Raw text runs up to a blank or an operator; runs with only blanks between
 * them form one operand ({@code a b}), so do text operands joined by an operator
 * ({@code AB-12}, {@code 2024-01-05}) and empty operands ({@code !=} compares "" with "").
 * A number is {@code -?(0|[1-9]\d*)(\.\d+)?}, so "01" and "007" are text. Arithmetic needs two
 * numbers (and no division by zero); comparisons are numeric when both sides are numbers, else
 * string compares. Results: comparisons, ! && || give "1" or "0"; arithmetic prints whole numbers
 * without ".0". A text is true when it is "true" (any case) or a non-zero number.
 * <p>
 * One leading '[' is dropped (trimExprVal leaves it of "$[[x]]"). An unreadable expression (a
 * missing or stray parenthesis) is false for evalExpr and comes back unchanged from calExpr.
 * calExpr never returns "$[[" (written as "[["), so the caller's rescan ends. Stateless and
 * thread-safe; never throws, never returns null. evalExpr(calExpr(e)) equals evalExpr(e), except
 * for quoted text that itself reads as an expression ('1-0' is text, its result 1-0 is 1).
 */
public class CtAcExprHelper {
	private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?");
	private static final String[] OPS = {"||", "&&", "==", "!=", ">=", "<=",
		"=", "!", ">", "<", "+", "-", "*", "/", "(", ")"};
	private static final List<String> CMP_OPS = Arrays.asList("==", "=", "!=", ">", "<", ">=", "<=");

	public static boolean evalExpr(String expr) {
		Val v = parse(expr);
		return v != null && isTrue(v.text);
	}

	public static String calExpr(String expr) {
		if (expr == null) return "";
		Val v = parse(expr);
		String res = v == null ? expr : v.text;
		return res.replace("$[[", "[[");
	}

	private static Val parse(String expr) {
		if (expr == null) return null;
		String s = expr.trim();
		if (s.startsWith("[")) s = s.substring(1);
		Parser p = new Parser(s);
		try {
			Val v = p.parseOr();
			p.skipBlanks();
			return p.pos < s.length() ? null : v;
		} catch (RuntimeException e) {
			return null;
		} catch (StackOverflowError e) {
			return null;
		}
	}

	private static boolean isTrue(String text) {
		String t = text.trim();
		if ("true".equalsIgnoreCase(t)) return true;
		BigDecimal n = toNum(t);
		return n != null && n.signum() != 0;
	}

	private static BigDecimal toNum(String text) {
		return NUMBER.matcher(text).matches() ? new BigDecimal(text) : null;
	}

	private static String fmt(BigDecimal n) {
		return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
	}

	/** A value and the source span it came from (without the blanks around it). */
	private static final class Val {
		final String text;
		final int start, end;

		Val(String text, int start, int end) {
			this.text = text;
			this.start = start;
			this.end = end;
		}
	}

	private static final class Parser {
		final String src;
		int pos;

		Parser(String src) {
			this.src = src;
		}

		void skipBlanks() {
			while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
		}

		/** The operator at pos after blanks, or null at raw text, a quote or the end. */
		String peekOp() {
			skipBlanks();
			for (String op : OPS)
				if (src.startsWith(op, pos)) return op;
			return null;
		}

		boolean take(String op) {
			if (!op.equals(peekOp())) return false;
			pos += op.length();
			return true;
		}

		Val bool(boolean b, Val left, Val right) {
			return new Val(b ? "1" : "0", left.start, right.end);
		}

		Val parseOr() {
			Val left = parseAnd();
			while (take("||")) {
				Val right = parseAnd();
				left = bool(isTrue(left.text) || isTrue(right.text), left, right);
			}
			return left;
		}

		Val parseAnd() {
			Val left = parseCmp();
			while (take("&&")) {
				Val right = parseCmp();
				left = bool(isTrue(left.text) && isTrue(right.text), left, right);
			}
			return left;
		}

		Val parseCmp() {
			Val left = parseAdd();
			for (;;) {
				String op = peekOp();
				if (op == null || !CMP_OPS.contains(op)) return left;
				pos += op.length();
				Val right = parseAdd();
				BigDecimal a = toNum(left.text), b = toNum(right.text);
				int c = (a != null && b != null) ? a.compareTo(b) : left.text.compareTo(right.text);
				boolean r;
				if (op.equals("!=")) r = c != 0;
				else if (op.equals(">")) r = c > 0;
				else if (op.equals("<")) r = c < 0;
				else if (op.equals(">=")) r = c >= 0;
				else if (op.equals("<=")) r = c <= 0;
				else r = c == 0;
				left = bool(r, left, right);
			}
		}

		Val parseAdd() {
			Val left = parseMul();
			for (;;) {
				String op = peekOp();
				if (!"+".equals(op) && !"-".equals(op)) return left;
				pos++;
				left = arith(op.charAt(0), left, parseMul());
			}
		}

		Val parseMul() {
			Val left = parseUnary();
			for (;;) {
				String op = peekOp();
				if (!"*".equals(op) && !"/".equals(op)) return left;
				pos++;
				left = arith(op.charAt(0), left, parseUnary());
			}
		}

		/** Two numbers are computed; anything else is the two texts joined as written. */
		Val arith(char op, Val left, Val right) {
			BigDecimal a = toNum(left.text), b = toNum(right.text);
			if (a != null && b != null && (op != '/' || b.signum() != 0)) {
				BigDecimal r;
				if (op == '+') r = a.add(b);
				else if (op == '-') r = a.subtract(b);
				else if (op == '*') r = a.multiply(b);
				else r = a.divide(b, MathContext.DECIMAL64);
				return new Val(fmt(r), left.start, right.end);
			}
			return new Val(left.text + src.substring(left.end, right.start) + right.text, left.start, right.end);
		}

		Val parseUnary() {
			String op = peekOp();
			if (!"!".equals(op) && !"-".equals(op) && !"+".equals(op)) return parsePrimary();
			int st = pos++;
			Val v = parseUnary();
			if (op.equals("!")) return new Val(isTrue(v.text) ? "0" : "1", st, v.end);
			BigDecimal n = toNum(v.text);
			if (n != null) return new Val(fmt(op.equals("-") ? n.negate() : n), st, v.end);
			return new Val(src.substring(st, v.start) + v.text, st, v.end);
		}

		/** One or more operands with only blanks between them; empty at an operator or the end. */
		Val parsePrimary() {
			Val v = null;
			for (;;) {
				Val item = parseItem();
				if (item == null) break;
				v = v == null ? item : new Val(v.text + src.substring(v.end, item.start) + item.text, v.start, item.end);
			}
			return v != null ? v : new Val("", pos, pos);
		}

		Val parseItem() {
			skipBlanks();
			if (pos >= src.length()) return null;
			int st = pos;
			char c = src.charAt(pos);
			if (c == '(') {
				pos++;
				Val in = parseOr();
				if (!take(")")) throw new IllegalArgumentException("missing )");
				return new Val(in.text, st, pos);
			}
			if (c == '\'' || c == '"') {
				int close = src.indexOf(c, pos + 1);
				if (close > 0) {
					pos = close + 1;
					return new Val(src.substring(st + 1, close), st, pos);
				}
				// An unmatched quote is plain text.
			} else if (peekOp() != null) {
				return null;
			}
			pos++;
			while (pos < src.length() && !Character.isWhitespace(src.charAt(pos)) && peekOp() == null) pos++;
			return new Val(src.substring(st, pos), st, pos);
		}
	}
}
