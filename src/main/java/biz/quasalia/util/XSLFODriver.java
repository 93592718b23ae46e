/*
 * Wraps one XSL-FO rendering engine, either a reusable FOP Driver or a per-use jfor Converter,
 * fixed by the medium given to the constructor. Static helpers map a medium name to its engine and
 * its content type, and a medium that maps to no engine is rejected. Callers set the medium and
 * output stream, then call either render, which processes a whole input source, or
 * getContentHandler, which returns a SAX handler to feed events into. The checkedOut flag, changed
 * under the object's lock, lets a pool hand each instance to one user at a time.
 */
package biz.quasalia.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.fop.apps.Driver;
import org.apache.fop.messaging.MessageHandler;
import org.jfor.jfor.converter.Converter;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

/**
 * <p/>
 * A class to hold one XSL-FO Driver. Abstracts both the FOP driver
 * and the jfor converter.
 */
public class XSLFODriver {

    /**
     * Engine names returned by getEngineForMedium and compared case-insensitively with
     * driverEngine.
     */
    private static final String ENGINEFOP = "FOP";
    private static final String ENGINEJFOR = "jfor";
    /**
     * Content types returned by getContentTypeForMedium; the awt, mif, print and pcl media all
     * share the generic octet-stream type.
     */
    private static final String CONTENTTYPEPDF = "application/pdf";
    private static final String CONTENTTYPEAWT = "application/octet-stream";
    private static final String CONTENTTYPEMIF = "application/octet-stream";
    private static final String CONTENTTYPEXML = "text/xml";
    private static final String CONTENTTYPEPRINT = "application/octet-stream";
    private static final String CONTENTTYPEPCL = "application/octet-stream";
    private static final String CONTENTTYPEPS = "application/postscript";
    private static final String CONTENTTYPETXT = "text/plain";
    private static final String CONTENTTYPESVG = "image/svg";
    private static final String CONTENTTYPERTF = "application/msword";

    /**
     * Medium names, matched case-insensitively; every one but rtf is rendered by FOP.
     */
    static final String RENDERPDF = "pdf";
    static final String RENDERAWT = "awt";
    static final String RENDERMIF = "mif";
    static final String RENDERXML = "xml";
    static final String RENDERPRINT = "print";
    static final String RENDERPCL = "pcl";
    static final String RENDERPS = "ps";
    static final String RENDERTXT = "txt";
    static final String RENDERSVG = "svg";
    static final String RENDERRTF = "rtf";

    /**
     * Set once in the constructor to ENGINEFOP or ENGINEJFOR and never changed, so an instance
     * keeps its engine for its lifetime.
     */
    private String driverEngine;
    private boolean checkedOut;
    /**
     * Picks the FOP renderer; set through setMedium, independently of the medium passed to the
     * constructor or checkOut.
     */
    private String driverMedium;
    private OutputStream driverOutputStream;
    /**
     * Created only for the FOP engine and stays null for jfor.
     */
    private Driver driver;
    /**
     * Shared by the FOP driver and FOP's message handler; stays null for jfor.
     */
    private Logger log = null;
    /**
     * Holds the last converter built by getContentHandler; render does not use it.
     */
    private Converter converter;


    /**
     * A null medium throws NullPointerException from getEngineForMedium; an unknown one throws
     * XSLFODriverException.
     */
    public XSLFODriver(String medium) throws XSLFODriverException {

        String engine = getEngineForMedium(medium);
        if (engine == null)
            throw new XSLFODriverException("Invalid medium: " + medium);

        driverEngine = engine;

        if (driverEngine.equalsIgnoreCase(ENGINEFOP)) {
            this.driver = new Driver();
            log = new ConsoleLogger(ConsoleLogger.LEVEL_WARN);
            // The message handler logger is set through a static call, so each new FOP instance
            // replaces it for all instances.
            MessageHandler.setScreenLogger(log);
        } else if (driverEngine.equalsIgnoreCase(ENGINEJFOR)) {
            // nothing needed here
        }

        checkedOut = false;

    }

    public synchronized void checkIn() {

        checkedOut = false;

    }

    /**
     * Returns this instance and marks it taken only when the medium needs the same engine and the
     * instance is free; otherwise returns null so a pool can try the next one. The medium is not
     * stored: a FOP instance checked out for ps still renders whatever setMedium last set.
     */
    public synchronized XSLFODriver checkOut(String medium) throws XSLFODriverException {

        String engine = getEngineForMedium(medium);
        if (engine == null)
            throw new XSLFODriverException("Invalid medium: " + medium);

        if (!driverEngine.equalsIgnoreCase(engine) || (checkedOut)) {
            return null;
        }
        checkedOut = true;
        return this;

    }

    /**
     * For FOP, setMedium and setOutputStream must come first; a null medium (or, for jfor, a null
     * stream) raises an exception inside the try and comes back as XSLFODriverException.
     */
    public ContentHandler getContentHandler() throws XSLFODriverException {

        if (driverEngine.equalsIgnoreCase(ENGINEFOP)) {

            try {
                // Resetting clears the previous run's state so the same Driver can serve every
                // checkout.
                driver.reset();
                driver.setLogger(log);
                driver.setOutputStream(driverOutputStream);
                // Any medium not listed, rtf included, falls back to the PDF renderer, e.g.
                // setMedium("RTF") on a FOP instance produces PDF.
                if (driverMedium.equalsIgnoreCase(RENDERPDF))
                    driver.setRenderer(Driver.RENDER_PDF);
                else if (driverMedium.equalsIgnoreCase(RENDERAWT))
                    driver.setRenderer(Driver.RENDER_AWT);
                else if (driverMedium.equalsIgnoreCase(RENDERMIF))
                    driver.setRenderer(Driver.RENDER_MIF);
                else if (driverMedium.equalsIgnoreCase(RENDERXML))
                    driver.setRenderer(Driver.RENDER_XML);
                else if (driverMedium.equalsIgnoreCase(RENDERPRINT))
                    driver.setRenderer(Driver.RENDER_PRINT);
                else if (driverMedium.equalsIgnoreCase(RENDERPCL))
                    driver.setRenderer(Driver.RENDER_PCL);
                else if (driverMedium.equalsIgnoreCase(RENDERPS))
                    driver.setRenderer(Driver.RENDER_PS);
                else if (driverMedium.equalsIgnoreCase(RENDERTXT))
                    driver.setRenderer(Driver.RENDER_TXT);
                else if (driverMedium.equalsIgnoreCase(RENDERSVG))
                    driver.setRenderer(Driver.RENDER_SVG);
                else // unknown medium
                    driver.setRenderer(Driver.RENDER_PDF);

                return driver.getContentHandler();
            } catch (Exception e) {
                throw new XSLFODriverException("FOP Driver Exception:" + e.getMessage());
            }

        } else if (driverEngine.equalsIgnoreCase(ENGINEJFOR)) {

            try {
                // Two of the converter option streams share this local in-memory buffer and the
                // other two are System.out.
                OutputStream byteOutputStream = new ByteArrayOutputStream();
                // A fresh Converter is built on each call and kept in the converter field; the
                // caller drives it as the SAX handler, and it writes through a writer using the
                // platform default charset.
                converter = new Converter(new OutputStreamWriter(driverOutputStream),
                        Converter.createConverterOption(
                                byteOutputStream,
                                byteOutputStream,
                                System.out,
                                System.out
                        ));

                return converter;
            } catch (Exception e) {
                throw new XSLFODriverException("jfor Converter Exception:" + e.getMessage());
            }

        } else {
            return null;
        }
    }

    /**
     * Returns null for an unknown medium and throws NullPointerException for a null one; e.g. "PS"
     * gives application/postscript.
     */
    public static String getContentTypeForMedium(String medium) {

        if (medium.equalsIgnoreCase(RENDERPDF))
            return CONTENTTYPEPDF;
        else if (medium.equalsIgnoreCase(RENDERAWT))
            return CONTENTTYPEAWT;
        else if (medium.equalsIgnoreCase(RENDERMIF))
            return CONTENTTYPEMIF;
        else if (medium.equalsIgnoreCase(RENDERXML))
            return CONTENTTYPEXML;
        else if (medium.equalsIgnoreCase(RENDERPRINT))
            return CONTENTTYPEPRINT;
        else if (medium.equalsIgnoreCase(RENDERPCL))
            return CONTENTTYPEPCL;
        else if (medium.equalsIgnoreCase(RENDERPS))
            return CONTENTTYPEPS;
        else if (medium.equalsIgnoreCase(RENDERTXT))
            return CONTENTTYPETXT;
        else if (medium.equalsIgnoreCase(RENDERSVG))
            return CONTENTTYPESVG;
        else if (medium.equalsIgnoreCase(RENDERRTF))
            return CONTENTTYPERTF;
        else
            return null;

    }

    /**
     * Nine media map to FOP and only rtf to jfor; any other name yields null, which the
     * constructor and checkOut reject.
     */
    public static String getEngineForMedium(String medium) {

        if ((medium.equalsIgnoreCase(RENDERPDF)) ||
                (medium.equalsIgnoreCase(RENDERAWT)) ||
                (medium.equalsIgnoreCase(RENDERMIF)) ||
                (medium.equalsIgnoreCase(RENDERXML)) ||
                (medium.equalsIgnoreCase(RENDERPRINT)) ||
                (medium.equalsIgnoreCase(RENDERPCL)) ||
                (medium.equalsIgnoreCase(RENDERPS)) ||
                (medium.equalsIgnoreCase(RENDERTXT)) ||
                (medium.equalsIgnoreCase(RENDERSVG)))
            return ENGINEFOP;
        else if (medium.equalsIgnoreCase(RENDERRTF))
            return ENGINEJFOR;
        else
            return null;

    }

    public synchronized boolean isCheckedOut() {

        return checkedOut;

    }

    /**
     * XSLFODriverSet removes non-reusable instances on check-in, so each jfor checkout from the
     * pool gets a newly built instance.
     */
    public boolean isReusable() {
        if (driverEngine.equalsIgnoreCase(ENGINEFOP))
            return true;
        else
            return false;
    }

    /**
     * True exactly when getEngineForMedium finds an engine; a null medium throws instead.
     */
    public static boolean isValidMedium(String medium) {

        String engine = getEngineForMedium(medium);
        if (engine != null)
            return true;
        else
            return false;
    }

    /**
     * Needs the same setup order as getContentHandler, but reads and renders the whole input
     * before returning.
     */
    public void render(InputSource in) throws XSLFODriverException {

        if (driverEngine.equalsIgnoreCase(ENGINEFOP)) {

            try {
                driver.reset();
                driver.setLogger(log);
                driver.setOutputStream(driverOutputStream);
                if (driverMedium.equalsIgnoreCase(RENDERPDF))
                    driver.setRenderer(Driver.RENDER_PDF);
                else if (driverMedium.equalsIgnoreCase(RENDERAWT))
                    driver.setRenderer(Driver.RENDER_AWT);
                else if (driverMedium.equalsIgnoreCase(RENDERMIF))
                    driver.setRenderer(Driver.RENDER_MIF);
                else if (driverMedium.equalsIgnoreCase(RENDERXML))
                    driver.setRenderer(Driver.RENDER_XML);
                else if (driverMedium.equalsIgnoreCase(RENDERPRINT))
                    driver.setRenderer(Driver.RENDER_PRINT);
                else if (driverMedium.equalsIgnoreCase(RENDERPCL))
                    driver.setRenderer(Driver.RENDER_PCL);
                else if (driverMedium.equalsIgnoreCase(RENDERPS))
                    driver.setRenderer(Driver.RENDER_PS);
                else if (driverMedium.equalsIgnoreCase(RENDERTXT))
                    driver.setRenderer(Driver.RENDER_TXT);
                else if (driverMedium.equalsIgnoreCase(RENDERSVG))
                    driver.setRenderer(Driver.RENDER_SVG);
                else // unknown medium
                    driver.setRenderer(Driver.RENDER_PDF);
                // run processes the input source to completion with the renderer chosen above.
                driver.setInputSource(in);
                driver.run();
            } catch (Exception e) {
                throw new XSLFODriverException("FOP Driver Exception:" + e.getMessage());
            }

        } else if (driverEngine.equalsIgnoreCase(ENGINEJFOR)) {

            try {
                OutputStream byteOutputStream = new ByteArrayOutputStream();
                // Constructing the Converter with the input source is the only jfor call made
                // here; the instance is not kept.
                new Converter(in, new OutputStreamWriter(driverOutputStream),
                        Converter.createConverterOption(
                                byteOutputStream,
                                byteOutputStream,
                                System.out,
                                System.out
                        ));
            } catch (Exception e) {
                throw new XSLFODriverException("jfor Converter Exception:" + e.getMessage());
            }

        }
    }

    /**
     * Not checked against the valid media; FOP falls back to PDF for unknown names.
     */
    public void setMedium(String medium) {

        driverMedium = medium;

    }

    /**
     * The stream is neither flushed nor closed by this class; the caller keeps ownership.
     */
    public void setOutputStream(OutputStream os) {

        driverOutputStream = os;

    }
}
