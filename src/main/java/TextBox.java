/**
 * Stores five layout ints, and formatText turns the text selected by width into its first line.
 * configure fixes align at 0 and width at 0xD28. formatText expands the text into a shared scratch
 * buffer and wraps it to GameController.textLimit unless style bit 0x2 is set. It then cuts at the
 * first newline, backs over a trailing hyphenated word, and trims trailing spaces, periods, commas
 * and newlines. When more lines follow, the character just past the kept text becomes 0x7F and is
 * included. An empty first line leaves the output empty.
 */
public final class TextBox
{
	public static int version = 1;
	
	public int left;
	public int top;
	public int width;
	public int style;
	public int align;

	public final void configure(int label, int valueText, int flags)
	{
		setFields(label, valueText, flags, 0, 0xD28);
	}

	public final void setFields(int label, int valueText, int flags, int value, int description)
	{
		left = label;
		top = valueText;
		width = description;
		style = flags;
		align = value;
	}

	public final void formatText(StringBuffer text)
	{
		int strLen = 0;
		int lines = 1;
		int width = GameController.textLimit;
		boolean[] switches = new boolean[1];
		StringBuffer sb;
		(sb = MenuScreens.scratchBuffer).setLength(0);
		GameController.expandText(this.width, sb);

		if ((style & 0x2) == 0)
		{
			GameController.wrapBuffer.setLength(0);
			TextWrap.wrapText(sb, width, GameController.wrapBuffer, 0, '\n', switches);
			sb.setLength(0);
			sb.append((Object) GameController.wrapBuffer);
		}

		String s = sb.toString();

		if ((strLen = s.indexOf('\n', 0)) != -1)
		{
			lines++;
		}
		else
		{
			strLen = s.length();
		}

		if (strLen == 0)
		{
			text.setLength(0);
			return;
		}

		width = strLen - 1;

		if (lines > 1 && s.charAt(width) == '-')
		{
			while (s.charAt(width) != ' ' && s.charAt(width) != '\n')
			{
				width--;
			}
		}

		while (width >= 0 && (s.charAt(width) == ' ' || s.charAt(width) == '.' || s.charAt(width) == ',' || s.charAt(width) == '\n'))
		{
			if (s.charAt(width) == '\n')
			{
				lines--;
			}

			width--;
		}

		if (lines > 1)
		{
			width++;
			sb.setCharAt(width, '\u007f');// delete/del
			s = sb.toString();
		}

		text.setLength(0);
		text.append(s.substring(0, width + 1));
	}
}
