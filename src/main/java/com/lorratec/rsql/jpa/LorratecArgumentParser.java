package com.lorratec.rsql.jpa;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import com.github.tennaito.rsql.misc.ArgumentFormatException;
import com.github.tennaito.rsql.misc.DefaultArgumentParser;

/**
 * Reads the arguments of RSQL queries as the types of the properties: what the default parser
 * reads, and the java.time dates (ISO, e.g. "2024-01-31" and "2024-01-31T14:05:00").
 */
public class LorratecArgumentParser extends DefaultArgumentParser {

	@Override
	@SuppressWarnings("unchecked")
	public <T> T parse(String argument, Class<T> type) throws ArgumentFormatException, IllegalArgumentException {
		// The date types are read here and every other type is left to the default parser. A bad
		// date throws ArgumentFormatException like any other bad argument.
		try {
			if (type == LocalDate.class) {
				return (T) LocalDate.parse(argument);
			}
			if (type == LocalDateTime.class) {
				return (T) LocalDateTime.parse(argument);
			}
		} catch (DateTimeParseException e) {
			throw new ArgumentFormatException(argument, type);
		}
		return super.parse(argument, type);
	}

	@Override
	public <T> List<T> parse(List<String> arguments, Class<T> type) throws ArgumentFormatException, IllegalArgumentException {
		List<T> values = new ArrayList<>(arguments.size());
		// Each argument goes through the parse above, so lists, such as those of =in= and =btw=,
		// read dates too.
		for (String argument : arguments) {
			values.add(parse(argument, type));
		}
		return values;
	}
}
