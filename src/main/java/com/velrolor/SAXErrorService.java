/*
 * Reads an XML stream of Error elements into a list of ErrorMsg objects using a SAX handler.
 * getErrors builds a namespace-aware parser, feeds the stream to ErrorParser and closes the stream
 * once parsing returns. ErrorParser tracks the current element name and its text. An Error start
 * tag creates a fresh ErrorMsg, text inside item, ch-zn, en and ch-zn-desc fills its fields, and
 * the Error end tag adds it to the list.
 */
package com.velrolor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SAXErrorService {

    public static List<ErrorMsg> getErrors(InputStream inStream) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser fill in localName, which the handler compares
        // against. Without it, localName can be empty and no element would match.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        ErrorParser errorParser = new ErrorParser();
        parser.parse(inStream, errorParser);
        inStream.close();
        return errorParser.getErrors();
    }

    private static class ErrorParser extends DefaultHandler {
        private List<ErrorMsg> errorMsgs = null;
        private ErrorMsg mErrorMsg = null;
        private String tag = null;
        private String text = null;

        public List<ErrorMsg> getErrors() {
            return this.errorMsgs;
        }

        @Override
        public void startDocument() {
            // The list is created here, so getErrors returns null if it is called before a
            // document has started.
            this.errorMsgs = new ArrayList<>();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("Error".equals(localName)) {
                this.mErrorMsg = new ErrorMsg();
            }
            this.tag = localName;
            this.text = "";
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // tag is cleared at each end tag, so whitespace between elements is skipped. Each
            // setter receives the text gathered so far, so for a value delivered as "E" then "1",
            // the last call sets "E1".
            if (this.tag != null) {
                // The parser may deliver one text node in several pieces; they are joined.
                this.text += new String(ch, start, length);
                if ("item".equals(this.tag)) {
                    this.mErrorMsg.setErrorCode(this.text);
                } else if ("ch-zn".equals(this.tag)) {
                    this.mErrorMsg.setErrorChinese(this.text);
                } else if ("en".equals(this.tag)) {
                    this.mErrorMsg.setErrorEnglish(this.text);
                } else if ("ch-zn-desc".equals(this.tag)) {
                    this.mErrorMsg.setErrorChineseDesc(this.text);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("Error".equals(localName)) {
                this.errorMsgs.add(this.mErrorMsg);
                this.mErrorMsg = null;
            }
            this.tag = null;
        }
    }
}
