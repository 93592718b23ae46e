package biz.quasalia.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Applies the following (all optional except output and given the correct needs):
 * <ol>
 * <li>Transformation using an XSLT file
 * <li>Transformation using PageTemplate
 * <li>XSL-FO Driver
 * </ol>
 */
public class Processor {
	/*
	* The mime type for xml
	*/
	private static final String CONTENTTYPEXML = "text/xml";
	
	/*
	* Command-line option xslt path
	*/
	private static final String OPTIONXSLT = "-x";
	
	/*
	* Command-line option page template path
	*/
	private static final String OPTIONPAGETEMPLATE = "-p";
	
	/*
	* Command-line option render medium
	*/
	private static final String OPTIONRENDER = "-r";
		
	/*
	* The BufferedReader of the input
	*/
	private BufferedReader bufferedReader = null;
	
	/*
	* The System Id or Base URI used to resolve img etc.
	*/
	private String systemId = null;
	private String baseDir = null;
	
	/*
	* The OutputStream of the output
	*/
	private OutputStream outputStream = null;
		
	/*
	* The path to the xslt file (if applicable)
	*/
	private String xsltPath = null;
	
	/*
	* The xslt cache to use instead of compiling a new xslt stylesheet
	*/
	private XSLTCache xsltCache = null;
	
	/*
	* If true, use the media type specified within the XSLT as the content type
	*/
	private boolean useXSLTOutputType = false;
	
	/*
	* The path to the page template file (if applicable)
	*/
	private String pageTemplatePath = null;
	
	/*
	* The page template cache
	*/
	private PageTemplateCache pageTemplateCache = null;
	
	/*
	* The medium to render XSL-FO to
	*/
	private String xslfoMedium = null;
	
	/*
	* The xslfo driver set to use, otherwise create one when needed
	*/
	private XSLFODriverSet xslfoDriverSet = null;
	
	/*
	* The content type of the output
	*/
	private String contentType = null;
	
	/**
	* Determines if a page template should be applied
	*/
	private boolean applyPageTemplate() {
		if (pageTemplatePath != null) 
			return true;
		return false;
	}

	/**
	* Determines if XSL-FO should be applied
	*/
	private boolean applyXSLFO() {
		if (xslfoMedium != null) 
			return true;
		return false;
	}
	
	/**
	* Determines if XSLT should be applied
	*/
	private boolean applyXSLT() {
		if (xsltPath != null) 
			return true;
		return false;
	}
	
	/**
	* Returns the ContentType of the output
	*/
	public String getContentType() {
		return contentType;
	}
	
	/**
	* Determines if a baseDir is defined
	*/
	private boolean hasBaseDir() {
		if (baseDir != null) 
			return true;
		return false;
	}
		
	/**
	* Determines if a PageTemplateCache is defined
	*/
	private boolean hasPageTemplateCache() {
		if (pageTemplateCache != null) 
			return true;
		return false;
	}
	
	/**
	* Determines if a SystemId is defined to process this request
	*/
	private boolean hasSystemId() {
		if (systemId != null) 
			return true;
		return false;
	}
	
	/**
	* Determines if an XSLFODriverSet is defined to process this request
	*/
	private boolean hasXSLFODriverSet() {
		if (xslfoDriverSet != null) 
			return true;
		return false;
	}
	
	/**
	* Determines if a XSLTCache has been defined
	*/
	private boolean hasXSLTCache() {
		if (xsltCache != null) 
			return true;
		return false;
	}	
	
	/**
	* Command-line entry point
	* @param args command-line arguments
	*/
	public static void main(String[] args) {
		String input = null;
		String output = null;
		String xslt = null;
		String pageTemplate = null;
		String medium = null;
		
		if (args.length == 0) {
			usage();
			System.exit(1);
		}

		// Read in arguments
		try {
			// The first two arguments are always input and output; options are read only from the
			// third on.
			for(int argc = 0; argc < args.length; argc++) {
				if (argc == 0) {
					input = args[argc];
				}
				else if (argc == 1) {
					output = args[argc];
				}
				else if (args[argc].equals(OPTIONXSLT)) {
					// ++argc consumes the option's value; an option with no value runs past the
					// array and is reported as an argument error.
					xslt = args[++argc];
				}
				else if (args[argc].equals(OPTIONPAGETEMPLATE)) {
					pageTemplate = args[++argc];
				}
				else if (args[argc].equals(OPTIONRENDER)) {
					medium = args[++argc];
				}
				else
					throw new Exception("unrecognized option: " + args[argc]);
			}
			
			if (input==null)
				throw new Exception("input parameter missing");
			if (output==null)
				throw new Exception("output parameter missing");
		}
		catch (Exception e) {
			System.err.println("Argument error: " + e.getMessage());
			usage();
			System.exit(1);
		}
		
		try {
			Processor p = new Processor();
			
			// Specify the input
			p.setInput(new BufferedReader(new FileReader(new File(input))));
			p.setSystemId(input);
			
			// Specify the output
			p.setOutput(new BufferedOutputStream(new FileOutputStream(new File(output))));
			
			// Specify XLST stylesheet (if applicable)
			if (xslt!=null)
				p.setXSLTPath(xslt);
			// Specify XML template file (if applicable)
			if (pageTemplate!=null)
				p.setPageTemplatePath(pageTemplate);
			
			// Specify the medium to render XSL-FO to (if applicable)
			if (medium!=null)
				p.setXSLFOMedium(medium);
			
			// The input file's absolute parent directory, so relative references in the document
			// resolve next to it.
			p.setBaseDir(new File(new File(input).getAbsolutePath()).getParent());
			
			// Process it
			p.process();
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
			System.exit(1);
		}
		
	}
		
	/**
	* Processes the inputted information to the outputted information
	*/
	public void process() throws XSLFODriverException, Exception {
		if (bufferedReader==null)
			throw new Exception("Reader not specified");
		if (outputStream==null)
			throw new Exception("OutputStream not specified");
		// A base directory is needed only when no driver set is supplied.
		if(applyXSLFO() && !hasBaseDir() && !hasXSLFODriverSet())
			throw new Exception("BaseDir required for XSL-FO processing");
		
		// Defaults
		PrintWriter printWriter = null;
		XSLFODriver xslfoDriver = null;
		
		// An unsupported medium drops XSL-FO processing and reports text/xml instead.
		if (applyXSLFO() && !XSLFODriver.isValidMedium(xslfoMedium)) {
			setXSLFOMedium(null);
			setContentType(CONTENTTYPEXML);
		}
		// If using XSL-FO
		if (applyXSLFO()) {
			// A driver checked out here is handed back to the set when process ends, also on failure.
			if (hasXSLFODriverSet())
				xslfoDriver = xslfoDriverSet.checkOut(xslfoMedium);
			else
				xslfoDriver = new XSLFODriver(xslfoMedium);
			xslfoDriver.setMedium(xslfoMedium);
			xslfoDriver.setOutputStream(outputStream);
			// The content type follows the medium, pdf or rtf.
			setContentType(XSLFODriver.getContentTypeForMedium(xslfoMedium));
		}
		try {
			// If using a print writer
			if (usePrintWriter())
				printWriter = new PrintWriter(outputStream);
		
			// If using XSLT stylesheet
			if (applyXSLT()) {
				// Read in the XSLT stylesheet (if applicable)
				Templates t;
				if (hasXSLTCache()) {
					t = (Templates)xsltCache.tryCache(xsltPath);
				} else {
					t = TransformerFactory.newInstance().newTemplates(new StreamSource(new File(xsltPath)));
				}
				// Templates may be shared, as from the cache; a Transformer is used by one thread at a
				// time, so each call makes its own.
				Transformer transformer = t.newTransformer();
				SAXParserFactory inputFactory = newParserFactory();
				// Namespace awareness is needed for stylesheets to match namespaced elements.
				inputFactory.setNamespaceAware(true);
				XMLReader inputReader = inputFactory.newSAXParser().getXMLReader();
				InputSource inputSource = new InputSource(bufferedReader);
				// The systemId lets relative references in the input resolve.
				if (hasSystemId())
					inputSource.setSystemId(systemId);
				SAXSource saxSource = new SAXSource(inputReader, inputSource);
				if (applyXSLFO()) {
					// The XSLT result goes to the driver as SAX events, never serialized in between.
					transformer.transform(saxSource, new SAXResult(xslfoDriver.getContentHandler()));
				}
				else {
					if (useXSLTOutputType)
						setContentType(t.getOutputProperties().getProperty(OutputKeys.MEDIA_TYPE));
					transformer.transform(saxSource, new StreamResult(outputStream));
				}
			}
			else if (applyPageTemplate()) {
				// Parse xml data and process any page templates
				SAXParserFactory factory = newParserFactory();
				// Reached only without an XSLT path; if both are given the page template is not used.
				SAXParser parser = factory.newSAXParser();
				PageTemplateDataHandler handler = new PageTemplateDataHandler();
				InputSource is = new InputSource(bufferedReader);
				is.setSystemId(systemId);
				parser.parse(is, handler);
				Map templateParms = handler.getTemplateParms();

				// Get the page template from the page template cache
				final PageTemplate pt;
				if (hasPageTemplateCache())
					pt = (PageTemplate)pageTemplateCache.tryCache(pageTemplatePath);
				else
					pt = new PageTemplate(pageTemplatePath);
				
				// Reader and writer of a pipe must run on separate threads; on one thread the writer
				// would block once the pipe buffer fills.
				if (applyXSLFO()) {
					// Prepare a pipe to XSL-FO driver
					PipedReader ptpr = new PipedReader();
					BufferedReader ptbpr = new BufferedReader(ptpr);
					final PrintWriter ptpw = new PrintWriter(new PipedWriter(ptpr));

					// Create a thread to concurrently pipe the page template output
					Thread getFormTemplateOutput = new Thread(new Runnable(){
						public void run(){
							try {
								pt.print(ptpw, templateParms);
							}
							catch (Exception err) {
								System.out.println(err.getMessage());
								err.printStackTrace();
							}
							finally {
								// Closing the writer ends the reader's input, so render finishes even
								// when print fails.
								ptpw.close();
							}
						}
					});
					getFormTemplateOutput.start();
				
					InputSource ptis = new InputSource(ptbpr);
					ptis.setSystemId(systemId);
					try {
						xslfoDriver.render(ptis);
					}
					finally {
						// Closing the reader also ends the writer's thread when render stops early.
						ptbpr.close();
					}
				}
				else {
					// Write to the output
					pt.print(printWriter, templateParms);
				}
			}
			// If XSL-FO transformations are not applied
			else if (!applyXSLFO()) {
				// With no transform the input is copied line by line, with platform line endings.
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					printWriter.println(line);
				}
			}
			// Only using XSL-FO
			else {
				// Here the input itself must already be XSL-FO.
				InputSource is = new InputSource(bufferedReader);
				if (hasSystemId())
					is.setSystemId(systemId);
				xslfoDriver.render(is);
			}
		}
		finally {
			if (applyXSLFO() && hasXSLFODriverSet())
				xslfoDriverSet.checkIn(xslfoDriver);
		}
		
		// Flushed, not closed: the caller owns the stream.
		if (usePrintWriter())
			printWriter.flush();
		else
			outputStream.flush();
	}
	
	/**
	* Creates a SAX parser factory that does not load external entities or DTDs
	*/
	private static SAXParserFactory newParserFactory() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// These features stop the parser from loading external entities or DTDs. The last is
		// parser specific, and setFeature throws if a parser does not recognise a feature.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}
	
	/**
	* Sets the base directory, required for XSL-FO processing without an XSLFODriverSet
	* @param bd (<B>required</B>) 			The base directory
	*/
	public void setBaseDir(String bd) {
		baseDir = bd;
	}
	
	/**
	* Sets the ContentType of the output
	* @param ct (<B>required</B>) 			The ContentType
	*/
	private void setContentType(String ct) {
		contentType = ct;
	}
	
	/**
	* Sets the information to be processed
	* @param br (<B>required</B>) 			The BufferedReader of the information to be processed
	*/
	public void setInput(BufferedReader br) {
		bufferedReader = br;
	}
	
	/**
	* Sets the information to be processed
	* @param r (<B>required</B>) 			The Reader of the information to be processed
	*/
	public void setInput(Reader r) {
		bufferedReader = new BufferedReader(r);
	}
	
	/**
	* Sets the outputStream to where the processed information will be written to
	* @param os (<B>required</B>) 			The OutputStream to where the information will be written to
	*/
	public void setOutput(OutputStream os) {
		outputStream = os;
	}
	
	/**
	* Sets the page template cache to use
	* @param ptc (<B>optional</B>) 			The page template cache to use
	*/
	public void setPageTemplateCache(PageTemplateCache ptc) {
		pageTemplateCache = ptc;
	}
	
	/**
	* Sets the path of the page template
	* @param path (<B>optional</B>) 			The page template path
	*/
	public void setPageTemplatePath(String path) {
		pageTemplatePath = path;
	}
	
	/**
	* Sets the systemId or Base URI for includes etc
	* @param sid (<B>required</B>) 			The systemId or Base URI
	*/
	public void setSystemId(String sid) {
		systemId = sid;
	}
	
	/**
	* Sets whether the media type specified within the XSLT will be used as the ContentType of the output
	* @param uxot (<B>required</B>) 			If true, use the media type specified within the XSLT
	*/
	public void setUseXSLTOutputType(boolean uxot) {
		useXSLTOutputType = uxot;
	}	
	
	/**
	* Sets the XSL-FODriverSet to use in the processor
	* @param xfods (<B>optional</B>) 			The XSLFODriverSet object to use
	*/
	public void setXSLFODriverSet(XSLFODriverSet xfods) {
		xslfoDriverSet = xfods;
	}
	
	/**
	* Sets the medium to render the XSL-FO to
	* @param xfom (<B>optional</B>) 			Either pdf or rtf
	*/
	public void setXSLFOMedium(String xfom) {
		// Compared without regard to case; any other value falls back to pdf.
		if (xfom.equalsIgnoreCase(XSLFODriver.RENDERPDF) || xfom.equalsIgnoreCase(XSLFODriver.RENDERRTF))
			xslfoMedium = xfom;
		else
			xslfoMedium = XSLFODriver.RENDERPDF;	// Default
	}
	
	/**
	* Sets the xslt cache to use
	* @param xc (<B>optional</B>) 			The xslt cache to use
	*/
	public void setXSLTCache(XSLTCache xc) {
		xsltCache = xc;
	}
	
	/**
	* Sets the path of the xslt stylesheet to use
	* @param path (<B>optional</B>) 			The xslt stylesheet path
	*/
	public void setXSLTPath(String path) {
		xsltPath = path;
	}
	
	/*
	* Prints usage information
	*/
	public static void usage() {
		System.err.println("Usage: java -cp <classpath> biz.quasalia.util.Processor <input> <output>");
		System.err.println("       [ { -x <xslt> | -p <pagetemplate> } ] [ -r <medium> ] ");
		System.err.println("... where: <classpath> is the classpath to all of the jar files");
		System.err.println("           <input> is the input file (XML)");
		System.err.println("           <output> is the output file");
		System.err.println("           <xslt> is the optional xslt stylesheet");
		System.err.println("           <pagetemplate> is the optional page template");
		System.err.println("           <medium> is the medium to render XSL-FO to: PDF or RTF");
	}
	
	/**
	* Determines if the output will use a PrintWriter and if not will use an OutputStream
	*/
	private boolean usePrintWriter() {
		// Only the plain copy and page template paths write text; XSLT and XSL-FO write to the
		// stream directly, so no PrintWriter buffer sits between them.
		return (!applyXSLT() && !applyXSLFO());
	}
}
