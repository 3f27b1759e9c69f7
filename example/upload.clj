;; The library's example: a Clojure caller that parses the multipart/form-data post on standard input,
;; its Content-Type given as the first argument, and prints each item: field name, then value or file name and size.
(ns czlab.convoy.upload
  (:import [org.apache.commons.fileupload FileItem FileUpload RequestContext]
           [org.apache.commons.fileupload.disk DiskFileItemFactory]
           [czlab.convoy.upload FormPostUpload]))

(let [content-type (first *command-line-args*)
      body (.readAllBytes System/in)
      context (reify RequestContext
                (getCharacterEncoding [_] nil)
                (getContentType [_] content-type)
                (getContentLength [_] (alength body))
                (getInputStream [_] (java.io.ByteArrayInputStream. body)))
      upload (proxy [FileUpload FormPostUpload] [(DiskFileItemFactory.)]
               (processItems []
                 (doseq [^FileItem item (.parseRequest this ^RequestContext context)]
                   (println (.getFieldName item)
                            (if (.isFormField item)
                              (.getString item)
                              (str (.getName item) " " (.getSize item)))))))]
  (.processItems ^FormPostUpload upload))
