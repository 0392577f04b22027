package BriveTec;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A mutable date and time, held in UTC, that the query layer parses from SQL values and formats
 * in Asana's date and timestamp formats.
 */
public class DateValue {
	private LocalDateTime value;

	private DateValue(LocalDateTime value) {
		this.value = value;
	}

	/**
	 * Parses yyyy-MM-dd, or an ISO date and time with 'T' or ' ' between them and an optional
	 * offset. dateOnly drops the time of day; utc reads a time without offset as UTC, else as the
	 * local zone.
	 */
	public static DateValue parse(String text, boolean dateOnly, boolean utc) throws QueryException {
		String s = text == null ? "" : text.trim().replace(' ', 'T');
		LocalDateTime t;
		try {
			if (s.length() <= 10) {
				t = LocalDate.parse(s).atStartOfDay();
			} else if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:?\\d\\d$")) {
				t = OffsetDateTime.parse(s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
			} else {
				t = LocalDateTime.parse(s);
				if (!utc)
					t = t.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
			}
		} catch (DateTimeParseException e) {
			throw ErrorFactory.create(393219, "Cannot parse {0} as a date", text);
		}
		return new DateValue(dateOnly ? t.toLocalDate().atStartOfDay() : t);
	}

	/** A date value of a DATE column. */
	public static DateValue fromText(String text) throws QueryException {
		return parse(text, true, true);
	}

	/** Parses text written in the given DateTimeFormatter pattern. */
	public static DateValue parseWithFormat(String text, String format) throws QueryException {
		try {
			DateTimeFormatter f = DateTimeFormatter.ofPattern(format);
			return new DateValue(format.contains("H") ? LocalDateTime.parse(text.trim(), f) : LocalDate.parse(text.trim(), f).atStartOfDay());
		} catch (DateTimeParseException e) {
			return parse(text, false, true);
		}
	}

	public DateValue startOfDay() {
		value = value.toLocalDate().atStartOfDay();
		return this;
	}

	public DateValue addDays(int days) {
		value = value.plusDays(days);
		return this;
	}

	/** Moves the date by whole days, as addDays does. */
	public DateValue moveDays(int days) {
		return addDays(days);
	}

	public String format(String pattern) {
		return value.format(DateTimeFormatter.ofPattern(pattern));
	}
}
