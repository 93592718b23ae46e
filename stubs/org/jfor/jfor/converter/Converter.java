/*
 * STAND-IN for the jfor XSL-FO to RTF converter, which no registry serves. It writes a plain RTF
 * document, {\rtf1\ansi ...}, with the text of each fo:block as a paragraph.
 */
package org.jfor.jfor.converter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Converter extends DefaultHandler {
	private final Writer out;
	private final StringBuilder text = new StringBuilder();
	private int blockDepth = 0;

	/* The converter's options: where its log and error messages go */
	public static class ConverterOption {
		final PrintStream errors;

		ConverterOption(PrintStream errors) {
			this.errors = errors;
		}
	}

	public static ConverterOption createConverterOption(OutputStream log, OutputStream debug, PrintStream warnings, PrintStream errors) {
		return new ConverterOption(errors);
	}

	/* Converts the XSL-FO it receives as SAX events */
	public Converter(Writer out, ConverterOption option) {
		this.out = out;
	}

	/* Parses the XSL-FO input and converts it at once */
	public Converter(InputSource in, Writer out, ConverterOption option) throws Exception {
		this(out, option);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(this);
		try {
			reader.parse(in);
		} catch (SAXException e) {
			option.errors.println("jfor: " + e.getMessage());
			throw e;
		}
	}

	private static boolean isBlock(String localName, String qName) {
		String name = (localName == null || localName.isEmpty()) ? qName : localName;
		return name.substring(name.indexOf(':') + 1).equals("block");
	}

	private void paragraph() throws SAXException {
		String s = text.toString().trim();
		text.setLength(0);
		if (s.isEmpty())
			return;
		StringBuilder rtf = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '{' || c == '}')
				rtf.append('\\').append(c);
			else if (c > 127)
				rtf.append("\\u").append((int) (short) c).append('?');
			else
				rtf.append(c);
		}
		write(rtf.append("\\par\n").toString());
	}

	private void write(String s) throws SAXException {
		try {
			out.write(s);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void startDocument() throws SAXException {
		write("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times New Roman;}}\n");
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (isBlock(localName, qName)) {
			paragraph();
			blockDepth++;
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (isBlock(localName, qName)) {
			paragraph();
			blockDepth--;
		}
	}

	public void characters(char[] ch, int start, int length) {
		if (blockDepth > 0)
			text.append(ch, start, length);
	}

	public void endDocument() throws SAXException {
		write("}\n");
		try {
			out.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
