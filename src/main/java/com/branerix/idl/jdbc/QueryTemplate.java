package com.branerix.idl.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A single query template using <code>${}</code> to identify replaceable values using
 * exact match. Provides all lines for immediate use in a single statement.
 * <p>
 * Replacement values that are missing or blank cause the line using them to be silently
 * ignored. This means that predicates should be placed on a single line for easier
 * optional expression.
 * <p>
 * Lines starting with <code>--</code> are dropped and trailing <code>--</code> comments
 * are removed.
 * <p>
 * Ordering is maintained with the exception that consecutive lines starting with
 * <code>#where</code> are joined into a single <code>where</code> line, combined using
 * <code>and</code>.
 */
public class QueryTemplate implements Function<Map<String, String>, List<String>> {

	/**
	 * Keys are word characters only, so "${a b}" or "${ a }" stays as literal text.
	 */
	private static final Pattern REPLACEMENT_PATTERN = Pattern.compile("\\$\\{(\\w+)\\}");

	private static final String COMMENT = "--";

	private static final String WHERE_MARKER = "#where";

	private final List<String> template;

	public QueryTemplate(String queryTemplate) {
		// Splits on each CR or LF separately, so "a\r\nb" yields "a", "" and "b". Empty lines pass
		// through as "".
		this(Arrays.asList(queryTemplate.split("[\\r\\n]")));
	}

	/**
	 * Copies the collection so later changes to it do not alter the template. A null collection
	 * gives a template that produces no lines.
	 */
	public QueryTemplate(Collection<String> queryTemplate) {
		if (queryTemplate != null) {
			this.template = new ArrayList<>(queryTemplate.size());
			this.template.addAll(queryTemplate);
		} else {
			this.template = Collections.emptyList();
		}
	}

	/**
	 * Each {@code ${xxx}} is used as a key into the {@code variables} and replaced with
	 * that value all occurrence of {@code ${xxx}} within the line.
	 * <p>
	 * If any variable is not found in {@code variables} or is blank the entire line is
	 * ignored.
	 *
	 * @param variables containing values to be applied.
	 *
	 * @return a list of template lines with any variables applied.
	 */
	@Override
	public List<String> apply(Map<String, String> variables) {
		// Comments are stripped before substitution, so a value containing "--" is never cut.
		List<String> sql = template.stream().map(this::stripSqlComments).filter(line -> line != null)
				.map(line -> process(line, variables)).filter(line -> line != null)
				.collect(Collectors.toList());

		return joinWhereClauses(sql);
	}

	private String process(String line, Map<String, String> variables) {
		Matcher matcher = REPLACEMENT_PATTERN.matcher(line);
		StringBuffer result = new StringBuffer();

		while (matcher.find()) {
			/*
			 * Strip the ${ } structure from the key.
			 */
			String key = matcher.group().substring(2, matcher.group().length() - 1)
					.trim();

			/*
			 * The variable is not found, the query line is ignored.
			 *
			 * This is described in the javadoc for this class.
			 */
			String value = variables.get(key);

			// One missing or blank variable drops the whole line, even if the others on it are
			// set.
			if (value == null || value.trim().isEmpty()) {
				return null;
			}

			/*
			 * FIXME: Don't do this horrible replacement: Fix it properly with quoted
			 * changes.
			 */
			value = value.replaceAll("'", "''");

			// The value already has each quote doubled, e.g. O'Brien becomes O''Brien.
			// quoteReplacement keeps '$' and '\' in it literal.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}

		matcher.appendTail(result);

		return result.toString();
	}

	/**
	 * Only lines beginning with "--" at column 0 are dropped. "  -- x" becomes "  " and is kept.
	 */
	private String stripSqlComments(String line) {
		// Remove all lines that start with a comment first, everything else second.
		return line == null || line.startsWith(COMMENT) ? null
				: line.replaceAll("--.*$", "");
	}

	private List<String> joinWhereClauses(List<String> sql) {
		List<String> joined = new ArrayList<>(sql.size());
		List<String> whereClauses = new ArrayList<>();

		Runnable addWhereClauses = () -> {
			if (!whereClauses.isEmpty()) {
				joined.add("where " + String.join(" and ", whereClauses));
				whereClauses.clear();
			}
		};

		for (String line : sql) {
			// The marker must start the line. "#where a = 1" and "#where b = 2" become "where a =
			// 1 and b = 2". Lines dropped for missing variables are already gone, so they do not
			// break a run.
			if (line.startsWith(WHERE_MARKER)) {
				whereClauses.add(line.replaceFirst(WHERE_MARKER, "").trim());
			} else {
				// Any other line ends the current run, so markers on each side of it produce two
				// separate where lines.
				addWhereClauses.run();
				joined.add(line);
			}
		}

		// Flushes a run of markers at the end of the template.
		addWhereClauses.run();

		return joined;
	}

}
