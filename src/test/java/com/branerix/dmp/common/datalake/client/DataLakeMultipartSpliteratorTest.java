/*
 * Feeds DataLakeMultipartSpliterator a hand-built multipart reply that stops inside the first
 * part's body. It checks that the part is still handed out, and that reading its contents throws
 * IOException instead of returning the cut-off JSON.
 */
package com.branerix.dmp.common.datalake.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.idl.shaded.javax.ws.rs.core.Response;
import com.branerix.idl.shaded.org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A multipart reply read part by part, where the service's reply breaks off (the stand-in always
 * sends whole replies).
 */
public class DataLakeMultipartSpliteratorTest {

    @Test
    public void aReplyThatEndsInsideAPartFailsTheReadOfThatPart() throws Exception {
        // Opening boundary, part headers and a blank line, then a JSON body that is never closed;
        // no closing boundary follows.
        InputStream head = new ByteArrayInputStream(("--b\r\ndl_id: co-1\r\nContent-Encoding: identity\r\n\r\n"
            + "{\"customer\":\"Contoso\",\"lines\":[").getBytes(StandardCharsets.UTF_8));
        // After the head is used up, this stream waits and then reports end of stream, so the end
        // arrives while a reader is already blocked, much as when a connection drops mid-reply.
        InputStream endsLater = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    Thread.sleep(500); // the part's reader is by then waiting for more
                } catch (InterruptedException exc) {
                    Thread.currentThread().interrupt();
                }
                return -1;
            }
        };
        // The boundary "b" in the content type must match the "--b" line at the start of the head.
        Response response = Response.ok(new SequenceInputStream(head, endsLater))
            .header("Content-Type", "multipart/mixed; boundary=b").build();
        try (DataLakeMultipartSpliterator parts = new DataLakeMultipartSpliterator(response, null)) {
            // tryAdvance must still return true for the cut part. fail is reached only if reading
            // its contents returns normally.
            assertTrue(parts.tryAdvance(part -> {
                try {
                    fail("read a cut part as whole: " + IOUtils.toString(part.getContents(), StandardCharsets.UTF_8));
                } catch (IOException expected) {
                    // the reply ended before the part's boundary
                }
            }));
        }
    }
}
