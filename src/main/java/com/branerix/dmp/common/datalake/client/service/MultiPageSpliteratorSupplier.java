package com.branerix.dmp.common.datalake.client.service;

import com.branerix.dmp.common.datalake.client.model.DataLakeObject;
import com.branerix.dmp.common.datalake.client.model.StreamEntitiesRequest;

import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This supplier implements paging across multiple stream calls if needed.
 * Once the maximum number of pages has been fetched, this supplier starts over at the first page
 * after updating the upper/lower bound to the last seen lastModified value.
 *
 */

public class MultiPageSpliteratorSupplier implements Supplier<Spliterator<DataLakeObject>> {

	private Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Serves both as the page limit per cycle and as the record count per page.
	 */
	private static final int MAX_PAGES = 100;

	private DataLakeClientService dataLake;
	private StreamEntitiesRequest request;
	private int nextPage;
	private int depth = 0;
	private final SortOrder sortOrder;
	private String lastLastModified;

	/**
	 * Creates an instance basead on the given Data Lake client and
	 * StreamEntities request.
	 * 
	 * @param dataLake      the Data Lake client service
	 * @param basisRequest  the initial request to start paging from
	 */
	public MultiPageSpliteratorSupplier(DataLakeClientService dataLake, StreamEntitiesRequest basisRequest) {
		this.dataLake = Objects.requireNonNull(dataLake);
		this.request = Objects.requireNonNull(basisRequest);
		sortOrder =  parseSortOrder(basisRequest);
		nextPage = 1;
		// The request is mutated in place, so the caller's request object changes too.
		basisRequest.setRecords(MAX_PAGES);
	}

	/**
	 * Uses the Data Lake client to stream the next page of objects.
	 */
	@Override
	public Spliterator<DataLakeObject> get() {
		// After page 100, paging restarts at page 1 with the bound moved to the last lastModified
		// seen, so server-side paging never exceeds MAX_PAGES.
		if (nextPage > MAX_PAGES) {
			nextPage = 1;
			if (sortOrder == SortOrder.DESCENDING) {
				// Rows sharing the boundary lastModified value may come back again, depending on
				// whether the bound is inclusive.
				request.getFilter().setUpperBound(lastLastModified);
			} else {
				request.getFilter().setLowerBound(lastLastModified);
			}
			log.info("Extended time series retrieval activated!  Depth = {}  new upper bound = {}", ++depth, lastLastModified);
		}
		request.setPage(nextPage);
		nextPage++;
		log.debug("making multi-page stream request: {}", request);
		return new CaptureLastModifiedSpliterator(dataLake.streamEntities(request));
	}

	/**
	 * Internal package access for unit testing.
	 */
	String getLastLastModified() {
		return lastLastModified;
	}

	enum SortOrder { 
		ASCENDING, 
		DESCENDING 
	}
	
	/**
	 * Determine the sort order specified in a request.  We can only determine the
	 * sort order if the lastModified field is one of the sort fields.
	 */
	static SortOrder parseSortOrder(StreamEntitiesRequest request) {
		String sort = Objects.requireNonNull(request.getSort(), "Sort is required for MultiPageSpliteratorSupplier to work correctly");
		// The property name goes into the regex unquoted, so regex characters in it change the
		// match; the sort string must contain, for example, "lastModified:desc".
		String pattern = ".*" + request.getFilter().getLastModifiedPropertyName() + ":(asc|desc).*";
		Matcher m = Pattern.compile(pattern).matcher(sort);
		if (m.matches()) {
			return m.group(1).equalsIgnoreCase("asc") ? SortOrder.ASCENDING : SortOrder.DESCENDING;
		} else {
			throw new IllegalArgumentException(request.getFilter().getLastModifiedPropertyName() + " has to be one of the sort fields");
		}
	}

	/**
	 * Internal helper class to track the last seen value of the lastModified field.
	 */
	private class CaptureLastModifiedSpliterator implements Spliterator<DataLakeObject> {
		private Spliterator<DataLakeObject> delegate;

		public CaptureLastModifiedSpliterator(Spliterator<DataLakeObject> delegate) {
			this.delegate = Objects.requireNonNull(delegate);
		}

		@Override
		public boolean tryAdvance(Consumer<? super DataLakeObject> action) {
			return delegate.tryAdvance(dataLakeObject -> {
			    // Updated per element before the action runs, so the bound reflects the last
			    // element actually consumed.
			    lastLastModified = dataLakeObject.getHeaders().get(request.getFilter().getLastModifiedPropertyName());
				action.accept(dataLakeObject);
			});
		}

		@Override
		public Spliterator<DataLakeObject> trySplit() {
			// Split parts bypass the capture, so elements consumed through them do not update
			// lastLastModified.
			return delegate.trySplit();
		}

		@Override
		public long estimateSize() {
			return delegate.estimateSize();
		}

		@Override
		public int characteristics() {
			return delegate.characteristics();
		}
	}
	
}
