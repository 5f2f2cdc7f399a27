package com.branerix.idl.jdbc;

import com.branerix.dmp.common.query.client.ResultSetColumn;
import com.branerix.dmp.common.query.client.ResultSetData;
import com.branerix.dmp.common.query.client.ResultSetStructure;
import com.branerix.idl.shaded.com.opencsv.CSVReader;
import com.branerix.idl.shaded.com.opencsv.CSVReaderBuilder;
import com.branerix.idl.shaded.com.opencsv.RFC4180Parser;
import com.branerix.idl.shaded.com.opencsv.RFC4180ParserBuilder;
import com.branerix.idl.shaded.com.opencsv.enums.CSVReaderNullFieldIndicator;
import com.branerix.idl.shaded.com.opencsv.exceptions.CsvValidationException;
import com.branerix.idl.shaded.org.apache.http.ParseException;
import com.branerix.idl.shaded.org.apache.http.entity.ContentType;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the service's CSV result: the first row is the header, and each later row is pulled lazily
 * through nextRow.
 */
public class TranspilerResultSet extends StringBasedResultSet implements QueryInformation {

	private static final Logger log = LoggerFactory.getLogger(TranspilerResultSet.class);

	// result set fields are of format: 2017-02-16 17:34:30.000
	// hence our format of LocalDate, single space, LocalTime
	private static final DateTimeFormatter athenaDateTimeFormatter = new DateTimeFormatterBuilder()
			.append(DateTimeFormatter.ISO_LOCAL_DATE).appendLiteral(" ").append(DateTimeFormatter.ISO_LOCAL_TIME)
			.toFormatter(Locale.ROOT).withZone(ZoneOffset.UTC);
	/**
	 * Compared case-insensitively against headers to spot the hidden partition column.
	 */
	private static final String PARTITION_COLUMN_NAME = "rd";
	private final ResultSetStructure structure;
	private final TranspilerResultSetMetaData metadata;
	private final CSVReader reader;

	/**
	 * The transpiler results are returned, in order, to match the columns in the
	 * {@link ResultSetStructure metadata}, but the results take into account "hidden 
	 * columns" that are not part of the metadata.   This means that there are 
	 * situations where the index of an element in the field array differs from 
	 * the JDBC column index used by applications.
	 * 
	 * The logic in this class to support this behavior is this:
	 * <ol>
	 * <li>
	 * The {@link StringBasedResultSet} class uses JDBC column indexes to retrieve 
	 * elements from the array of fields returned from the transpiler.  In order 
	 * to handle the hidden column case unique to Transpiler, this class will 
	 * use an array that will map the JDBC column index to the location of the 
	 * data value within the field array.
	 * </li>
	 * <li>
	 * The initial index for the JDBC column index is always 1, so the size of the
	 * array will be one more than the number of metadata columns.
	 * </li>
	 * <li>
	 * A sentinel -1 value is written to the initial location to ensure that if an 
	 * application presents a column index of 0 any bug in the index mapping can be reliably detected.
	 * </li>
	 * <li>
	 * To establish the mapping, the header from the data is compared to the column 
	 * metadata to see if they match at the given file index.  If the metadata column 
	 * and the header don't match, the initial assumption is to check for a difference in 
	 * offset, whereby the hidden / non-metadata column is interpreted to be the partition 
	 * column.  
	 * </li>
	 * <li>
	 * To detect an offset, the logic looks for a case-insensitive match to "rd", the name of 
	 * the partition column.  If such a match exists, this indicates that an offset 
	 * needs to be applied to the mapping index.   
	 * </li>
	 * <li>
	 * At the end of the process, a raw array of ints exists in the columnIndexToArrayIndex 
	 * data member of the class and jdbcColumnToArrayIndex uses this table when 
	 * retrieving values from the field array.
	 * </li>
	 * </ol>
	 */
	private int[] columnIndexToArrayIndex;
	private final Optional<String> serviceQueryIdentifier;

	public TranspilerResultSet(String localQueryIdentifier, String serviceQueryIdentifier, StringBasedResultSetOptions options, ResultSetStructure structure, ResultSetData result) throws SQLException {
		super(localQueryIdentifier);
		this.structure = Objects.requireNonNull(structure);
		this.metadata = new TranspilerResultSetMetaData(localQueryIdentifier, structure);

		// set up the fields from the result
		Objects.requireNonNull(result);

		this.serviceQueryIdentifier = Optional.ofNullable(serviceQueryIdentifier);

		log.info("Creating result set for query_id {}", localQueryIdentifier);

		// Empty separators are read as null, so an empty field between commas becomes SQL NULL
		// rather than an empty string.
		RFC4180Parser parser = new RFC4180ParserBuilder()
		            .withFieldAsNull(CSVReaderNullFieldIndicator.EMPTY_SEPARATORS)
		            .build();

		// set up the data reader as a CSV from the result input stream
		try {
			ContentType contentType = ContentType.parse(result.getContentType());
			// UTF-8 is used when the content type names no charset.
			Charset charset = Optional.ofNullable(contentType.getCharset()).orElse(Charset.forName("UTF-8"));
			Reader stream = new NewLineOnlyBufferedReader(new InputStreamReader(result.getData(), charset));
			this.reader = new CSVReaderBuilder(stream)
					.withCSVParser(parser)
					.withKeepCarriageReturn(false)
					.build();
			
			String[] headers = reader.readNext();
			if (headers != null) {
				log.debug("Headers from result set: {}", Arrays.asList(headers));
				validateHeader(headers);
			} else {
				log.warn("No headers from result set.  This is unexpected.");
			}
			// Runs even with no header row; in that case the mapping becomes identity, e.g. JDBC
			// column 2 maps to array index 1.
			buildColumnIndexToArrayIndex(headers);
		} catch (ParseException e) {
			// bad contenttype header
			log.error("Unable to parse content type: {}", result.getContentType());
			throw new SQLException("Unable to parse content type: " + result.getContentType());
		} catch (UnsupportedEncodingException e) {
			log.error("Unable to process result set, encoding is unsupported", e);
			throw new SQLException("Unable to process result set, encoding is unsupported", e);
		} catch (IOException | CsvValidationException e) {
			log.error("Unable to read result set header", e);
			throw new SQLException("Unable to read result set header", e);
		}

		// These are set only after the header row has been read, so the row supplier starts at the
		// first data row.
		setOptions(options);
		setMetadata(this.metadata);
		setRowSupplier(this::nextRow);
		addDateTimeFormat(athenaDateTimeFormatter);
	}

	/**
	 * Returns null at end of data, which the base class takes as the end of rows.
	 */
	private String[] nextRow() {
		try {
			return reader.readNext();
		} catch (IOException e) {
			// wrap as runtime exception because StringBasedResultSet will catch
			// it and rethrow as SQLException for us
			throw new UncheckedIOException(e);
		} catch (CsvValidationException e) {
			// wrap as runtime exception because StringBasedResultSet will catch
			// it and rethrow as SQLException for us
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() throws SQLException {
		// The base result set is closed first; a failure closing the reader is then raised as
		// SQLException.
		super.close();
		try {
			log.debug("closing reader {}", reader);
			reader.close();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Optional<String> getServiceQueryIdentifier() {
		return serviceQueryIdentifier;
	}

	private void buildColumnIndexToArrayIndex(String[] headers) {
		// Size is column count plus one because JDBC indexes start at 1; e.g. three columns give
		// length 4.
		this.columnIndexToArrayIndex = new int[metadata.getColumns().size() + 1];
		columnIndexToArrayIndex[0] = -1; // for bug detection / safety
		
		if (headers == null) {
			// With no header, index i maps to i - 1, and slot 0 also becomes -1.
			Arrays.setAll(columnIndexToArrayIndex, i -> i - 1);
		} else {
			// represents how many hidden columns we are out of alignment with
			// the current array
			int partitionColumns = 0;
			// Example: metadata a, b with headers a, rd, b gives mapping [-1, 0, 2].
			for (int fileIndex = 0; fileIndex < metadata.getColumns().size(); fileIndex++) {
				ResultSetColumn column = metadata.getColumns().get(fileIndex);
				String header = headers[fileIndex + partitionColumns];

				// if the header is the partition column "rd" and does not match the
				// metadata entry, treat it as a "hidden column" that we need to skip over
				// in order to use the location within the data row to extract appropriate data
				while (header.equalsIgnoreCase(PARTITION_COLUMN_NAME) && !header.equalsIgnoreCase(column.getAlias())) {
					log.debug("header {} (position {}) does not match the meta data and appears to be a partition column", header, fileIndex + partitionColumns);
					partitionColumns++;
					header = headers[fileIndex + partitionColumns];
				}

				// Each later column is shifted by the total number of hidden columns skipped so
				// far.
				this.columnIndexToArrayIndex[fileIndex + 1] = fileIndex + partitionColumns;
			}
		}
		log.debug("Mapping from JDBC column index to data array index: {}", this.columnIndexToArrayIndex);
	}

	@Override
	protected int jdbcColumnToArrayIndex(int columnIndex) {
		return columnIndexToArrayIndex[columnIndex];
	}
	
	
	private void validateHeader(String[] headers) {
		List<ResultSetColumn> columns = this.structure.getColumns();
		// A length mismatch is only logged; the mapping step still runs and relies on rd columns
		// to realign.
		if (headers.length != columns.size()) {
			// the headers and metadata do not match, this is unexpected
			log.warn("Metadata columns do not match result set columns.  Headers: {}, Metadata: {}", headers, columns);
		}
	}
}
