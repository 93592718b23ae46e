/*
 * Checked exception for invalid media and wrapped engine failures.
 */
package biz.quasalia.util;

public class XSLFODriverException extends Exception {

    public XSLFODriverException() {

        super();

    }

    public XSLFODriverException(String s) {

        super(s);

    }

}
