/*
 * Supplies entries for its Cache superclass as compiled XSLT Templates, read from style sheet
 * files.
 */
package biz.quasalia.util;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * A class to manage a cache of style sheet templates
 *
 */
public class XSLTCache extends Cache {

    /**
     * Treats entryName as a file path, compiles it with a new TransformerFactory each call, and
     * lets parse or I/O errors propagate.
     */
    protected Object newEntry(String entryName) throws
            TransformerException,
            TransformerConfigurationException,
            IOException {

        TransformerFactory tf = TransformerFactory.newInstance();
        return tf.newTemplates(new StreamSource(new File(entryName)));

    }

}
