/*
 * Turns Apache Commons FileUpload's FileUpload into a FormPostUpload whose behaviour can be
 * swapped at run time from Clojure. Each override reads the shared volatile fn map, looks up an
 * IFn by the method's name and calls it with this as the first argument. Primitive arguments are
 * boxed for the call and results are cast or unboxed back to the Java return type. Until a map is
 * installed, lookups find nothing, so the overrides use the superclass and processItems throws.
 * Overloads such as parseRequest, getFieldName and getFileName share one key, so one fn must
 * handle every argument type.
 */
package czlab.convoy.upload.proxy$org.apache.commons.fileupload;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import czlab.convoy.upload.FormPostUpload;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.FileItemHeadersImpl;

// Each method calls the Clojure fn mapped under its name, or falls back to the superclass.
public class FileUpload$FormPostUpload$7ea8e6b7 extends FileUpload implements IProxy, FormPostUpload {

    /**
     * Maps method-name strings to IFn values. It is volatile so a map installed or swapped on one
     * thread is seen by callers on other threads, and it is read afresh on every call, never
     * cached.
     */
    private volatile IPersistentMap __clojureFnMap;

    /**
     * Neither constructor touches the fn map, so a new instance keeps the superclass behaviour
     * until __initClojureFnMappings runs.
     */
    public FileUpload$FormPostUpload$7ea8e6b7(){}
    public FileUpload$FormPostUpload$7ea8e6b7(FileItemFactory fileItemFactory){
        super(fileItemFactory);
    }

    /**
     * Replaces the whole map, dropping any earlier entries. This must run before
     * __updateClojureFnMappings, which calls cons on the current map and would fail on null.
     */
    public void __initClojureFnMappings(IPersistentMap m){
        __clojureFnMap = m;
    }

    public void __updateClojureFnMappings(IPersistentMap m){
        // Consing a map onto a map merges its entries, and newer entries win. For example, a map
        // holding toString bound to f, updated with toString bound to g, ends up calling g while
        // keeping every other entry.
        __clojureFnMap = (IPersistentMap) __clojureFnMap.cons(m);
    }

    public IPersistentMap __getClojureFnMappings(){
        // Returns the current persistent map itself. Callers cannot change it in place and must go
        // through the init or update methods.
        return __clojureFnMap;
    }

    public ProgressListener getProgressListener(){
        IFn f = (IFn) RT.get(__clojureFnMap, "getProgressListener");
        if(f != null) {
            return (ProgressListener) f.invoke(this);
        }
        return super.getProgressListener();
    }

    public List parseRequest(HttpServletRequest request) throws FileUploadException {
        // Shares the parseRequest key with the RequestContext overload, so the mapped fn receives
        // either an HttpServletRequest or a RequestContext as its second argument.
        IFn f = (IFn) RT.get(__clojureFnMap, "parseRequest");
        if(f != null) {
            return (List) f.invoke(this,request);
        }
        return super.parseRequest(request);
    }

    public void setFileSizeMax(long fileSizeMax) {
        IFn f = (IFn) RT.get(__clojureFnMap, "setFileSizeMax");
        if(f != null) {
            // Numbers.num boxes the primitive long, so the fn receives a Long rather than a raw
            // value.
            f.invoke(this,Numbers.num(fileSizeMax));
        } else {
            super.setFileSizeMax(fileSizeMax);
        }
    }

    public boolean equals(Object o) {
        IFn f = (IFn) RT.get(__clojureFnMap, "equals");
        if(f != null) {
            // The result is cast to Boolean and unboxed, so a fn returning nil throws
            // NullPointerException and a non-Boolean result throws ClassCastException.
            return (Boolean) f.invoke(this,o);
        }
        return super.equals(o);
    }

    public String getFileName(Map headers) {
        IFn f = (IFn) RT.get(__clojureFnMap, "getFileName");
        if(f != null) {
            return (String) f.invoke(this,headers);
        }
        return super.getFileName(headers);
    }

    public String getHeaderEncoding() {
        IFn f = (IFn) RT.get(__clojureFnMap, "getHeaderEncoding");
        if(f != null) {
            return (String) f.invoke(this);
        }
        return super.getHeaderEncoding();
    }

    public String getFieldName(Map headers) {
        // Same key as the FileItemHeaders overload below; the fn must tell a Map from
        // FileItemHeaders itself.
        IFn f = (IFn) RT.get(__clojureFnMap, "getFieldName");
        if(f != null) {
            return (String) f.invoke(this,headers);
        }
        return super.getFieldName(headers);
    }

    public String getFieldName(FileItemHeaders fileItemHeaders) {
        IFn f = (IFn) RT.get(__clojureFnMap, "getFieldName");
        if(f != null) {
            return (String) f.invoke(this,fileItemHeaders);
        }
        return super.getFieldName(fileItemHeaders);
    }

    public void setSizeMax(long sizeMax) {
        IFn f = (IFn) RT.get(__clojureFnMap, "setSizeMax");
        if(f != null) {
            // Same boxing as setFileSizeMax. The fn's return value is discarded because the method
            // is void.
            f.invoke(this,Numbers.num(sizeMax));
        } else {
            super.setSizeMax(sizeMax);
        }
    }

    public String getFileName(FileItemHeaders fileItemHeaders) {
        // Shares the getFileName key with the Map overload above.
        IFn f = (IFn) RT.get(__clojureFnMap, "getFileName");
        if(f != null) {
            return (String) f.invoke(this,fileItemHeaders);
        }
        return super.getFileName(fileItemHeaders);
    }

    public int hashCode() {
        IFn f = (IFn) RT.get(__clojureFnMap, "hashCode");
        if(f != null) {
            // Any Number is accepted and narrowed with intValue, so a Long of 4294967297 comes
            // back as 1.
            return ((Number) f.invoke(this)).intValue();
        }
        return super.hashCode();
    }

    public FileItemFactory getFileItemFactory() {
        IFn f = (IFn) RT.get(__clojureFnMap, "getFileItemFactory");
        if(f != null) {
            return (FileItemFactory) f.invoke(this);
        }
        return super.getFileItemFactory();
    }

    public String toString() {
        IFn f = (IFn) RT.get(__clojureFnMap, "toString");
        if(f != null) {
            return (String) f.invoke(this);
        }
        return super.toString();
    }

    public FileItemIterator getItemIterator(RequestContext requestContext) throws FileUploadException, IOException {
        IFn f = (IFn) RT.get(__clojureFnMap, "getItemIterator");
        if(f != null) {
            return (FileItemIterator) f.invoke(this,requestContext);
        }
        return super.getItemIterator(requestContext);
    }

    public byte[] getBoundary(String contentType) {
        IFn f = (IFn) RT.get(__clojureFnMap, "getBoundary");
        if(f != null) {
            // The byte array is returned as the fn gives it, and a nil result stays null.
            return (byte[]) f.invoke(this,contentType);
        }
        return super.getBoundary(contentType);
    }

    public Object clone() throws CloneNotSupportedException {
        IFn f = (IFn) RT.get(__clojureFnMap, "clone");
        if(f != null) {
            // The fn's result is returned unchecked, so it need not be a copy or even the same
            // type. A mapped fn also bypasses the superclass's CloneNotSupportedException path.
            return f.invoke(this);
        }
        return super.clone();
    }

    public long getFileSizeMax() {
        IFn f = (IFn) RT.get(__clojureFnMap, "getFileSizeMax");
        if(f != null) {
            // Through the Number cast and longValue, an Integer or Long result both work. A nil
            // result throws NullPointerException.
            return ((Number) f.invoke(this)).longValue();
        }
        return super.getFileSizeMax();
    }

    public Map parseParameterMap(RequestContext requestContext) throws FileUploadException {
        IFn f = (IFn) RT.get(__clojureFnMap, "parseParameterMap");
        if(f != null) {
            return (Map) f.invoke(this,requestContext);
        }
        return super.parseParameterMap(requestContext);
    }

    public void setProgressListener(ProgressListener progressListener) {
        IFn f = (IFn) RT.get(__clojureFnMap, "setProgressListener");
        if(f != null) {
            // As with the other setters, a mapped fn fully replaces the superclass call, so the
            // superclass's stored listener is left unchanged unless the fn sets it.
            f.invoke(this,progressListener);
        } else {
            super.setProgressListener(progressListener);
        }
    }

    public long getSizeMax() {
        IFn f = (IFn) RT.get(__clojureFnMap, "getSizeMax");
        if(f != null) {
            return ((Number) f.invoke(this)).longValue();
        }
        return super.getSizeMax();
    }

    public List parseRequest(RequestContext requestContext) throws FileUploadException {
        IFn f = (IFn) RT.get(__clojureFnMap, "parseRequest");
        if(f != null) {
            // The second parseRequest overload, under the same key as the servlet-request version.
            return (List) f.invoke(this,requestContext);
        }
        return super.parseRequest(requestContext);
    }

    public void setHeaderEncoding(String headerEncoding) {
        IFn f = (IFn) RT.get(__clojureFnMap, "setHeaderEncoding");
        if(f != null) {
            f.invoke(this,headerEncoding);
        } else {
            super.setHeaderEncoding(headerEncoding);
        }
    }

    public Map parseHeaders(String headerPart) {
        IFn f = (IFn) RT.get(__clojureFnMap, "parseHeaders");
        if(f != null) {
            return (Map) f.invoke(this,headerPart);
        }
        return super.parseHeaders(headerPart);
    }

    public FileItemHeadersImpl newFileItemHeaders() {
        IFn f = (IFn) RT.get(__clojureFnMap, "newFileItemHeaders");
        if(f != null) {
            // The fn must return a FileItemHeadersImpl specifically, not just any FileItemHeaders,
            // or the cast fails.
            return (FileItemHeadersImpl) f.invoke(this);
        }
        return super.newFileItemHeaders();
    }

    public FileItemHeaders getParsedHeaders(String headerPart) {
        IFn f = (IFn) RT.get(__clojureFnMap, "getParsedHeaders");
        if(f != null) {
            return (FileItemHeaders) f.invoke(this,headerPart);
        }
        return super.getParsedHeaders(headerPart);
    }

    public void setFileItemFactory(FileItemFactory fileItemFactory) {
        IFn f = (IFn) RT.get(__clojureFnMap, "setFileItemFactory");
        if(f != null) {
            f.invoke(this,fileItemFactory);
        } else {
            super.setFileItemFactory(fileItemFactory);
        }
    }

    public FileItem createItem(Map headers, boolean isFormField) throws FileUploadException {
        IFn f = (IFn) RT.get(__clojureFnMap, "createItem");
        if(f != null) {
            // isFormField is autoboxed to Boolean when passed to the fn.
            return (FileItem) f.invoke(this,headers,isFormField);
        }
        return super.createItem(headers, isFormField);
    }

    /**
     * Implements FormPostUpload's processItems, which has no superclass version to fall back on.
     */
    public Object processItems(){
        IFn f = (IFn) RT.get(__clojureFnMap, "processItems");
        if(f != null) {
            return f.invoke(this);
        }
        // Without a mapping, the call fails, and the exception message is the method name.
        throw new UnsupportedOperationException("processItems");
    }
}
