package com.daltario.datausage.util;

public class LineSplitter {
	private String[] lines;
	private int lineIdx;
	
	private static final String DEFAULT_EOL = "\n";
	
	public LineSplitter(String multiline, String eol) {
		// eol is a regular expression and "+" repeats only its last character. With "\r\n" the
		// pattern is "\r\n+", meaning one \r followed by one or more \n.
		this.lines = multiline.split(eol + "+" /* avoid getting lots of empty lines */);
		this.lineIdx = 0;
	}
	
	public LineSplitter(String multiline) {
		this(multiline, DEFAULT_EOL);
	}
	
	/**
	 * skipping empty lines and lines that start with # we only get
	 * significant lines.
	 * 
	 * @return next significant line
	 */
	public synchronized String getNextSignificantLine() {
		String thisSignificantLine;
		
		for(int cntLine = lines.length; lineIdx < cntLine; ) {
			thisSignificantLine = lines[lineIdx++].trim();
			
			if(thisSignificantLine.length() != 0 /* skip empty lines */
				&& thisSignificantLine.charAt(0) != '#' /* skip lines with comments */) {
				return thisSignificantLine;
			}
		}
		
		return null;
	}
}
