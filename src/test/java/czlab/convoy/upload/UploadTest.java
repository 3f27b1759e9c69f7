/*
 * Tests FileUpload$FormPostUpload$7ea8e6b7, which extends Commons FileUpload, implements
 * FormPostUpload and looks up Clojure functions by method name in a map. When a method has an
 * entry, its function is called with the instance first and then the Java arguments. When it has
 * none, FileUpload's own code runs. Each test takes a fresh instance from upload() and a mock
 * multipart request built by request() or post() from the fixed POST body. It checks the parsed
 * items as a string produced by describe.
 */
package czlab.convoy.upload;

import static org.junit.Assert.*;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.RT;

import czlab.convoy.upload.proxy$org.apache.commons.fileupload.FileUpload$FormPostUpload$7ea8e6b7;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.fileupload.util.FileItemHeadersImpl;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class UploadTest {

    /**
     * Two parts under boundary B: a form field name=value and a file part f named a.txt holding
     * hello. Multipart parsing needs the CRLF line ends and the closing --B--.
     */
    static final String POST = "--B\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nvalue\r\n"
        + "--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nhello\r\n--B--\r\n";

    /**
     * The content type carries the boundary. If it disagrees with B, the parts cannot be found
     * unless getBoundary is overridden.
     */
    static MockHttpServletRequest request(String contentType, String body) {
        MockHttpServletRequest r = new MockHttpServletRequest("POST", "/upload");
        r.setContentType(contentType);
        r.setContent(body.getBytes(StandardCharsets.UTF_8));
        return r;
    }

    /**
     * Wraps the request as a RequestContext, the argument type most FileUpload entry points take.
     */
    static RequestContext post() {
        return new ServletRequestContext(request("multipart/form-data; boundary=B", POST));
    }

    /**
     * Each test builds its own instance, so mappings and size limits never carry over between
     * tests.
     */
    static FileUpload$FormPostUpload$7ea8e6b7 upload() {
        return new FileUpload$FormPostUpload$7ea8e6b7(new DiskFileItemFactory());
    }

    /**
     * Form fields print as field=value and file parts as field:filename=value, joined by spaces.
     * For POST this gives "name=value f:a.txt=hello".
     */
    static String describe(List<FileItem> items) {
        List<String> out = new ArrayList<>();
        for (FileItem i : items) {
            out.add(i.getFieldName() + (i.isFormField() ? "" : ":" + i.getName()) + "=" + i.getString());
        }
        return String.join(" ", out);
    }

    /**
     * Adapts a Java lambda to a Clojure IFn for one to three arguments, packing them into an
     * array. a[0] is always the upload instance. Any other arity falls through to AFn, which
     * throws.
     */
    static IFn fn(Function<Object[], Object> body) {
        return new AFn() {
            public Object invoke(Object a) { return body.apply(new Object[] {a}); }
            public Object invoke(Object a, Object b) { return body.apply(new Object[] {a, b}); }
            public Object invoke(Object a, Object b, Object c) { return body.apply(new Object[] {a, b, c}); }
        };
    }

    @Test
    public void proxyInTheNamespaceIsThisClassAndRunsItsBody() throws Exception {
        // proxy-super runs FileUpload's own parseRequest, and rest drops its first item, so only
        // the file part is left. processItems returns the sorted names in this proxy's mapping
        // table.
        Object p = Clojure.var("clojure.core", "load-string").invoke(
            "(ns czlab.convoy.upload (:import [org.apache.commons.fileupload FileUpload]"
            + " [org.apache.commons.fileupload.disk DiskFileItemFactory] [czlab.convoy.upload FormPostUpload]))"
            + "(proxy [FileUpload FormPostUpload] [(DiskFileItemFactory.)]"
            + " (processItems [] (sort (keys (proxy-mappings this))))"
            + " (parseRequest [ctx] (rest (proxy-super parseRequest ctx))))");
        // A proxy over this superclass and interface in this namespace yields this very class, so
        // the Java tests below exercise the Clojure proxy.
        assertSame(FileUpload$FormPostUpload$7ea8e6b7.class, p.getClass());
        FileUpload$FormPostUpload$7ea8e6b7 up = (FileUpload$FormPostUpload$7ea8e6b7) p;
        assertEquals("f:a.txt=hello", describe(up.parseRequest(post())));
        assertEquals(List.of("parseRequest", "processItems"), up.processItems());
    }

    @Test
    public void unmappedParsingIsFileUploadsOwn() throws Exception {
        // With no mappings, every entry point gives both parts in body order: RequestContext,
        // HttpServletRequest, parameter map and streaming iterator.
        assertEquals("name=value f:a.txt=hello", describe(upload().parseRequest(post())));
        assertEquals("name=value f:a.txt=hello", describe(upload().parseRequest(request("multipart/form-data; boundary=B", POST))));
        // The parameter map is keyed by field name, and each value is a list of items.
        Map<String, List<FileItem>> params = upload().parseParameterMap(post());
        assertEquals("name=value f:a.txt=hello", describe(List.of(params.get("name").get(0), params.get("f").get(0))));
        // The iterator reads parts lazily, one pass only, and reports no more items after the file
        // part.
        FileItemIterator it = upload().getItemIterator(post());
        assertEquals("name", it.next().getFieldName());
        assertEquals("a.txt", it.next().getName());
        assertFalse(it.hasNext());
    }

    @Test
    public void processItemsRunsTheMappedFnOnTheUpload() {
        FileUpload$FormPostUpload$7ea8e6b7 up = upload();
        // The function receives only the instance, so a.length is 1.
        up.__initClojureFnMappings(RT.map("processItems", fn(a -> List.of(a[0], a.length))));
        assertEquals(List.of(up, 1), up.processItems());
    }

    @Test
    public void mappedFnOverridesWhatFileUploadCalls() throws Exception {
        FileUpload$FormPostUpload$7ea8e6b7 up = upload();
        List<Object> seen = new ArrayList<>();
        // parseRequest calls getBoundary on this instance, so the mapped function wins. It
        // receives the full Content-Type header, and returning B lets the body parse although the
        // header names boundary Z.
        up.__initClojureFnMappings(RT.map("getBoundary", fn(a -> { seen.addAll(List.of(a)); return "B".getBytes(); })));
        String contentType = "multipart/form-data; boundary=Z";
        assertEquals("name=value f:a.txt=hello", describe(up.parseRequest(new ServletRequestContext(request(contentType, POST)))));
        assertEquals(List.of(up, contentType), seen);
    }

    @Test
    public void unmappedSettingsAreObeyedByParsing() throws Exception {
        // The no-argument constructor sets no factory, so setFileItemFactory has to come before
        // parsing.
        FileUpload$FormPostUpload$7ea8e6b7 up = new FileUpload$FormPostUpload$7ea8e6b7();
        DiskFileItemFactory factory = new DiskFileItemFactory();
        up.setFileItemFactory(factory);
        assertSame(factory, up.getFileItemFactory());
        List<Long> read = new ArrayList<>();
        up.setProgressListener((bytes, length, item) -> read.add(bytes));
        // Decoding the UTF-8 bytes of é as ISO-8859-1 yields the two characters Ã©, which shows
        // the setting reaches header parsing.
        up.setHeaderEncoding("ISO-8859-1");
        List<FileItem> items = up.parseRequest(new ServletRequestContext(request("multipart/form-data; boundary=B", POST.replace("a.txt", "é"))));
        assertEquals("name=value f:Ã©=hello", describe(items));
        assertFalse(read.isEmpty());
        // The per-file limit is 4 bytes, and hello is 5, so parsing fails.
        up.setFileSizeMax(4);
        assertThrows(FileUploadBase.FileSizeLimitExceededException.class, () -> up.parseRequest(post()));
    }

    @Test
    public void initReplacesUpdateMergesAndGetReturnsTheMap() {
        FileUpload$FormPostUpload$7ea8e6b7 up = upload();
        up.setHeaderEncoding("UTF-8");
        IFn one = fn(a -> "one"), two = fn(a -> "two");
        // A second init replaces the whole table, so getHeaderEncoding loses its mapping and
        // returns the real UTF-8. An update merges entries, and its toString replaces the earlier
        // one.
        up.__initClojureFnMappings(RT.map("toString", one, "getHeaderEncoding", one));
        up.__initClojureFnMappings(RT.map("toString", one, "getFileName", one));
        up.__updateClojureFnMappings(RT.map("toString", two, "getFieldName", one));
        assertEquals(RT.map("toString", two, "getFileName", one, "getFieldName", one), up.__getClojureFnMappings());
        assertEquals("two", up.toString());
        assertEquals("UTF-8", up.getHeaderEncoding());
    }

    @Test
    public void withoutMappingsProcessItemsAndUpdateThrow() {
        FileUpload$FormPostUpload$7ea8e6b7 up = upload();
        // processItems has no FileUpload body. Without a mapping it throws with the method name as
        // the message. Updating before any init throws NullPointerException.
        assertEquals("processItems", assertThrows(UnsupportedOperationException.class, up::processItems).getMessage());
        assertThrows(NullPointerException.class, () -> up.__updateClojureFnMappings(RT.map()));
    }

    @Test
    public void overloadsShareOneKey() throws Exception {
        FileUpload$FormPostUpload$7ea8e6b7 up = upload();
        // All overloads of one name share a single entry. The function tells them apart by the
        // type of a[1].
        IFn kind = fn(a -> a[1] instanceof Map ? "map" : "headers");
        up.__initClojureFnMappings(RT.map("getFieldName", kind, "getFileName", kind, "parseRequest", fn(a -> List.of(a[1]))));
        FileItemHeadersImpl headers = new FileItemHeadersImpl();
        assertEquals("map headers", up.getFieldName(new HashMap<>()) + " " + up.getFieldName(headers));
        assertEquals("map headers", up.getFileName(new HashMap<>()) + " " + up.getFileName(headers));
        MockHttpServletRequest request = request("multipart/form-data; boundary=B", POST);
        RequestContext context = post();
        // Both parseRequest overloads, for HttpServletRequest and for RequestContext, go to the
        // same function.
        assertEquals(List.of(request), up.parseRequest(request));
        assertEquals(List.of(context), up.parseRequest(context));
    }

    @Test
    public void primitivesAreBoxedAndResultsUnboxed() throws Exception {
        FileUpload$FormPostUpload$7ea8e6b7 up = upload();
        List<Object> seen = new ArrayList<>();
        // Records the last argument, the one after the instance and any map.
        IFn record = fn(a -> { seen.add(a[a.length - 1]); return null; });
        up.__initClojureFnMappings(RT.map("setFileSizeMax", record, "setSizeMax", record, "createItem", record,
            "equals", fn(a -> true), "hashCode", fn(a -> 0x100000005L),
            "getSizeMax", fn(a -> 7), "getFileSizeMax", fn(a -> 8.9)));
        up.setFileSizeMax(1);
        up.setSizeMax(2);
        up.createItem(new HashMap<>(), true);
        // long arguments arrive as Long and boolean arguments as Boolean.
        assertEquals(List.of(1L, 2L, Boolean.TRUE), seen);
        assertTrue(up.equals("anything"));
        // An int result keeps the low 32 bits of the returned long: 0x100000005 becomes 5.
        assertEquals(5, up.hashCode());
        // A long result widens Integer 7 to 7 and truncates Double 8.9 to 8.
        assertEquals(7L, up.getSizeMax());
        assertEquals(8L, up.getFileSizeMax());
    }

    @Test
    public void harmlessMistakesSurfaceAsFileUploadsExceptions() {
        FileUpload$FormPostUpload$7ea8e6b7 up = upload();
        // A content type that is not multipart is rejected before any part is read.
        assertThrows(FileUploadBase.InvalidContentTypeException.class,
            () -> up.parseRequest(new ServletRequestContext(request("text/plain", POST))));
        // The total request limit is 10 bytes, and the POST body is far longer.
        up.setSizeMax(10);
        assertThrows(FileUploadBase.SizeLimitExceededException.class, () -> up.parseRequest(post()));
    }
}
