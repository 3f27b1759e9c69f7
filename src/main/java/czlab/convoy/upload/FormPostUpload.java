/*
 * Declares one no-argument hook, processItems, whose result is untyped.
 */
package czlab.convoy.upload;

// The interface that a form post upload adds to FileUpload: processItems does the caller's own work on the post.
public interface FormPostUpload {
    Object processItems();
}
