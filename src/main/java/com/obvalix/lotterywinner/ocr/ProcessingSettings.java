/*
 * Holds the output format for OCR processing, with searchable PDF as the default, and turns it
 * into request parameters.
 */
package com.obvalix.lotterywinner.ocr;

public class ProcessingSettings {

    public enum OutputFormat { txt, rtf, docx, xlsx, pptx, pdfSearchable, pdfTextAndImages, xml }

    public ProcessingSettings() {
    	outputFormat = OutputFormat.pdfSearchable;
    }

    // Output format
    private OutputFormat outputFormat;

    // Generate URL parameters from this set of settings
    public String AsUrlParams()
    {
        // The language is always English; only the export format varies.
        return "language=" + "English" + "&exportFormat=" + outputFormat.toString();
    }
    
    public void setOutputFormat(OutputFormat outputFormat) {
		this.outputFormat = outputFormat;
	}

	public OutputFormat getOutputFormat() {
		return outputFormat;
	}

}
