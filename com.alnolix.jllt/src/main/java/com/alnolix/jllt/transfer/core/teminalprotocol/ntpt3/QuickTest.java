/*
 * Manual check that runs a short session against a terminal and prints each result to standard
 * output. It creates a session from the factory with a null argument and identifies as a client.
 * It then prints the current directory, changes into "/config", prints the directory again and
 * closes the session without keeping the connection. Only NTPT3Exception is caught and printed;
 * any other exception leaves main.
 */
package com.alnolix.jllt.transfer.core.teminalprotocol.ntpt3;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.NTPT3Client;
import com.alnolix.ntpt3.identification.NTPT3ClientType;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;
import com.alnolix.ntpt3.identification.Version;
import com.alnolix.ntpt3.session.CommandResult;
import com.alnolix.ntpt3.session.NTPT3Session;
import com.alnolix.ntpt3.session.NTPT3SessionFactory;

public class QuickTest {

    public static void main(String[] args) {
	try {
	    CommandResult result = null;
	    NTPT3Session ntpt3Session = NTPT3SessionFactory.createNTPT3Session(null);
	    NTPT3Client ntpt3Client = new NTPT3Client(
		    "jLLT",
		    new Version("05",
			    "00",
			    "01"),
		    NTPT3ClientType.LLT,
		    "None",
		    1000);
	    // Identification comes before the directory commands, which run on the identified session.
	    NTPT3SessionInformation ntpt3SessionInformation = ntpt3Session.identify(ntpt3Client);
	    System.out.println("Identification result = " + ntpt3SessionInformation.getIdentificationResult());

	    System.out.println("Current dir = " + ntpt3Session.getCurrentDirectory());

	    result = ntpt3Session.changeDirectory("/config");
	    System.out.println("change dir = " + result.getExecutionStatus());
	    System.out.println("Current dir = " + ntpt3Session.getCurrentDirectory());
	    
	    // Passing false asks the session not to keep the connection after closing.
	    result = ntpt3Session.close(false);
	    System.out.println("close result = " + result.getExecutionStatus());
	    
	} catch (NTPT3Exception e) {
	    e.printStackTrace();
	}
    }

}
