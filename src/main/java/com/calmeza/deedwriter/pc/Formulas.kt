/*
 * Evaluates spreadsheet cell text as Excel-style values and rewrites formulas for editing. Calc
 * takes a cell's typed text: a leading apostrophe forces text, a formula goes through the
 * recursive-descent Parser into a Node tree, and anything else is coerced with number. Calc.eval
 * walks that tree and pulls each referenced cell back through Calc.value, which memoizes per Calc
 * and reports re-entry as #CIRC!. Parse problems surface as Parser.Bad and evaluation problems as
 * Fail, and Calc turns both into Value.Err codes that shown and format display. shift, canPoint
 * and isValid serve editing: they rebase copied references, decide where a clicked reference may
 * be inserted, and check syntax.
 */
package com.calmeza.deedwriter.pc

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * PC spreadsheet formula engine (Excel mindset).
 *
 * Design notes:
 *  - Values are memoized per [Calc]; cycles show #CIRC!.
 *  - The parser is a hand-rolled recursive descent. Any parse problem
 *    raises [Parser.Bad] carrying the code to show (#ERROR!, #REF!, #NAME?).
 *    Evaluation problems map to Excel error codes instead, mirroring how
 *    real spreadsheets behave (division by zero is #DIV/0!, etc).
 */
object Formulas {

    // ---- Excel error values ----------------------------------------------

    const val DIV0 = "#DIV/0!"
    const val VALUE = "#VALUE!"
    const val REF = "#REF!"
    const val NAME = "#NAME?"
    const val NUM = "#NUM!"
    const val CIRC = "#CIRC!"
    const val SYNTAX = "#ERROR!"

    /**
     * Only these codes can be typed as error literals in a formula. #CIRC! and #ERROR! are absent,
     * so typing either one is a syntax error.
     */
    val EXCEL_ERRORS = listOf("#NULL!", DIV0, VALUE, REF, NAME, NUM, "#N/A")

    /**
     * Maps each supported function to its allowed argument counts. A name outside this map parses
     * to #NAME?, and a count outside the range parses to #ERROR!.
     */
    private val FUNCTIONS = mapOf(
        "SUM" to 1..255, "AVERAGE" to 1..255, "MIN" to 1..255, "MAX" to 1..255,
        "COUNT" to 1..255, "COUNTA" to 1..255,
        "ROUND" to 2..2, "ABS" to 1..1, "IF" to 2..3,
    )

    // ---- A1 references ----------------------------------------------------

    /** 0-based column index -> letters: 0 -> A, 25 -> Z, 26 -> AA. */
    fun columnName(c: Int): String {
        // Works in bijective base 26, which has no zero digit, so the index is made 1-based first.
        // Example: c = 27 gives n = 28, digit (27 % 26) = 1 -> B, then n = 27 / 26 = 1, digit 0 ->
        // A, reversed to AB.
        var n = c + 1
        val sb = StringBuilder()
        while (n > 0) {
            sb.append(('A'.code + ((n - 1) % 26)).toChar())
            n = (n - 1) / 26
        }
        return sb.reverse().toString()
    }

    /**
     * The row is 0-based, so cellName(11, 1) is B12.
     */
    fun cellName(r: Int, c: Int) = "${columnName(c)}${r + 1}"

    /** "$B$12" -> (11, 1), null when not a cell reference or outside the A..XFD / 1..1,048,576 grid. */
    fun parseCell(s: String): Pair<Int, Int>? {
        // Groups 1 and 3 hold the optional $ markers, group 2 the one to three letters and group 4
        // up to seven digits. The bounds check rejects what the regex still lets through, such as
        // column XFE or row 0.
        val m = CELL.matchEntire(s.trim()) ?: return null
        val c = columnIndex(m.groupValues[2])
        val r = m.groupValues[4].toInt()
        return if (c > MAX_COL || r < 1 || r > MAX_ROW) null else (r - 1) to c
    }

    /**
     * Inverse of columnName: "XFD" gives ((24*26)+6)*26+4 = 16384, minus one for 0-based, which
     * equals MAX_COL.
     */
    private fun columnIndex(letters: String): Int {
        var n = 0
        for (ch in letters.uppercase()) n = n * 26 + (ch - 'A' + 1)
        return n - 1
    }

    // ---- classification ---------------------------------------------------

    fun isFormula(typed: String) = typed.length > 1 && typed[0] == '='

    /** True when the typed body both *looks* like a formula and parses. */
    fun isValid(typed: String): Boolean {
        // Requires at least one character after the =, so a lone "=" is not a formula.
        if (!isFormula(typed)) return false
        return try {
            Parser(typed.substring(1)).parseAll(); true
        } catch (_: Parser.Bad) {
            false
        }
    }

    /** Reference picking (pointing): an edit at [from..to) is a "picked" reference when its context allows an operand there. */
    fun canPoint(typed: String, from: Int, to: Int): Boolean {
        // Because from must be past the leading =, the text before the edit always holds at least
        // that character, so last() below always has something to return.
        if (!typed.startsWith("=") || from < 1 || to < from || to > typed.length) return false
        var quotes = 0
        for (ch in typed.take(from)) {
            if (ch == '"') quotes++
        }
        // An odd number of quotes before the edit means it falls inside a string literal, where a
        // reference would just be text.
        if (quotes % 2 == 1) return false
        val before = typed.substring(0, from).trimEnd().last()
        val after = typed.substring(to).trimStart().firstOrNull()
        // Example: in "=SUM(" with from = to = 5, before is '(' and nothing follows, so a picked
        // reference is allowed. Right after "=A1", the digit before it rules a reference out.
        val okBefore = before in "=(,:+-*/^&<>"
        val okAfter = after == null || after in "),:+-*/^&<>=%"
        return okBefore && okAfter
    }

    // ---- values -----------------------------------------------------------

    sealed class Value {
        /**
         * Stands for a cell with no typed text. Arithmetic reads it as 0 and & joins read it as
         * "".
         */
        object Empty : Value()
        data class Num(val n: Double) : Value()
        data class Text(val s: String) : Value()
        data class Bool(val b: Boolean) : Value()
        data class Err(val code: String) : Value()
    }

    /** Numeric coercion the way a spreadsheet does it; percent postfix understood. */
    fun number(s: String): Double? {
        var t = s.trim()
        if (t.isEmpty()) return null
        var scale = 1.0
        // Example: " 12 %" trims to "12" with scale 0.01, giving 0.12.
        if (t.endsWith("%")) {
            t = t.dropLast(1).trim(); scale = 0.01
        }
        // Grouped digits must come in exact groups of three. "1,23" therefore keeps its comma,
        // then fails PLAIN_NUMBER and returns null.
        if (THOUSANDS.matches(t)) t = t.replace(",", "") // 1,234.5 / 1,000
        if (!PLAIN_NUMBER.matches(t)) return null
        // PLAIN_NUMBER has already restricted the form, and both "5." and ".5" pass it.
        val d = t.toDoubleOrNull() ?: return null
        return d * scale
    }

    fun shown(v: Value): String = when (v) {
        Value.Empty -> ""
        is Value.Num -> format(v.n)
        is Value.Text -> v.s
        is Value.Bool -> if (v.b) "TRUE" else "FALSE"
        is Value.Err -> v.code
    }

    /** Excel-ish general formatting: up to 10 significant digits, scientific outside 1e-9..1e11. */
    fun format(d: Double): String {
        // NaN and infinities display as #NUM!.
        if (d.isNaN() || d.isInfinite()) return NUM
        if (d == 0.0) return "0"
        val a = abs(d)
        if (a >= 1e11 || a < 1e-9) {
            // Locale.US fixes the decimal point. The replace drops the mantissa's trailing zeros,
            // so 1.5e12 prints as 1.50000E+12 and becomes 1.5E+12, while 1e12 becomes 1E+12.
            return String.format(Locale.US, "%.5E", d).replace(Regex("\\.?0+E"), "E")
        }
        // BigDecimal(d) is the exact binary value. So 0.1 + 0.2 (0.30000000000000004) rounds to
        // ten significant digits as 0.3000000000 and strips to 0.3. toPlainString keeps 100 from
        // showing as 1E+2.
        return BigDecimal(d).round(MathContext(10, RoundingMode.HALF_UP))
            .stripTrailingZeros().toPlainString()
    }

    // ---- reference shifting (fill-handle copies) ---------------------------

    /**
     * Rebase every relative reference in [typed] by (dr rows, dc cols). Fixed ($) axes do
     * not move; a reference that would fall off the grid becomes #REF!. String
     * literals and non-cell identifiers (SUM, A_1, stock.price, …) pass through untouched.
     */
    fun shift(typed: String, dr: Int, dc: Int): String {
        // Returns the input unchanged for non-formulas and for a zero offset.
        if (!isFormula(typed) || (dr == 0 && dc == 0)) return typed
        val out = StringBuilder()
        var i = 0
        while (i < typed.length) {
            val ch = typed[i]
            // An unterminated literal runs to the end of the text and is copied as is.
            if (ch == '"') { // skip string literals verbatim
                var j = typed.indexOf('"', i + 1)
                if (j < 0) j = typed.length - 1
                out.append(typed, i, j + 1)
                i = j + 1
                continue
            }
            val prev = typed.getOrNull(i - 1)
            // A candidate must start at a letter or $ that does not follow an identifier
            // character. So nothing inside ABCD1 or stock.A1 is ever rewritten.
            val m = if ((ch.isLetter() || ch == '$') &&
                !(prev != null && (prev.isLetterOrDigit() || prev == '_' || prev == '.'))
            ) CELL.find(typed, i)?.takeIf { it.range.first == i } else null
            val after = m?.let { typed.getOrNull(it.range.last + 1) }
            // Uses the same rule as Parser.cellAt: a match followed by a letter, digit, (, _ or .
            // belongs to a name or call, so the text is copied character by character instead.
            if (m != null && !(after != null && (after.isLetterOrDigit() || after == '(' || after == '_' || after == '.'))) {
                val p = m.groupValues
                val colAbs = p[1]; val col = p[2]; val rowAbs = p[3]; val row = p[4]
                // Only axes without $ move. Example: =A1+$B$2 with dr = 1 and dc = 1 becomes
                // =B2+$B$2, while =A1 with dc = -1 becomes =#REF!.
                var ci = columnIndex(col) + if (colAbs.isEmpty()) dc else 0
                val ri = row.toInt() - 1 + if (rowAbs.isEmpty()) dr else 0
                // ri is 0-based, so ri >= MAX_ROW is off the grid, whereas columns are off only
                // when ci > MAX_COL.
                out.append(
                    if (ci < 0 || ri < 0 || ci > MAX_COL || ri >= MAX_ROW) REF
                    else colAbs + columnName(ci) + rowAbs + (ri + 1)
                )
                i = m.range.last + 1
                continue
            }
            // Characters that start no reference are copied one at a time. Advancing by one keeps
            // prev accurate for the next candidate check.
            out.append(ch)
            i++
        }
        return out.toString()
    }

    // ---- evaluation --------------------------------------------------------

    /**
     * Evaluates cells of a sheet. Holds a memo so one logical recalculation
     * computes each referenced cell at most once.
     */
    class Calc(private val cells: Cells) {
        /**
         * Finished results, keyed by row in the high 32 bits and column in the low 32. The map is
         * never cleared, so seeing edited cells takes a new Calc.
         */
        private val known = HashMap<Long, Value>()
        /**
         * Cells whose evaluation is in progress; a reference back into this set is a cycle.
         */
        private val working = HashSet<Long>()

        /** Evaluation problems carrying the Excel error code to propagate. */
        private class Fail(val code: String) : Exception(code, null, false, false)

        /**
         * Returns a memo hit first; otherwise it marks the cell as working, evaluates its text and
         * stores the result. Example: with A1 "=B1" and B1 "=A1", evaluating A1 reaches A1 again,
         * which returns #CIRC! without storing it. B1 and then A1 are both stored as #CIRC!.
         */
        fun value(r: Int, c: Int): Value {
            val k = (r.toLong() shl 32) or c.toLong()
            known[k]?.let { return it }
            if (!working.add(k)) return Value.Err(CIRC)
            val v = try {
                of(cells.get(r, c))
            } catch (_: StackOverflowError) {
                Value.Err(NUM)
            } finally {
                // Removing the cell in finally ensures a failed evaluation never leaves it marked,
                // where it would later be misreported as circular.
                working.remove(k)
            }
            known[k] = v
            return v
        }

        private fun of(typed: String): Value = when {
            typed.isEmpty() -> Value.Empty
            // A leading apostrophe keeps the rest as text, even if it looks like a number or a
            // formula.
            typed.startsWith("'") -> Value.Text(typed.substring(1))
            isFormula(typed) -> try {
                val v = eval(Parser(typed.substring(1)).parseAll())
                // A formula that yields an empty cell shows 0.
                if (v == Value.Empty) Value.Num(0.0) else v
            } catch (b: Parser.Bad) {
                // Syntax and evaluation problems both end here as error values, so a bad cell
                // never throws out of value.
                Value.Err(b.code)
            } catch (f: Fail) {
                Value.Err(f.code)
            }
            else -> number(typed)?.let { Value.Num(it) } ?: Value.Text(typed)
        }

        /**
         * Numeric coercion for operators: TRUE and FALSE become 1 and 0, numeric-looking text
         * converts through number, other text raises #VALUE!, and an error operand propagates its
         * own code.
         */
        private fun n(v: Value): Double = when (v) {
            Value.Empty -> 0.0
            is Value.Num -> v.n
            is Value.Bool -> if (v.b) 1.0 else 0.0
            is Value.Text -> number(v.s) ?: throw Fail(VALUE)
            is Value.Err -> throw Fail(v.code)
        }

        /**
         * & joins use display text, so 1.5 joins as "1.5", TRUE as "TRUE" and an empty cell as "".
         */
        private fun text(v: Value): String {
            if (v is Value.Err) throw Fail(v.code)
            return shown(v)
        }

        /**
         * Text counts as a condition only when it reads TRUE or FALSE, in any case; other text is
         * #VALUE!.
         */
        private fun truth(v: Value): Boolean = when (v) {
            Value.Empty -> false
            is Value.Bool -> v.b
            is Value.Num -> v.n != 0.0
            is Value.Text -> when (v.s.uppercase()) {
                "TRUE" -> true
                "FALSE" -> false
                else -> throw Fail(VALUE)
            }
            is Value.Err -> throw Fail(v.code)
        }

        /**
         * Error values held by a Lit or returned by a referenced cell pass through unchanged. They
         * become Fail only when an operator or function coerces them.
         */
        private fun eval(node: Node): Value = when (node) {
            is Node.Lit -> node.v
            is Node.Ref -> value(node.r, node.c)
            is Node.Area -> {
                // A range only means something as a function argument;
                // spilling multi-cell arrays is out of scope.
                if (node.r1 == node.r2 && node.c1 == node.c2) value(node.r1, node.c1)
                else throw Fail(VALUE)
            }
            is Node.Neg -> Value.Num(-n(eval(node.x)))
            is Node.Pct -> Value.Num(n(eval(node.x)) / 100)
            is Node.Op -> op(node.op, eval(node.a), eval(node.b))
            is Node.Call -> call(node.name, node.args)
        }

        /**
         * & is handled before the arithmetic so that its operands go through text instead of n.
         */
        private fun op(o: String, a: Value, b: Value): Value {
            if (o == "&") return Value.Text(text(a) + text(b))
            return when (o) {
                "+" -> Value.Num(n(a) + n(b))
                "-" -> Value.Num(n(a) - n(b))
                "*" -> Value.Num(n(a) * n(b))
                "/" -> {
                    val x = n(a); val y = n(b)
                    // Only an exact zero divisor gives #DIV/0!.
                    if (y == 0.0) throw Fail(DIV0)
                    Value.Num(x / y)
                }
                "^" -> (n(a).pow(n(b))).let { if (it.isNaN() || it.isInfinite()) throw Fail(NUM) else Value.Num(it) }
                else -> {
                    // Any other op string comes from the parser's comparison list, so the final
                    // else arm handles >=.
                    val ord = compare(a, b)
                    Value.Bool(
                        when (o) {
                            "=" -> ord == 0
                            "<>" -> ord != 0
                            "<" -> ord < 0
                            "<=" -> ord <= 0
                            ">" -> ord > 0
                            else -> ord >= 0 // ">="
                        }
                    )
                }
            }
        }

        /** Excel comparison order: numbers < text < booleans; text case-insensitive; Empty acts as the other side's zero. */
        private fun compare(a: Value, b: Value): Int {
            // An error on either side propagates before any ordering is tried.
            if (a is Value.Err) throw Fail(a.code)
            if (b is Value.Err) throw Fail(b.code)
            // Empty adopts the other side's "shape" so it never beats the
            // natural order (=ZZ1>100 with ZZ1 empty is false).
            val x = if (a == Value.Empty) blankLike(b) else a
            // When both sides are empty, x is already Num(0), so y also becomes Num(0) and they
            // compare equal. Example: Empty against Text("a") compares "" with "a" and is smaller.
            val y = if (b == Value.Empty) blankLike(x) else b
            return when {
                // Mixed kinds fall through to rank, so any number sorts below any text and any
                // text below any boolean; the text "10" ranks above the number 999.
                x is Value.Num && y is Value.Num -> x.n.compareTo(y.n)
                x is Value.Text && y is Value.Text -> x.s.compareTo(y.s, ignoreCase = true)
                x is Value.Bool && y is Value.Bool -> x.b.compareTo(y.b)
                else -> rank(x).compareTo(rank(y))
            }
        }

        private fun blankLike(v: Value): Value = when (v) {
            is Value.Num -> Value.Num(0.0)
            is Value.Text -> Value.Text("")
            is Value.Bool -> Value.Bool(false)
            else -> Value.Num(0.0)
        }

        /**
         * Empty never reaches here after blankLike, and errors are rejected earlier, so the else
         * arm is only a default.
         */
        private fun rank(v: Value) = when (v) {
            is Value.Num -> 0
            is Value.Text -> 1
            is Value.Bool -> 2
            else -> 0
        }

        private fun call(name: String, args: List<Node>): Value {
            // IF evaluates only the chosen branch, so an error in the other branch does not affect
            // the result. A false test with no third argument yields FALSE.
            if (name == "IF") {
                val b = truth(eval(args[0]))
                val taken = if (b) args[1] else args.getOrNull(2) ?: return Value.Bool(false)
                val v = eval(taken)
                // As with a whole formula, an empty chosen branch shows 0.
                return if (v == Value.Empty) Value.Num(0.0) else v
            }
            if (name == "ABS") return eval(args[0]).let { Value.Num(abs(n(it))) }
            if (name == "ROUND") {
                val x = n(eval(args[0]))
                val d = n(eval(args[1])).toInt()
                // Example: ROUND(2.345, 2) takes the shortest decimal form "2.345" through
                // BigDecimal.valueOf, and HALF_UP gives 2.35. The digit count is truncated by
                // toInt, and a negative count rounds left of the point, so ROUND(15, -1) is 20.
                return Value.Num(BigDecimal.valueOf(x).setScale(d, RoundingMode.HALF_UP).toDouble())
            }
            // Aggregates flatten their arguments; ranges expand cell by cell.
            val nums = mutableListOf<Double>()
            var count = 0
            for (arg in args) {
                // A single-cell reference is treated as a 1x1 range. So an empty or text cell that
                // is referenced directly is skipped exactly like a cell inside a range.
                val r = when (arg) {
                    is Node.Area -> arg
                    is Node.Ref -> Node.Area(arg.r, arg.c, arg.r, arg.c)
                    else -> null
                }
                if (r != null) {
                    // Only the occupied grid is scanned; a range may reach
                    // far beyond it, where no cell can hold a value.
                    for (rr in r.r1..minOf(r.r2, cells.rows - 1))
                        for (cc in r.c1..minOf(r.c2, cells.cols - 1)) {
                            val v = value(rr, cc)
                            // count covers every non-empty cell for COUNTA, but only number cells
                            // feed nums, so SUM and COUNT skip text and booleans in ranges. An
                            // error in a range raises for every function except COUNT and COUNTA;
                            // COUNTA still counts it.
                            if (v != Value.Empty) count++
                            when (v) {
                                is Value.Num -> nums.add(v.n)
                                is Value.Err -> if (name != "COUNT" && name != "COUNTA") throw Fail(v.code)
                                else -> {}
                            }
                        }
                } else {
                    // For a direct argument, COUNT records a 0.0 placeholder unless the value is
                    // an error or non-numeric text, so only nums.size matters there: COUNT(1, "x",
                    // TRUE) is 2. COUNTA counts every direct argument, including errors. The other
                    // functions coerce through n, so SUM("3", TRUE) is 4.
                    val v = eval(arg)
                    count++
                    when (name) {
                        "COUNT" -> if (v !is Value.Err && !(v is Value.Text && number(v.s) == null)) nums.add(0.0)
                        "COUNTA" -> {}
                        else -> nums.add(n(v))
                    }
                }
            }
            // On empty input, AVERAGE gives #DIV/0!, while SUM, MIN and MAX give 0.
            return when (name) {
                "SUM" -> Value.Num(nums.sum())
                "AVERAGE" -> if (nums.isEmpty()) throw Fail(DIV0) else Value.Num(nums.average())
                "MIN" -> Value.Num(nums.minOrNull() ?: 0.0)
                "MAX" -> Value.Num(nums.maxOrNull() ?: 0.0)
                "COUNT" -> Value.Num(nums.size.toDouble())
                else -> Value.Num(count.toDouble()) // COUNTA
            }
        }
    }

    // ---- parser -----------------------------------------------------------

    private sealed class Node {
        class Lit(val v: Value) : Node()
        class Ref(val r: Int, val c: Int) : Node()
        /**
         * nameOrCell normalizes the corners, so r1 <= r2 and c1 <= c2.
         */
        class Area(val r1: Int, val c1: Int, val r2: Int, val c2: Int) : Node()
        class Neg(val x: Node) : Node()
        /**
         * Evaluation divides the operand by 100.
         */
        class Pct(val x: Node) : Node()
        class Op(val op: String, val a: Node, val b: Node) : Node()
        /**
         * args holds unevaluated expressions, which lets IF evaluate only one branch.
         */
        class Call(val name: String, val args: List<Node>) : Node()
    }

    /**
     * Precedence, lowest to highest: comparison, &, + and -, * and /, ^, unary sign, postfix %,
     * then primary. Every binary level loops, so operators associate left; 2^3^2 is 64.
     */
    private class Parser(private val s: String) {
        /**
         * Built without a stack trace or suppression, which keeps raising it cheap.
         */
        class Bad(val code: String) : Exception(code, null, false, false)

        /**
         * Read position in s, advanced by every consuming method.
         */
        private var i = 0

        fun parseAll(): Node {
            // Anything left after the whole expression, as in "1 2", is #ERROR!.
            val n = compare()
            skip()
            if (i < s.length) throw Bad(SYNTAX)
            return n
        }

        private fun skip() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        /**
         * Skips whitespace before matching, so operators may be surrounded by spaces; on a miss,
         * only that whitespace is consumed.
         */
        private fun eat(t: String): Boolean {
            skip()
            if (s.startsWith(t, i)) {
                i += t.length; return true
            }
            return false
        }

        private fun compare(): Node {
            var a = concat()
            while (true) {
                // Two-character operators are tried first so that "<=" is not split into "<"
                // followed by "=".
                val op = listOf("<=", ">=", "<>", "=", "<", ">").firstOrNull { eat(it) } ?: return a
                a = Node.Op(op, a, concat())
            }
        }

        private fun concat(): Node {
            var a = additive()
            while (eat("&")) a = Node.Op("&", a, additive())
            return a
        }

        private fun additive(): Node {
            var a = term()
            while (true) {
                a = when {
                    eat("+") -> Node.Op("+", a, term())
                    eat("-") -> Node.Op("-", a, term())
                    else -> return a
                }
            }
        }

        private fun term(): Node {
            var a = power()
            while (true) {
                a = when {
                    eat("*") -> Node.Op("*", a, power())
                    eat("/") -> Node.Op("/", a, power())
                    else -> return a
                }
            }
        }

        // Unary binds tighter than ^, so -2^2 is (-2)^2.
        private fun power(): Node {
            var a = unary()
            while (eat("^")) a = Node.Op("^", a, unary())
            return a
        }

        private fun unary(): Node {
            // Example: --3 nests two Neg nodes and gives 3; a leading + is dropped entirely.
            if (eat("-")) return Node.Neg(unary())
            if (eat("+")) return unary()
            return percent()
        }

        private fun percent(): Node {
            var a = primary()
            // Percent can repeat: 50%% is 0.005.
            while (eat("%")) a = Node.Pct(a)
            return a
        }

        private fun primary(): Node {
            skip()
            val ch = s.getOrNull(i) ?: throw Bad(SYNTAX)
            when {
                ch == '(' -> {
                    i++
                    val n = compare()
                    if (!eat(")")) throw Bad(SYNTAX)
                    return n
                }
                ch == '"' -> return Node.Lit(Value.Text(string()))
                ch.isDigit() || ch == '.' -> {
                    // Anchored match: no number right here is a syntax error.
                    val m = NUMBER_AT.find(s, i)?.takeIf { it.range.first == i } ?: throw Bad(SYNTAX)
                    i = m.range.last + 1
                    return Node.Lit(Value.Num(m.value.toDouble()))
                }
                ch == '#' -> {
                    // Matches case-insensitively but stores the code exactly as listed, so #div/0!
                    // becomes #DIV/0!.
                    val e = EXCEL_ERRORS.firstOrNull { s.startsWith(it, i, ignoreCase = true) }
                        ?: throw Bad(SYNTAX)
                    i += e.length
                    return Node.Lit(Value.Err(e))
                }
                ch.isLetter() || ch == '$' -> return nameOrCell()
                else -> throw Bad(SYNTAX)
            }
        }

        private fun string(): String {
            i++ // opening quote
            val sb = StringBuilder()
            while (true) {
                val c = s.getOrNull(i++) ?: throw Bad(SYNTAX)
                if (c != '"') {
                    sb.append(c); continue
                }
                // A doubled quote inside the literal stands for one quote, so "a""b" reads as a"b.
                // Reaching the end of the text first is #ERROR!.
                if (s.getOrNull(i) == '"') {
                    sb.append('"'); i++
                } else return sb.toString()
            }
        }

        private fun cellAt(): Pair<Int, Int>? {
            val m = CELL.find(s, i)?.takeIf { it.range.first == i } ?: return null
            // A following letter or digit means this is an identifier (A1Z), not a ref;
            // a trailing '(', underscore or dot likewise.
            val after = s.getOrNull(m.range.last + 1)
            if (after != null && (after.isLetterOrDigit() || after == '(' || after == '_' || after == '.')) return null
            i = m.range.last + 1
            // A match shaped like a reference but lying off the grid, such as XFE1 or A0, is #REF!
            // rather than a name.
            return parseCell(m.value) ?: throw Bad(REF)
        }

        private fun nameOrCell(): Node {
            val start = i
            val cell1 = cellAt()
            if (cell1 != null) {
                // A range needs a second reference after the colon; B3:A1 is stored as A1:B3 by
                // the min/max below.
                if (!eat(":")) return Node.Ref(cell1.first, cell1.second)
                skip()
                val cell2 = cellAt() ?: throw Bad(SYNTAX)
                return Node.Area(
                    min(cell1.first, cell2.first), min(cell1.second, cell2.second),
                    max(cell1.first, cell2.first), max(cell1.second, cell2.second),
                )
            }
            // Bare name: function or boolean — unknown names are #NAME?,
            // matching Excel (named ranges aren't supported).
            while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '.' || s[i] == '_')) i++
            val name = s.substring(start, i).uppercase()
            // A $ that does not begin a reference leaves the name empty, which is #ERROR!.
            if (name.isEmpty() || name.startsWith("$")) throw Bad(SYNTAX)
            if (eat("(")) {
                val args = mutableListOf<Node>()
                if (!eat(")")) {
                    // Arguments are parsed before the name is looked up, so a syntax error inside
                    // the call takes precedence over #NAME?.
                    do args.add(compare()) while (eat(","))
                    if (!eat(")")) throw Bad(SYNTAX)
                }
                // The lookup uses the uppercased text, so sum(A1) is accepted.
                val arity = FUNCTIONS[name] ?: throw Bad(NAME)
                if (args.size !in arity) throw Bad(SYNTAX)
                return Node.Call(name, args)
            }
            return when (name) {
                "TRUE" -> Node.Lit(Value.Bool(true))
                "FALSE" -> Node.Lit(Value.Bool(false))
                else -> throw Bad(NAME)
            }
        }
    }

    /**
     * MAX_COL is the last 0-based column, while MAX_ROW is a count of rows. That is why checks use
     * > for columns but >= for 0-based rows.
     */
    private const val MAX_COL = 16_383   // A..XFD
    private const val MAX_ROW = 1_048_576 // rows 1..1,048,576
    /**
     * Allows up to three letters and seven digits, more than the grid holds; parseCell and shift
     * reject the excess.
     */
    private val CELL = Regex("(\\$?)([A-Za-z]{1,3})(\\$?)(\\d{1,7})")
    /**
     * Requires at least one comma group, so plain digits fall through unchanged to PLAIN_NUMBER.
     */
    private val THOUSANDS = Regex("[-+]?\\d{1,3}(,\\d{3})+(\\.\\d*)?")
    private val PLAIN_NUMBER = Regex("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")
    /**
     * Same as PLAIN_NUMBER without a sign, since signs in formulas parse as unary operators.
     */
    private val NUMBER_AT = Regex("(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")
}
