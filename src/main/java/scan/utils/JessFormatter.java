package scan.utils;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** Writes each log record as its message and a line break */
public class JessFormatter extends Formatter {
	@Override
	public String format(LogRecord record) {
		return formatMessage(record) + System.lineSeparator();
	}
}
