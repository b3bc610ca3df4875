/**
 * Prints text to standard output after one tab per depth level.
 */
public final class IndentedPrinter {
	public static final void printIndented(String text, int depth) {
		StringBuffer buffer = new StringBuffer();
		while (depth-- > 0) {
			buffer.append("\t");
		}
		System.out.println(buffer.append(text).toString());
	}
}
