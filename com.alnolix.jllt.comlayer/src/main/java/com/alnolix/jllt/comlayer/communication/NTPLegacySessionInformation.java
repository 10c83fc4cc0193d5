package com.alnolix.jllt.comlayer.communication;

/**
 * NTP Legacy session info 
 */
public class NTPLegacySessionInformation {

    private String productCode;
    private String protocolVersion;
    private String manufacturingCode;
    private String bootVersion;
    private String contractNumber;
    private byte[] productIdentifier;
    private byte[] terminalSerialNumber;
    private byte[] activities;
    
    /**
     * @return the productCode
     */
    public String getProductCode() {
        return productCode;
    }
    
    /**
     * @param productCode the productCode to set
     */
    public void setProductCode( String productCode ) {
        this.productCode = productCode;
    }
    
    /**
     * @return the protocolVersion
     */
    public String getProtocolVersion() {
        return protocolVersion;
    }
    
    /**
     * @param protocolVersion the protocolVersion to set
     */
    public void setProtocolVersion( String protocolVersion ) {
        this.protocolVersion = protocolVersion;
    }
    
    /**
     * @return the manufacturingCode
     */
    public String getManufacturingCode() {
        return manufacturingCode;
    }
    
    /**
     * @param manufacturingCode the manufacturingCode to set
     */
    public void setManufacturingCode( String manufacturingCode ) {
        this.manufacturingCode = manufacturingCode;
    }
    
    /**
     * @return the bootVersion
     */
    public String getBootVersion() {
        return bootVersion;
    }
    
    /**
     * @param bootVersion the bootVersion to set
     */
    public void setBootVersion( String bootVersion ) {
        this.bootVersion = bootVersion;
    }
    
    /**
     * @return the contractNumber
     */
    public String getContractNumber() {
        return contractNumber;
    }
    
    /**
     * @param contractNumber the contractNumber to set
     */
    public void setContractNumber( String contractNumber ) {
        this.contractNumber = contractNumber;
    }
    
    /**
     * @return the productIdentifier
     */
    public byte[] getProductIdentifier() {
        return productIdentifier;
    }
    
    /**
     * @param productIdentifier the productIdentifier to set
     */
    public void setProductIdentifier( byte[] productIdentifier ) {
        this.productIdentifier = productIdentifier;
    }
    
    /**
     * @return the terminalSerialNumber
     */
    public byte[] getTerminalSerialNumber() {
        return terminalSerialNumber;
    }
    
    /**
     * @param terminalSerialNumber the terminalSerialNumber to set
     */
    public void setTerminalSerialNumber( byte[] terminalSerialNumber ) {
        this.terminalSerialNumber = terminalSerialNumber;
    }
 
    public byte[] getActivities() {
    	return activities;
    }
    
    public void setActivities(byte[] activities) {
    	this.activities = activities;
    }
    
    /**
     * Reads bit index of activities, bit 0 being the lowest bit of byte 0; index 9 reads bit 1 of
     * byte 1.
     */
    private boolean isActivityAutorized(int index) {
    	// 4 bytes for the activities - 32 possible activities
    	// from 0 to 31 : we want the activity x
    	boolean isAutorized = false;
    	
    	// Fewer than four bytes means nothing is authorized; a null array throws here.
    	if (activities.length < 4) return false;
    	
    	// first of all we must be sure that index correspond to a byte present 
    	// in activities array
    	int i = index / 8; // return 0 if index is between 0 and 7, 1 if it's between 8 and 15, and so on...
    	// Only i above length throws here; i equal to length fails on the array read.
    	if (i > activities.length) {
    		throw new IndexOutOfBoundsException("Activity-index is too high");
    	}
    	
    	// binary representation of the byte: the lowest bit is the last character
    	String bytesStr = java.lang.Integer.toBinaryString(activities[i]);
    	int bytesLen = bytesStr.length();
    	// now the position of the bit is index % 8
    	int pos = index % 8;
    	
    	// if pos is higher than the length, it means that bit pos is not present
    	if (bytesLen > pos) {
    		char byteChar = bytesStr.charAt(bytesLen - pos - 1);    		
    		isAutorized = (byteChar == '1');
    	} else {
    		isAutorized = false;
    	}

    	return isAutorized;
    }

    public boolean isDownloadAutorized() {
    	return isActivityAutorized(0);
    }
    
    public boolean isDiagnosticAutorized() {
    	return isActivityAutorized(1);
    }
    
    public boolean isMaintenanceAutorized() {
    	return isActivityAutorized(2);
    }
    
    public boolean isLicenseRequestAutorized() {
    	return isActivityAutorized(3);
    }
    
    public boolean isRemoteControlAutorized() {
    	return isActivityAutorized(4);
    }
    
    public boolean isKeyInjectionAutorized() {
    	// Bit 7, not 5: bits 5 and 6 have no accessor.
    	return isActivityAutorized(7);
    }
    
    
    
}
