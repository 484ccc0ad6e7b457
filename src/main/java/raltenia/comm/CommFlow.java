/*
 * Holds a stream pair and a Command; each getAnswer call passes them to a new SendCommand and
 * returns its Answer.
 */
package raltenia.comm;

import java.io.InputStream;
import java.io.OutputStream;

import raltenia.protocol.Answer;
import raltenia.protocol.Command;

public class CommFlow {
	private InputStream in;
	private OutputStream out;
	private Command co;
	
    public CommFlow(InputStream in, OutputStream out, Command co) {
		this.in = in;
		this.out = out;
		this.co = co;
	}
    
    public Answer getAnswer() {
    	// A new SendCommand is built on every call; nothing is kept between calls.
    	SendCommand sc = new SendCommand(this.in, this.out, this.co);
    	return sc.getAnswer();
    }

}
