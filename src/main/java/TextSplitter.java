/*
 * Breaks text into lines. split cuts at one delimiter character, and wrap fits text to pixel
 * widths measured with a font while honouring embedded line breaks. wrap uses maxLineWidth for the
 * first output line and the wrap width for each later one, and hands each over-wide segment to
 * wrapInto, which breaks greedily. Pieces are gathered in an ImageBatch and copied into a String
 * array.
 */
import javax.microedition.lcdui.Font;

public final class TextSplitter {
	/**
	 * Empty pieces are kept: "a,,b" split on ',' gives "a", "", "b", and a trailing delimiter adds
	 * a final empty string. With no delimiter, the input comes back as the only element.
	 */
	public static String[] split(String input, char delimiter) {
		char[] chars = input.toCharArray();
		int start = 0;
        ImageBatch batch = null;

        for (int i = 0; i < chars.length; ++i) {
			char c;
			if ((c = chars[i]) == delimiter) {
				if (batch == null) {
					batch = new ImageBatch();
				}
                batch.add(new String(chars, start, i - start));
                start = i + 1;
			}
		}

		if (batch == null) {
			return new String[] {input};
		} else {
            batch.add(new String(chars, start, chars.length - start));
			String[] outputs = (String[]) batch.toArray(new String[batch.count]);

			return outputs;
		}
	}

	public static String[] wrap(String input, Font font, int maxLineWidth, int wrap) {
		// Non-positive widths, or text that fits and has no newline, return the input unchanged as
		// one line.
		if (maxLineWidth > 0 && wrap > 0) {
			int hasNewline = input.indexOf('\n') != -1 ? 1 : 0;
			int textWidth;
			if ((textWidth = font.stringWidth(input)) <= maxLineWidth && hasNewline == 0) {
				return new String[] {input};
			} else {
				ImageBatch batch = new ImageBatch();
				if (hasNewline == 0) {
					wrapInto(input, font, maxLineWidth, wrap, batch);
				} else {
					int lineCount = 0;
					char[] chars = input.toCharArray();
					int lineStart = 0;
                    int crlf;
                    char c = ' ';

					for(int i = 0; i < chars.length; ++i) {
						c = chars[i];
						// Nonzero when a "\r\n" pair starts here
						crlf = c == '\r' && i < chars.length - 1 && chars[i + 1] == '\n' ? 1 : 0;
						if (c == '\n' || i == chars.length - 1 || crlf != 0) {
							++lineCount;
							String line = null;
							// The final character belongs to the last line, since no break follows
							// it.
							if (i == chars.length - 1) {
								line = new String(chars, lineStart, i + 1 - lineStart);
							} else {
								line = new String(chars, lineStart, i - lineStart);
							}

							if ((textWidth = font.stringWidth(line)) <= maxLineWidth) {
								batch.add(line);
							} else {
								wrapInto(line, font, maxLineWidth, wrap, batch);
							}

							// Skipping the '\n' of a "\r\n" pair keeps it from ending a second,
							// empty line.
							if (crlf != 0) {
								++i;
							}

							lineStart = i + 1;
							// Only the first output line gets the first width; every later one
							// uses wrap.
							maxLineWidth = wrap;
						}
					}

					// After several lines, text that ends on a break character gets an empty last
					// line.
					if (lineCount > 1 && (c == '\n' || c == '\r')) {
                        batch.add("");
					}
				}

				String[] lines = (String[]) batch.toArray(new String[batch.count]);
				return lines;
			}
		} else {
			return new String[] {input};
		}
	}

	/**
	 * Character widths add up until they reach the limit. The line then breaks at the last blank,
	 * which is dropped, or otherwise just before the current character. Example: with limit 45,
	 * 10-pixel characters and "ab cd", the blank is noted at width 30 and "d" reaches 50, so "ab"
	 * is emitted and 20 carries over into "cd".
	 */
	private static void wrapInto(String input, Font font, int maxLineWidth, int wrap, ImageBatch batch) {
		char[] chars = input.toCharArray();
		int lineStart = 0;
		int spaceCandidate = -1;
		int spaceCandidateX = 0;
		int lineWidth = 0;

		for (int i = 0; i < chars.length; ++i) {
			char c = chars[i];
			lineWidth += font.charWidth(c);
			if (c == '\n') {
				batch.add(new String(chars, lineStart, i - lineStart));
				spaceCandidate = -1;
				lineStart = i + 1;
				lineWidth = 0;
				maxLineWidth = wrap;
				i = lineStart;
			} else if (lineWidth >= maxLineWidth && i > 0) {
				// Break at the last blank if there is one, else before the current character
				if (spaceCandidate == -1) {
					batch.add(new String(chars, lineStart, i - lineStart));
					lineStart = i;
					lineWidth = font.charWidth(c);
				} else {
					lineWidth -= spaceCandidateX;
					batch.add(new String(chars, lineStart, spaceCandidate - lineStart));
					lineStart = spaceCandidate + 1;
					spaceCandidate = -1;
				}

				maxLineWidth = wrap;
			} else if (c == ' ' || c == '\t') {
				spaceCandidate = i;
				spaceCandidateX = lineWidth;
			}
		}

		batch.add(new String(chars, lineStart, chars.length - lineStart));
	}
}
