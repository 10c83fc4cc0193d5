/*
 * Swing test window that drives the shared NGIPCom PPP link by hand. The device, user and password
 * fields feed startPPP, Stop closes the link, the checkboxes switch debug output per layer, and
 * debug text from the link is appended to a text area. The window is itself the link's PPP
 * callback. On each state change it updates a label, starts the CtrlServer activity when the link
 * opens, and closes that server when the link closes or fails. Start creates the CtrlServer before
 * starting PPP, so the server exists when the open event arrives.
 */
package com.alnolix.jllt.comlayer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Writer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class pppWindow extends JFrame implements PPPCallback {
	private static final long serialVersionUID = -1912538675804185145L;
	
	static NGIPCom 		net = NGIPCom.getNGIPCom();
	private final Writer 	dbgOut;
	
	private final JButton 	bStart;
	private final JButton 	bStop;
	private final JButton 	bFTP;
	private final JButton 	bAbout;
	private final JButton 	bClearLog;
	private final JTextField tDevice;
	private final JTextField tUser;
	private final JTextField tPassword;
	private final JCheckBox bDebugPPP;
	private final JCheckBox bDebugIP;
	private final JCheckBox bDebugTCP;
	private final JTextArea debugLog;
	private final JLabel 	lState;
	
	@Override
	public void pppEvent() {
	    // Work is queued onto the Swing event thread, so pppState, ctrl and the label are only
	    // touched there, as in the button handlers.
	    SwingUtilities.invokeLater(new Runnable() {
	        public void run() {
	            int state = net.getPPPState();
	            // Repeated events with an unchanged state do nothing.
	            if( state != pppState ){
	                pppState = state;
	                // 0 = closed, 1 = connecting, 2 = open, 3 = closing, 4 = error
	                if( pppState == 2 ) {
	                    ctrl.beginActivity();
	                } else if( (pppState == 0) || (pppState == 4) ) {
	                    // On close or error the server is closed and dropped, so the next Start
	                    // builds a new one.
	                    if( ctrl != null ) {
	                        ctrl.close();
	                        ctrl = null;
	                    }
	                }
	                
	                // refresh
	                if( pppState == 0 )
	                    lState.setText( "CLOSED (" + net.getPPPError() + ")" );
	                else if( pppState == 1 )
	                    lState.setText( "CONNECTING" );
	                else if( pppState == 2 )
	                    lState.setText( "OPEN (" + net.getPPPLocalAddress() + "-" + net.getPPPRemoteAddress() + ")" );
	                else if( pppState == 3 )
	                    lState.setText( "CLOSING" );
	                else if( pppState == 4 )
	                    lState.setText( "ERROR (" + net.getPPPError() + ")" );  
	            }
	        }
	    });
	}
	
	class debugWriter extends Writer{
		public void write( String str ){
            // Each write is queued as an addDebug task, so the text area changes only on the event
            // thread and in call order.
            SwingUtilities.invokeLater(new addDebug( str ));
		}
		public void write( char[] cbuf, int off, int len ){
			write( new String( cbuf, off, len ));
		}
		public void close(){}
		public void flush(){}
	}

	class addDebug implements Runnable {
        private final String str;
		public addDebug( String str ){ this.str = str; }
		@Override public void run() { debugLog.append( str ); }
	}


	class startListener implements ActionListener {
		public void actionPerformed(ActionEvent ev){
			try {
			    // First stop existing connection cleanly
			    if( ctrl != null )
			        ctrl.close();
			    
			    // Then start new connection
				try { dbgOut.write( "Start PPP connection.\n" ); } catch (Exception e) {}
				// The server is created before startPPP, so the open event finds it.
				ctrl = new CtrlServer( dbgOut );
				net.startPPP( tDevice.getText(), tUser.getText(), tPassword.getText() );
			}
			catch( Exception e ){
			    // On any failure, a server created here is closed and cleared before the error
			    // dialog is shown.
			    if( ctrl != null ) {
			        ctrl.close();
			        ctrl = null;
			    }
				JOptionPane.showMessageDialog(null, 
					e.getMessage(),
					"Cannot Start PPP", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	class stopListener implements ActionListener {
		public void actionPerformed(ActionEvent ev){
			try { dbgOut.write( "Stop PPP connection.\n" ); } catch (Exception e) {}
			if( ctrl != null ){
				ctrl.close();
				ctrl = null;
			}
			// The server is closed before the link is stopped.
			net.stopPPP();
		}
	}
	class ftpListener implements ActionListener {
		public void actionPerformed(ActionEvent ev){
			try {
				new FtpWindow();
			}
			catch( Exception e ){}
		}
	}
	class clearLogListener implements ActionListener {
		public void actionPerformed(ActionEvent ev){
			// Setting the text to null empties the log.
			debugLog.setText( null );
		}
	}
	class debugOnOffListener implements ActionListener {
		public void actionPerformed(ActionEvent ev){
			JCheckBox src = (JCheckBox)ev.getSource();
			try {
				// The checkbox text (PPP, IP or TCP) is used as the layer name; a checked box
				// selects level 3 and an unchecked box selects 0.
				net.setDebugLevel( src.getText(), (src.isSelected())?(3):(0) );
			}
			catch( Exception e ){}
		}
	}
	
	private CtrlServer ctrl;
	/**
	 * Last state seen by the callback; starts at 0, in line with the initial CLOSED label.
	 */
	private int pppState = 0;

	public pppWindow() throws IOException {
		setTitle("JLLT ComLayer Test");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Container content = getContentPane();
		Box bVert = Box.createVerticalBox();
		content.add( bVert );
		Box bHor = Box.createHorizontalBox();
		bVert.add( bHor );
		bHor.add( new JLabel( "Device: " ));
		tDevice = new JTextField( "com11", 10 );
		tDevice.setMaximumSize( new Dimension( Integer.MAX_VALUE, tDevice.getPreferredSize().height ));
		bHor.add( tDevice );
		bStart = new JButton( "Start" );
		bHor.add( bStart );
		bStop = new JButton( "Stop" );
		bHor.add( bStop );
		bFTP = new JButton( "FTP" );
		bHor.add( bFTP );
		bAbout = new JButton( "?" );
		bHor.add( bAbout );
		bHor = Box.createHorizontalBox();
		bVert.add( bHor );
		bHor.add( new JLabel( "User: " ));
		tUser = new JTextField( "pppuser", 10 );
		tUser.setMaximumSize( new Dimension( Integer.MAX_VALUE, tUser.getPreferredSize().height ));
		bHor.add( tUser );
		bHor.add( new JLabel( "Password:" ));
		tPassword = new JTextField( "123456", 10 );
		tPassword.setMaximumSize( new Dimension( Integer.MAX_VALUE, tPassword.getPreferredSize().height ));
		bHor.add( tPassword );
		bHor = Box.createHorizontalBox();
		bVert.add( bHor );
		bHor.add( new JLabel( "PPP State: " ));
		lState = new JLabel( "CLOSED" );
		bHor.add( lState );
		bHor = Box.createHorizontalBox();
		bVert.add( bHor );
		bClearLog = new JButton( "Clear Log" );
		bHor.add( bClearLog );
		bHor.add( new JLabel( "Debug:" ));
		bDebugPPP = new JCheckBox( "PPP", true );
		bHor.add( bDebugPPP );
		bDebugIP = new JCheckBox( "IP" );
		bHor.add( bDebugIP );
		bDebugTCP = new JCheckBox( "TCP" );
		bHor.add( bDebugTCP );
		debugLog = new JTextArea( 20, 40 );
		JScrollPane scrollPane = new JScrollPane( debugLog );
		debugLog.setEditable( false );
		bVert.add( scrollPane );
		
		// Debug output is routed into the text area before any link activity starts.
		dbgOut = new debugWriter();
		net.setDebugOutput( dbgOut );

		bStart.addActionListener(new startListener());
		bStop.addActionListener(new stopListener());
		bFTP.addActionListener(new ftpListener());
		bClearLog.addActionListener(new clearLogListener());
		debugOnOffListener l = new debugOnOffListener();
		bDebugPPP.addActionListener(l);
		bDebugIP.addActionListener(l);
		bDebugTCP.addActionListener(l);

		// Sizes the frame from the preferred sizes of its parts, including the text area's 20 rows
		// by 40 columns.
		pack();
		try {
			// The window registers as the callback only after the layout and listeners exist, so
			// the first event can already update the label. The ppp debug level is set to 3, and
			// the PPP box starts checked. Failures here are ignored and the window still shows.
			net.setPPPCallback( this );
			net.setDebugLevel( "ppp", 3 );
		} catch (Exception e) {}
		setVisible(true);
	}
}
