/*
 * Pools XSLFODriver instances so callers can borrow one per medium and return it after rendering.
 * checkOut reuses a free instance of the right engine and creates one only when none is free;
 * checkIn frees it and drops any that is not reusable. setConfig and resetConfig separately point
 * FOP's base directory and the user.dir system property at a folder and restore it.
 */
package biz.quasalia.util;

import java.util.Properties;
import java.util.Vector;

import org.apache.fop.configuration.Configuration;

public class XSLFODriverSet {

    private static final String FOPBASEDIR = "baseDir";
    private static final String JFORUSERDIR = "user.dir";
    private static final String RENDERPDF = "pdf";
    private static final String RENDERRTF = "rtf";

    private Vector xslfoDrivers;
    private String userDir = null;

    public XSLFODriverSet() {

        reset();

    }

    public synchronized int checkedOut() {

        int checkedOutCount = 0;
        int max = xslfoDrivers.size();
        for (int i = 0; i < max; i++) {
            if (((XSLFODriver) xslfoDrivers.elementAt(i)).isCheckedOut())
                checkedOutCount++;
        }
        return checkedOutCount;
    }

    public synchronized void checkIn(XSLFODriver xslfoDriver) {

        xslfoDriver.checkIn();
        if (! xslfoDriver.isReusable()) {
            xslfoDrivers.removeElement(xslfoDriver);
        }


    }

    /**
     * Matching is by engine: with one free FOP instance, checkOut("ps") returns it even if it last
     * rendered pdf, while checkOut("rtf") adds a new jfor instance.
     */
    public synchronized XSLFODriver checkOut(String medium) throws XSLFODriverException {

        XSLFODriver xslfoDriver;

        int max = xslfoDrivers.size();
        for (int i = 0; i < max; i++) {
            xslfoDriver = ((XSLFODriver)xslfoDrivers.elementAt(i)).checkOut(medium);
            if (xslfoDriver != null)
                return xslfoDriver;
        }

        xslfoDriver = new XSLFODriver(medium).checkOut(medium);
        xslfoDrivers.addElement(xslfoDriver);
        return xslfoDriver;

    }

    public synchronized void reset() {

        // Discards the list without checking in borrowed instances.
        xslfoDrivers = new Vector();

    }

    /**
     * Restores user.dir to the value saved by the latest setConfig; does nothing if setConfig
     * never ran.
     */
    public void resetConfig() {
        if (userDir != null) {
            Properties p = System.getProperties();
            p.put(JFORUSERDIR, userDir);
            System.setProperties(p);
        }
    }

    public void setConfig(String baseDir) {
        Configuration.put(FOPBASEDIR, baseDir);
        userDir = System.getProperty(JFORUSERDIR);
        Properties p = System.getProperties();
        p.put(JFORUSERDIR, baseDir);
        System.setProperties(p);
    }

    public synchronized int size() {

        return xslfoDrivers.size();

    }

}
