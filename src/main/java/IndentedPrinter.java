public final class IndentedPrinter {
	public static final void printIndented(String text, int depth) {
		StringBuffer buffer;
		buffer = new StringBuffer();
		while (true) {
			int remaining;
			remaining = depth;
			depth = remaining - 1;
			if (remaining <= 0) {
				break;
			}
			buffer.append("\t");
		}
		System.out.println(new StringBuffer().append(buffer.toString()).append(text).toString());
	}
}
